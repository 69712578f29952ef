/*
 * Lets the user set a device's read sector key: device number, sector number and key are prefilled
 * from stored device and user card records, checked on submit and sent to the device through the
 * SDK. The screen closes at once when there is no user name, no stored device, no company database
 * name, or neither a user card record nor a non-negative door number. A pressed flag stops a
 * second submit while one is pending; it is cleared when the SDK result arrives or when the SDK
 * call returns non-zero straight away.
 */
package com.synotor.app.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.synotor.app.Constants;
import com.synotor.app.MyApplication;
import com.synotor.app.database.DeviceData;
import com.synotor.app.database.UsersCardData;
import com.synotor.app.domain.DeviceDom;
import com.synotor.app.domain.UsersCardDom;
import com.synotor.sdk.LibDevModel;
import com.synotor.sdk.LibInterface;
import com.synotor.utils.MyLog;
import com.sydelix.mobile.R;

import java.util.regex.Pattern;

public class SetReadSectorKeyActivity extends Activity implements
		View.OnClickListener {
	private ImageView backImage;
	private TextView device_id_tv, device_sector_tv, device_pwd_tv;
	private Button configBtn;
	private String device_sn, device_mac;
	private UsersCardData usersCardData;
	private DeviceDom device;
	private DeviceData deviceData;
	/** 是否已点击按钮 */
	private boolean pressed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_set_readsectorkey);
		initView();
		initEvent();
	}

	private void initView() {
		backImage = (ImageView) findViewById(R.id.set_read_sectorkey_img);
		device_id_tv = (TextView) findViewById(R.id.set_dev_id_tv);
		device_pwd_tv = (TextView) findViewById(R.id.set_read_sectorkey_tv);
		configBtn = (Button) findViewById(R.id.set_read_sectorkey_btn);
		device_sector_tv = (TextView) findViewById(R.id.set_sector_id_tv);

		usersCardData = new UsersCardData(this);

		device_sn = getIntent().getStringExtra(
				DeviceDom.DEVICE_SN);
		device_mac = getIntent().getStringExtra(
				DeviceDom.DEVICE_MAC);
		deviceData = new DeviceData(this);
		// The device is looked up by user name plus the serial and MAC taken from the launching
		// intent.
		device = deviceData.getDevice(MyApplication.getInstance().getUserName(), device_sn,
				device_mac);


		// With no user name, no stored device or no company database name, the screen cannot be
		// configured and closes.
		if(MyApplication.getInstance().getUserName() != null && device != null && device.getDbname_company()!= null){
			UsersCardDom usersCardDom = usersCardData.getUsersCardDom(
					MyApplication.getInstance().getUserName(), device.getDbname_company());
			// Either source is enough to stay: e.g. a door number of 3 with no card record shows 3
			// and leaves the sector and key fields empty for the user to fill in.
			if(usersCardDom == null
					&& device.getDoor_no() < 0){
				/** 本地无相应sector信息，提示退出该界面 */
				Toast.makeText(this, R.string.no_read_sector_info,
						Toast.LENGTH_SHORT).show();
				// finish() does not end onCreate, so initEvent still attaches the listeners
				// afterwards.
				finish();
			} else {
				/** 本地有相应sector信息设置，显示已存在信息 */
				device_id_tv.setText(device.getDoor_no() + "");
				device_sector_tv
						.setText(usersCardDom == null ? ""
								: usersCardDom.getSection()
										+ "");

				device_pwd_tv.setText(usersCardDom == null ? ""
						: usersCardDom.getSection_key());
			}
		} else {
			/** 本地没有填充表，提示不能进行配置 */
			Toast
					.makeText(this, R.string.device_settring_param_none,
							Toast.LENGTH_SHORT).show();
			finish();
		}

	}

	private void initEvent() {
		backImage.setOnClickListener(this);
		configBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.set_read_sectorkey_img:
			finish();
			break;
		case R.id.set_read_sectorkey_btn:
			setReadSectorKey(device_sn, device_mac);
			break;
		default:
			break;
		}
	}

	private void setReadSectorKey(String dev_sn, String dev_mac) {

		// While a request is pending, every further press only shows the in-operation toast.
		if (pressed) {
			Toast.makeText(this, R.string.in_operation, Toast.LENGTH_SHORT)
					.show();
		} else {
			/** 获取用户设置的相应的参数信息 */
			String device_id = device_id_tv.getText().toString();
			String device_pwd = device_pwd_tv.getText().toString();
			String device_sector_id = device_sector_tv.getText()
					.toString();
			if (device_id.length() > 0 && device_pwd.length() > 0
					&& device_sector_id.length() > 0) {
				// Text that is not a decimal int is as wrong as a number out of range.
				int dev_id, mifare_section;
				try {
					dev_id = Integer.valueOf(device_id);
					mifare_section = Integer.valueOf(device_sector_id);
				} catch (NumberFormatException e) {
					dev_id = mifare_section = -1;
				}
				// Accepted values are a device number from 0 to 255, a sector from 0 to 15 and a
				// key of exactly twelve hex digits; e.g. 12, 4 and "0123456789ab" pass, while
				// sector 16 or an 11-digit key gives the parameter-wrong toast.
				if (dev_id <= 255 && dev_id >= 0 && checkIsHex(device_pwd)
						&& mifare_section >= 0 && mifare_section <= 15) {

					LibInterface.ManagerCallback configTmpKeyCallback = new LibInterface.ManagerCallback() {
						@Override
						public void setResult(final int result, Bundle data) {
							// The result is handled on the UI thread, where the toast is shown and
							// pressed is reset on success and failure alike.
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									if (result == Constants.RESULT_CALLBACK_SUCCESS) {
										Toast
												.makeText(
														SetReadSectorKeyActivity.this,
														R.string.activity_config_tmpKey_success,
														Toast.LENGTH_SHORT)
												.show();
									} else {
										Constants.tips(result);
										MyLog.debug("result" + result);
									}
									pressed = false;

								}
							});
						}
					};
					DeviceData deviceData = new DeviceData(MyApplication
							.getInstance());
					String username = MyApplication.getInstance()
							.getUserName();
					// The device is read again here instead of using the field, so one deleted
					// after the screen opened gives the deleted toast and nothing is sent.
					DeviceDom device = deviceData.getDevice(username, dev_sn,
							dev_mac);
					if (device == null) {
						Toast.makeText(this, R.string.device_has_been_delete,
								Toast.LENGTH_SHORT).show();
					} else {
						// Set before the call so a quick second press is refused; a non-zero
						// return from setReadSectorKey clears it again right away with the
						// parameter-wrong toast.
						pressed = true;
						LibDevModel deviceModel = getLibDev(device);
						/** 设置设备sector */
						int configTmpKytRet = LibDevModel.setReadSectorKey(
								MyApplication.getInstance(), deviceModel, dev_id,
								mifare_section,
								device_pwd,
								configTmpKeyCallback);
						if (configTmpKytRet != 0) {
							Toast.makeText(MyApplication.getInstance(),
									R.string.parameter_wrong, Toast.LENGTH_SHORT)
									.show();
							pressed = false;
						}
					}
				} else {
					Toast.makeText(MyApplication.getInstance(),
							R.string.parameter_wrong, Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				Toast.makeText(this, R.string.config_id_pwd_empty,
						Toast.LENGTH_SHORT).show();
			}
		}

	}

	/**
	 * Pattern.matches must match the whole string, so only twelve characters from 0-9, a-f and A-F
	 * pass; longer, shorter or spaced input fails.
	 */
	private boolean checkIsHex(String numString) {
		boolean flag = false;
		String regString = "[a-f0-9A-F]{12}";
		if (Pattern.matches(regString, numString)) {
			flag = true;
		}
		return flag;
	}

	/**
	 * Copies ten fields from the stored device into a new LibDevModel; dev must not be null.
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

}
