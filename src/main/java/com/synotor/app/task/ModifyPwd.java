/*
 * Shows a change-password form, checks its three fields on the UI thread, then sends the account
 * with the old and new passwords as a JSON PUT on a worker thread through MyHttpClient.connectPut.
 * On success it clears the stored client id and user name, opens LoginActivity and finishes the
 * host activity; otherwise it shows a toast chosen from the reply's "ret" code.
 */
package com.synotor.app.task;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.synotor.app.Constants;
import com.synotor.app.MyApplication;
import com.synotor.app.activity.LoginActivity;
import com.synotor.utils.MyLog;
import com.sydelix.mobile.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyPwd extends Fragment {

	/**
	 * Built once when the fragment instance is created, so a server URL changed later in
	 * MyApplication is not seen by this instance.
	 */
	private final String MODIFY_PWD_URL = MyApplication.getInstance().getServerUrl() + Constants.MODIFYPWD_URL;

	/**
	 * Filled only when the button passes every check, just before the request is built.
	 */
	private String phone;
	private String new_pwd;
	private String current_pwd;

	EditText et_current_pwd;
	EditText et_new_pwd;
	EditText et_ensure_new_pwd;
	Button bt_modify_pwd;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Views are looked up later in initView, because getView() only returns this root after
		// onCreateView has returned.
		View rootView = inflater.inflate(R.layout.setting_modify_pwd,
				container, false);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Must run before the listener is set, since bt_modify_pwd stays null until initView finds
		// it.
		initView();
		bt_modify_pwd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checks stop at the first failure: empty current, empty new, empty confirmation,
				// then mismatch. They test the raw length, so a field holding only spaces passes
				// here and is sent trimmed, as an empty string.
				if (et_current_pwd.getText().length() <= 0) {
					Toast.makeText(getActivity(),
							R.string.setting_enter_current_pwd,
							Toast.LENGTH_SHORT).show();
				} else if (et_new_pwd.getText().length() <= 0) {
					Toast.makeText(getActivity(),
							R.string.setting_enter_new_pwd, Toast.LENGTH_SHORT)
							.show();
				} else if (et_ensure_new_pwd.getText().length() <= 0) {
					Toast.makeText(getActivity(),
							R.string.setting_ensure_new_pwd,
							Toast.LENGTH_SHORT).show();
				} else if (!et_new_pwd.getText().toString().trim()
						.equals(et_ensure_new_pwd.getText().toString().trim())) {
					Toast.makeText(getActivity(), R.string.setting_compare_pwd,
							Toast.LENGTH_SHORT).show();
				} else {
					// The account sent is the user name held by MyApplication, not a value typed
					// on this screen.
					phone = MyApplication.getInstance().getUserName();
					new_pwd = et_new_pwd.getText().toString().trim();
					current_pwd = et_current_pwd.getText().toString().trim();
					final JSONObject modify_para = new JSONObject();
					try {
						modify_para.put("account", phone);
						modify_para.put("old_pwd", current_pwd);
						modify_para.put("new_pwd", new_pwd);
						// The network call runs off the main thread, so every later toast and the
						// activity switch happen on this worker thread.
						Thread th_modify = new Thread(new Runnable() {
							@Override
							public void run() {
								// a looper is needed to show toasts from this worker thread
								Looper.prepare();
								JSONObject modify_ret = MyHttpClient.connectPut(
										MODIFY_PWD_URL, modify_para);
								// the user may have left this screen while the request ran
								if (getActivity() == null) {
									return;
								}
								// connectPut returns null when an exception was caught, which
								// leads to the server_not_react toast below.
								if (modify_ret != null && modify_ret.length() > 0) {
									try {
										// A reply without an integer "ret" throws here; the catch
										// below only prints it, so no toast is shown.
										int ret = modify_ret.getInt("ret");
										MyLog.debug("modify_para_ret: "
												+ modify_ret.toString());
										if (ret == Constants.RET_SUCCESS) {
											Toast.makeText(getActivity(),
													R.string.modify_pwd_success,
													Toast.LENGTH_SHORT)
													.show();
											// The stored login is cleared before LoginActivity
											// opens, so the user has to log in again with the new
											// password.
											MyApplication.getInstance().setClientId(null);
											MyApplication.getInstance().setUserName(null);
											Intent intent = new Intent(getActivity(),
						        							LoginActivity.class);
						        					startActivity(intent);
											getActivity().finish();
										} else if (ret == Constants.NETWORD_SHUTDOWN) {
											Toast.makeText(
													getActivity(),
													R.string.check_network,
													Toast.LENGTH_SHORT).show();
										} else {
											Toast.makeText(
													getActivity(),
													R.string.modify_pwd_failed,
													Toast.LENGTH_SHORT).show();
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								} else {
									Toast.makeText(getActivity(),
											R.string.server_not_react,
											Toast.LENGTH_SHORT).show();
								}
								// Asking the looper to quit before running it lets loop() handle
								// the messages already due and then return, instead of blocking
								// this thread for ever.
								Looper.myLooper().quitSafely();
								Looper.loop();
							}
						});
						th_modify.start();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Must be called only after onCreateView has returned, because getView() is null before then.
	 */
	private void initView() {
		et_current_pwd = (EditText) getView().findViewById(
				R.id.setting_old_pwd);
		et_new_pwd = (EditText) getView().findViewById(
				R.id.setting_new_pwd);
		et_ensure_new_pwd = (EditText) getView()
				.findViewById(R.id.setting_ensure_new_pwd);
		bt_modify_pwd = (Button) getView().findViewById(
				R.id.setting_btn_modify_pwd);
	}

}
