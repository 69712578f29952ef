package com.synotor.app.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.synotor.app.Constants;
import com.synotor.app.MyApplication;
import com.synotor.app.database.DeviceData;
import com.synotor.app.domain.DeviceDom;
import com.synotor.app.task.MyHttpClient;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background sync driven by a repeating alarm: START schedules it (the first tick at once), END
 * cancels it. Each tick takes the time from the server, never from the phone, and stores for
 * each of the user's keys with dates whether it is usable, not yet usable or out of date.
 */
public class TimerMsgReceiver extends BroadcastReceiver {

	private static final String START = "com.synotor.activity.TimerMsgReceiver.START";
	private static final String END = "com.synotor.activity.TimerMsgReceiver.END";
	private static final String READER_CHANGED = "com.synotor.activity.TimerMsgReceiver.READER_CHANGED_EXTRA";
	private static final long INTERVAL = 60 * 1000;

	public static void scheduleAlarms(Context context, String action) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent operation = PendingIntent.getBroadcast(context, 0, new Intent(context,
				TimerMsgReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		if (START.equals(action)) {
			alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(),
					INTERVAL, operation);
		} else if (END.equals(action)) {
			alarmManager.cancel(operation);
		}
	}

	@Override
	public void onReceive(final Context context, Intent intent) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				checkKeyDates(context);
			}
		}).start();
	}

	/** Stores each dated key's state at the server's time; broadcasts READER_CHANGED if one changed. */
	private static void checkKeyDates(Context context) {
		String username = MyApplication.getInstance().getUserName();
		String client_id = MyApplication.getInstance().getClientId();
		if (username == null || client_id == null) {
			return;
		}
		Date now = getServerTime(MyHttpClient.connectGet(MyApplication.getInstance().getServerUrl()
				+ Constants.SYNC_SERVER_URL, "client_id=" + client_id));
		DeviceData deviceData = new DeviceData(MyApplication.getInstance());
		ArrayList<DeviceDom> devices = deviceData.getDeviceList(username);
		if (now == null || devices == null) {
			return;
		}
		boolean changed = false;
		for (DeviceDom device : devices) {
			Date start = parseDate(device.getStartDate());
			Date end = parseDate(device.getEndDate());
			if (start == null || end == null) {
				continue;
			}
			int enable = now.before(start) ? DeviceDom.NOT_ARRIVED
					: now.after(end) ? DeviceDom.OUT_DATE : DeviceDom.USEFUL;
			if (enable != device.getEnable()) {
				device.setEnable(enable);
				deviceData.updateDevice(device);
				changed = true;
			}
		}
		if (changed) {
			context.sendBroadcast(new Intent(READER_CHANGED));
		}
	}

	/**
	 * The server's time: server_time (yyyyMMddHHmmss, Greenwich time when time_type says so) from
	 * the answer, else the answer's Date header; null when the server gave neither.
	 */
	private static Date getServerTime(JSONObject answer) {
		try {
			if (answer != null && !answer.isNull(TimerMsgConstants.SERVER_TIME)) {
				SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
				if (answer.optInt(TimerMsgConstants.TIME_TYPE) == TimerMsgConstants.GREENWICH_TIME) {
					format.setTimeZone(TimeZone.getTimeZone("GMT"));
				}
				return format.parse(answer.getString(TimerMsgConstants.SERVER_TIME));
			}
			if (answer != null && !answer.isNull(TimerMsgConstants.SERVER_DATE)) {
				return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
						.parse(answer.getString(TimerMsgConstants.SERVER_DATE));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null;
	}

	/** A key date, yyyyMMddHHmmss in the phone's time zone; null when empty or not a date. */
	private static Date parseDate(String date) {
		if (date == null || date.isEmpty()) {
			return null;
		}
		try {
			return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(date);
		} catch (ParseException e) {
			return null;
		}
	}
}
