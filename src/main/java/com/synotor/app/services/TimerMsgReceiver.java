package com.synotor.app.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TimerMsgReceiver extends BroadcastReceiver {

	public static void scheduleAlarms(Context context, String action) {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
