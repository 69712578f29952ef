/*
 * Turns a phone shake into a keyless door-open request. The accelerometer listener notices a
 * strong jolt, vibrates, and calls onceOpen. That call either opens the user's only stored device
 * directly or starts an SDK scan. In the scan path, scanCallback matches the scanned serials
 * against the stored devices and picks the strongest signal. It checks that signal against the
 * configured shake distance and the device's enable state before calling open. open sends the
 * request through LibDevModel.controlDevice; its callback shows the result, saves an operation
 * record, and on a not-registered result removes the key on the server. The static flags shaked
 * and mScanning stop a second attempt from starting while one is in progress, and the failure
 * branches and the result callback clear them.
 */
package com.synotor.app.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.widget.Toast;

import com.synotor.app.Constants;
import com.synotor.app.MyApplication;
import com.synotor.app.activity.MainActivity;
import com.synotor.app.database.DeviceData;
import com.synotor.app.database.UserData;
import com.synotor.app.database.UsersCardData;
import com.synotor.app.domain.DeviceDom;
import com.synotor.app.domain.UserDom;
import com.synotor.app.domain.UsersCardDom;
import com.synotor.app.task.MyHttpClient;
import com.synotor.sdk.LibDevModel;
import com.synotor.sdk.LibInterface;
import com.synotor.sdk.ScanCallback;
import com.synotor.utils.MyLog;
import com.synotor.utils.UploadRecordUtil;
import com.sydelix.mobile.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShakeOpenService extends Service {

	public static final String SHAKE_OPEN_EXTRA = "com.synotor.ShakeOpenService.EXTRA";

	private UploadRecordUtil util;
	private String openDevName = null;
	/**
	 * Parallel lists filled by scanCallback: the entry at index k of permitedList was heard with
	 * the RSSI at index k of permitedRssiList.
	 */
	private ArrayList<DeviceDom> permitedList = new ArrayList<DeviceDom>();
	private ArrayList<Integer> permitedRssiList = new ArrayList<Integer>();

	/**
	 * True from the moment a shake is accepted until the attempt ends; while set, further shakes
	 * are ignored.
	 */
	private static boolean shaked = false;

	/**
	 * Stored devices for the user who was logged in when onCreate ran; in the code shown it is
	 * loaded only there.
	 */
	private static ArrayList<DeviceDom> devList;

	private static DeviceData deviceData;

	private SensorManager sensorManager;
	private Vibrator vibrator;
	private static BluetoothAdapter mAdapter;
	private static Handler mHandler = new Handler();
	private static BluetoothLeService mLeService;
	/**
	 * Set when an SDK scan starts successfully; onceOpen will not start another scan while it is
	 * true.
	 */
	private static boolean mScanning = false;
	private static final int SCAN_DELAY = 500;
	private static Map<BluetoothDevice, Integer> scanMap = new HashMap<BluetoothDevice, Integer>();
	private static List<Map.Entry<BluetoothDevice, Integer>> list = new ArrayList<Map.Entry<BluetoothDevice, Integer>>();
	public long open_door_time;
	public long current_time;

	/**
	 * Runs one open attempt after a shake. The BLE feature and adapter checks come first, and each
	 * one clears shaked on failure so the next shake can retry.
	 */
	private void onceOpen() {
		// Use this check to determine whether BLE is supported on the
		// device. Then you can
		// selectively disable BLE-related features.
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(getApplicationContext(), R.string.ble_not_supported,
					Toast.LENGTH_SHORT).show();
			shaked = false;
			return;
		}

		// Ensures Bluetooth is available on the device and it is enabled. If not,
		// shows a toast and resets the shake state.
		if (mAdapter == null || !mAdapter.isEnabled()) {
			Toast.makeText(getApplicationContext(), R.string.ble_disable,
					Toast.LENGTH_LONG).show();
			shaked = false;
			return;
		}

		// If the user has exactly one device, open it directly without scanning
		String username = MyApplication.getInstance().getUserName();
		// With exactly one stored device the scan is skipped, and so is the signal-strength
		// distance check. This list is read from the database again rather than taken from
		// devList.
		if (username != null && deviceData != null && deviceData.getDeviceList(username) != null && deviceData.getDeviceList(username).size() == 1) {
			DeviceDom dev = deviceData.getDeviceList(username).get(0);
			if (dev != null && dev.getDevMac() != null) {
				// When the device is outside its valid period, enableOpen has already told the
				// user, so only the gate needs reopening here.
				if (!enableOpen(dev)) {
					shaked = false;
					return;
				}
				String dev_mac = dev.getDevMac();
				open(dev_mac);
				return;
			}
		}

		// A scan that is already running will deliver its own result to scanCallback.
		if (!mScanning) {
			startScan(true);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// 获取BluetoothAdapter
		mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mAdapter = mBluetoothManager.getAdapter();

		sensorManager = (SensorManager) this
				.getSystemService(Context.SENSOR_SERVICE);
		vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);

		Intent intent = new Intent(getApplicationContext(),
				BluetoothLeService.class);
		// Binding creates BluetoothLeService if needed; conn receives the instance asynchronously.
		bindService(intent, conn, BIND_AUTO_CREATE);

		deviceData = new DeviceData(MyApplication.getInstance());
		String username = MyApplication.getInstance().getUserName();
		// devList is captured once here, so a device added later is not seen by scanCallback until
		// the service is created again.
		devList = deviceData.getDeviceList(username);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The listener is registered on each start with a non-null intent; onDestroy unregisters
		// it.
		if (sensorManager != null && intent != null) {
			// registerListener指定三个参数，这个一般的ACCELEROMETER也就是加速度传感器
			sensorManager.registerListener(sensorEventListener,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	BluetoothManager mBluetoothManager;

	/**
	 * Passing false, or a non-zero result from scanDevice, ends the attempt by clearing both
	 * flags.
	 */
	private void startScan(boolean enable) {
		if (enable) {

			// A return of 0 means the scan started and its results will arrive in
			// scanCallback.onScanResult.
			if (LibDevModel.scanDevice(MyApplication.getInstance(), false, 1, scanCallback) == 0) {
				mScanning = true;
			} else {
				mScanning = false;
				shaked = false;
			}
		} else {
			mScanning = false;
			shaked = false;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private ServiceConnection conn = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			mLeService = ((BluetoothLeService.LocalBinder) service)
					.getService(ShakeOpenService.this);
			MyLog.debug("get mLeService");
			// If initialization fails the reference is dropped, leaving mLeService null.
			if (!mLeService.initialize()) {
				MyLog.debug("Unable to initialize Bluetooth");
				mLeService = null;
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			mLeService = null;
		}
	};

	/**
	 * Accelerometer values include gravity, so a phone lying still reads about 9.8 on one axis and
	 * stays below this. A jolt that pushes any single axis to 15 triggers an attempt.
	 */
	private static final int SHAKE_LIMIT = 13;// 震动临界值
	private SensorEventListener sensorEventListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];

			if ((Math.abs(x) > SHAKE_LIMIT || Math.abs(y) > SHAKE_LIMIT || Math
					.abs(z) > SHAKE_LIMIT) && !shaked) {
				vibrator.vibrate(400);

				current_time = System.currentTimeMillis();

				// The vibration has already fired, but shaked stays false here, so the next strong
				// reading vibrates and shows this toast again.
				if (devList == null || devList.size() == 0) {
					showToast(R.string.no_permitted);
					return;
				}

				// Set before onceOpen so that readings arriving during the attempt fail the
				// !shaked test.
				shaked = true;
				try {
					onceOpen();
				} catch (NullPointerException e) {
					e.printStackTrace();
					setShakeState();
				}
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	/**
	 * Reopens the shake gate and marks scanning as finished.
	 */
	public static void setShakeState() {
		 mScanning = false;
		 shaked = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the Bluetooth service binding and the sensor listener so no further shakes are
		// handled.
		if (conn != null) {
			unbindService(conn);
		}
		if (sensorManager != null && sensorEventListener != null) {
			sensorManager.unregisterListener(sensorEventListener);
		}
		sensorManager = null;
		sensorEventListener = null;
		if (vibrator != null) {
			vibrator = null;
		}
	}

	/**
	 * Returns the map's entries sorted by ascending value. For RSSI values {A:-60, B:-80} the
	 * order is B then A, so the strongest signal ends up last.
	 */
	public static List<Map.Entry<BluetoothDevice, Integer>> sort(
			Map<BluetoothDevice, Integer> map) {
		List<Map.Entry<BluetoothDevice, Integer>> list_Data = new ArrayList<Map.Entry<BluetoothDevice, Integer>>(
				map.entrySet());

		Collections.sort(list_Data,
				new Comparator<Map.Entry<BluetoothDevice, Integer>>() {
					public int compare(Map.Entry<BluetoothDevice, Integer> o1,
							Map.Entry<BluetoothDevice, Integer> o2) {
						return o1.getValue() - o2.getValue();
					}
				});

		return list_Data;
	}

	/**
	 * Looks up the device again by MAC for the current user, builds the SDK model, and issues the
	 * control request. A null MAC or an unknown device ends the attempt at once.
	 */
	private void open(final String dev_mac) {
		if (dev_mac == null) {
			MyLog.Assert(dev_mac != null);
			shaked = false;
			mScanning = false;
			return;
		}

		DeviceData deviceData = new DeviceData(
				MyApplication.getInstance());
		String username = MyApplication.getInstance().getUserName();

		final DeviceDom dev = deviceData.getDeviceByMac(username,
				dev_mac);
		if (dev == null) {
			shaked = false;
			mScanning = false;
			return;
		}
		UserData userData = new UserData(MyApplication.getInstance());
		UserDom user = userData.getUser(username);
		openDevName = dev.getDevName();
		
		Bundle config = new Bundle();
		config.putString(DeviceDom.DEVICE_MAC, dev_mac);
		config.putString(UserDom.USER_IDENTITY, user.getIdentity());
		config.putInt(DeviceDom.DEV_FROM, DeviceDom.DEV_FROM_DISTRIBUTE);
		if (dev.getDevResPhone() != null && dev.getDevResPhone().length() > 0) {
			config.putString(DeviceDom.DEV_FROM_PHONE, dev.getDevResPhone());
		} else {
			config.putString(DeviceDom.DEV_FROM_PHONE, user.getIdentity());
		}

		config.putString(DeviceDom.DEVICE_KEY, dev.getDevPassword());
		final LibInterface.ManagerCallback openCalback = new LibInterface.ManagerCallback() {

			@Override
			public void setResult(final int result, Bundle config) {

				// The callback may arrive off the UI thread. Toasts and record handling run on
				// the main thread, and the flags are only cleared once the result is known.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mScanning = false;
						shaked = false;

						// The record is started with the MAC before the outcome is known and saved
						// at the end on both the success and the failure branch.
						util.setRecord(dev_mac);

						if (result == Constants.RESULT_CALLBACK_SUCCESS) {
							// Readers and QR-code devices get a generic success message; other
							// devices get their name followed by the open-success text.
							if (dev.getDevType() == DeviceDom.DEV_TYPE_READER
									|| dev.getDevType() == DeviceDom.DEV_TYPE_QRCODE_DEVICE) {
								showToast(R.string.operation_success);

							} else {
								String showRet = openDevName + " "
										+ MyApplication.getInstance().getResources().getString(R.string.open_success);
								showToast(showRet);
								
							}
							util.setOpRet(0);
						} else {
							Constants.tips(result);
							// For this result the key is removed from the server by serial number
							// in the background; other failures only show the tip.
							if (result == Constants.RESULT_CALLBACK_ERROR_USER_NOT_REG) {
								String dev_sn = dev.getDevSn();
								deleteDevice(dev_sn);
							}
						}

						util.saveRecord();

					}
				});

			}
		};

		// A new UploadRecordUtil is created before the request, so the callback writes into this
		// attempt's record.
		util = new UploadRecordUtil();
		LibDevModel libDev = getLibDev(dev);
		// Reader devices need a card number. When the device has a company database name, it comes
		// from the user's card for that company, and it is null if there is no such card.
		if (libDev.devType == DeviceDom.DEV_TYPE_READER) {
			UsersCardData userCardData = new UsersCardData(MyApplication.getInstance());
			if (dev.getDbname_company() == null) {
				libDev.cardno = "123456";
			} else {
				UsersCardDom usersCardDom = userCardData.getUsersCardDom(username, dev.getDbname_company());
				libDev.cardno = usersCardDom == null ? null : usersCardDom.getCardno();
			}
		}
		int ret = LibDevModel.controlDevice(MyApplication.getInstance(), 0, libDev, null, openCalback);
		// A non-zero return is handled as a failure right here: the tip is shown and both flags
		// are cleared.
		if (ret != 0) {
			Constants.tips(ret);
			shaked = false;
			mScanning = false;
		}

	}

	/**
	 * Returns true only when getEnable() is neither 1 nor 2. Value 1 shows a not-yet-valid toast.
	 * Value 2 offers a dialog to delete the device locally, and it returns false whether or not
	 * the dialog can be shown.
	 */
	private boolean enableOpen(DeviceDom dev) {
		boolean ret = false;

		if (dev.getEnable() == 1) {
			showToast(R.string.unreach_the_useful_time);
		} else if (dev.getEnable() == 2) {
			// Without a live MainActivity context no dialog appears, and the attempt still ends as
			// refused.
			if (MainActivity.getMainContext() != null) {
				final android.app.AlertDialog.Builder deletMsgDialog = new android.app.AlertDialog.Builder(MainActivity.getMainContext());
				deletMsgDialog.setTitle(R.string.remind);
				deletMsgDialog.setMessage(R.string.out_of_limit_date);
				deletMsgDialog.setPositiveButton(R.string.lock_info_input_ensure, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,int which) {
						String username = MyApplication.getInstance().getUserName();
						DeviceData devData = new DeviceData(MainActivity.getMainContext());
						devData.deleteDevice(username, dev);
						dialog.dismiss();
					}
				});

				deletMsgDialog.setNegativeButton(R.string.lock_info_input_cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}

				});
				// Scan results arrive on the SDK's thread: the dialog is made on the UI thread.
				MainActivity.getMainContext().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						deletMsgDialog.create().show();
					}
				});
			}
		} else {
			ret = true;
		}
		return ret;
	}


	private ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onScanResultAtOnce(String data, int rssi) {

		}

		@Override
		public void onScanResult(final ArrayList<String> deviceList,
				final ArrayList<Integer> rssi) {

			// An empty scan result ends the attempt with a no-device toast.
			if (deviceList.size() != 0) {
				permitedList.clear();
				permitedRssiList.clear();

				// Matching compares scanned strings with stored serials. A serial stored twice
				// adds two entries, both with the same RSSI.
				for (int i = 0; i < deviceList.size(); i++) {
					for (int j = 0; j < devList.size(); j++) {
						if (deviceList.get(i).equals(devList.get(j).getDevSn())) {
							permitedList.add(devList.get(j));
							permitedRssiList.add(rssi.get(i));
						}
					}
				}

				if (permitedList.size() == 0) {
					showToast(R.string.no_permitted);
					setShakeState();
					return;
				}
				// 找出无钥匙门禁信号强度最大的为需要开的门
				int max = permitedRssiList.get(0);
				// Ties keep the earlier index. For RSSIs [-70, -55, -55] the chosen index is 1.
				int now_index = 0;
				for (int k = 1; k < permitedRssiList.size(); k++) {
					if (max < permitedRssiList.get(k)) {
						max = permitedRssiList.get(k);
						now_index = k;
					}
				}
				// RSSI values are negative, and nearer means larger. If the shake distance is -60,
				// a best signal of -55 opens the door, while -65 or -60 reports the door as too
				// far away.
				if (permitedRssiList.get(now_index) <= MyApplication.getInstance().getShakeDistance()) {
					showToast(R.string.far_away_from_door);
					setShakeState();
					return;
				} else {
					final DeviceDom dev = permitedList.get(now_index);
					
					if(!enableOpen(dev)) {
						setShakeState();
						return;
					}
					
					String dev_mac = dev.getDevMac();
					open(dev_mac);
				}

			} else {
				showToast(R.string.no_device_was_scaned);
				setShakeState();
				return;
			}
		}
	};


	/**
	 * Copies the stored device fields into a new SDK model; cardno is not set here, and open fills
	 * it in for reader devices.
	 */
	public static LibDevModel getLibDev(DeviceDom dev) {
		LibDevModel device = new LibDevModel();
		device.devSn = dev.getDevSn();
		device.devMac = dev.getDevMac();
		device.devType = dev.getDevType();
		device.eKey = dev.getEkey();
		device.endDate = dev.getEndDate();
		device.openType = dev.getOpenType();
		device.privilege = dev.getPrivilege();
		device.startDate = dev.getStartDate();
		device.useCount = dev.getUseCount();
		device.verified = dev.getVerified();
		return device;
	}
	

	private void deleteDevice(final String dev_sn) {
		// The HTTP post runs on its own thread because Android forbids network calls on the main
		// thread. A JSONException is only printed, and no retry follows.
		final Thread deletebackup_th = new Thread(new Runnable() {
			public void run() {
				JSONObject json = new JSONObject();
				String client_id = MyApplication.getInstance().getClientId();
				String username = MyApplication.getInstance().getUserName();

				try {
					json.put("client_id", client_id);
					json.put("resource", "key");
					json.put("operation", "DELETE");
					JSONArray data = getDelData(username, dev_sn);
					json.put("data", data);
					String del_url = MyApplication.getInstance().getServerUrl() + Constants.COMMANDS_URL;
					MyHttpClient.connectPost(del_url, json);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		deletebackup_th.start();
	}

	/**
	 * Builds a one-element array holding the serial, the receiving username and a command id of 1.
	 */
	protected JSONArray getDelData(String username, String dev_sn) throws JSONException {
		JSONObject json = new JSONObject();
		JSONArray data = new JSONArray();
		json.put("comm_id", 1);
		json.put("dev_sn", dev_sn);
		json.put("receiver", username);
		data.put(json);
		return data;
	}

	/**
	 * The toast runs on the UI thread because callers include SDK callbacks. It is silently
	 * dropped when MainActivity has no live context.
	 */
	private void showToast(final int id) {
		if (MainActivity.getMainContext() != null) {
			MainActivity.getMainContext().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(MyApplication.getInstance(),
							id,
							Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/**
	 * Same as the resource-id overload, but for text that has already been composed, such as the
	 * device name with the success message.
	 */
	private void showToast(final String content) {
		if (MainActivity.getMainContext() != null) {
			MainActivity.getMainContext().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(MyApplication.getInstance(),
							content,
							Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
}
