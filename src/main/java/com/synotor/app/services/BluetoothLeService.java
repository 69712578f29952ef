package com.synotor.app.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class BluetoothLeService extends Service {

	public class LocalBinder extends Binder {
		public BluetoothLeService getService(Context context) {
			return null;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public boolean initialize() {
		return false;
	}

	public void close() {
	}
}
