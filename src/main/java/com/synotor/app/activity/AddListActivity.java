package com.synotor.app.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.synotor.app.Constants;
import com.synotor.app.MyApplication;
import com.synotor.app.database.DeviceData;
import com.synotor.app.domain.DeviceDom;
import com.synotor.sdk.LibDevModel;
import com.synotor.sdk.ScanCallback;
import com.sydelix.mobile.R;

import java.util.ArrayList;

/**
 * Adds a device: lists the devices a Bluetooth scan finds; the chosen one is saved, under the name
 * typed for it, as a scanned device of the current user.
 */
public class AddListActivity extends Activity {
	// scan time in seconds
	private static final int SCAN_TIME = 2;

	/**
	 * Every view field below is bound in onCreate and used only on the UI thread.
	 */
	private ImageButton mBack;
	private TextView mMark;
	private ListView mScanList;
	private Button mCancel;
	private EditText mName;
	private Button mSubmit;

	private ArrayList<String> snList = new ArrayList<String>();
	private ArrayAdapter<String> snAdapter;
	private String chosenSn = null;// serial of the chosen device
	/**
	 * True from a started scan until the scan is stopped or its result arrives; the callback shows
	 * results only while this is set.
	 */
	private boolean scanning = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inteligoo_activity_scan);

		mBack = (ImageButton) findViewById(R.id.ib_scan_back);
		mMark = (TextView) findViewById(R.id.activity_scan_tv_mark);
		mScanList = (ListView) findViewById(R.id.activity_scan_list);
		mCancel = (Button) findViewById(R.id.activity_scan_cancel);
		mName = (EditText) findViewById(R.id.et_show_name);
		mSubmit = (Button) findViewById(R.id.bt_submit);

		snAdapter = new ArrayAdapter<String>(this, R.layout.item_activity_scanlist,
				R.id.tv_activity_scan_dev_name, snList);
		mScanList.setAdapter(snAdapter);

		mBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Stops a running scan, otherwise scans again.
		mCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stopping only clears the flag; no stop call is made to the scan library, so its
				// later result is dropped by the callback.
				if (scanning) {
					scanning = false;
					mMark.setText(R.string.null_string);
					mCancel.setText(R.string.activity_scanning_again);
				} else {
					startScan();
				}
			}
		});

		// Shows the chosen device's serial and waits for its name.
		mScanList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter is built on snList itself, so the clicked position indexes that list
				// directly.
				chosenSn = snList.get(position);
				mMark.setText(getString(R.string.activity_scan_dev_sn) + " " + chosenSn);
				mName.requestFocus();
			}
		});

		mSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveDevice();
			}
		});

		startScan();
	}

	private void startScan() {
		// Cleared first so a new scan replaces the old list instead of appending to it.
		snList.clear();
		snAdapter.notifyDataSetChanged();
		// A serial picked from the previous list cannot be saved after a rescan.
		chosenSn = null;
		// A non-zero return means the scan did not start: scanning stays false and the button
		// offers to scan again.
		int ret = LibDevModel.scanDevice(MyApplication.getInstance(), false, SCAN_TIME, scanCallback);
		if (ret != 0) {
			Constants.tips(ret);
			mCancel.setText(R.string.activity_scanning_again);
		} else {
			scanning = true;
			mMark.setText(R.string.activity_scanning);
			mCancel.setText(R.string.activity_scanning_stop);
		}
	}

	// The result comes on another thread and is shown on the UI thread.
	private ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onScanResultAtOnce(String devSn, int rssi) {
		}

		@Override
		public void onScanResult(final ArrayList<String> scanSnList, ArrayList<Integer> rssiList) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// a stopped scan shows nothing
					if (!scanning) {
						return;
					}
					// One result per scan; clearing the flag makes the button offer a new scan.
					scanning = false;
					mCancel.setText(R.string.activity_scanning_again);
					// Duplicate serials are not removed.
					snList.addAll(scanSnList);
					snAdapter.notifyDataSetChanged();
					if (snList.isEmpty()) {
						mMark.setText(R.string.no_device_was_scaned);
					} else {
						mMark.setText(R.string.scan_dev_info);
					}
				}
			});
		}
	};

	/**
	 * Saves the chosen device for the current user as a scanned device. The scan gives only the
	 * serial: the device has no key from the server and an empty MAC.
	 */
	private void saveDevice() {
		if (chosenSn == null) {
			Toast.makeText(this, R.string.sn_null, Toast.LENGTH_SHORT).show();
			return;
		}
		DeviceDom device = new DeviceDom();
		device.setUsername(MyApplication.getInstance().getUserName());
		device.setDevSn(chosenSn);
		device.setDevMac("");
		device.setReaderSn(chosenSn);
		device.setDevPassword("");
		// The name may be empty after trimming; it is saved as it is.
		device.setDevName(mName.getText().toString().trim());
		device.setDevRes(DeviceDom.DEV_FROM_SCAN);
		new DeviceData(MyApplication.getInstance()).saveDevice(device);

		Toast.makeText(this, R.string.activity_add_dev_sucess, Toast.LENGTH_SHORT).show();
		// result 1 makes MainActivity refresh the lock list
		setResult(RESULT_FIRST_USER);
		finish();
	}
}
