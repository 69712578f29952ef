/*
 * Started service that, on each start, fetches the system Bluetooth manager and its default
 * adapter and keeps them in fields. onBind returns null, so clients cannot bind to it. The UUID
 * constants name a GATT service and its receive and transmit characteristics.
 */
package com.synotor.app.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.UUID;

public class AutoOpenService extends Service {
	public final static UUID SERVER_UUID = UUID
			.fromString("0886b765-9f76-6472-96ef-ab19c539878a");
	public final static UUID CHARACTER_RX_UUID = UUID
			.fromString("0000878b-0000-1000-8000-00805f9b34fb");
	public final static UUID CHARACTER_TX_UUID = UUID
			.fromString("0000878c-0000-1000-8000-00805f9b34fb");

   
    protected BluetoothGattCharacteristic sendCharacteristic;
    protected BluetoothGattCharacteristic writeCharacteristic;
   
    BluetoothAdapter mAdapter;
    BluetoothManager mBluetoothManager;
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	super.onStartCommand(intent, flags, startId);
    	mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mAdapter = mBluetoothManager.getAdapter();
    	// START_STICKY_COMPATIBILITY asks the system to recreate the service after it is killed,
    	// without a guarantee that onStartCommand runs again.
    	return START_STICKY_COMPATIBILITY;
    }

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
