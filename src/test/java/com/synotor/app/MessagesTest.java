/*
 * Checks the background message sync. key posts a key send or take-back straight to the server's
 * commands address as the sender. tick then fires the receiver's next scheduled alarm, and the
 * test waits until the lock list, badges, message database, broadcasts or notifications change.
 * Results appear some time after the tick, so they are awaited with waitFor rather than read at
 * once. notifications and sentSince read Robolectric's shadows, and badge finds the BadgeView laid
 * over a view. restTime sets the application's rest-time window, which decides whether a
 * notification is posted.
 */
package com.synotor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.synotor.app.activity.MainActivity;
import com.synotor.app.activity.MessageActivity;
import com.synotor.app.database.DeviceData;
import com.synotor.app.database.MessageData;
import com.synotor.app.task.MyHttpClient;
import com.synotor.app.view.BadgeView;
import com.sydelix.mobile.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/** Messages: background sync of messages and device changes, the message screens, notifications. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest extends CloudTest {

	/**
	 * SENDER owns both locks and RECEIVER receives the keys. FRONT and GARAGE are those locks'
	 * serials.
	 */
	private static final String SENDER = "13800000001";
	private static final String RECEIVER = "13800000002";
	private static final String FRONT = "aa0000000001";
	private static final String GARAGE = "aa0000000002";

	@Test
	public void aLoggedInReceiverGetsTheKeyItsMessageAndANotificationUntilTheKeyIsTakenBack() throws Exception {
		// Before any key arrives the receiver's list holds one lock.
		Activity main = AppRunner.launch(login(RECEIVER, "654321"));
		main.findViewById(R.id.layout_lock_list).performClick();
		idle();
		assertEquals(1, locks(main));

		// One POST and one tick add the second lock and show the message badge and the lock-list
		// badge.
		key("POST", FRONT);
		tick();
		waitFor(() -> locks(main) == 2);
		waitFor(() -> main.findViewById(R.id.ib_frag_msg_badge).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, badge(main.findViewById(R.id.img_lock_list)).getVisibility());
		// Notification id 1 carries the message text built from the sender and the lock name.
		Notification notification = notifications().getNotification(1);
		assertEquals(SENDER + " sent you a key to Front door",
				notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// After the sync the server holds no more queued messages for the receiver.
		assertTrue(server.messages.get(RECEIVER).isEmpty());

		// The tap opens the main screen, which clears the notification.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		// The tap Intent carries this extra. Launching it opens MainActivity, which cancels
		// notification 1.
		assertTrue(tap.hasExtra("com.synotor.activity.TimerMsgReceiver.NOTIFICATION_MSG"));
		assertTrue(AppRunner.launch(tap) instanceof MainActivity);
		assertNull(notifications().getNotification(1));

		// Taking the key back removes the lock again. The sender then has two unread messages: the
		// send and the take-back.
		key("DELETE", FRONT);
		tick();
		waitFor(() -> locks(main) == 1);
		assertEquals(2, new MessageData(MyApplication.getInstance()).getNotReadCount(SENDER));
	}

	@Test
	public void theMessageScreensListASenderShowItsThreadAndDeleteIt() throws Exception {
		Activity main = AppRunner.launch(login(RECEIVER, "654321"));
		key("POST", FRONT);
		tick();
		waitFor(() -> main.findViewById(R.id.ib_frag_msg_badge).getVisibility() == View.VISIBLE);
		// Opening messages hides the badge and starts MessageActivity.
		main.findViewById(R.id.ib_frag_msg_img).performClick();
		assertEquals(View.GONE, main.findViewById(R.id.ib_frag_msg_badge).getVisibility());
		Intent started = AppRunner.nextStarted(2000);
		assertEquals(MessageActivity.class.getName(), started.getComponent().getClassName());
		Activity messages = AppRunner.launch(started);
		ListView contacts = (ListView) messages.findViewById(R.id.frag_contacts_list);
		// The contact list has one row per sender, and its badge counts that sender's unread
		// messages.
		waitFor(() -> contacts.getChildCount() == 1);
		assertEquals(SENDER, text(contacts.getChildAt(0), R.id.frag_msg_name));
		assertEquals("1", badge(contacts.getChildAt(0).findViewById(R.id.item_contact_badgeview)).getText().toString());

		// A message arriving while the list is shown rebuilds it.
		key("POST", GARAGE);
		// A second key from the same sender keeps one row but updates its last text and raises the
		// count to 2.
		tick();
		waitFor(() -> contacts.getChildCount() == 1
				&& text(contacts.getChildAt(0), R.id.frag_msg_info).endsWith("Garage"));
		assertEquals("2", badge(contacts.getChildAt(0).findViewById(R.id.item_contact_badgeview)).getText().toString());

		// Clicking the row opens the thread, whose title is the sender. Its entries are newest
		// first with a yyyy-MM-dd HH:mm:ss time.
		contacts.getChildAt(0).findViewById(R.id.item_contact_badgeview).performClick();
		idle();
		assertEquals(SENDER, title(messages));
		ListView thread = (ListView) messages.findViewById(R.id.frag_msg_list);
		waitFor(() -> thread.getChildCount() == 2);
		assertEquals(SENDER + " sent you a key to Garage", text(thread.getChildAt(0), R.id.frag_contact_msg_content));
		assertEquals(SENDER + " sent you a key to Front door", text(thread.getChildAt(1), R.id.frag_contact_msg_content));
		assertTrue(text(thread.getChildAt(0), R.id.frag_contact_msg_time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

		// Back returns to the contact list, whose title is the msg string.
		messages.findViewById(R.id.ib_frag_back_img).performClick();
		idle();
		assertEquals(messages.getString(R.string.msg), title(messages));
		// A long press and its confirmation delete the sender's thread from the screen and from
		// the database.
		contacts.getChildAt(0).findViewById(R.id.item_contact_badgeview).performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, contacts.getAdapter().getCount());
		assertTrue(new MessageData(MyApplication.getInstance()).getSenderList(RECEIVER).isEmpty());
	}

	@Test
	public void aReaderEntryWithOperationDeleteRemovesOnlyThatDevice() throws Exception {
		// Both keys are posted before the login, so the first tick fetches them together.
		key("POST", FRONT);
		key("POST", GARAGE);
		login(RECEIVER, "654321");
		tick();
		// The server is read under its lock, since the sync changes its message queue from another
		// thread.
		waitFor(() -> {
			synchronized (server) {
				return server.messages.get(RECEIVER).isEmpty();
			}
		});
		DeviceData devices = new DeviceData(MyApplication.getInstance());
		// Three devices: the receiver's own lock plus the two received ones.
		assertEquals(3, devices.getDeviceList(RECEIVER).size());

		key("DELETE", FRONT);
		// The broadcast count is taken before the tick, so sentSince looks only at later
		// broadcasts.
		int broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
		tick();
		// Only FRONT goes away; GARAGE stays stored.
		waitFor(() -> devices.getDevice(RECEIVER, FRONT) == null);
		assertNotNull(devices.getDevice(RECEIVER, GARAGE));
		assertEquals(2, devices.getDeviceList(RECEIVER).size());
		waitFor(() -> sentSince(broadcasts, "com.synotor.activity.TimerMsgReceiver.READER_CHANGED_EXTRA"));
	}

	@Test
	public void noNotificationInsideTheRestTimeButOneOutsideIt() throws Exception {
		login(RECEIVER, "654321");
		// The window runs from an hour ago to an hour ahead, so now falls inside it. The MSG_REC
		// broadcast shows the message was handled, but no notification is posted.
		restTime(-60, 60);
		key("POST", FRONT);
		int broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
		tick();
		waitFor(() -> sentSince(broadcasts, "com.synotor.activity.TimerMsgReceiver.MSG_REC_Extra"));
		assertNull(notifications().getNotification(1));

		// The window moves one to two hours ahead, so now is outside it and the take-back message
		// posts a notification.
		restTime(60, 120);
		key("DELETE", FRONT);
		tick();
		waitFor(() -> notifications().getNotification(1) != null);
	}

	@Test
	public void unreadCountsDropToZeroAfterOpeningAThread() throws Exception {
		AppRunner.launch(login(RECEIVER, "654321"));
		key("POST", FRONT);
		key("POST", GARAGE);
		tick();
		MessageData messageData = new MessageData(MyApplication.getInstance());
		// Both messages arrive unread. Opening the thread marks them read, and both are still
		// stored.
		waitFor(() -> messageData.getNotReadCount(SENDER) == 2);
		Activity messages = AppRunner.launch(new Intent(RuntimeEnvironment.getApplication(), MessageActivity.class));
		ListView contacts = (ListView) messages.findViewById(R.id.frag_contacts_list);
		waitFor(() -> contacts.getChildCount() == 1);
		contacts.getChildAt(0).findViewById(R.id.item_contact_badgeview).performClick();
		idle();
		assertEquals(0, messageData.getNotReadCount(SENDER));
		assertEquals(2, messageData.getMsgContent(RECEIVER, SENDER).size());
	}

	/** The sender, on another phone, sends (POST) or takes back (DELETE) a plain user's key of a lock. */
	private void key(String operation, String devSn) throws Exception {
		// A plain-user key (privilege 4) with no start or end date.
		JSONObject data = new JSONObject().put("comm_id", 1).put("receiver", RECEIVER).put("dev_sn", devSn)
				.put("privilege", 4).put("start_date", "").put("end_date", "").put("use_count", 0)
				.put("verified", 1).put("open_type", 3).put("remark", "");
		// The request uses the sender's client_id from the server's accounts. A ret of 0 means the
		// server accepted it.
		JSONObject request = new JSONObject().put("client_id", server.accounts.get(SENDER).getString("client_id"))
				.put("resource", "key").put("operation", operation).put("data", new JSONArray().put(data));
		assertEquals(0, MyHttpClient.connectPost(server.url() + Constants.COMMANDS_URL, request).getInt("ret"));
	}

	/** Switches the rest time on, from and to these minutes away from now. */
	private static void restTime(int fromMinutes, int toMinutes) {
		SimpleDateFormat format = new SimpleDateFormat("HH:mm");
		long now = System.currentTimeMillis();
		MyApplication.getInstance().setRestTime(true);
		// Times are kept as HH:mm only, counted from the current minute.
		MyApplication.getInstance().setRestTimeStart(format.format(new Date(now + fromMinutes * 60000L)));
		MyApplication.getInstance().setRestTimeEnd(format.format(new Date(now + toMinutes * 60000L)));
	}

	/** Lets the receiver's alarm tick once. */
	private static void tick() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.ALARM_SERVICE));
		// Fires the earliest alarm still scheduled, which runs one sync.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
	}

	private static ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private static boolean sentSince(int count, String action) {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Only broadcasts after index `count` are searched for the action.
		return sent.subList(count, sent.size()).stream().anyMatch(intent -> action.equals(intent.getAction()));
	}

	private static int locks(Activity main) {
		return ((ListView) main.findViewById(R.id.record_list)).getAdapter().getCount();
	}

	/** The newest badge laid over a view. */
	private static TextView badge(View target) {
		ViewGroup frame = (ViewGroup) target.getParent();
		// Walks the siblings from the last one, so the most recently added badge over the view
		// wins. An AssertionError is thrown when the view has no badge.
		for (int i = frame.getChildCount() - 1; i >= 0; i--) {
			if (frame.getChildAt(i) instanceof BadgeView) {
				return (TextView) frame.getChildAt(i);
			}
		}
		throw new AssertionError("no badge");
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static String title(Activity activity) {
		return text(activity, R.id.ib_frag_title);
	}
}
