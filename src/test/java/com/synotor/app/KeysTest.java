/*
 * Drives the lock-management screens under Robolectric against the `server` object inherited from
 * CloudTest. It logs in, opens a lock's details and follows each row to the screen it starts, then
 * checks the UI and the server's or local database's state. openScreen logs in and calls
 * openDetails, which taps the lock list and then the lock's info icon. Each started Intent is
 * taken with AppRunner.nextStarted and launched by the test itself, so a test moves forward one
 * screen at a time. Dates are chosen through pickDate, which turns the picker's year wheel with
 * made-up touches and hands the result back. Steps that end in worker threads wait for a toast or
 * for those threads before the server is checked.
 */
package com.synotor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import com.synotor.app.activity.DeviceInfoActivity;
import com.synotor.app.activity.SendTempPswdActivity;
import com.synotor.app.activity.SetShakeRssiActivity;
import com.synotor.app.adapter.SendKeyAdapter;
import com.synotor.app.database.DeviceData;
import com.synotor.app.database.SendKeyData;
import com.synotor.app.domain.DeviceDom;
import com.synotor.app.domain.SendKeyRecordDom;
import com.synotor.app.fragment.CardManageActivity2;
import com.synotor.app.fragment.DeleteKeyActivity;
import com.synotor.app.fragment.LockVisitorPassword;
import com.synotor.app.fragment.MyDatePicker;
import com.synotor.app.fragment.SendKeyActivity;
import com.synotor.app.fragment.SetReadSectorKeyActivity;
import com.synotor.app.task.XXtea;
import com.sydelix.mobile.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import cn.sharesdk.onekeyshare.OnekeyShare;

/** Keys: device details, send a key, the sent keys, temporary passwords, visitor password. */
@RunWith(RobolectricTestRunner.class)
public class KeysTest extends CloudTest {

	/**
	 * Serial of the lock shown as "Front door". Device details, started Intents and server key
	 * lookups are all compared against it.
	 */
	private static final String FRONT = "aa0000000001";

	@Test
	public void deviceDetailsShowTheDeviceAndOpenTheScreensItsRightsAllow() throws Exception {
		Activity main = AppRunner.launch(login("13800000001", "123456"));
		Activity front = openDetails(main, "Front door");
		assertEquals(FRONT, text(front, R.id.activity_device_sn));
		assertEquals(front.getString(R.string.activity_device_type_door), text(front, R.id.activity_device_type));
		assertEquals(front.getString(R.string.device_limit_forever), text(front, R.id.activity_device_limit_date));
		// Each pair is a clickable row id and the Activity class that row must start. The loop
		// below clicks every row and checks that the started Intent names that class and carries
		// the lock's serial and MAC as extras.
		Object[][] rows = { { R.id.ly_device_digital_key, SendKeyActivity.class },
				{ R.id.ly_device_ekeymanage, DeleteKeyActivity.class },
				{ R.id.ly_device_tmpKey, SendTempPswdActivity.class },
				{ R.id.ly_device_manage_card, CardManageActivity2.class },
				{ R.id.ly_device_set_dev, SetReadSectorKeyActivity.class },
				{ R.id.ly_device_set_dev_rssi, SetShakeRssiActivity.class } };
		for (Object[] row : rows) {
			front.findViewById((Integer) row[0]).performClick();
			// Takes the next Intent the details screen started, with 2000 as the limit. The Intent
			// is only read here, not launched, so `front` stays the screen that receives the next
			// click.
			Intent started = AppRunner.nextStarted(2000);
			assertEquals(((Class<?>) row[1]).getName(), started.getComponent().getClassName());
			assertEquals(FRONT, started.getStringExtra(DeviceDom.DEVICE_SN));
			assertEquals("C0:00:00:00:00:01", started.getStringExtra(DeviceDom.DEVICE_MAC));
		}
		assertEquals(View.VISIBLE, front.findViewById(R.id.ly_device_function_visitor_authorize).getVisibility());

		// The garage: an admin's reader with only temp_qrcode in its function list.
		Activity garage = openDetails(main, "Garage");
		// This lock's rights show the key, key-list, temporary-password and shake-rssi rows. The
		// card, reader-setting and visitor rows below are hidden.
		for (int id : new int[] { R.id.ly_device_digital_key, R.id.ly_device_ekeymanage, R.id.ly_device_tmpKey,
				R.id.ly_device_set_dev_rssi }) {
			assertEquals(View.VISIBLE, garage.findViewById(id).getVisibility());
		}
		for (int id : new int[] { R.id.ly_device_manage_card, R.id.ly_device_set_dev,
				R.id.ly_device_function_visitor_authorize }) {
			assertEquals(View.GONE, garage.findViewById(id).getVisibility());
		}

		// Delete-device removes the local record and makes the main screen refresh its list.
		garage.findViewById(R.id.bt_device_info_delete_dev).performClick();
		// Confirms the delete dialog. idle then runs the posted work, so that finishing and the
		// result code are in place before they are checked.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(garage.isFinishing());
		// Result code 1 is handed to the main screen by hand below, since results do not travel
		// between activities here by themselves.
		assertEquals(1, shadowOf(garage).getResultCode());
		assertNull(new DeviceData(MyApplication.getInstance()).getDevice("13800000001", "aa0000000002"));
		shadowOf(main).receiveResult(new Intent(main, DeviceInfoActivity.class), 1, null);
		idle();
		// After the refresh only "Front door" is left in the sender's lock list.
		assertEquals(1, ((ListView) main.findViewById(R.id.record_list)).getAdapter().getCount());
	}

	@Test
	public void sendAKeyListItAndDeleteIt() throws Exception {
		SimpleDateFormat digits = new SimpleDateFormat("yyyyMMddHHmmss");
		// Fixes the server clock so that each key's create_date is known: 2020-01-01 12:00:00 in
		// the `digits` form.
		server.time = digits.parse("20200101120000");
		Activity sendKey = openScreen("13800000001", "123456", "Front door", R.id.ly_device_digital_key);
		// Limited, but no dates picked yet: nothing is sent.
		((RadioButton) sendKey.findViewById(R.id.mn_rb_limittime)).setChecked(true);
		// With "limited" checked and no dates picked, the send stops at the wheelname toast.
		send(sendKey, "13800000002", "Cleaner");
		assertEquals(str(R.string.wheelname), ShadowToast.getTextOfLatestToast());
		// Limited by two dates picked on the wheels: from now to a year on.
		pickDate(sendKey, R.id.mn_ly_start, 0);
		pickDate(sendKey, R.id.mn_ly_end, 1);
		send(sendKey, "13800000002", "Cleaner");
		waitForToast(R.string.send_digital_key_success);
		JSONObject key = server.keyOf("13800000002", FRONT);
		// Privilege 4 is what a plain key gets; an admin key gets 2, as
		// anAdminKeyCanFollowAPlainOneFromTheSameScreen shows. The end date is 14 characters long,
		// matching the yyyyMMddHHmmss pattern of `digits`.
		assertEquals(4, key.getInt("privilege"));
		assertEquals(14, key.getString("end_date").length());
		List<SendKeyRecordDom> saved = new SendKeyData(MyApplication.getInstance())
				.getSendKeyRecordList("13800000001", "C0:00:00:00:00:01");
		// Exactly one local send record exists for this sender and lock MAC.
		assertEquals(1, saved.size());
		SimpleDateFormat shown = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		// the local copy keeps the phone's send time
		assertTrue(saved.get(0).getSendTime(), Math.abs(shown.parse(saved.get(0).getSendTime()).getTime() - new Date().getTime()) < 60000);

		Activity sent = openScreen("13800000001", "123456", "Front door", R.id.ly_device_ekeymanage);
		ListView list = (ListView) sent.findViewById(R.id.sendkey_list);
		// The key list fills in later, so the test waits for an adapter holding one row before it
		// reads it.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		// Asking for view 0 with no recycled view makes the adapter inflate and fill a new row.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("13800000002  Cleaner", ((TextView) row.findViewById(R.id.frag_msg_name)).getText().toString());
		// The row's info text is the "limited" label followed by start and end. Both are
		// re-formatted from the server's 14-digit form into `shown`'s form and joined by "-\n".
		assertEquals(str(R.string.device_limit_limit) + shown.format(digits.parse(key.getString("start_date"))) + "-\n"
				+ shown.format(digits.parse(key.getString("end_date"))), ((TextView) row.findViewById(R.id.frag_msg_info)).getText().toString());
		// eight hours after the server's create_date
		assertEquals("2020/01/01 20:00:00", ((TextView) row.findViewById(R.id.frag_msg_time)).getText().toString());

		// The receiver logs in on its own and now sees the sent lock next to its own "Door phone".
		Activity receiver = AppRunner.launch(login("13800000002", "654321"));
		tap(receiver, R.id.layout_lock_list);
		assertEquals(Arrays.asList("Door phone", "Front door"), lockNames(receiver));

		// Back as the sender on a new key-list screen, to take the key away again.
		sent = openScreen("13800000001", "123456", "Front door", R.id.ly_device_ekeymanage);
		ListView list2 = (ListView) sent.findViewById(R.id.sendkey_list);
		waitFor(() -> list2.getAdapter() != null && list2.getAdapter().getCount() == 1);
		// A long press on the row's badge view opens the delete confirmation.
		list2.getAdapter().getView(0, null, list2).findViewById(R.id.item_contact_badgeview).performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast(R.string.delete_send_key_success);
		waitFor(() -> list2.getAdapter().getCount() == 0);
		// the deleting thread ends once its toast is shown
		waitForWorkersOf(SendKeyAdapter.class);
		assertNull(server.keyOf("13800000002", FRONT));

		// A new login shows the receiver's list without the taken-back lock.
		receiver = AppRunner.launch(login("13800000002", "654321"));
		tap(receiver, R.id.layout_lock_list);
		assertEquals(Arrays.asList("Door phone"), lockNames(receiver));
	}

	@Test
	public void theServerRefusesUnknownReceiversSecondKeysAndPlainUsers() throws Exception {
		// An account the server does not know is refused with check_user.
		Activity sendKey = openScreen("13800000001", "123456", "Front door", R.id.ly_device_digital_key);
		send(sendKey, "13900000000", "");
		waitForToast(R.string.check_user);
		// The first key to the receiver is sent.
		send(sendKey, "13800000002", "");
		waitForToast(R.string.send_digital_key_success);
		// A second key to the same receiver and lock is refused with the_acount_has_send_key.
		send(sendKey, "13800000002", "");
		waitForToast(R.string.the_acount_has_send_key);
		// each send's worker thread ends once its toast is shown
		waitForWorkersOf(SendKeyActivity.class);

		// The receiver, a plain user, is not offered to send; sending anyway is refused.
		synchronized (server) {
			// The server is shared with the app's worker threads, so the account is added while
			// holding its lock.
			server.addAccount(new JSONObject().put("username", "13800000003").put("password", "333333"));
		}
		Activity main = AppRunner.launch(login("13800000002", "654321"));
		Activity details = openDetails(main, "Front door");
		assertEquals(View.GONE, details.findViewById(R.id.ly_device_digital_key).getVisibility());
		// The send row is hidden for a plain user, so the Intent is built by hand with the same
		// serial and MAC extras the details screen puts in.
		Intent intent = new Intent(details, SendKeyActivity.class).putExtra(DeviceDom.DEVICE_SN, FRONT)
				.putExtra(DeviceDom.DEVICE_MAC, "C0:00:00:00:00:01");
		// The sender here is the plain-key receiver from above, so the server answers
		// unauthorized_sendkey and stores no key.
		send(AppRunner.launch(intent), "13800000003", "");
		waitForToast(R.string.unauthorized_sendkey);
		assertNull(server.keyOf("13800000003", FRONT));
	}

	@Test
	public void anAdminKeyCanFollowAPlainOneFromTheSameScreen() throws Exception {
		synchronized (server) {
			server.addAccount(new JSONObject().put("username", "13800000003").put("password", "333333"));
		}
		Activity sendKey = openScreen("13800000001", "123456", "Front door", R.id.ly_device_digital_key);
		send(sendKey, "13800000002", "");
		waitForToast(R.string.send_digital_key_success);
		((RadioButton) sendKey.findViewById(R.id.mn_rb_admin)).setChecked(true);
		// "admin" is checked on the same screen after a plain send. The second key's privilege
		// follows the new choice while the first keeps 4.
		send(sendKey, "13800000003", "");
		waitForToast(R.string.send_digital_key_success);
		assertEquals(4, server.keyOf("13800000002", FRONT).getInt("privilege"));
		assertEquals(2, server.keyOf("13800000003", FRONT).getInt("privilege"));
	}

	@Test
	public void aLockNoLongerStoredSendsNoKeyAndListsNone() throws Exception {
		Activity main = AppRunner.launch(login("13800000001", "123456"));
		// This serial belongs to no stored device, so the key screen refuses at once with
		// sn_not_exist, which the next assertion checks without waiting.
		Intent intent = new Intent(main, SendKeyActivity.class).putExtra(DeviceDom.DEVICE_SN, "aa0000000009")
				.putExtra(DeviceDom.DEVICE_MAC, "C0:00:00:00:00:09");
		send(AppRunner.launch(intent), "13800000002", "");
		assertEquals(str(R.string.sn_not_exist), ShadowToast.getTextOfLatestToast());
		// The same Intent, retargeted to the key-list screen, gives an adapter with no rows for
		// the unknown lock.
		ListView list = (ListView) AppRunner.launch(intent.setClass(main, DeleteKeyActivity.class))
				.findViewById(R.id.sendkey_list);
		waitFor(() -> list.getAdapter() != null);
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void theDatePickerRefusesAnEndBeforeTheStart() throws Exception {
		Activity sendKey = openScreen("13800000001", "123456", "Front door", R.id.ly_device_digital_key);
		((RadioButton) sendKey.findViewById(R.id.mn_rb_limittime)).setChecked(true);
		// The start is moved one year on, so the end picker's default date falls before it.
		pickDate(sendKey, R.id.mn_ly_start, 1);
		String start = text(sendKey, R.id.mn_tv_lock_start_time);

		sendKey.findViewById(R.id.mn_ly_end).performClick();
		Activity picker = AppRunner.launch(AppRunner.nextStarted(2000));
		// Confirming that default shows choose_time_less_than_begin and leaves the picker open.
		picker.findViewById(R.id.bt_dialog_timer_picker_ensure).performClick();
		assertEquals(picker.getString(R.string.choose_time_less_than_begin), ShadowToast.getTextOfLatestToast());
		assertFalse(picker.isFinishing());
		// Two rows on puts the end year past the start year, so the picker now finishes.
		drag(picker.findViewById(R.id.year), 2);
		picker.findViewById(R.id.bt_dialog_timer_picker_ensure).performClick();
		assertTrue(picker.isFinishing());
		// The chosen date comes back as the DATE extra of the picker's result Intent.
		String end = shadowOf(picker).getResultIntent().getStringExtra(SendKeyActivity.DATE);
		// The two texts are compared as strings.
		assertTrue(end + " after " + start, end.compareTo(start) > 0);
	}

	@Test
	public void temporaryPasswordWithItsQrCodeIsSharedToWechat() throws Exception {
		// The garage's function list holds only temp_qrcode, so the screen's title is the QR-code
		// send title.
		Activity temp = openScreen("13800000001", "123456", "Garage", R.id.ly_device_tmpKey);
		assertEquals(temp.getString(R.string.activity_device_send_qrcode), text(temp, R.id.tv_temp_pwd_title));
		pickDate(temp, R.id.effective_date, 1);
		temp.findViewById(R.id.send_temp_psd).performClick();
		// The QR-code area appears only after the server's reply has been handled, so the test
		// waits for it.
		waitFor(() -> temp.findViewById(R.id.qrcode_layout).getVisibility() == View.VISIBLE);
		assertNotNull(((ImageView) temp.findViewById(R.id.show_qrcode_image)).getDrawable());
		// The first password the server recorded: it belongs to the garage, has six digits, and
		// ends in next year because the wheel moved one row.
		JSONObject made = server.passwords.get(0);
		assertEquals("aa0000000002", made.getString("dev_sn"));
		assertTrue(made.getString("pwd").matches("\\d{6}"));
		assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) + 1),
				made.getString("end_date").substring(0, 4));

		// OnekeyShare.SHARED keeps every share request. The last one must target Wechat and point
		// at the saved qrPhoto.png.
		temp.findViewById(R.id.wechat_share).performClick();
		assertEquals("Wechat", OnekeyShare.SHARED.get(OnekeyShare.SHARED.size() - 1).getPlatform());
		assertTrue(OnekeyShare.SHARED.get(OnekeyShare.SHARED.size() - 1).getImagePath().endsWith("qrPhoto.png"));
	}

	@Test
	public void visitorPasswordForAFutureHour() throws Exception {
		Activity details = openDetails(AppRunner.launch(login("13800000001", "123456")), "Front door");
		// The visitor row opens a fragment inside the details screen, and idle lets that change go
		// through.
		details.findViewById(R.id.ly_device_function_visitor_authorize).performClick();
		idle();
		details.findViewById(R.id.lock_info_send).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.et_visitor_login)).setText("654321");
		// The wrong login password gives password_wrong, and the title stays on the lock-info
		// fragment.
		dialog.findViewById(R.id.bt_visitor_login_ensure).performClick();
		idle();
		assertEquals(details.getString(R.string.password_wrong), ShadowToast.getTextOfLatestToast());
		assertEquals(details.getString(R.string.frag_lock_info), text(details, R.id.ib_frag_title));
		// The second attempt reuses the `dialog` reference taken above and enters the right
		// password, which moves on to the visitor-password fragment.
		details.findViewById(R.id.lock_info_send).performClick();
		((EditText) dialog.findViewById(R.id.et_visitor_login)).setText("123456");
		dialog.findViewById(R.id.bt_visitor_login_ensure).performClick();
		idle();
		assertEquals(details.getString(R.string.mn_tv_lock_visitor_pwd), text(details, R.id.ib_frag_title));

		// The picker starts at the current hour, which is not in the future.
		details.findViewById(R.id.bt_visitor_getpwd).performClick();
		// No code is shown when the hour is rejected.
		assertEquals(details.getString(R.string.error_time_format), ShadowToast.getTextOfLatestToast());
		assertEquals("", text(details, R.id.tv_visitor_pwd));

		// January 1st, 10:00 of next year is always in the future, so this hour is accepted.
		int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
		((NumberPicker) details.findViewById(R.id.np_year)).setValue(year);
		((NumberPicker) details.findViewById(R.id.np_month)).setValue(1);
		((NumberPicker) details.findViewById(R.id.np_day)).setValue(1);
		((NumberPicker) details.findViewById(R.id.np_hours)).setValue(10);
		details.findViewById(R.id.bt_visitor_getpwd).performClick();
		// The encoding itself is checked against a known value below.
		assertTrue(text(details, R.id.tv_visitor_pwd).matches("\\d{8}"));
		// the lock's key is gone from the phone while the screen is open
		DeviceData devices = new DeviceData(MyApplication.getInstance());
		// The lock's record is removed under the open screen. The next request then finds no
		// device and shows sn_not_exist.
		devices.deleteDevice("13800000001", devices.getDevice("13800000001", FRONT));
		details.findViewById(R.id.bt_visitor_getpwd).performClick();
		assertEquals(details.getString(R.string.sn_not_exist), ShadowToast.getTextOfLatestToast());
		// Back, as the real Activity.onBackPressed does (Robolectric's shadow only finishes).
		assertTrue(details.getFragmentManager().popBackStackImmediate());
		assertEquals(details.getString(R.string.frag_lock_info), text(details, R.id.ib_frag_title));
		assertTrue(details.getFragmentManager().popBackStackImmediate());
		assertEquals(details.getString(R.string.activity_device_info), text(details, R.id.ib_frag_title));
	}

	@Test
	public void visitorPasswordOfAKnownKeyAndHour() {
		// The key is built from a fixed 32-character hex text, and ntohl is run over its whole
		// length before encoding.
		byte[] key = XXtea.getKey("0123456789abcdef0123456789abcdef");
		XXtea.ntohl(key, key.length);
		// CRC-16 (0xA001) of the key seeded with 90000 & 0xFFFF is 36835: table rows from 35, check digits 35.
		assertEquals(5647435, LockVisitorPassword.key_password_encode(90000, key));
	}

	/** Logs in, opens the device details of a lock and the row of one of its screens. */
	private Activity openScreen(String user, String pwd, String lock, int row) throws Exception {
		// Logs in as `user`, opens the lock's details, clicks the given row and launches the
		// screen it started.
		Activity details = openDetails(AppRunner.launch(login(user, pwd)), lock);
		details.findViewById(row).performClick();
		return AppRunner.launch(AppRunner.nextStarted(2000));
	}

	/** Shows the main screen's lock list and taps the info icon of the named lock. */
	private Activity openDetails(Activity main, String lock) throws Exception {
		// Opens the lock list, and idle lets it fill before the row is looked up.
		main.findViewById(R.id.layout_lock_list).performClick();
		idle();
		// lockRow finds the row whose name is `lock`; its info icon starts the details screen.
		lockRow(main, lock).findViewById(R.id.frag_img_lock_info).performClick();
		Activity details = AppRunner.launch(AppRunner.nextStarted(2000));
		// Makes sure the details screen belongs to the requested lock.
		assertEquals(lock, text(details, R.id.activity_device_name));
		return details;
	}

	/** Taps the date field, turns the year wheel by some rows, confirms, and hands the result back. */
	private static void pickDate(Activity screen, int field, int years) throws Exception {
		// The field click must start MyDatePicker, which is checked before it is launched.
		screen.findViewById(field).performClick();
		Intent intent = AppRunner.nextStarted(2000);
		assertEquals(MyDatePicker.class.getName(), intent.getComponent().getClassName());
		Activity picker = AppRunner.launch(intent);
		// Drags the year wheel by `years` rows and confirms. Only a date the picker accepts lets
		// it finish, which is asserted.
		drag(picker.findViewById(R.id.year), years);
		picker.findViewById(R.id.bt_dialog_timer_picker_ensure).performClick();
		assertTrue(picker.isFinishing());
		// Hands the picker's result code and Intent back to the screen, as if its result request
		// had been answered.
		shadowOf(screen).receiveResult(intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	/** Drags a wheel up by some rows, which brings the later items to the middle. */
	private static void drag(View wheel, int rows) {
		// Each row is taken as a fifth of the wheel's height. For example, a 500-pixel wheel gives
		// 100-pixel rows, so two rows moves the touch from y 250 to 49.
		int row = wheel.getHeight() / 5;
		// A wheel that is not yet laid out has height 0, which would make the drag do nothing.
		assertTrue(row > 0);
		float x = wheel.getWidth() / 2f;
		float y = wheel.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// The extra pixel moves the finger just past the last whole row.
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y - rows * row - 1, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y - rows * row - 1, 0));
	}

	private static void send(Activity sendKey, String receiver, String remark) {
		// Clears earlier toasts, so the latest toast checked after this send belongs to it.
		ShadowToast.reset();
		((EditText) sendKey.findViewById(R.id.mn_et_lock_send_phone)).setText(receiver);
		((EditText) sendKey.findViewById(R.id.mn_et_lock_send_remark)).setText(remark);
		sendKey.findViewById(R.id.mn_bt_send_key).performClick();
	}
}
