package com.synotor.app.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Bound service that holds the phone's Bluetooth adapter for the screens and services that open
 * doors.
 */
public class BluetoothLeService extends Service {

	private final IBinder mBinder = new LocalBinder();
	private BluetoothAdapter mBluetoothAdapter;

	public class LocalBinder extends Binder {
		/**
		 * Hands out the service object itself, so the binder is usable only from the same process.
		 */
		public BluetoothLeService getService(Context context) {
			return BluetoothLeService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	// False when the phone has no Bluetooth adapter.
	public boolean initialize() {
		BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = manager == null ? null : manager.getAdapter();
		return mBluetoothAdapter != null;
	}

	/**
	 * After close, initialize must run again before the adapter is needed.
	 */
	public void close() {
		mBluetoothAdapter = null;
	}
}
