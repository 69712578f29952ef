package com.synotor.app.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.synotor.app.Constants;
import com.synotor.app.MyApplication;
import com.synotor.app.database.DeviceData;
import com.synotor.app.domain.DeviceDom;
import com.synotor.sdk.LibDevModel;
import com.synotor.sdk.LibInterface;
import com.synotor.utils.DmUtil;
import com.sydelix.mobile.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Manual card entry for one device: the typed card number is written to the device or deleted
 * from it.
 */
public class InputManageCard extends Activity implements View.OnClickListener {

	/** Card numbers are decimal, at most the largest four-byte value (ten digits). */
	private static final long MAX_CARDNO = 0xFFFFFFFFL;

	private EditText mCardno = null;

	private DeviceDom mDevice = null;

	/**
	 * The device answers on another thread, so the message is shown on the UI thread.
	 */
	private LibInterface.ManagerCallback callback = new LibInterface.ManagerCallback() {
		@Override
		public void setResult(final int result, Bundle data) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (result == Constants.RESULT_CALLBACK_SUCCESS) {
						Toast.makeText(InputManageCard.this, R.string.operation_success,
								Toast.LENGTH_SHORT).show();
					} else {
						Constants.tips(result);
					}
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_input_manage);

		Intent intent = getIntent();
		String devSn = intent.getStringExtra(DeviceDom.DEVICE_SN);
		String devMac = intent.getStringExtra(DeviceDom.DEVICE_MAC);
		DeviceData deviceData = new DeviceData(MyApplication.getInstance());
		String username = MyApplication.getInstance().getUserName();
		// Null when no stored device of this user matches the serial and MAC from the intent.
		mDevice = deviceData.getDevice(username, devSn, devMac);

		mCardno = (EditText) findViewById(R.id.et_cardno);
		Button btAdd = (Button) findViewById(R.id.bt_input_add);
		Button btDel = (Button) findViewById(R.id.bt_input_del);
		// Device types 10 and 12 get the "_loss" labels, as on the card management screen.
		if (mDevice != null && (mDevice.getDevType() == DeviceDom.DEV_TYPE_DM_DEVICE || mDevice.getDevType() == DeviceDom.DEV_TYPE_WIFI_DM_DEVICE)) {
			((TextView) findViewById(R.id.input_title)).setText(R.string.card_manage_input_manage_loss);
			btAdd.setText(R.string.activity_device_enter_cardno_add_loss);
			btDel.setText(R.string.activity_device_enter_cardno_del_loss);
		}
		findViewById(R.id.ib_card_back).setOnClickListener(this);
		btAdd.setOnClickListener(this);
		btDel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_card_back:
			finish();
			break;
		case R.id.bt_input_add:
		case R.id.bt_input_del:
			String cardno = mCardno.getText().toString();
			int error = checkCardno(cardno);
			// error is a string resource id. 0 is never a resource id, so it can mean success.
			if (error != 0) {
				Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
				break;
			}
			// Input is checked first, so input errors show even when no device matched; with no
			// device the tap then does nothing.
			if (mDevice == null) {	// no stored device matched the intent
				break;
			}
			List<String> cardList = new ArrayList<String>();
			cardList.add(cardno);
			if (v.getId() == R.id.bt_input_add) {
				LibDevModel.writeCard(this, DmUtil.getLibDev(mDevice), cardList, callback, true);
			} else {
				LibDevModel.deleteCard(this, DmUtil.getLibDev(mDevice), cardList, callback);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 0 when the card number can be sent, else the message to show.
	 */
	private int checkCardno(String cardno) {
		// Order matters. The digit check lets parseLong see only digits, and the length test comes
		// first so a number too long for a long never reaches parseLong. For example, "4294967295"
		// passes, "4294967296" is too large, and "00000000001" fails on its eleven characters.
		if (cardno.length() == 0) {
			return R.string.empty_card_num;
		}
		// Only ASCII digits are accepted; signs, spaces and other digit forms are refused.
		if (!cardno.matches("[0-9]+")) {
			return R.string.error_card_num;
		}
		if (cardno.length() > 10 || Long.parseLong(cardno) > MAX_CARDNO) {
			return R.string.error_card_num_greater_than_max;
		}
		// Zero in any form, such as "0000", is refused. Other leading zeros pass, and the number
		// is sent as typed.
		if (Long.parseLong(cardno) == 0) {
			return R.string.error_card_num_is_zero;
		}
		return 0;
	}
}
