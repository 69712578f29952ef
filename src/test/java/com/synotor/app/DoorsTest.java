/*
 * Exercises the main screen of a user who holds two locks, the Front door and the Garage, against
 * the local server: tab switching, the add popup, badges raised by broadcasts, opening from the
 * lock list and from the one-touch button, and key validity dates. Each test logs in through
 * main(), sets which locks are in range with locksInRange, taps, and then waits for a toast, a
 * dialog or a database value. Key dates and the server clock are changed on the server object, the
 * dates under its lock. The alarm that makes the app read the server time is fired by hand through
 * the alarm manager's shadow.
 */
package com.synotor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.synotor.app.database.DeviceData;
import com.synotor.app.domain.DeviceDom;
import com.synotor.app.fragment.DevListFragment;
import com.synotor.app.fragment.OnceOpenFragment;
import com.synotor.app.fragment.OpenRecordActivity;
import com.synotor.app.fragment.SettingFragment;
import com.synotor.app.fragment.VideoList;
import com.synotor.app.view.BadgeView;
import com.sydelix.mobile.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DoorsTest extends CloudTest {

	/**
	 * The number the user logs in with; the server also files this user's keys and uploaded events
	 * under it.
	 */
	private static final String USER = "13800000001";
	private static final String FRONT = "aa0000000001";
	private static final String GARAGE = "aa0000000002";

	@Test
	public void mainScreenTabsPopupAndBadges() throws Exception {
		Activity main = main();
		assertTrue(content(main) instanceof OnceOpenFragment);
		// The app starts on the one-touch page, where the top bar stays invisible.
		assertEquals(View.INVISIBLE, main.findViewById(R.id.main_top).getVisibility());
		tap(main, R.id.layout_setting);
		assertTrue(content(main) instanceof SettingFragment);
		assertEquals(str(R.string.setting), title(main));
		tap(main, R.id.layout_lock_list);
		assertTrue(content(main) instanceof DevListFragment);
		assertEquals(str(R.string.lockname), title(main));

		tap(main, R.id.ib_activity_scan_add);
		// The popup from the add button is the application's latest; choosing its video entry must
		// close it before VideoList starts.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(R.id.video_dev).performClick();
		assertFalse(popup.isShowing());
		assertEquals(VideoList.class.getName(), AppRunner.nextStarted(1000).getComponent().getClassName());

		// The reader-changed broadcast shows the badge on the lock-list tab and opening that tab
		// hides it; the message broadcast shows the message badge.
		main.sendBroadcast(new Intent("com.synotor.activity.TimerMsgReceiver.READER_CHANGED_EXTRA"));
		idle();
		assertEquals(View.VISIBLE, lockBadge(main).getVisibility());
		tap(main, R.id.layout_lock_list);
		assertEquals(View.GONE, lockBadge(main).getVisibility());
		main.sendBroadcast(new Intent("com.synotor.activity.TimerMsgReceiver.MSG_REC_Extra"));
		idle();
		assertEquals(View.VISIBLE, main.findViewById(R.id.ib_frag_msg_badge).getVisibility());
	}

	@Test
	public void aTapOnTheLockListOpensTheLock() throws Exception {
		Activity main = main();
		tap(main, R.id.layout_lock_list);
		// The two rows carry different gray images, compared by resource id, for the Front door
		// and the Garage.
		assertEquals(R.drawable.super_admin_gray, lockImage(main, "Front door"));
		assertEquals(R.drawable.admin_gray, lockImage(main, "Garage"));
		// The callback is taken while the list's scan still runs, before a tap on a lock stops it.
		BluetoothAdapter.LeScanCallback scan = lockListScan();
		tapLock(main, "Garage");
		waitForToast(str(R.string.operation_success));

		// a scan moves the garage to the top before its row is drawn again
		View garage = lockRow(main, "Garage");
		scan.onLeScan(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:00:00:00:00:02"), -50, null);
		assertEquals(Arrays.asList("Garage", "Front door"), lockNames(main));
		ShadowToast.reset();
		garage.findViewById(R.id.frag_item).performClick();
		waitForToast(str(R.string.operation_success));
		garage.findViewById(R.id.frag_img_lock_info).performClick();
		assertEquals("C0:00:00:00:00:02", AppRunner.nextStarted(1000).getStringExtra(DeviceDom.DEVICE_MAC));
	}

	@Test
	public void resultSixDeletesTheKeyOnTheServer() throws Exception {
		// Only another number is listed as a user of the garage in range, so opening it gets the
		// not-registered result.
		locksInRange("[{\"sn\":\"" + GARAGE + "\",\"mac\":\"C0:00:00:00:00:02\",\"rssi\":-50,\"users\":[\"13900000000\"]}]");
		Activity main = main();
		tap(main, R.id.layout_lock_list);
		BluetoothAdapter.LeScanCallback scan = lockListScan();
		tapLock(main, "Garage");
		// a scan moves the garage to the top while the open is under way
		scan.onLeScan(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:00:00:00:00:02"), -50, null);
		assertEquals(Arrays.asList("Garage", "Front door"), lockNames(main));
		waitForToast(str(R.string.result_callback_error_use_not_reg));
		// After that result the garage key is removed from the server while the front door's
		// stays, and exactly one event, for the garage, is uploaded.
		waitFor(() -> !serverHasKey(GARAGE));
		assertTrue(serverHasKey(FRONT));
		waitFor(() -> uploaded().size() == 1);
		assertEquals(GARAGE, uploaded().get(0).getString("dev_sn"));
	}

	@Test
	public void oneTouchOpenWithOneLockOpensItAndKeepsItsName() throws Exception {
		synchronized (server) {
			// With only the Front door key on the server, the one-touch button opens it and shows
			// its name, and the name must outlast leaving the page and coming back through the
			// message tab.
			server.keys.removeIf(key -> key.optString("dev_sn").equals(GARAGE));
		}
		Activity main = main();
		tap(main, R.id.once_openBtn);
		waitForToast("Front door " + str(R.string.open_success));
		assertEquals("Front door", lastOpened(main));
		tap(main, R.id.layout_lock_list);
		tap(main, R.id.layout_msg);
		assertEquals("Front door", lastOpened(main));
	}

	@Test
	public void oneTouchOpenSaysWhenNothingIsInRangeOrPermitted() throws Exception {
		Activity main = main();
		// An empty range gives the nothing-scanned message; a lock in range that the user holds no
		// key for gives the not-permitted message.
		locksInRange("[]");
		tap(main, R.id.once_openBtn);
		waitForToast(str(R.string.no_device_was_scaned));
		locksInRange("[{\"sn\":\"bb0000000009\",\"mac\":\"C0:00:00:00:00:09\",\"rssi\":-40}]");
		tap(main, R.id.once_openBtn);
		waitForToast(str(R.string.no_permitted));
	}

	@Test
	public void oneTouchOpenTakesThePermittedLockWithTheStrongestSignal() throws Exception {
		// Signals are -30, -80 and -50; the strongest, -30, belongs to a lock without a key, so of
		// the two permitted locks the garage at -50 wins over the front door at -80.
		locksInRange("[{\"sn\":\"bb0000000009\",\"mac\":\"C0:00:00:00:00:09\",\"rssi\":-30},"
				+ "{\"sn\":\"" + FRONT + "\",\"mac\":\"C0:00:00:00:00:01\",\"rssi\":-80},"
				+ "{\"sn\":\"" + GARAGE + "\",\"mac\":\"C0:00:00:00:00:02\",\"rssi\":-50}]");
		Activity main = main();
		tap(main, R.id.once_openBtn);
		waitForToast(str(R.string.operation_success));
		assertEquals("Garage", lastOpened(main));
	}

	@Test
	public void oneTouchOpenOfAnExpiredKeyOffersToDeleteItAndThenOpensAgain() throws Exception {
		synchronized (server) {
			// Dates in 2010 and 2011 leave the Front door key expired; the local database only
			// shows OUT_DATE after the scheduled alarm fires.
			key(FRONT).put("start_date", "20100101000000").put("end_date", "20111231235959");
		}
		locksInRange("[{\"sn\":\"" + FRONT + "\",\"mac\":\"C0:00:00:00:00:01\",\"rssi\":-50}]");
		Activity main = main();
		alarms().fireAlarm(alarms().peekNextScheduledAlarm());
		waitFor(() -> enable(FRONT) == DeviceDom.OUT_DATE);
		// the one-touch page made anew reads the synced keys
		tap(main, R.id.layout_msg);
		tap(main, R.id.once_openBtn);
		waitFor(() -> str(R.string.out_of_limit_date)
				.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		// Confirming the dialog deletes the lock from the local database; with only the garage in
		// range afterwards, the next one-touch open goes to it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertNull(new DeviceData(MyApplication.getInstance()).getDevice(USER, FRONT));

		locksInRange("[{\"sn\":\"" + GARAGE + "\",\"mac\":\"C0:00:00:00:00:02\",\"rssi\":-50}]");
		tap(main, R.id.once_openBtn);
		waitForToast(str(R.string.operation_success));
		assertEquals("Garage", lastOpened(main));
	}

	@Test
	public void everyOpenAttemptIsRecordedListedAndUploaded() throws Exception {
		Activity main = main();
		tap(main, R.id.layout_lock_list);
		// Two attempts on the garage: one succeeds, and one with nothing in range fails as not
		// near; both are recorded.
		tapLock(main, "Garage");
		waitForToast(str(R.string.operation_success));
		locksInRange("[]");
		tapLock(main, "Garage");
		waitForToast(str(R.string.device_not_near));

		tap(main, R.id.layout_setting);
		tap(main, R.id.ly_frag_setting_open_record);
		Intent next = AppRunner.nextStarted(1000);
		assertEquals(OpenRecordActivity.class.getName(), next.getComponent().getClassName());
		Activity records = AppRunner.launch(next);
		idle();
		ListView list = (ListView) records.findViewById(R.id.record_list);
		// The record screen lists both attempts as rows.
		assertEquals(2, list.getChildCount());
		assertEquals("Garage", ((TextView) list.getChildAt(0).findViewById(R.id.item_record_dev_name)).getText().toString());

		// The uploads keep the attempts' order: the first has op_ret 0 and the garage serial, the
		// second a non-zero op_ret and the user's number.
		waitFor(() -> uploaded().size() == 2);
		assertEquals(0, uploaded().get(0).getInt("op_ret"));
		assertEquals(GARAGE, uploaded().get(0).getString("dev_sn"));
		assertEquals(USER, uploaded().get(1).getString("op_user"));
		assertTrue(uploaded().get(1).getInt("op_ret") != 0);
	}

	@Test
	public void aDatedKeyOpensOnlyOnceTheServerTimeSaysItIsValid() throws Exception {
		synchronized (server) {
			// The garage key is valid from 2020 to 2099, and the front key ran out in 2011.
			key(GARAGE).put("start_date", "20200101000000").put("end_date", "20991231235959");
			key(FRONT).put("start_date", "20100101000000").put("end_date", "20111231235959");
		}
		Activity main = main();
		tap(main, R.id.layout_lock_list);
		tapLock(main, "Garage");
		// Before the server time is read, the garage tap is refused at once as not yet valid; the
		// toast is read without waiting.
		assertEquals(str(R.string.unreach_the_useful_time), ShadowToast.getTextOfLatestToast());

		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		// The alarm is already due; firing it makes the app read the server time, which raises the
		// lock-list badge, after which the garage opens and the front door shows the expired-date
		// dialog instead of a toast.
		assertTrue(alarm.triggerAtTime <= SystemClock.elapsedRealtime());
		alarms().fireAlarm(alarm);
		waitFor(() -> lockBadge(main) != null && lockBadge(main).getVisibility() == View.VISIBLE);
		tap(main, R.id.layout_lock_list);
		tapLock(main, "Garage");
		waitForToast(str(R.string.operation_success));
		tapLock(main, "Front door");
		assertEquals(str(R.string.out_of_limit_date),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void enableFollowsTheServerTimeBeforeInsideAndAfterTheKeyDates() throws Exception {
		synchronized (server) {
			// The garage key runs from 2025-01-01 to 2025-02-01; right after login the test
			// expects it not yet valid and the unchanged front key valid.
			key(GARAGE).put("start_date", "20250101000000").put("end_date", "20250201000000");
		}
		login(USER, "123456");
		assertEquals(DeviceDom.NOT_ARRIVED, enable(GARAGE));
		assertEquals(DeviceDom.USEFUL, enable(FRONT));
		// inside, though the phone's clock is past the end date
		tick("20250115120000");
		waitFor(() -> enable(GARAGE) == DeviceDom.USEFUL);
		// One second past the end date gives OUT_DATE and one second before the start date gives
		// NOT_ARRIVED, so both edges follow the server time; the last broadcast sent is then the
		// reader-changed one.
		tick("20250201000001");
		waitFor(() -> enable(GARAGE) == DeviceDom.OUT_DATE);
		tick("20241231235959");
		waitFor(() -> enable(GARAGE) == DeviceDom.NOT_ARRIVED);
		assertEquals(DeviceDom.USEFUL, enable(FRONT));
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertEquals("com.synotor.activity.TimerMsgReceiver.READER_CHANGED_EXTRA", sent.get(sent.size() - 1).getAction());

		// Scheduling with the END action must leave no alarm in place.
		com.synotor.app.services.TimerMsgReceiver.scheduleAlarms(RuntimeEnvironment.getApplication(),
				"com.synotor.activity.TimerMsgReceiver.END");
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	private Activity main() throws Exception {
		return AppRunner.launch(login(USER, "123456"));
	}

	/** Sets the server's clock (the phone's time zone) and lets the alarm tick once. */
	private void tick(String time) throws Exception {
		// SimpleDateFormat parses in the default time zone; firing the next scheduled alarm makes
		// the app read this time.
		server.time = new SimpleDateFormat("yyyyMMddHHmmss").parse(time);
		alarms().fireAlarm(alarms().peekNextScheduledAlarm());
	}

	private static ShadowAlarmManager alarms() {
		// The shadow of the application's alarm service, used to peek at and fire scheduled
		// alarms.
		return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
	}

	private static int enable(String devSn) {
		// Reads the validity state from the local database, not from the server; getDevice must
		// find the lock for this user.
		return new DeviceData(MyApplication.getInstance()).getDevice(USER, devSn).getEnable();
	}

	private JSONObject key(String devSn) {
		// Callers change the dates on the key this returns, under the server's lock; an absent
		// lock fails the test with its serial as the message.
		for (JSONObject key : server.keysOf(USER)) {
			if (key.optString("dev_sn").equals(devSn)) {
				return key;
			}
		}
		throw new AssertionError(devSn);
	}

	private boolean serverHasKey(String devSn) {
		synchronized (server) {
			return server.keysOf(USER).stream().anyMatch(key -> key.optString("dev_sn").equals(devSn));
		}
	}

	/** A copy of the open events uploaded so far, taken under the server's lock. */
	private List<JSONObject> uploaded() {
		synchronized (server) {
			// An empty list when the user has uploaded nothing yet, so waits on its size start
			// from zero.
			return server.events.containsKey(USER) ? new ArrayList<JSONObject>(server.events.get(USER))
					: new ArrayList<JSONObject>();
		}
	}

	private static Object content(Activity main) {
		return main.getFragmentManager().findFragmentById(R.id.main_content);
	}

	private static String title(Activity main) {
		return text(main, R.id.ib_frag_title);
	}

	private static String lastOpened(Activity main) {
		return text(main, R.id.last_device_tv);
	}

	/** The badge laid over the lock-list tab, or null. */
	private static View lockBadge(Activity main) {
		ViewGroup frame = (ViewGroup) main.findViewById(R.id.img_lock_list).getParent();
		// Searches the tab image's parent from its last child backwards, so the most recently
		// added badge is returned; null when none was added.
		for (int i = frame.getChildCount() - 1; i >= 0; i--) {
			if (frame.getChildAt(i) instanceof BadgeView) {
				return frame.getChildAt(i);
			}
		}
		return null;
	}

	/** The lock list's running Bluetooth scan, which a tap on a lock stops. */
	private static BluetoothAdapter.LeScanCallback lockListScan() {
		// Takes the first LE scan callback registered with the adapter's shadow.
		return shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().iterator().next();
	}

	/** Taps the row of the lock list that shows that name. */
	private static void tapLock(Activity main, String name) {
		// Resets toasts so that a later wait sees only this tap's toast, and idles so the click's
		// posted work runs.
		ShadowToast.reset();
		lockRow(main, name).findViewById(R.id.frag_item).performClick();
		idle();
	}

	private static int lockImage(Activity main, String name) {
		ImageView image = (ImageView) lockRow(main, name).findViewById(R.id.frag_img_lock);
		// Compares by the resource id the drawable was created from rather than by the drawable
		// object.
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}
}
