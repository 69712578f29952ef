/*
 * Recovers a password in two requests. A GET asks the server to send a verification number to the
 * phone; a PUT to the forgotten-password endpoint sends the number together with the new password.
 * Each request runs on its own worker thread and maps the server's ret code to a toast. On success
 * LoginActivity is started and this screen finishes. The form is checked field by field before the
 * PUT is sent.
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
import com.synotor.utils.ContentUtils;
import com.synotor.utils.MyLog;
import com.sydelix.mobile.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Password recovery by phone: asks for an SMS verification number, then sends it with the new
 * password and opens LoginActivity on success.
 */
public class ForgivePwdActivity extends Activity {

	private EditText et_telephone;
	private EditText et_captcha;
	private EditText et_pwd;
	private EditText et_pwd_again;
	private Button bt_send_verifyNum;
	private Button bt_submit;
	private ImageButton ib_back;
	/**
	 * Added to the verification query so the server sees it as a password recovery request.
	 */
	private static final String TYPE = "type=2";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inteligoo_activity_captchar);
		et_telephone = (EditText) findViewById(R.id.et_captcha_telephone);
		et_captcha = (EditText) findViewById(R.id.et_captcha_captcha);
		et_pwd = (EditText) findViewById(R.id.et_captcha_pwd);
		et_pwd_again = (EditText) findViewById(R.id.et_captcha_pwd_again);
		bt_send_verifyNum = (Button) findViewById(R.id.bt_captcha_send_verifyNum);
		bt_submit = (Button) findViewById(R.id.bt_captcha_submit);
		ib_back = (ImageButton) findViewById(R.id.img_captcha_back);
		bt_send_verifyNum.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only an empty phone field is refused here. The phone is trimmed and then
				// URL-encoded, so, for example, "+1 555" is sent as "%2B1+555".
				if (et_telephone.getText().length() <= 0) {
					Toast.makeText(getApplicationContext(), R.string.write_username_or_email, Toast.LENGTH_SHORT).show();
				} else {
					String get_url;
					try {
						// The query string carries the access token, the encoded phone and the
						// recovery type, and is passed separately from the base URL.
						get_url = "access_token=" + ContentUtils.getAccessToken() + "&phone=" + URLEncoder.encode(et_telephone.getText().toString().trim(), "UTF-8") + "&" + TYPE;
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						return;
					}
					getVerifyNum(MyApplication.getInstance().getServerUrl() + Constants.VERIFYNUMS_URL, get_url);
				}
			}
		});
		bt_submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The checks run in order and only the first failure is shown. The filled-in test
				// uses the raw text, while the match test compares trimmed text, so "abc " and
				// "abc" count as the same password.
				if (et_telephone.getText().length() <= 0) {
					Toast.makeText(getApplicationContext(), R.string.write_username_or_email, Toast.LENGTH_SHORT).show();
				} else if (et_captcha.getText().length() <= 0) {
					Toast.makeText(getApplicationContext(), R.string.msg_enter_verify, Toast.LENGTH_SHORT).show();
				} else if (et_pwd.getText().length() <= 0) {
					Toast.makeText(getApplicationContext(), R.string.msg_write_pwd, Toast.LENGTH_SHORT).show();
				} else if (et_pwd_again.getText().length() <= 0) {
					Toast.makeText(getApplicationContext(), R.string.msg_ensure_pwd, Toast.LENGTH_SHORT).show();
				} else if (!et_pwd.getText().toString().trim().equals(et_pwd_again.getText().toString().trim())) {
					Toast.makeText(getApplicationContext(), R.string.macth_pwd, Toast.LENGTH_SHORT).show();
				} else {
					// This is the same endpoint as the e-mail recovery screen; what differs is the
					// body, which here also carries the verification number and the new password.
					resetPwd(MyApplication.getInstance().getServerUrl() + Constants.FORGOTPWD_URL);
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
	 * request a verification number for the entered phone number
	 * 
	 * @param verifynum_url
	 * @param get_url
	 */
	private void getVerifyNum(final String verifynum_url, final String get_url) {
		Thread verifynum_th = new Thread(new Runnable() {
			@Override
			public void run() {
				// The worker thread needs a Looper before any Toast can be made on it.
				Looper.prepare();
				JSONObject verify_ret = MyHttpClient.connectGet(verifynum_url, get_url);
				// A null reply, or a reply with no ret field, both lead to the
				// server-not-responding toast.
				if (verify_ret != null && !verify_ret.isNull("ret")) {
					MyLog.debug("verify_ret: " + verify_ret.toString());
					int ret = verify_ret.optInt("ret");
					if (ret == Constants.RET_SUCCESS) {
						Toast.makeText(getApplicationContext(), R.string.had_send_verifynum, Toast.LENGTH_SHORT).show();
					} else if (ret == Constants.ACCOUNT_NO_EXIST) {
						Toast.makeText(getApplicationContext(), R.string.phone_does_not_exist, Toast.LENGTH_SHORT).show();
					} else if (ret == Constants.NETWORD_SHUTDOWN) {
						Toast.makeText(getApplicationContext(), R.string.check_network, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getApplicationContext(), R.string.failed_to_send_verify, Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getApplicationContext(), R.string.server_not_react, Toast.LENGTH_SHORT).show();
				}
				// After quitSafely, loop runs only the messages already queued and then returns,
				// which ends the thread.
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		});
		verifynum_th.start();
	}

	/**
	 * send the verification number and the new password to the server
	 * 
	 * @param forgot_url
	 */
	private void resetPwd(final String forgot_url) {
		// All three values are trimmed before they are sent, matching the trimmed comparison done
		// in the submit check.
		final JSONObject json = new JSONObject();
		try {
			json.put("account", et_telephone.getText().toString().trim());
			json.put("verifynum", et_captcha.getText().toString().trim());
			json.put("new_pwd", et_pwd.getText().toString().trim());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Thread forgot_th = new Thread(new Runnable() {

			@Override
			public void run() {
				Looper.prepare();
				JSONObject forgot_ret = MyHttpClient.connectPut(forgot_url, json);
				if (forgot_ret != null && !forgot_ret.isNull("ret")) {
					MyLog.debug("forgot_ret: " + forgot_ret.toString());
					int ret = forgot_ret.optInt("ret");
					if (ret == Constants.RET_SUCCESS) {
						Toast.makeText(getApplicationContext(), R.string.modify_pwd_success, Toast.LENGTH_SHORT).show();
						Intent intent = new Intent(ForgivePwdActivity.this, LoginActivity.class);
						startActivity(intent);
						finish();
					} else if (ret == Constants.VERIFY_NUM_WRONG) {
						Toast.makeText(getApplicationContext(), R.string.verify_num_wrong, Toast.LENGTH_SHORT).show();
					} else if (ret == Constants.NETWORD_SHUTDOWN) {
						Toast.makeText(getApplicationContext(), R.string.check_network, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getApplicationContext(), R.string.modify_pwd_failed, Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getApplicationContext(), R.string.server_not_react, Toast.LENGTH_SHORT).show();
				}
				// This drains the toast messages already queued and then lets the worker thread
				// end.
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		});
		forgot_th.start();
	}
}
