/*
 * Collects an email, nickname and password, checks them on the device, then posts a JSON
 * registration request from a background thread and turns the server's "ret" code into a toast or
 * a move to EmailActivateActivity. The click handler validates the fields and calls emailRegister
 * only when every check passes. The worker thread prepares its own Looper so it can show toasts
 * directly, and it reads the EditText fields held by the activity.
 */
package com.synotor.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.synotor.app.Constants;
import com.synotor.app.MyApplication;
import com.synotor.app.task.MyHttpClient;
import com.synotor.utils.ContentUtils;
import com.synotor.utils.MyLog;
import com.sydelix.mobile.R;

import org.json.JSONException;
import org.json.JSONObject;

public class MailRegisterActivity extends Activity {
	private EditText emailEdit = null;
	private EditText nickEdit = null;
	private EditText pswdEdit = null;
	private EditText ensureEdit = null;
	private Button submitBtn = null;

	/**
	 * Built once, when the activity instance is constructed, so every submit from this instance
	 * uses the server URL in effect at that moment.
	 */
	final String register_url = MyApplication.getInstance().getServerUrl() + Constants.USERS_URL + "?method=email";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_mail_register);

		emailEdit = (EditText) findViewById(R.id.et_email);
		nickEdit = (EditText) findViewById(R.id.et_nick);
		pswdEdit = (EditText) findViewById(R.id.et_email_pwd);
		ensureEdit = (EditText) findViewById(R.id.et_pwd_next);
		submitBtn = (Button) findViewById(R.id.bt_register_submit);
	}

	/**
	 * Dispatches on the clicked view's id; any id other than the back and submit views reaches the
	 * default branch and does nothing.
	 */
	public void click(View view) {
		switch (view.getId()) {
		case R.id.registeremail_back:
			finish();
			break;

		case R.id.bt_register_submit:
			// Only the first failing check shows its toast. The empty checks count raw text, so a
			// password of only spaces passes them. The match check compares trimmed text, so "ab "
			// and "ab" count as equal.
			if (emailEdit.getText().length() <= 0) {
				Toast.makeText(this.getApplicationContext(), R.string.enter_email_verify, Toast.LENGTH_SHORT)
						.show();
			} else if (nickEdit.getText().length() <= 0) {
				Toast.makeText(this.getApplicationContext(), R.string.msg_nickname, Toast.LENGTH_SHORT).show();
			} else if (pswdEdit.getText().length() <= 0) {
				Toast.makeText(this.getApplicationContext(), R.string.msg_write_pwd, Toast.LENGTH_SHORT).show();
			} else if (ensureEdit.getText().length() <= 0) {
				Toast.makeText(this.getApplicationContext(), R.string.msg_ensure_pwd, Toast.LENGTH_SHORT).show();
			} else if (!pswdEdit.getText().toString().trim().equals(ensureEdit.getText().toString().trim())) {
				Toast.makeText(this.getApplicationContext(), R.string.macth_pwd, Toast.LENGTH_SHORT).show();
			} else {
				// Reached only when all four fields are non-empty and the trimmed passwords match.
				emailRegister(register_url);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * register with email
	 * 
	 * @param register_url
	 */
	private void emailRegister(final String register_url) {
		Thread register = new Thread(new Runnable() {
			@Override
			public void run() {
				// Gives this worker thread a message queue, which Toast.makeText needs. The toasts
				// created below wait in that queue until Looper.loop() runs at the end.
				Looper.prepare();
				JSONObject registerJson = new JSONObject();
				try {
					String access_token = ContentUtils.getAccessToken();
					String nickname = nickEdit.getText().toString();
					String email = emailEdit.getText().toString();
					// The password is trimmed, matching the comparison in click, while the
					// nickname and email are sent as typed.
					String password = pswdEdit.getText().toString().trim();
					registerJson.put("access_token", access_token);
					registerJson.put("nickname", nickname);
					registerJson.put("email", email);
					registerJson.put("password", password);
					registerJson.put("language", "en");
					// A null result is handled by the else branch below, which shows the "server
					// not reacting" toast.
					JSONObject register_ret = MyHttpClient.connectPost(register_url, registerJson);
					MyLog.debug("register_ret" + register_ret);
					// A null response or a missing "ret" shows that the server does not respond.
					if (register_ret != null && !register_ret.isNull("ret")) {
						int ret = register_ret.getInt("ret");
						MyLog.debug(ret + "--");
						// On success the activation screen is opened and this activity finishes,
						// so pressing back does not return to the form.
						if (ret == Constants.RET_SUCCESS) {
							Intent intent = new Intent(MailRegisterActivity.this, EmailActivateActivity.class);
							MyLog.debug("register success");
							startActivity(intent);
							finish();
						} else if (ret == Constants.VERIFY_NUM_WRONG) {
							Toast.makeText(getApplicationContext(), R.string.verify_num_wrong, Toast.LENGTH_SHORT)
									.show();
						} else if (ret == Constants.FAILED_CRERATE_COUNT) {
							Toast.makeText(getApplicationContext(), R.string.failed_create_account, Toast.LENGTH_SHORT)
									.show();
						} else if (ret == Constants.ACCOUNT_REGISETERED) {
							Toast.makeText(getApplicationContext(), R.string.account_had_registed, Toast.LENGTH_SHORT)
									.show();
						} else if (ret == Constants.NETWORD_SHUTDOWN) {
							Toast.makeText(getApplicationContext(), R.string.check_network, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getApplicationContext(), R.string.failed_register_unknow, Toast.LENGTH_SHORT)
									.show();
						}
					} else {
						Toast.makeText(getApplicationContext(), R.string.server_not_react, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The Looper is quit first, so loop() delivers the queued toasts and returns, and the
				// thread ends.
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		});
		// Returns at once; click does not wait for the request to finish.
		register.start();
	}
}
