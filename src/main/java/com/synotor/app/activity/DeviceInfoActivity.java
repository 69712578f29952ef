/*
 * Loads one stored device of the current user by serial and MAC, fills in its name, serial, type
 * label and expiry date, and shows only the operation rows that its privilege and function list
 * allow. Every row and both buttons send their clicks to onClick. It starts the chosen per-device
 * screen, pushes the visitor-password fragment onto the back stack, confirms and deletes the
 * device, or closes the screen. The loaded device is the state all handlers share, and a
 * back-stack listener keeps the title in step with whichever fragment is on top.
 */
package com.synotor.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.synotor.app.MyApplication;
import com.synotor.app.database.DeviceData;
import com.synotor.app.domain.DeviceDom;
import com.synotor.app.fragment.CardManageActivity2;
import com.synotor.app.fragment.DeleteKeyActivity;
import com.synotor.app.fragment.DeviceInfo;
import com.synotor.app.fragment.SendKeyActivity;
import com.synotor.app.fragment.SetReadSectorKeyActivity;
import com.synotor.app.services.TimerMsgConstants;
import com.sydelix.mobile.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

/**
 * 设备详情：名称、序列号、类型、有效期，以及设备权限和功能列表允许的各项设备操作，删除设备。
 * Opened from the lock list's info icon with the DEVICE_SN, DEVICE_MAC and DEVICE_TYPE extras; each
 * per-device screen is started with DEVICE_SN and DEVICE_MAC.
 */
public class DeviceInfoActivity extends Activity implements View.OnClickListener {

	/**
	 * Set once in onCreate and read by onClick and deleteDevice; once onCreate has passed its null
	 * check it is never null.
	 */
	private DeviceDom device = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inteligoo_activity_device_info);

		String username = MyApplication.getInstance().getUserName();
		String dev_sn = getIntent().getStringExtra(DeviceDom.DEVICE_SN);
		String dev_mac = getIntent().getStringExtra(DeviceDom.DEVICE_MAC);
		// The lookup needs all three keys, so a device saved under another user, or with a
		// different MAC, is not found.
		device = new DeviceData(MyApplication.getInstance()).getDevice(username, dev_sn, dev_mac);
		// A device removed since the list was drawn comes back null, and the screen closes. The
		// return keeps the view setup below from reading a null device.
		if (device == null) {
			Toast.makeText(this, R.string.device_has_been_delete, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		((TextView) findViewById(R.id.activity_device_name)).setText(device.getDevName());
		((TextView) findViewById(R.id.activity_device_sn)).setText(device.getDevSn());
		// The type sent by the caller wins; the stored type is used only when the intent carries
		// no DEVICE_TYPE extra. The visitor row below is decided by this value too.
		int dev_type = getIntent().getIntExtra(DeviceDom.DEVICE_TYPE, device.getDevType());
		((TextView) findViewById(R.id.activity_device_type)).setText(getTypeName(dev_type));
		TextView limit = (TextView) findViewById(R.id.activity_device_limit_date);
		// Both a null and an empty end date mean the device has no expiry.
		if (device.getEndDate() == null || device.getEndDate().isEmpty()) {
			limit.setText(R.string.device_limit_forever);
		} else {
			limit.setText(getLocaleTime(device.getEndDate()));
		}

		// 普通用户（权限4）只能设置摇一摇距离；管理员可发送和管理钥匙，其余按设备功能列表开放
		boolean manager = device.getPrivilege() != DeviceDom.DEV_PRIVILEGE_USER;
		// The keys of this map are function codes; only their presence is checked below, never
		// their values.
		Map<String, String> func = DeviceDom.getDevFuncMap(device.getFunction());
		showRow(R.id.ly_device_digital_key, manager);
		showRow(R.id.ly_device_ekeymanage, manager);
		// One of the two temporary-key functions is enough; for example, a manager on a device
		// with only the temporary QR code function still sees this row.
		showRow(R.id.ly_device_tmpKey, manager && (func.containsKey(TimerMsgConstants.DEV_FUNC_TEMP_PWD)
				|| func.containsKey(TimerMsgConstants.DEV_FUNC_TEMP_QRCODE)));
		showRow(R.id.ly_device_function_visitor_authorize, manager && dev_type == DeviceDom.DEV_TYPE_LOCK);
		showRow(R.id.ly_device_manage_card, manager && func.containsKey(TimerMsgConstants.DEV_FUNC_CARD_MANAGE));
		showRow(R.id.ly_device_set_dev, manager && func.containsKey(TimerMsgConstants.DEV_FUNC_READ_SECTIONKEY));
		// This is the only row shown whatever the privilege or function list.
		showRow(R.id.ly_device_set_dev_rssi, true);

		findViewById(R.id.ib_device_info_back).setOnClickListener(this);
		findViewById(R.id.bt_device_info_delete_dev).setOnClickListener(this);
		// Fires on every push and pop of a fragment in this activity, including the visitor
		// fragment added in onClick.
		getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				// 访客密码页的标题由 DeviceInfo 设置；退回锁信息页或详情页时恢复标题
				int count = getFragmentManager().getBackStackEntryCount();
				// With two or more entries the top fragment keeps its own title. For example,
				// popping from 2 to 1 shows the lock info title, and popping from 1 to 0 shows
				// this screen's title again.
				if (count < 2) {
					((TextView) findViewById(R.id.ib_frag_title))
							.setText(count == 0 ? R.string.activity_device_info : R.string.frag_lock_info);
				}
			}
		});
	}

	/**
	 * Hidden rows still get this activity as their listener; GONE keeps them from being tapped, so
	 * onClick only ever sees rows that are visible.
	 */
	private void showRow(int id, boolean shown) {
		View row = findViewById(id);
		row.setVisibility(shown ? View.VISIBLE : View.GONE);
		row.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Cases that handle the click themselves return at once; only the six screen cases fall
		// through to the shared intent at the end.
		Class<?> screen;
		switch (v.getId()) {
		case R.id.ly_device_digital_key:
			screen = SendKeyActivity.class;
			break;
		case R.id.ly_device_ekeymanage:
			screen = DeleteKeyActivity.class;
			break;
		case R.id.ly_device_tmpKey:
			screen = SendTempPswdActivity.class;
			break;
		case R.id.ly_device_manage_card:
			screen = CardManageActivity2.class;
			break;
		case R.id.ly_device_set_dev:
			screen = SetReadSectorKeyActivity.class;
			break;
		case R.id.ly_device_set_dev_rssi:
			screen = SetShakeRssiActivity.class;
			break;
		case R.id.ly_device_function_visitor_authorize:
			// 访客密码：DeviceInfo 把参数交给 LockVisitorPassword，后者按 doorMac 取设备密钥
			DeviceInfo deviceInfo = new DeviceInfo();
			// The fragment gets only the MAC, under the key doorMac; the serial is not passed.
			Bundle args = new Bundle();
			args.putString("doorMac", device.getDevMac());
			deviceInfo.setArguments(args);
			// It goes into the main_content container and onto the back stack, so Back pops it and
			// the listener in onCreate resets the title.
			getFragmentManager().beginTransaction().add(R.id.main_content, deviceInfo).addToBackStack(null)
					.commit();
			return;
		case R.id.bt_device_info_delete_dev:
			deleteDevice();
			return;
		case R.id.ib_device_info_back:
			finish();
			return;
		default:
			// Ids with no case here, such as a stray view wired to this listener, are ignored.
			return;
		}
		// Each of the six screens receives the same two extras that identify the device.
		Intent intent = new Intent(this, screen);
		intent.putExtra(DeviceDom.DEVICE_SN, device.getDevSn());
		intent.putExtra(DeviceDom.DEVICE_MAC, device.getDevMac());
		startActivity(intent);
	}

	private void deleteDevice() {
		// Nothing is deleted until the positive button is pressed. The negative button has no
		// listener, so it only dismisses the dialog.
		new AlertDialog.Builder(this).setTitle(R.string.remind).setMessage(R.string.whether_delete_device)
				.setPositiveButton(R.string.lock_info_input_ensure, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The row is deleted by the current user name and the loaded device, so
						// the same device saved under another user stays in the table.
						new DeviceData(MyApplication.getInstance())
								.deleteDevice(MyApplication.getInstance().getUserName(), device);
						// The application context is used because this activity finishes at once
						// and the toast has to outlive it.
						Toast.makeText(MyApplication.getInstance(), R.string.delete_device_successful,
								Toast.LENGTH_SHORT).show();
						// MainActivity 收到结果 1 后刷新设备列表
						setResult(RESULT_FIRST_USER);
						finish();
					}
				}).setNegativeButton(R.string.lock_info_input_cancel, null).show();
	}

	/**
	 * Returns a string resource id, not text. Touch switch and touch access share one label, and
	 * any type not listed here, including an unknown one, is shown as a reader.
	 */
	private static int getTypeName(int dev_type) {
		switch (dev_type) {
		case DeviceDom.DEV_TYPE_ACCESS_CONTROLLER:
			return R.string.activity_device_type_access_controller;
		case DeviceDom.DEV_TYPE_LIFT_CONTROLLER_NOWIFI:
			return R.string.activity_device_type_lift_controller;
		case DeviceDom.DEV_TYPE_LOCK:
			return R.string.activity_device_type_door;
		case DeviceDom.DEV_TYPE_BLUE_CONTROLLER:
			return R.string.activity_device_type_ble_controller;
		case DeviceDom.DEV_TYPE_CONTROLLER:
			return R.string.activity_device_type_controller;
		case DeviceDom.DEV_TYPE_TOUCH_SWITCH:
		case DeviceDom.DEV_TYPE_TOUCH_ACCESS:
			return R.string.activity_device_type_touch_controller;
		case DeviceDom.DEV_TYPE_QCCODE_DEVICE:
			return R.string.activity_device_type_qc_device;
		case DeviceDom.DEV_TYPE_QRCODE_DEVICE:
			return R.string.activity_device_type_qr_device;
		case DeviceDom.DEV_TYPE_DM_DEVICE:
			return R.string.activity_device_type_dm_controller;
		case DeviceDom.DEV_TYPE_WIFI_DM_DEVICE:
			return R.string.activity_device_type_wifi_dm_controller;
		case DeviceDom.DEV_TYPE_WIFI_ACCESS_CONTROLLER:
			return R.string.activity_device_type_wifi_access_controller;
		case DeviceDom.DEV_TYPE_DM_MVDP:
			return R.string.activity_device_type_video_intercom;
		default:
			return R.string.activity_device_type_reader;
		}
	}

	/** yyyyMMddHHmmss as yyyy/MM/dd HH:mm:ss; text that does not parse is returned as it is. */
	private static String getLocaleTime(String date) {
		try {
			// SimpleDateFormat is lenient by default, so a field out of range, such as a month of
			// 13, rolls over into the next year rather than failing the parse.
			return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault())
					.format(new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).parse(date));
		} catch (ParseException e) {
			return date;
		}
	}
}
