/*
 * Lets the signed-in user send a digital key for one device to another account. onCreate looks up
 * the device in the local database by user, serial number and MAC from the launching intent, and
 * wires the views that init found. The two date rows open a picker for a result, and
 * onActivityResult writes the returned text into the start or end label. The send button checks
 * the input and changes the looked-up device in memory. send then posts the request that
 * getKeyData builds on a worker thread, and on success saveSendKeyRecord stores a local record.
 */
package com.synotor.app.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.synotor.app.Constants;
import com.synotor.app.MyApplication;
import com.synotor.app.database.DeviceData;
import com.synotor.app.database.SendKeyData;
import com.synotor.app.domain.DeviceDom;
import com.synotor.app.domain.SendKeyRecordDom;
import com.synotor.app.task.MyHttpClient;
import com.synotor.sdk.LibDevModel;
import com.synotor.utils.MyLog;
import com.sydelix.mobile.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendKeyActivity extends Activity {

	/**
	 * Used as request codes for the picker. onActivityResult compares the picker's result code,
	 * not the request code, against these values.
	 */
	public static final int ACTIVITY_RESULT_START = 1;
	public static final int ACTIVITY_RESULT_END = 2;

	/**
	 * Extra keys shared with the picker. DATE holds which end is being picked in the request, and
	 * the picked text in the result.
	 */
	public static final String START_DATE = "com.synotor.app.fragment.LockSendKeyActivity.START_DATE";
	public static final String END_DATE = "com.synotor.app.fragment.LockSendKeyActivity.END_DATE";
	public static final String DATE = "com.synotor.app.fragment.LockSendKeyActivity.DATE";

	private ImageButton mBack = null;
	private ImageButton mScan = null;
	private TextView mTitle = null;

	private EditText etRecPhone = null;
	private EditText etDescript = null;

	private LinearLayout mLyPrivilege = null;
	private RadioGroup mRgPrivilege = null;
	private RadioGroup mRgTime = null;
	private RelativeLayout mTime = null;
	private TextView mTvStart = null;
	private LinearLayout mLyStart = null;
	private TextView mTvEnd = null;
	private LinearLayout mLyEnd = null;
	private Button mSend = null;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manage_lock_info_sendkey);

		Intent intent = getIntent();

		init();

		// If getIntent returns null, no listener is attached, so the send and back buttons do
		// nothing.
		if (null != intent) {
			final String username = MyApplication.getInstance().getUserName();
			DeviceData deviceData = new DeviceData(MyApplication.getInstance());
			final String dev_sn = getIntent().getStringExtra(
					DeviceDom.DEVICE_SN);
			final String dev_mac = getIntent().getStringExtra(
					DeviceDom.DEVICE_MAC);
			// Null when no stored device matches the user, serial and MAC. The same object is
			// captured by the send listener and changed on every send.
			final DeviceDom device = deviceData.getDevice(username, dev_sn,
					dev_mac);
			MyLog.debug("dev----:" + device);

			// The privilege choice is offered only when the device was found and the current user
			// holds privilege 1; read once, before a send overwrites the device's privilege.
			final boolean admin = null != device && device.getPrivilege() == DeviceDom.DEV_PRIVILEGE_SUPER;
			if (admin) {
				mLyPrivilege.setVisibility(View.VISIBLE);
			} else {
				mLyPrivilege.setVisibility(View.GONE);
			}

			mLyStart.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					Intent intent = new Intent(SendKeyActivity.this,
							MyDatePicker.class);
					Bundle bundle = new Bundle();
					bundle.putInt(DATE, ACTIVITY_RESULT_START);
					bundle.putString(START_DATE, mTvStart.getText().toString()
							.trim());
					intent.putExtras(bundle);
					intent.putExtra("from", ACTIVITY_RESULT_START);
					startActivityForResult(intent, ACTIVITY_RESULT_START);
				}
			});

			mLyEnd.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					Intent intent = new Intent(SendKeyActivity.this,
							MyDatePicker.class);
					Bundle bundle = new Bundle();
					bundle.putInt(DATE, ACTIVITY_RESULT_END);
					// The end picker is also given the current start text under START_DATE,
					// alongside DATE set to ACTIVITY_RESULT_END.
					bundle.putString(START_DATE, mTvStart.getText().toString()
							.trim());
					intent.putExtras(bundle);
					intent.putExtra("from", ACTIVITY_RESULT_START);
					startActivityForResult(intent, ACTIVITY_RESULT_END);
				}
			});
			mSend.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					// trim never returns null here, so the empty check is what rejects blank
					// input.
					String receiver = etRecPhone.getText().toString().trim();
					if (receiver == null || receiver.length() <= 0) {
						Toast.makeText(SendKeyActivity.this,
								R.string.receiver_is_empty, Toast.LENGTH_SHORT)
								.show();
					} else {
						final String username = MyApplication.getInstance()
								.getUserName();
						// An exact, case-sensitive match against the logged-in name blocks sending
						// a key to oneself.
						if (username != null && receiver.equals(username)) {
							Toast.makeText(SendKeyActivity.this,
									R.string.receiver_cannot_be_self,
									Toast.LENGTH_SHORT).show();
						} else if (device == null) {
							Toast.makeText(SendKeyActivity.this,
									R.string.sn_not_exist, Toast.LENGTH_SHORT).show();
						} else {
							String description = etDescript.getText().toString()
									.trim();

							// A key grants user privilege unless the sender is privilege 1 and
							// picked the admin button.
							int privilege = DeviceDom.DEV_PRIVILEGE_USER;
							// 管理员发送时可选择授予管理权限
							if (admin
									&& mRgPrivilege.getCheckedRadioButtonId() == R.id.mn_rb_admin) {
								privilege = DeviceDom.DEV_PRIVILEGE_ADMIN;
							}

							// The radio state is read even if the time area is hidden, so it alone
							// decides between limited and unlimited keys.
							if (mRgTime.getCheckedRadioButtonId() == R.id.mn_rb_limittime) {
								// 限定时间
								String startTime = mTvStart.getText()
										.toString().trim();
								String endTime = mTvEnd.getText().toString()
										.trim();
								// The labels must hold text like yyyy-MM-dd HH:mm:ss. It is
								// re-emitted as 14 compact digits, the form getKeyData sends and
								// getLocaleTime later parses.
								SimpleDateFormat sdf = new SimpleDateFormat(
										"yyyy-MM-dd HH:mm:ss",
										Locale.getDefault());
								SimpleDateFormat sdf_send = new SimpleDateFormat(
										"yyyyMMddHHmmss", Locale.getDefault());
								// A date not picked does not parse: nothing is sent.
								try {
									Date date_start = sdf.parse(startTime);
									String start_date_send = sdf_send
											.format(date_start);
									Date date_end = sdf.parse(endTime);
									String end_date_send = sdf_send
											.format(date_end);
									// Both dates are set only after both parse, so a failing end
									// date leaves the device's earlier dates untouched.
									device.setStartDate(start_date_send);
									device.setEndDate(end_date_send);
								} catch (ParseException e) {
									Toast.makeText(SendKeyActivity.this,
											R.string.wheelname, Toast.LENGTH_SHORT).show();
									return;
								}
							} else {
								// 默认 防止出现上次结果 设置为空
								device.setStartDate("");
								device.setEndDate("");
							}
							// These changes set the fields getKeyData reads. They change only the
							// in-memory object; this code writes nothing back to DeviceData.
							device.setUsername(null);
							// 如果是管理员且选择的是管理员，其它都为普通用户
							device.setPrivilege(privilege);
							device.setVerified(1);
							// 设置凭证手机号
							device.setDevResPhone(username);
							MyLog.debug("receiver:" + receiver + "desc:"
									+ description + device.toString());
							// Returns at once; the outcome is shown later by the worker thread as
							// a toast.
							send(receiver, description, device);
						}
					}
				}
			});
			// Only toggles visibility; the send handler reads the checked id itself.
			mRgTime.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(final RadioGroup group,
						final int checkedId) {
					if (checkedId == R.id.mn_rb_limittime) {
						// 限制时间
						mTime.setVisibility(View.VISIBLE);
					} else {
						mTime.setVisibility(View.GONE);
					}
				}
			});
			mBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					finish();
				}
			});
		}
	}

	/**
	 * 发送请求 发送数字钥匙
	 * 
	 * @param receiver
	 * @param description
	 * @param device
	 */
	private void send(final String receiver, final String description,
			final DeviceDom device) {
		MyLog.Assert(receiver != null);
		MyLog.Assert(device != null);
		// The HTTP call blocks, and Android does not allow network access on the main thread, so
		// the request runs on its own thread.
		Thread th_sendkey = new Thread(new Runnable() {
			@Override
			public void run() {
				try {

					JSONObject key_json = new JSONObject();
					key_json.put("client_id", MyApplication.getInstance()
							.getClientId());
					key_json.put("resource", "key");
					key_json.put("operation", "POST");
					// Reads the dates, privilege and verified flag the send handler just set on
					// device.
					JSONArray data = getKeyData(receiver, description, device);
					key_json.put("data", data);
					MyLog.debug("key_json receiver:" + receiver);

					String send_url = MyApplication.getInstance().getServerUrl() + Constants.COMMANDS_URL;
					JSONObject sendkey_ret = MyHttpClient.connectPost(send_url,
							key_json);
					// 此请求放在线程中
					Looper.prepare();
					// Looper.prepare above is needed because Toast.makeText on a thread without a
					// Looper throws. A null or empty reply is reported as no server response.
					if (sendkey_ret != null && sendkey_ret.length() > 0) {
						MyLog.debug("sendkey_ret" + sendkey_ret.toString());
						// If the reply has no integer ret, getInt throws JSONException. The catch
						// below only prints it, so the user sees no message.
						int ret = sendkey_ret.getInt("ret");
						if (ret == Constants.RET_SUCCESS) {
							// The local record is written only on success, and it is written on
							// this worker thread.
							saveSendKeyRecord(receiver, description, device);
							Toast.makeText(SendKeyActivity.this,
									R.string.send_digital_key_success,
									Toast.LENGTH_SHORT).show();
						} else if (ret == Constants.THE_ACOUNT_HAS_SEND_KEY) {
							Toast.makeText(SendKeyActivity.this,
									R.string.the_acount_has_send_key,
									Toast.LENGTH_SHORT).show();
						} else if (ret == Constants.NETWORD_SHUTDOWN) {
							Toast.makeText(SendKeyActivity.this,
									R.string.check_network, Toast.LENGTH_SHORT)
									.show();
						} else if (ret == Constants.RECEIVER_IS_NOT_EXIST) {
							Toast.makeText(SendKeyActivity.this,
									R.string.check_user, Toast.LENGTH_SHORT)
									.show();
						} else if (ret == Constants.RECEIVE_MORE_PRIVILEGE) {
							Toast.makeText(SendKeyActivity.this,
									R.string.unauthorized_sendkey,
									Toast.LENGTH_SHORT).show();
						} else {

							// Unknown codes are shown after the failure text, for example code 7
							// gives the message followed by ":7".
							String error_info = getResources().getString(
									R.string.send_digital_key_failed)
									+ ":" + ret;
							Toast.makeText(SendKeyActivity.this, error_info,
									Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(SendKeyActivity.this,
								R.string.server_not_react, Toast.LENGTH_SHORT)
								.show();
					}

					// Runs this thread's message queue so the toast queued above is actually
					// shown; the loop returns once the queue is delivered, and the thread ends.
					Looper.myLooper().quitSafely();
					Looper.loop();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		th_sendkey.start();
	}

	/**
	 * 保存到本地数据库 SendKeyData
	 * 
	 * @param receiver
	 * @param description
	 * @param device
	 */
	private void saveSendKeyRecord(final String receiver,
			final String description, final DeviceDom device) {
		SendKeyRecordDom sendkey = new SendKeyRecordDom();
		String username = MyApplication.getInstance().getUserName();
		sendkey.setDevMac(device.getDevMac());
		sendkey.setSender(username);
		sendkey.setReceiver(receiver);
		// With no time limit both dates are empty. getLocaleTime returns "" unchanged for each, so
		// the stored limit is just "-".
		String limit_date = getLocaleTime(device.getStartDate()) + "-"
				+ getLocaleTime(device.getEndDate());
		sendkey.setLimitTime(limit_date);
		// The current time is formatted into the compact 14-digit form first, so it goes through
		// the same conversion as the key dates.
		String send_time = new SimpleDateFormat("yyyyMMddHHmmss",
				Locale.getDefault()).format(new Date());
		sendkey.setSendTime(getLocaleTime(send_time));
		sendkey.setDescription(description);
		SendKeyData sendKeyData = new SendKeyData(MyApplication.getInstance());
		sendKeyData.saveData(sendkey);
	}

	/**
	 * 将服务器返回过来的 格式化后的时间
	 * 
	 * @param date
	 * @return
	 */
	private String getLocaleTime(String date) {
		// Turns 14 compact digits into slash-separated date and colon-separated time. Text that
		// does not parse is returned as given.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",
				Locale.getDefault());
		// 服务器返回的时间格式
		SimpleDateFormat sdf_server = new SimpleDateFormat("yyyyMMddHHmmss",
				Locale.getDefault());
		try {
			Date date_server = sdf_server.parse(date);
			date = sdf.format(date_server);
		} catch (ParseException e) {
			MyLog.debug("error date format");
		}
		return date;
	}

	/**
	 * 生成发送的json数据
	 * 
	 * @param receiver
	 * @return
	 * @throws JSONException
	 */
	private JSONArray getKeyData(final String receiver,
			final String description, final DeviceDom device)
			throws JSONException {
		MyLog.Assert(receiver != null);
		MyLog.Assert(device != null);
		JSONArray data = new JSONArray();
		JSONObject key = new JSONObject();
		// The request always carries a one-element array holding a single key object with comm_id
		// 1.
		key.put("comm_id", 1);
		key.put("receiver", receiver);
		// A null or empty device name is replaced by the serial number, so dev_name is never blank
		// unless the serial is.
		if (device.getDevName() != null && device.getDevName().length() > 0) {
			key.put("dev_name", device.getDevName());
		} else {
			key.put("dev_name", device.getDevSn());
		}

		key.put("dev_sn", device.getDevSn());
		key.put("dev_mac", device.getDevMac());
		// ekey carries the device password, while the device's ekey value is split by LibDevModel
		// into identity and resource below.
		key.put("ekey", device.getDevPassword());
		key.put("dev_type", device.getDevType());
		key.put("privilege", device.getPrivilege());
		Map<String, String> eKeyMap = LibDevModel
				.getEkeyIdentityAndResource(device.getEkey());
		// Both keys must be present; otherwise fixed default values are sent for the pair.
		if (eKeyMap != null && eKeyMap.containsKey("resIdentity")
				&& eKeyMap.containsKey("keyResource")) {
			key.put("res_identity", eKeyMap.get("resIdentity"));
			key.put("key_resource", eKeyMap.get("keyResource"));
		} else {
			key.put("res_identity", "00000000000");
			key.put("key_resource", "1");
		}

		// Each date is either 14 compact digits or "", as set by the send handler.
		key.put("start_date", device.getStartDate());
		key.put("end_date", device.getEndDate());
		key.put("use_count", device.getUseCount());
		key.put("open_type", device.getOpenType());
		key.put("verified", device.getVerified());
		key.put("open_pwd", "");
		key.put("remark", description);
		MyLog.debug("key receiver:" + receiver + " dev_sn:" + device.getDevSn());
		data.put(key);
		return data;
	}

	/**
	 * 初始化
	 */
	private void init() {
		// Must run after setContentView and before onCreate attaches listeners, since those
		// listeners use these fields.
		mBack = (ImageButton) findViewById(R.id.ib_frag_back_img);

		mTitle = (TextView) findViewById(R.id.ib_frag_title);

		mScan = (ImageButton) findViewById(R.id.ib_activity_scan_add);

		etRecPhone = (EditText) findViewById(R.id.mn_et_lock_send_phone);
		etDescript = (EditText) findViewById(R.id.mn_et_lock_send_remark);

		mLyPrivilege = (LinearLayout) findViewById(R.id.ly_device_info_auth_visible);
		mRgPrivilege = (RadioGroup) findViewById(R.id.mn_radio_group_privilige);
		mRgTime = (RadioGroup) findViewById(R.id.mn_radio_group);
		mTime = (RelativeLayout) findViewById(R.id.mn_rl_limit_time);
		mTvStart = (TextView) findViewById(R.id.mn_tv_lock_start_time);
		mLyStart = (LinearLayout) findViewById(R.id.mn_ly_start);
		mTvEnd = (TextView) findViewById(R.id.mn_tv_lock_end_time);
		mLyEnd = (LinearLayout) findViewById(R.id.mn_ly_end);
		mSend = (Button) findViewById(R.id.mn_bt_send_key);

		mBack.setVisibility(View.VISIBLE);
		// INVISIBLE hides the scan button but keeps its space in the title bar.
		mScan.setVisibility(View.INVISIBLE);
		mTitle.setText(R.string.mn_ly_lock_send);
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		// A cancelled picker returns RESULT_CANCELED (0), which falls to default, so data is not
		// read in that case.
		MyLog.Assert(data != null);
		// The picker must return ACTIVITY_RESULT_START or ACTIVITY_RESULT_END as its result code;
		// any other code, RESULT_OK included, changes nothing.
		switch (resultCode) {
		case ACTIVITY_RESULT_START:
			String start_date = data.getStringExtra(DATE);
			mTvStart.setText(start_date);
			break;
		case ACTIVITY_RESULT_END:
			String end_date = data.getStringExtra(DATE);
			mTvEnd.setText(end_date);
			break;
		default:
			break;
		}
	}
}
