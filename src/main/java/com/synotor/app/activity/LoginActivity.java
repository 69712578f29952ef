/*
 * Signs a user in against the server and, on success, syncs that user's local records before
 * opening MainActivity. The login button posts the trimmed credentials on a background thread, and
 * the reply code picks a toast; replies that are not a success are retried until the retry counter
 * reaches three. A successful reply first stores the user and session values in MyApplication,
 * then the card section keys, then reconciles the device table with the server's sn/mac list. That
 * reconcile deletes local devices the server no longer lists, and downloads device records when
 * there are no local devices or the server lists a new one. A second thread reports the phone
 * model, SDK level and app version as a login event.
 */
package com.synotor.app.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.synotor.app.Constants;
import com.synotor.app.MyApplication;
import com.synotor.app.database.DeviceData;
import com.synotor.app.database.IntercomDeviceData;
import com.synotor.app.database.UserData;
import com.synotor.app.database.UsersCardData;
import com.synotor.app.domain.DeviceDom;
import com.synotor.app.domain.IntercomDeviceDom;
import com.synotor.app.domain.UserDom;
import com.synotor.app.domain.UsersCardDom;
import com.synotor.app.fragment.ForgetPassword;
import com.synotor.app.fragment.register;
import com.synotor.app.services.TimerMsgReceiver;
import com.synotor.app.task.MyHttpClient;
import com.synotor.utils.ContentUtils;
import com.synotor.utils.MyLog;
import com.synotor.utils.ToastUtil;
import com.sydelix.mobile.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {
	private Button bt_login, bt_forgive_pwd, bt_register;
	private EditText et_username, et_password;

	/**
	 * Created fresh on each login click before login() runs, then used on the worker thread by
	 * savaUser and by the device sync.
	 */
	private UserData userData;
	private DeviceData deviceData;
	private ImageView iv_login_logo;
	private static ImageView iv_login_title = null;

	/**
	 * Counts retries for the current click; it is reset on each click and after most handled
	 * replies. A click makes at most four requests: a non-success reply at counts 0, 1 and 2
	 * triggers another request, and the reply at count 3 is handled whatever its code.
	 */
	private int req_time = 0;
	// 上传事件的 标识
	private static final String AUTO_UPlOAD_EVENT = "auto_upload_event";
	/**
	 * Like AUTO_UPlOAD_EVENT, these name fields in the data object of the login reply; a present
	 * client_id is what makes code 0 count as an accepted login.
	 */
	private static final String NICKNAME = "nickname";
	private static final String USERNAME = "username";
	private static final String RID = "rid";
	private static final String PASSWORD = "password";
	private static final String CLIENT_ID = "client_id";
	private static final String CARD_SECTIONKEY_LIST = "card_sectionkey_list";

	/**
	 * Static, so one Timer and task are shared by every instance of this activity; startTime
	 * replaces the Timer.
	 */
	private static Timer timer;
	private static TimerTask task;
	/**
	 * Spinner shown while a login is in flight; each reply branch and the exception path dismiss
	 * it.
	 */
	ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inteligoo_activity_login);
		et_username = (EditText) findViewById(R.id.et_username);
		et_password = (EditText) findViewById(R.id.et_password);
		bt_login = (Button) findViewById(R.id.bt_login);
		bt_forgive_pwd = (Button) findViewById(R.id.bt_forgive_pwd);
		bt_register = (Button) findViewById(R.id.bt_register);
		iv_login_logo = (ImageView) findViewById(R.id.img_login);
		iv_login_logo.setImageResource(ContentUtils.getLoginTextImage());
		iv_login_title = (ImageView) findViewById(R.id.img_login_title);
		iv_login_title.setImageResource(ContentUtils.getLoginTitleImage());
		dialog = new ProgressDialog(this);


		// 若已经登录过，则直接显示用户名
		String lastuser = MyApplication.getInstance().getUserName();
		// A null stored name becomes an empty field.
		et_username.setText(lastuser != null ? MyApplication.getInstance()
				.getUserName() : "");
		if (ContentUtils.isNordson()) {
			// Only in this configuration, the title image is shown and the logo is made square at
			// one fifth of the screen width; a 1080-pixel-wide screen gives a 216 x 216 logo.
			DisplayMetrics metric = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metric);
			int width = metric.widthPixels; // 屏幕宽度（像素）
			iv_login_title.setVisibility(View.VISIBLE);
			LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) iv_login_logo
					.getLayoutParams();// 取控件当前的布局参数
			param.width = width / 5;
			param.height = width / 5;
			iv_login_logo.setLayoutParams(param);
		}

		// Both fields share the TextChange logic, so editing either one re-evaluates whether the
		// login button is enabled.
		et_username.addTextChangedListener(new TextChange());
		et_password.addTextChangedListener(new TextChange());

		// 点击添加用户处理
		bt_login.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 获取用户输入内容
				if (et_username.getText().length() > 0
						&& et_password.getText().length() > 0) {

					dialog.setMessage("Loading...");
					dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					dialog.show();
					String connect_url = MyApplication.getInstance().getServerUrl() + Constants.CONNECTION_URL;
					final String username = et_username.getText().toString()
							.trim();
					// 明文密码
					final String password = et_password.getText().toString().trim();

					userData = new UserData(MyApplication.getInstance());
					deviceData = new DeviceData(MyApplication.getInstance());
					// Resets the retry counter so each click gets its own retry budget.
					req_time = 0;
					login(connect_url, username, password);
				} else {
					Toast.makeText(LoginActivity.this,
							R.string.account_pwd_empty, Toast.LENGTH_SHORT)
							.show();
				}
			}
		});

		// 注册新用户
		bt_register.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this, register.class);
				LoginActivity.this.startActivity(intent);
			}
		});

		// 忘记密码
		bt_forgive_pwd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this,
						ForgetPassword.class);
				LoginActivity.this.startActivity(intent);
			}
		});
	}

	/**
	 * Builds the login JSON on the calling thread, then runs the POST and all reply handling on a
	 * new thread so the UI thread does not wait on the network. Each retry calls login again,
	 * which starts another thread with the same credentials.
	 */
	private void login(final String connect_url, final String username,
			final String password) {
		// Post数据，客户端登录信息
		JSONObject login_json = new JSONObject();
		try {
			// The access token from ContentUtils travels in the same JSON body as the credentials.
			String access_token = ContentUtils.getAccessToken();
			login_json.put("access_token", access_token);
			login_json.put("username", username);
			login_json.put("password", password);
			Thread httpThread = new Thread(new Runnable() {
				@Override
				public void run() {
					JSONObject login_ret;
					try {
						// Blocking POST; a null or empty object is treated as no reply from the
						// server.
						login_ret = MyHttpClient.connectPost(connect_url,
								login_json);
						if (login_ret != null && login_ret.length() != 0) {
							MyLog.debug("login_ret received, length: " + login_ret.length());
							int ret = login_ret.getInt("ret");
							// A reply is handled when it succeeds or once three retries are used
							// up. Example: three failing codes, then at req_time 3 the fourth
							// reply is shown with its own error toast.
							if (ret == Constants.RET_SUCCESS || req_time >= 3) {
								switch (ret) {
								// Code 0 counts as accepted only if data carries client_id;
								// without it the generic login-failed toast is shown, and the
								// method returns before req_time is reset.
								case 0: {
									JSONObject data = login_ret
											.getJSONObject("data");
									// 如果用户存在
									if (data != null
											&& !data.isNull(CLIENT_ID)) {
										// savaUser runs first because it stores the user name and
										// client id in MyApplication, and the card key save and
										// the device sync below read them from there.
										savaUser(username, password, data);
										if (!data
												.isNull(CARD_SECTIONKEY_LIST)) {
											JSONArray card_sectionkey_list = data
													.getJSONArray(CARD_SECTIONKEY_LIST);
											saveCardSectionKeyList(card_sectionkey_list);
										}
										if (!data.isNull(RID)) {
											JSONArray rid = data
													.getJSONArray(RID);
											// Reconciles local devices with this sn/mac list; it
											// may make a further blocking GET on this same thread
											// before MainActivity opens.
											newCheckRid(rid);
										}

										// 调用该方法就触发定时器
										TimerMsgReceiver
												.scheduleAlarms(
														getApplicationContext(),
														"com.synotor.activity.TimerMsgReceiver.START");

										// Phone info goes out on its own thread, so opening
										// MainActivity does not wait for that POST; that thread
										// reads client_id from the same data object.
										Thread send_phone_th = new Thread(
												new Runnable() {
													@Override
													public void run() {
														try {
															String client_id = data
																	.getString(CLIENT_ID);
															String post_url = MyApplication.getInstance().getServerUrl() + Constants.COMMANDS_URL;
															sendPhoneInfo(
																	post_url,
																	client_id);
														} catch (JSONException e) {
															MyLog.debug(e
																	.getMessage());
														}
													}
												});
										send_phone_th.start();
										// Marks the login complete in MyApplication before the
										// toast and the switch to MainActivity.
										MyApplication.getInstance()
												.setCompleteLogin(true);

										dialog.dismiss();
										// Looper.prepare gives this worker thread the Looper a
										// Toast needs; calling quitSafely before loop makes loop
										// return instead of blocking the thread forever.
										Looper.prepare();
										Toast.makeText(
												getApplicationContext(),
												R.string.login_success,
												Toast.LENGTH_SHORT).show();

										Intent intent = new Intent(
												LoginActivity.this,
												MainActivity.class);
										startActivity(intent);
										// Removes the login screen, so going back from
										// MainActivity does not return to it.
										finish();
										Looper.myLooper().quitSafely();
										Looper.loop();

										break;
									}
									dialog.dismiss();
									Looper.prepare();
									Toast.makeText(getApplicationContext(),
											R.string.logon_failed,
											Toast.LENGTH_SHORT).show();
									Looper.myLooper().quitSafely();
									Looper.loop();
									return;
								}
								// 用户密码错误
								case Constants.ACCOUNT_PWD_FAILED: {
									// Wrong account or password; each error case repeats the same
									// dismiss, Looper and toast pattern with its own message.
									dialog.dismiss();
									Looper.prepare();
									Toast.makeText(getApplicationContext(),
											R.string.account_pwd_wrong,
											Toast.LENGTH_SHORT).show();
									Looper.myLooper().quitSafely();
									Looper.loop();
									break;
								}
								// 服务器内部错误
								case Constants.SERVER_FAILED_PROC: {
									dialog.dismiss();
									Looper.prepare();
									Toast.makeText(getApplicationContext(),
											R.string.server_error,
											Toast.LENGTH_SHORT).show();
									Looper.myLooper().quitSafely();
									Looper.loop();
									break;
								}
								case Constants.NETWORD_SHUTDOWN: {
									dialog.dismiss();
									Looper.prepare();
									Toast.makeText(getApplicationContext(),
											R.string.check_network,
											Toast.LENGTH_SHORT).show();
									Looper.myLooper().quitSafely();
									Looper.loop();
									break;
								}
								// Any code without its own case ends here with the unknown-error
								// toast.
								default:
									// 未知错误
									dialog.dismiss();
									Looper.prepare();
									Toast.makeText(getApplicationContext(),
											R.string.logon_unknow_error,
											Toast.LENGTH_SHORT).show();
									Looper.myLooper().quitSafely();
									Looper.loop();
									break;
								}
								// Reset after a handled reply; the code 0 path without client_id
								// returns before reaching this.
								req_time = 0;
							} else {
								// Counts this attempt and sends again; the new call runs on its
								// own thread, so this thread ends without preparing a Looper.
								req_time++;
								login(connect_url, username, password);
							}
						} else {
							// A missing or empty reply is not retried, unlike a reply that carries
							// an error code.
							dialog.dismiss();
							Looper.prepare();
							Toast.makeText(getApplicationContext(),
									R.string.server_not_react,
									Toast.LENGTH_SHORT).show();
							Looper.myLooper().quitSafely();
							Looper.loop();
						}
					} catch (Exception e) {
						// Any exception from the HTTP call or from reading the reply, such as a
						// missing ret or data key, ends here without a retry; ToastUtil shows the
						// message instead of the Looper pattern.
						e.printStackTrace();
						MyLog.debug(e.getMessage());
						dialog.dismiss();
						ToastUtil.showToast(getApplicationContext(), R.string.logon_unknow_error);
					}
				}
			});
			httpThread.start();
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	// Check if the password and username is empty
	class TextChange implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence cs, int start, int before,
				int count) {

			// Both lengths are read from the fields rather than from cs, so one watcher class
			// serves both fields; the button turns white and enabled only when both fields hold at
			// least one character, and is greyed and disabled otherwise.
			boolean hasUsername = et_username.getText().length() > 0;
			boolean hasPassword = et_password.getText().length() > 0;
			if (hasUsername & hasPassword) {
				bt_login.setTextColor(Color.WHITE);
				bt_login.setEnabled(true);
			} else {
				bt_login.setTextColor(0xffe3e3e3);
				bt_login.setEnabled(false);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	}

	/**
	 * Replaces the static Timer shared by all instances with a new one.
	 */
	public static void startTime() {
		timer = new Timer();
	}

	/**
	 * An empty rid array means the server lists no devices, so every local device of the current
	 * user is deleted. Otherwise each entry with both sn and mac becomes a DeviceDom, with cardno
	 * optional, and entries missing either are logged and left out before the list is compared
	 * with the local table.
	 */
	private void newCheckRid(JSONArray rid) {
		ArrayList<DeviceDom> devOnServerList = new ArrayList<DeviceDom>();
		if (rid.length() == 0) {
			// 设备全部删除
			String username = MyApplication.getInstance().getUserName();
			ArrayList<DeviceDom> devOnNativeLIst = deviceData
					.getDeviceList(username);
			if (devOnNativeLIst != null) {
				deleteDev(devOnNativeLIst);
			}
		} else {
			try {
				for (int i = 0; i < rid.length(); i++) {
					DeviceDom device = new DeviceDom();
					JSONObject rid_json = rid.getJSONObject(i);
					if (!rid_json.isNull("sn") && !rid_json.isNull("mac")) {
						String dev_sn = rid_json.getString("sn");
						String dev_mac = rid_json.getString("mac");
						if (!rid_json.isNull("cardno")) {
							String cardno = rid_json.getString("cardno");
							device.setCardno(cardno);
						}
						device.setDevSn(dev_sn);
						device.setDevMac(dev_mac);
						devOnServerList.add(device);
					} else {
						MyLog.debug("rid info is not complete");
					}
				}
				String username = MyApplication.getInstance().getUserName();
				ArrayList<DeviceDom> devOnNativeList = deviceData
						.getDeviceList(username);
				compareDevice(devOnNativeList, devOnServerList);
			} catch (JSONException e) {
				// One malformed entry abandons the whole sync, so no compare runs.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Matches devices by sn and mac, both compared case-insensitively. Example: local {A, B} and
	 * server {B, C} leave A to delete and C to update. With no local devices at all, every server
	 * device counts as new.
	 */
	private void compareDevice(ArrayList<DeviceDom> devOnNativeList,
			ArrayList<DeviceDom> devOnServerList) {
		// Logs the literal "null" for both a null list and an empty list.
		MyLog.debug("devOnNative: "
				+ (devOnNativeList == null ? "null" : devOnNativeList
						.isEmpty() ? "null" : devOnNativeList.toString()));
		if (devOnNativeList == null || devOnNativeList.isEmpty()) {
			upDateDev(devOnServerList, true);
		} else {
			// Works on copies, so removing matches leaves the lists being looped over unchanged.
			ArrayList<DeviceDom> devListDelete = new ArrayList<DeviceDom>(devOnNativeList);
			ArrayList<DeviceDom> devListUpdate = new ArrayList<DeviceDom>(devOnServerList);
			for (int i = 0; i < devOnServerList.size(); i++) {
				DeviceDom devOnServer = devOnServerList.get(i);
				for (int j = 0; j < devOnNativeList.size(); j++) {
					DeviceDom devOnNative = devOnNativeList.get(j);
					if (devOnNative.getDevSn().equalsIgnoreCase(devOnServer.getDevSn()) && devOnNative.getDevMac().equalsIgnoreCase(devOnServer.getDevMac())) {
						devListDelete.remove(devOnNative);
						devListUpdate.remove(devOnServer);
					}
				}
			}
			if (!devListDelete.isEmpty()) {
				deleteDev(devListDelete);
			}
			if (!devListUpdate.isEmpty()) {
				// Called with updateAll true, so this list only decides whether a fetch happens;
				// the fetch query itself carries just the client id.
				upDateDev(devListUpdate, true);
			}
			
		}
	}

	/**
	 * With updateAll, the query is only client_id; otherwise the given devices are appended as
	 * sn-mac pairs joined by commas. Example: two devices give client_id=C&rid=S1-M1,S2-M2. An
	 * empty list with updateAll false sends nothing.
	 */
	private void upDateDev(ArrayList<DeviceDom> devListUpdate, boolean updateAll ) {
		MyLog.Assert(devListUpdate != null);
		String para = "client_id=" + MyApplication.getInstance().getClientId();
		if(updateAll){
			getServerDev(para);
		}
		else if(!devListUpdate.isEmpty()){
			para += "&rid=";
			for (int i = 0; i < devListUpdate.size()-1; i++) {
				para += devListUpdate.get(i).getDevSn()+"-"+devListUpdate.get(i).getDevMac() + ",";
			}
			para += devListUpdate.get(devListUpdate.size()-1).getDevSn() + "-" + devListUpdate.get(devListUpdate.size()-1).getDevMac();
			getServerDev(para);
		}
		MyLog.debug(para);
	}

	/**
	 * Deletes each non-null device under the user name held in MyApplication, which savaUser set
	 * earlier in the same login.
	 */
	private void deleteDev(ArrayList<DeviceDom> devListDelete) {
		MyLog.Assert(devListDelete != null);
		String username = MyApplication.getInstance().getUserName();
		for (int i = 0; i < devListDelete.size(); i++) {
			DeviceDom device = devListDelete.get(i);
			if(device != null){
				deviceData.deleteDevice(username, device);
			}
		}
	}

	/**
	 * Blocking GET through MyHttpClient.connectGet with para, run on the login worker thread. Only
	 * a success code with a non-empty data array reaches saveDev; anything else leaves local data
	 * unchanged.
	 */
	private void getServerDev(String para) {
		MyLog.Assert(para != null);
		String get_rid_url = MyApplication.getInstance().getServerUrl() + Constants.GETRID_URL;
        JSONObject syn_dev_ret = MyHttpClient.connectGet(get_rid_url, para);
        if(syn_dev_ret != null && syn_dev_ret.length() > 0){
        	MyLog.debug("syn_dev_ret received, length: " + syn_dev_ret.length());
        	try {
				int ret = syn_dev_ret.getInt("ret");
				if (ret == Constants.RET_SUCCESS) {
					JSONArray data = syn_dev_ret.getJSONArray("data");
					if (data != null && data.length() > 0) {
						saveDev(data);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
	}

	/**
	 * Each data entry is one device with a reader array. Each complete reader becomes one saved
	 * DeviceDom that carries the entry's dev_sn, dev_id and show_name plus the reader's own
	 * fields. A JSONException, for example a missing dev_sn or reader array, stops the loop and
	 * keeps the earlier saves.
	 */
	private void saveDev(JSONArray data) {
		MyLog.Assert(data != null);
		try {
			for (int i = 0; i < data.length(); i++) {
				String dev_sn = data.getJSONObject(i).getString("dev_sn");
				int dev_id = data.getJSONObject(i).getInt("dev_id");
				String dev_name = data.getJSONObject(i).getString("show_name");
				// Optional per-entry values: dbname_company stays null and door_no stays -1 when
				// absent.
				String dbname_company = null;
				int door_no = -1;
				if (!data.getJSONObject(i).isNull("dbname_company")) {
					 dbname_company = data.getJSONObject(i).getString("dbname_company");
				}
				if(!data.getJSONObject(i).isNull("door_no")){
					 door_no = data.getJSONObject(i).getInt("door_no");
				}
				JSONArray readerArray = data.getJSONObject(i).getJSONArray("reader");
				for(int j = 0; j < readerArray.length(); j++){
					JSONObject readerObj = readerArray.getJSONObject(j);
					// All nine keys must be present; otherwise each missing key is logged and the
					// reader is skipped.
					if(readerObj.isNull("reader_sn") || readerObj.isNull("reader_mac") || readerObj.isNull("dev_type") || readerObj.isNull("privilege") || readerObj.isNull("use_count") || readerObj.isNull("verified") || readerObj.isNull("open_type") || readerObj.isNull("ekey") || readerObj.isNull("encryption")){
						String[] keys = {"reader_sn", "dev_type", "reader_mac", "privilege", "use_count", "verified", "open_type", "ekey", "encryption"};
						for(int k = 0 ; k < keys.length; k++){
							if(readerObj.isNull(keys[k])){
								MyLog.debug(String.format("%s is empty", keys[k]));
							}
						}
					}
					else{
						int dev_res = DeviceDom.DEV_FROM_DISTRIBUTE;
						int privilege = readerObj.getInt("privilege");
						String dev_mac = readerObj.getString("reader_mac");
						String dev_password = readerObj.getString("ekey");
						int dev_type = readerObj.getInt("dev_type");
						// start_date, end_date and function are not in that check, so a missing
						// one throws and ends the whole save loop.
						String start_date = readerObj.getString("start_date");
						String end_date = readerObj.getString("end_date");
						int use_count = readerObj.getInt("use_count");
						int valid_type = readerObj.getInt("verified");
						int open_type = readerObj.getInt("open_type");
						String function = readerObj.getString("function");
						// network is optional and defaults to 0.
						int support_wifi = 0;
						if(!readerObj.isNull("network")){
							support_wifi = readerObj.getInt("network");
						}
						
						// 非卡类设备必须带有卡号
						if (!(dev_type == DeviceDom.DEV_TYPE_ACCESS_CONTROLLER || !readerObj.isNull("cardno"))) {
							MyLog.debug("device to not exist cardno ");
						}
						else{
							String cardno = "";
							if(!readerObj.isNull("cardno")){
								cardno = readerObj.getString("cardno");
							}
							String reader_sn = readerObj.getString("reader_sn");
							// ekey is read twice and stored both as the device password and as the
							// ekey field; only its length is logged.
							String eKey = readerObj.getString("ekey");
							MyLog.debug("ekey len:" + eKey.length());
							DeviceDom device = new DeviceDom();
							device.setUsername(MyApplication.getInstance().getUserName());
							device.setDevType(dev_type);
							device.setDevRes(dev_res);
							device.setPrivilege(privilege);
							device.setDevSn(dev_sn);
							device.setDevMac(dev_mac);
							device.setDevName(dev_name);
							device.setDevPassword(dev_password);
							device.setStartDate(start_date);
							device.setEndDate(end_date);
							device.setUseCount(use_count);
							device.setVerified(valid_type);
							device.setOpenType(open_type);
							device.setCardno(cardno);
							device.setDevId(dev_id);
							device.setFunction(function);
							device.setReaderSn(reader_sn);
							device.setEkey(eKey);
							device.setSupportWifi(support_wifi);
							device.setDbname_company(dbname_company);
							device.setDoor_no(door_no);
							deviceData.saveDevice(device);
							// DM_MVDP readers are also saved as an intercom record with the same
							// user, sn, mac and name.
							if (dev_type == DeviceDom.DEV_TYPE_DM_MVDP) {
								IntercomDeviceDom intercom = new IntercomDeviceDom();
								intercom.setUsername(device.getUsername());
								intercom.setDevice_sn(device.getDevSn());
								intercom.setDevice_mac(device.getDevMac());
								intercom.setDevice_name(device.getDevName());
								new IntercomDeviceData(MyApplication.getInstance()).saveDevice(intercom);
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Must run before the device sync because it writes the client id and user name into
	 * MyApplication. The stored user name is compared before it is overwritten, so logging in as a
	 * different account clears the last device name, while the same user keeps it.
	 */
	private void savaUser(String username, String password, JSONObject data) {
		// 用户已经存在
		MyLog.Assert(username != null);
		MyLog.Assert(password != null);
		MyLog.Assert(data != null);
		UserDom ud = new UserDom();
		try {
			String last_dev_name = MyApplication.getInstance().getLastDevName();
			// 切换用户时清空上次使用的设备名
			if (last_dev_name != null && !username.equals(MyApplication.getInstance().getUserName())) {
				MyApplication.getInstance().setLastDevName("");
			}
			MyApplication.getInstance().setClientId(data.getString(CLIENT_ID));
			MyApplication.getInstance().setUserName(username);
			// 是否上传事件
			if (!data.isNull(AUTO_UPlOAD_EVENT)) {
				// auto_upload_event defaults to 0 when absent.
				MyApplication.getInstance().setUploadOpenEvent(data.getInt(AUTO_UPlOAD_EVENT));
			} else {
				MyApplication.getInstance().setUploadOpenEvent(0);
			}
			// 用户名称，唯一标识
			ud.setClientID(data.getString(CLIENT_ID));
			ud.setUserName(username);
			ud.setPassWord(password);
			// The nickname falls back to the reply's username field. If that is absent too,
			// getString throws and the user row is not saved, although MyApplication already holds
			// the new client id and name.
			if (!data.isNull(NICKNAME)) {
				ud.setNickName(data.getString(NICKNAME));
				// 设置用户的昵称
				MyApplication.getInstance().setNickName(
						data.getString(NICKNAME));
			} else {
				ud.setNickName(data.getString(USERNAME));
				MyApplication.getInstance().setNickName(
						data.getString(USERNAME));
			}
			if (!data.isNull("identity")) {
				    MyLog.debug("identity" + data.getString("identity"));
					ud.setIdentity(data.getString("identity"));
			}
			MyLog.debug(ud.toString());
			// Saved through the UserData created on the login click.
			userData.saveUserData(ud);
		} catch (JSONException e) {
			MyLog.debug("saveUser Info jsonObject error");
			e.printStackTrace();
		}
	}

	/**
	 * Each entry becomes a UsersCardDom under the current user, and each of its four fields is
	 * left unset when null. An empty array writes nothing, and a malformed entry stops the ones
	 * after it.
	 */
	private void saveCardSectionKeyList(JSONArray card_sectionkey_list) {
		// 保存到数据库
		if (card_sectionkey_list.length() > 0) {
			try {
				for (int i = 0; i < card_sectionkey_list.length(); i++) {
					UsersCardDom usersCardDom = new UsersCardDom();
					JSONObject card_sectionkey = card_sectionkey_list.getJSONObject(i);
					if(!card_sectionkey.isNull("dbname_company")){
						usersCardDom.setDbname_company(card_sectionkey.getString("dbname_company"));
					}
					if(!card_sectionkey.isNull("cardno")){
						usersCardDom.setCardno(card_sectionkey.getString("cardno"));
					}
					if(!card_sectionkey.isNull("section_key")){
						usersCardDom.setSection_key(card_sectionkey.getString("section_key"));
					}
					if(!card_sectionkey.isNull("section")){
						usersCardDom.setSection(card_sectionkey.getInt("section"));
					}
					usersCardDom.setUsername(MyApplication.getInstance().getUserName());
					// A new UsersCardData is created for every entry.
					UsersCardData userdata = new UsersCardData(this);
					userdata.saveUsersCardData(usersCardDom);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Posts a login_event record holding client_id, resource, operation POST and a data object
	 * with Build.MODEL, the SDK level and the app's versionName. The reply is only logged, and
	 * only when it has a ret field; failures are printed and never shown to the user.
	 */
	private void sendPhoneInfo(String post_url, String client_id) {
		MyLog.Assert(post_url != null);
		MyLog.Assert(client_id != null);
		try {
			String resource = "login_event";
			String operation = "POST";
			String mobile_dev = Build.MODEL;// 手机型号
			int system_version = android.os.Build.VERSION.SDK_INT;
			// Flag 0 asks only for basic package info, which is enough for versionName.
			PackageInfo info = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			String app_version = info.versionName;
			JSONObject login_event_json = new JSONObject();
			JSONObject data_jsononObject = new JSONObject();
			data_jsononObject.put("mobile_dev", mobile_dev);
			data_jsononObject.put("system_version", system_version);
			data_jsononObject.put("app_version", app_version);
			login_event_json.put("client_id", client_id);
			login_event_json.put("resource", resource);
			login_event_json.put("operation", operation);
			login_event_json.put("data", data_jsononObject);
			MyLog.debug("login_event: " + login_event_json.toString());
			JSONObject ret_login_event = MyHttpClient.connectPost(post_url,
					login_event_json);
			if (ret_login_event != null) {
				if (!ret_login_event.isNull("ret")) {
					MyLog.debug(ret_login_event.toString());
				}
			}

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Logs only the request and result codes; the literal text "data" is logged, not the contents
	 * of the intent.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		MyLog.debug("req:" + requestCode + "res:" + resultCode + "data");
	}

};
