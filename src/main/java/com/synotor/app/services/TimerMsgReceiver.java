package com.synotor.app.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.synotor.app.Constants;
import com.synotor.app.MyApplication;
import com.synotor.app.activity.MainActivity;
import com.synotor.app.database.DeviceData;
import com.synotor.app.database.MessageData;
import com.synotor.app.domain.DeviceDom;
import com.synotor.app.domain.MessageDom;
import com.synotor.app.task.MyHttpClient;
import com.sydelix.mobile.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background sync driven by a repeating alarm: START schedules it (the first tick at once), END
 * cancels it. Each tick first fetches the account's new messages (stored, their reader entries
 * applied, reported handled, announced by broadcasts and, outside the rest time, a notification),
 * then takes the time from the server, never from the phone, and stores for each of the user's
 * keys with dates whether it is usable, not yet usable or out of date.
 */
public class TimerMsgReceiver extends BroadcastReceiver {

	private static final String START = "com.synotor.activity.TimerMsgReceiver.START";
	private static final String END = "com.synotor.activity.TimerMsgReceiver.END";
	/**
	 * These are broadcast actions; a listener must register these exact strings.
	 */
	private static final String READER_CHANGED = "com.synotor.activity.TimerMsgReceiver.READER_CHANGED_EXTRA";
	private static final String MSG_REC = "com.synotor.activity.TimerMsgReceiver.MSG_REC_Extra";
	private static final String NOTIFICATION_MSG = "com.synotor.activity.TimerMsgReceiver.NOTIFICATION_MSG";
	private static final String CHANNEL = "msg";
	private static final int NOTIFICATION_ID = 1;
	/**
	 * setRepeating is inexact on current Android, so ticks may come later than once a minute or be
	 * batched.
	 */
	private static final long INTERVAL = 60 * 1000;

	public static void scheduleAlarms(Context context, String action) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// START and END build the same PendingIntent (request code 0, same target), so cancel
		// matches the scheduled one. Any other action does nothing.
		PendingIntent operation = PendingIntent.getBroadcast(context, 0, new Intent(context,
				TimerMsgReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		if (START.equals(action)) {
			// Elapsed time keeps the schedule independent of clock changes, and the WAKEUP type
			// wakes the phone for each tick.
			alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(),
					INTERVAL, operation);
		} else if (END.equals(action)) {
			alarmManager.cancel(operation);
		}
	}

	@Override
	public void onReceive(final Context context, Intent intent) {
		// onReceive runs on the main thread, where network calls are not allowed. Messages are
		// handled first, so readers they add are already stored when key dates are checked in the
		// same tick.
		new Thread(new Runnable() {
			@Override
			public void run() {
				receiveMessages(context);
				checkKeyDates(context);
			}
		}).start();
	}

	/**
	 * Asks the server for the account's new messages: {ret, data: [{comm_id, sender, send_time,
	 * content, attach_content: {reader: [{operation add|delete, dev_sn, reader_mac, ...}]}}]}.
	 * Stores each message unread, saves or deletes its reader entries, then reports the handled
	 * comm_ids ({client_id, data: [{comm_id}]}) so the server does not send them again; then
	 * broadcasts READER_CHANGED, notifies (not in the rest time) and last broadcasts MSG_REC.
	 */
	private static void receiveMessages(Context context) {
		String username = MyApplication.getInstance().getUserName();
		String client_id = MyApplication.getInstance().getClientId();
		if (username == null || client_id == null) {
			return;
		}
		JSONObject answer = MyHttpClient.connectGet(MyApplication.getInstance().getServerUrl()
				+ Constants.MSG_URL, "client_id=" + client_id);
		JSONArray data = answer == null ? null : answer.optJSONArray(TimerMsgConstants.DATA);
		// No answer, no data array, or a ret other than 0 ends the tick with nothing stored. A
		// missing ret counts as -1.
		if (data == null || answer.optInt(TimerMsgConstants.RET, -1) != 0) {
			return;
		}
		MessageData messageData = new MessageData(MyApplication.getInstance());
		DeviceData deviceData = new DeviceData(MyApplication.getInstance());
		JSONArray handled = new JSONArray();
		MessageDom last = null;
		boolean readerChanged = false;
		// One try covers the whole loop. A malformed message stops it: messages before it are
		// stored and reported, while it and later ones are not reported and may be sent again.
		// Reader entries are applied before the message is stored, so a resent message applies
		// them again.
		try {
			for (int i = 0; i < data.length(); i++) {
				JSONObject msg = data.getJSONObject(i);
				MessageDom message = new MessageDom();
				message.setUsername(username);
				// comm_id, sender, send_time and content are required; a missing one throws.
				message.setId(msg.getInt(TimerMsgConstants.COMM_ID));
				message.setSender(msg.getString(TimerMsgConstants.MSG_SENDER));
				message.setSendTime(msg.getString(TimerMsgConstants.MSG_SEND_TIME));
				message.setContent(msg.getString(TimerMsgConstants.MSG_CONTENT));
				JSONObject attach = msg.optJSONObject(TimerMsgConstants.MSG_ATTACH_CONTENT);
				JSONArray readers = attach == null ? null : attach.optJSONArray(TimerMsgConstants.READER);
				for (int j = 0; readers != null && j < readers.length(); j++) {
					saveReader(deviceData, username, readers.getJSONObject(j));
					readerChanged = true;
				}
				messageData.saveMessage(message);
				last = message;
				handled.put(new JSONObject().put(TimerMsgConstants.COMM_ID, message.getId()));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (handled.length() > 0) {
			try {
				// The answer is not checked, so messages the server does not hear about may come
				// again.
				MyHttpClient.connectPost(MyApplication.getInstance().getServerUrl() + Constants.UPDATE_URL,
						new JSONObject().put(TimerMsgConstants.CLIENT_ID, client_id)
								.put(TimerMsgConstants.DATA, handled));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (readerChanged) {
			context.sendBroadcast(new Intent(READER_CHANGED));
		}
		// Only the last message of the batch is shown, and the fixed notification id replaces any
		// earlier one. MSG_REC goes out even during the rest time.
		if (last != null) {
			if (!inRestTime()) {
				notifyMessage(context, last);
			}
			context.sendBroadcast(new Intent(MSG_REC));
		}
	}

	/** Saves a reader entry with operation add as the user's device, or deletes it with delete. */
	private static void saveReader(DeviceData deviceData, String username, JSONObject reader)
			throws JSONException {
		DeviceDom device = new DeviceDom();
		device.setUsername(username);
		// dev_sn, reader_mac and operation are required, plus dev_type, privilege and ekey for
		// add. A missing one throws and stops the batch. An unknown operation is ignored.
		device.setDevSn(reader.getString(TimerMsgConstants.READER_DEV_SN));
		device.setDevMac(reader.getString(TimerMsgConstants.READER_MAC));
		String operation = reader.getString(TimerMsgConstants.READER_OPERATION);
		if (TimerMsgConstants.READER_OPERATION_DEL.equals(operation)) {
			deviceData.deleteDevice(username, device);
		} else if (TimerMsgConstants.READER_OPERATION_ADD.equals(operation)) {
			device.setDevType(reader.getInt(TimerMsgConstants.READER_DEV_TYPE));
			device.setDevRes(DeviceDom.DEV_FROM_DISTRIBUTE);
			device.setPrivilege(reader.getInt(TimerMsgConstants.READER_PRIVILEGE));
			device.setDevName(reader.optString(TimerMsgConstants.READER_SHOW_NAME));
			// The ekey is stored both as the device password and as the ekey.
			device.setDevPassword(reader.getString(TimerMsgConstants.READER_EKEY));
			device.setEkey(reader.getString(TimerMsgConstants.READER_EKEY));
			device.setStartDate(reader.optString(TimerMsgConstants.READER_START_DATE));
			device.setEndDate(reader.optString(TimerMsgConstants.READER_END_DATE));
			device.setUseCount(reader.optInt(TimerMsgConstants.READER_USE_COUNT));
			device.setVerified(reader.optInt(TimerMsgConstants.READER_VERIFIED));
			device.setOpenType(reader.optInt(TimerMsgConstants.READER_OPEN_TYPE));
			device.setCardno(reader.optString(TimerMsgConstants.READER_CARD_NO));
			device.setDevId(reader.optInt(TimerMsgConstants.READER_DEV_ID));
			device.setFunction(reader.optString(TimerMsgConstants.READER_DEV_FUNCTION));
			device.setReaderSn(reader.optString(TimerMsgConstants.READER_SN));
			device.setSupportWifi(reader.optInt(TimerMsgConstants.READER_SUPPORT_WIFI));
			device.setDbname_company(reader.optString(TimerMsgConstants.READER_DBNAME_COMPANY));
			// door_no defaults to -1, so a missing value differs from door 0; other missing fields
			// give "" or 0.
			device.setDoor_no(reader.optInt(TimerMsgConstants.READER_DOOR_NO, -1));
			deviceData.saveDevice(device);
		}
	}

	/**
	 * Whether the rest time is switched on and the phone's time of day lies in it: from start
	 * (included) to end (excluded), both HH:mm; a start after the end spans midnight.
	 */
	private static boolean inRestTime() {
		MyApplication app = MyApplication.getInstance();
		if (!app.getRestTime()) {
			return false;
		}
		int start = minuteOfDay(app.getRestTimeStart());
		int end = minuteOfDay(app.getRestTimeEnd());
		if (start < 0 || end < 0) {
			return false;
		}
		Calendar now = Calendar.getInstance();
		int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		// Example: 22:00 to 07:00 gives start 1320 and end 420. 23:30 (1410) and 06:59 (419) are
		// inside, but 07:00 is not. Equal bounds make an empty window.
		return start <= end ? minute >= start && minute < end : minute >= start || minute < end;
	}

	/** HH:mm as minutes after midnight; -1 when not set or not a time. */
	private static int minuteOfDay(String time) {
		if (time == null) {
			return -1;
		}
		try {
			String[] parts = time.split(":");
			// "7:5" gives 425. Anything after the minutes, as in "22:00:30", is ignored. "22" has
			// no minutes and gives -1.
			return Integer.parseInt(parts[0].trim()) * 60 + Integer.parseInt(parts[1].trim());
		} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
			return -1;
		}
	}

	/** Notification 1 shows the message; its tap opens MainActivity with the NOTIFICATION_MSG extra. */
	private static void notifyMessage(Context context, MessageDom message) {
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent(context, MainActivity.class);
		// The extra carries the sender, not the message id.
		intent.putExtra(NOTIFICATION_MSG, message.getSender());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, and its extra is
		// replaced by the latest sender.
		PendingIntent pending = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Channels are required from API 26. Creating one with an existing id again only
			// updates its name.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL,
					context.getString(R.string.msg), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL);
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(R.drawable.ic_launcher).setContentTitle(message.getSender())
				.setContentText(message.getContent()).setContentIntent(pending).setAutoCancel(true);
		manager.notify(NOTIFICATION_ID, builder.build());
	}

	/** Stores each dated key's state at the server's time; broadcasts READER_CHANGED if one changed. */
	private static void checkKeyDates(Context context) {
		String username = MyApplication.getInstance().getUserName();
		String client_id = MyApplication.getInstance().getClientId();
		if (username == null || client_id == null) {
			return;
		}
		// A null answer is passed on. getServerTime then gives null and no key changes, since the
		// phone clock is never used.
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
			// A key missing either date keeps its stored state.
			if (start == null || end == null) {
				continue;
			}
			// Both ends are inclusive: a time equal to start or end counts as usable.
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
				// Otherwise server_time is read in the phone's time zone.
				if (answer.optInt(TimerMsgConstants.TIME_TYPE) == TimerMsgConstants.GREENWICH_TIME) {
					format.setTimeZone(TimeZone.getTimeZone("GMT"));
				}
				// A server_time that fails to parse gives null, and the Date header is then not
				// tried.
				return format.parse(answer.getString(TimerMsgConstants.SERVER_TIME));
			}
			if (answer != null && !answer.isNull(TimerMsgConstants.SERVER_DATE)) {
				// The Date header uses English day and month names, hence Locale.US.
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
			// A new format is made on each call because SimpleDateFormat is not thread-safe. It is
			// lenient by default, so out-of-range fields roll over instead of failing.
			return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(date);
		} catch (ParseException e) {
			return null;
		}
	}
}
