/*
 * Lists the current user's stored locks and, while the fragment is resumed with Bluetooth on, runs
 * a 7-second BLE scan that reports each stored lock seen nearby to the DeviceListAdapter through
 * sortList. The stored device list is read from DeviceData in onActivityCreated, and a scan starts
 * only when that list is non-empty. A READER_CHANGED_EXTRA broadcast rebuilds the adapter and
 * tries a new scan, and onPause unregisters that receiver and stops scanning.
 */
package com.synotor.app.fragment;

import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.synotor.app.MyApplication;
import com.synotor.app.adapter.DeviceListAdapter;
import com.synotor.app.database.DeviceData;
import com.synotor.app.domain.DeviceDom;
import com.synotor.utils.MyLog;
import com.sydelix.mobile.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class DevListFragment extends Fragment {
	private static final long STOP_SCAN_DELAY = 7000;
	/**
	 * Static list read in onActivityCreated; in this class it only decides whether initBle starts
	 * a scan.
	 */
	private static ArrayList<DeviceDom> doorInData = null;
	/**
	 * MAC addresses already reported in the current scan; each device is passed to sortList once
	 * per scan. Synchronized, as the scan callback and the main thread both change it.
	 */
	private static Set<String> scanedDoor = Collections.synchronizedSet(new HashSet<String>());
	BluetoothManager manager;
	BluetoothAdapter mAdapter;
	DeviceListAdapter lockAdapter;
	ListView listView;
	private DeviceData deviceData;
	private Handler handler = new Handler();
	
	public DevListFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {		
		return inflater.inflate(R.layout.fragment_locklist, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		deviceData = new DeviceData(MyApplication.getInstance());
    	String username = MyApplication.getInstance().getUserName();
    	doorInData = deviceData.getDeviceList(username);
    	
		lockAdapter = new DeviceListAdapter(getActivity(), this);			
		listView = (ListView) getView().findViewById(R.id.record_list);

		listView.setAdapter(lockAdapter);
	}

	private IntentFilter devFilter = new IntentFilter("com.synotor.activity.TimerMsgReceiver.READER_CHANGED_EXTRA");
	private void initBle() {
		manager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
		mAdapter = manager.getAdapter();

	    // Returns with no scan when there is no Bluetooth adapter or it is off; mAdapter stays set
	    // so getScanList can test it again.
	    if (mAdapter == null || !mAdapter.isEnabled()) {
	    	return;
	    }
	    if(doorInData != null && !doorInData.isEmpty()){
			getScanList(true);
		}
	}

	private BroadcastReceiver devChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			MyLog.Assert(intent != null);
			MyLog.Assert(context != null);
			String action = intent.getAction();
			MyLog.debug("device changed action"+action);
			if (action.equalsIgnoreCase("com.synotor.activity.TimerMsgReceiver.READER_CHANGED_EXTRA")) {
				// Replaces the adapter and then scans again; doorInData is not re-read here, so
				// the scan check uses the list loaded in onActivityCreated.
				lockAdapter = new DeviceListAdapter(getActivity(), DevListFragment.this);			
				listView = (ListView) getView().findViewById(R.id.record_list);

				listView.setAdapter(lockAdapter);
				
				initBle();
			}
		}
	};
	
	public void getScanList(boolean enable){
		
	    // A null or disabled adapter makes both starting and stopping do nothing, so the call from
	    // onPause has no effect when Bluetooth was never on.
	    if (mAdapter == null || !mAdapter.isEnabled()) {
	    	return;
	    }
	    
	    if (enable) {
			// Stops the scan after 7 seconds and clears the cache so the next scan reports every
			// device again; a stop left from an earlier scan is dropped first.
			handler.removeCallbacksAndMessages(null);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mAdapter.stopLeScan(callback);
					scanedDoor.clear();
				}
	
			}, STOP_SCAN_DELAY);
			
			scanedDoor.clear();
			mAdapter.startLeScan(callback);
		} else {
			mAdapter.stopLeScan(callback);
		}
		
	}
	
	/**
	 * Filters results to addresses stored for the current user, reports each at most once per
	 * scan, and hands the stored DeviceDom to the adapter on the UI thread.
	 */
	private BluetoothAdapter.LeScanCallback callback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,
				byte[] scanRecord) {
			if (device == null) {
				return;
			}
			
			
			MyLog.Assert(deviceData != null);
			if(!deviceData.isExist(MyApplication.getInstance().getUserName(), device.getAddress())){
				return;
			}
			
			if (scanedDoor != null && scanedDoor.add(device.getAddress())) {
				//reader is not in scanedDoor cache.
			
				final DeviceDom deviceScan = deviceData.getDeviceByMac(MyApplication.getInstance()
	    				.getUserName(), device.getAddress());
	    		// getActivity() is null once the fragment is detached, so results arriving after
	    		// that are dropped.
	    		if (deviceScan != null && getActivity() != null) {
	    			getActivity().runOnUiThread(new Runnable() {
	    				@Override
	    				public void run() {
	    					lockAdapter.sortList(deviceScan);
	    				}
	    			});
	    		}
			}
		}
	};	
	
	@Override
	public void onStart() {
		super.onStart();
	}
	@Override
	public void onResume() {
		// initBle runs on every resume, so each return to this screen starts a fresh 7-second scan
		// when Bluetooth is on and locks are stored.
		initBle();				
		getActivity().registerReceiver(devChangedReceiver, devFilter);
		super.onResume();
	}

	@Override
	public void onPause() {
		if (devChangedReceiver != null) {
			getActivity().unregisterReceiver(devChangedReceiver);
		}
		// Stops any scan still running; the delayed stop Runnable stays posted until it runs or
		// the next scan drops it.
		getScanList(false);

		super.onPause();
	}

}
