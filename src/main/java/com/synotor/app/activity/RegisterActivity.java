/*
 * Registers an account by phone number in two steps. The first button sends a GET request with the
 * URL-encoded phone number and TYPE to ask for a verification code. The submit button posts the
 * nickname, the phone (also used as the username), the password and the code as JSON. Each network
 * call runs on its own thread with a prepared Looper, so server "ret" codes can be turned into
 * toasts from that thread. The send-code button is disabled while its request is pending and
 * re-enabled once a response, or null, comes back.
 */
package com.synotor.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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

public class RegisterActivity extends Activity {

	private EditText et_telephone;
	private EditText et_captcha;
	private EditText et_pwd;
	private EditText et_pwd_again;
	private Button bt_send_verifyNum;
	private Button bt_submit;
	private ImageView iv_re_back;
	private EditText et_nickname;
	/**
	 * Appended as a raw parameter to the code request's query string.
	 */
	private static final String TYPE = "type=1";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inteligoo_activity_register);
		initView();
		bt_send_verifyNum.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The empty check counts raw text, but the value is trimmed before encoding, so a
				// field of only spaces sends an empty phone parameter.
				if (et_telephone.getText().length() <= 0) {
					Toast.makeText(getApplicationContext(),R.string.write_username_or_email, Toast.LENGTH_SHORT).show();
				} else {
					// The phone number is URL-encoded, so characters like '&' or '+' in it reach the
					// server unchanged.
					String get_url;
					try {
						// get_url holds only the query string. getVerifyNum passes it to
						// connectGet separately from the base URL.
						get_url = "access_token="+ ContentUtils.getAccessToken()+ "&phone="+ URLEncoder.encode(et_telephone.getText().toString().trim(), "UTF-8")+ "&"+ TYPE;
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						// Java always supports UTF-8, so this branch is not expected to run. If it
						// did, it would return before the button is disabled and no request would
						// be sent.
						return;
					}
					// Disabling the button before the thread starts stops a second code request
					// while the first is pending. The worker restores the text, state and
					// background when the response returns.
					bt_send_verifyNum.setText(R.string.had_send_verifynum);
					bt_send_verifyNum.setEnabled(false);
					bt_send_verifyNum.setBackgroundResource(R.drawable.shape_btn_dark_gray);
					getVerifyNum(MyApplication.getInstance().getServerUrl() + Constants.VERIFYNUMS_URL, get_url);
				}
			}
		});
		bt_submit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only the first failing check shows a toast. The phone field is not checked here.
				// Passwords are compared after trimming, so trailing spaces do not cause a
				// mismatch.
				if (et_captcha.getText().length() <= 0) {
					Toast.makeText(getApplicationContext(), R.string.msg_enter_verify, Toast.LENGTH_SHORT).show();
				} else if (et_nickname.getText().length() <= 0) {
					Toast.makeText(getApplicationContext(),R.string.msg_nickname, Toast.LENGTH_SHORT).show();
				} else if (et_pwd.getText().length() <= 0) {
					Toast.makeText(getApplicationContext(), R.string.msg_write_pwd, Toast.LENGTH_SHORT).show();
				} else if (et_pwd_again.getText().length() <= 0) {
					Toast.makeText(getApplicationContext(), R.string.msg_ensure_pwd, Toast.LENGTH_SHORT).show();
				}else if(!et_pwd.getText().toString().trim().equals(et_pwd_again.getText().toString().trim())){
					Toast.makeText(getApplicationContext(), R.string.macth_pwd, Toast.LENGTH_SHORT).show();
				}else{
					registerUser(MyApplication.getInstance().getServerUrl() + Constants.USERS_URL);
				}
			}
		});
		iv_re_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initView() {
		et_captcha=(EditText) findViewById(R.id.et_captcha);
    	et_pwd=(EditText) findViewById(R.id.et_pwd);
    	et_pwd_again=(EditText) findViewById(R.id.et_pwd_again);
    	et_nickname=(EditText) findViewById(R.id.et_nickname);
    	et_telephone=(EditText) findViewById(R.id.et_telephone);
    	bt_send_verifyNum=(Button)findViewById(R.id.bt_send_verifyNum);
    	bt_submit=(Button) findViewById(R.id.bt_submit);
    	iv_re_back=(ImageView) findViewById(R.id.register_back);
	}

	/**
	 * request a verification number for the entered phone number
	 * 
	 * @param verifynum_url
	 * @param get_url
	 */
	private void getVerifyNum(final String verifynum_url, final String get_url) {
		MyLog.Assert(verifynum_url != null);
		MyLog.Assert(get_url != null);
		Thread verifynum_th = new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
				try {
					// Sends the query string built in onCreate to the verification-number
					// endpoint. A null result falls through to the "server not reacting" toast
					// below.
					JSONObject verify_ret = MyHttpClient.connectGet(verifynum_url, get_url);
					System.out.println("======="+verify_ret);
					// Views can only be changed on the UI thread, so the button is restored there.
					// This happens for any returned response, including null, before the "ret"
					// code is inspected.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							bt_send_verifyNum.setText(R.string.send_verifynum);
							bt_send_verifyNum.setEnabled(true);
							bt_send_verifyNum.setBackgroundResource(R.drawable.shape_btn_blue);
						}
					});
					if (verify_ret != null && !verify_ret.isNull("ret")) {
						int ret = verify_ret.getInt("ret");
						MyLog.debug("verify_ret: " + verify_ret.toString());
						// Each known code maps to its own toast, and any other value shows a
						// generic failure toast.
						if (ret == Constants.RET_SUCCESS) {
							Toast.makeText(getApplicationContext(), R.string.had_send_verifynum, Toast.LENGTH_SHORT).show();
						} else if (ret == Constants.VERIFY_ONE_MININUTES) {
							Toast.makeText(getApplicationContext(), R.string.exceed_ten_one_min, Toast.LENGTH_SHORT).show();
						} else if (ret == Constants.VERIFY_OUT_FIVE_ONEDAY) {
							Toast.makeText(getApplicationContext(), R.string.exceed_five_one_day, Toast.LENGTH_SHORT).show();
						} else if (ret == Constants.VERIFY_OUT_FIVE_PHONE) {
							Toast.makeText(getApplicationContext(), R.string.exceed_five_request, Toast.LENGTH_SHORT).show();
						} else if (ret == Constants.ACCOUNT_REGISETERED) {
							Toast.makeText(getApplicationContext(), R.string.account_had_registed, Toast.LENGTH_SHORT).show();
						}  else if (ret == Constants.NETWORD_SHUTDOWN) {
							Toast.makeText(getApplicationContext(), R.string.check_network, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getApplicationContext(), R.string.failed_to_send_verify, Toast.LENGTH_SHORT).show();
						}
					} else {
						// As in registration, a null response or missing "ret" shows a toast.
						Toast.makeText(getApplicationContext(), R.string.server_not_react, Toast.LENGTH_SHORT).show();
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The Looper is quit first, so loop() delivers the queued toasts and returns, and the
				// thread ends.
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		});
		verifynum_th.start();
	}

	/**
	 * register user information to the server
	 * 
	 * @param register_url
	 */
	private void registerUser(final String register_url){
		// The JSON is built on the UI thread before the worker starts, so it captures the field
		// values at the moment of the click. The trimmed phone number is sent as both "username"
		// and "phone".
		final JSONObject json=new JSONObject();
		try {
			String access_token= ContentUtils.getAccessToken();
			json.put("access_token", access_token);
			json.put("nickname", et_nickname.getText().toString().trim());
			json.put("username", et_telephone.getText().toString().trim());
			json.put("password", et_pwd.getText().toString().trim());
			json.put("phone", et_telephone.getText().toString().trim());
			json.put("verifynum", et_captcha.getText().toString().trim());
		} catch (JSONException e) {
			// If put failed, the partly filled object would still be posted by the thread below.
			e.printStackTrace();
		}
		Thread Register_th = new Thread(new Runnable() {

			@Override
			public void run() {
				Looper.prepare();
				// Posts the JSON body. A null result, or one without "ret", leads to the "server
				// not reacting" toast.
				JSONObject register_ret = MyHttpClient.connectPost(register_url, json);
				if (register_ret != null && !register_ret.isNull("ret")) {
					MyLog.debug("register_ret: " + register_ret.toString());
					try {
						// "ret" is read as a string and parsed, so both numeric and string forms
						// work; non-numeric text lands in the NumberFormatException catch and shows
						// an unknown failure.
						int ret = Integer.parseInt(register_ret.getString("ret"));
						// On success a toast is shown, LoginActivity is opened and this screen
						// finishes, so pressing back does not return to the form.
						if(ret==Constants.RET_SUCCESS){
							Toast.makeText(getApplicationContext(),R.string.register_success, Toast.LENGTH_SHORT).show();
							Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
							startActivity(intent);
							finish();
						}else if(ret == Constants.VERIFY_NUM_WRONG){
							Toast.makeText(getApplicationContext(),R.string.verify_num_wrong, Toast.LENGTH_SHORT).show();
						}else if(ret == Constants.FAILED_CRERATE_COUNT){
							Toast.makeText(getApplicationContext(), R.string.failed_create_account, Toast.LENGTH_SHORT).show();
						}else if(ret == Constants.ACCOUNT_REGISETERED){
							Toast.makeText(getApplicationContext(), R.string.account_had_registed, Toast.LENGTH_SHORT).show();
						} else if (ret == Constants.NETWORD_SHUTDOWN) {
							Toast.makeText(getApplicationContext(), R.string.check_network, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getApplicationContext(), R.string.failed_register_unknow, Toast.LENGTH_SHORT).show();
						}
					} catch (NumberFormatException e) {
						e.printStackTrace();
						Toast.makeText(getApplicationContext(), R.string.failed_register_unknow, Toast.LENGTH_SHORT).show();
					} catch (JSONException e) {
						// A JSONException here is only printed, and no toast is shown.
						e.printStackTrace();
					}

				} else {
					Toast.makeText(getApplicationContext(), R.string.server_not_react, Toast.LENGTH_SHORT).show();
				}
				// The Looper is quit first, so loop() delivers the queued toasts and returns, and the
				// thread ends.
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		});
		Register_th.start();
	}
}
