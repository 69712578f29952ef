/*
 * Sends the trimmed address the user typed to the forgotten-password endpoint as a PUT with a JSON
 * body, on a new worker thread. The server's ret code picks the toast. On success LoginActivity is
 * started and this screen finishes; on any other result the user stays here and can try again.
 */
package com.synotor.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.synotor.app.Constants;
import com.synotor.app.MyApplication;
import com.synotor.app.task.MyHttpClient;
import com.synotor.utils.MyLog;
import com.sydelix.mobile.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Password recovery by e-mail: the server mails a new password to the account's address, then
 * LoginActivity opens.
 */
public class EmailForgivePwdActivity extends Activity {

	private EditText et_email;
	private Button bt_submit;
	private ImageButton ib_back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_email_findpswd);
		et_email = (EditText) findViewById(R.id.et_captcha_email);
		bt_submit = (Button) findViewById(R.id.bt_captcha_email_submit);
		ib_back = (ImageButton) findViewById(R.id.img_captcha_email_back);
		bt_submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only an empty field is refused; the address is trimmed only when it is put into
				// the request body.
				if (et_email.getText().length() <= 0) {
					Toast.makeText(getApplicationContext(), R.string.enter_email_verify, Toast.LENGTH_SHORT).show();
				} else {
					findPwd(MyApplication.getInstance().getServerUrl() + Constants.FORGOTPWD_URL);
				}
			}
		});
		ib_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * ask the server to mail a new password to the entered address
	 * 
	 * @param forgot_url
	 */
	private void findPwd(final String forgot_url) {
		// The body is a single field, account, with the trimmed address as its value.
		final JSONObject json = new JSONObject();
		try {
			json.put("account", et_email.getText().toString().trim());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Thread forgot_th = new Thread(new Runnable() {

			@Override
			public void run() {
				// The worker thread needs its own Looper because a Toast can only be made on a
				// thread that has one.
				Looper.prepare();
				JSONObject forgot_ret = MyHttpClient.connectPut(forgot_url, json);
				// A null reply, or a reply with no ret field, both end up as the
				// server-not-responding toast.
				if (forgot_ret != null && !forgot_ret.isNull("ret")) {
					MyLog.debug("forgot_ret: " + forgot_ret.toString());
					// Any ret other than success or no network, including an unknown code, ends up
					// as the generic failure toast.
					int ret = forgot_ret.optInt("ret");
					if (ret == Constants.RET_SUCCESS) {
						Toast.makeText(getApplicationContext(), R.string.email_submit, Toast.LENGTH_SHORT).show();
						Intent intent = new Intent(EmailForgivePwdActivity.this, LoginActivity.class);
						startActivity(intent);
						finish();
					} else if (ret == Constants.NETWORD_SHUTDOWN) {
						Toast.makeText(getApplicationContext(), R.string.check_network, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getApplicationContext(), R.string.modify_pwd_failed, Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getApplicationContext(), R.string.server_not_react, Toast.LENGTH_SHORT).show();
				}
				// After quitSafely, loop runs only the messages already queued, such as the
				// toast's, and then returns, so the worker thread ends instead of waiting for more
				// work.
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		});
		forgot_th.start();
	}
}
