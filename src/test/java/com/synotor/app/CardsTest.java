/*
 * Drives the card and sector-key screens of one lock through a logged-in session against the local
 * server, and checks what reaches the device model's static maps (cards, cardMode, sectorKeys) and
 * the server's pending-card list. Most tests open a screen through openForDevice, press buttons,
 * then run the main looper until a toast, a view change or a started activity appears. The serial
 * sync screen is reached from card management, and syncSerial runs it to its finish toast. The
 * model's maps outlive a test, so they are emptied before each one.
 */
package com.synotor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.synotor.app.database.DeviceData;
import com.synotor.app.domain.DeviceDom;
import com.synotor.app.fragment.CardManageActivity2;
import com.synotor.app.fragment.DeviceStateActivity;
import com.synotor.app.fragment.InputManageCard;
import com.synotor.app.fragment.SerialCardManageActivity;
import com.synotor.app.fragment.SetReadSectorKeyActivity;
import com.synotor.sdk.LibDevModel;
import com.sydelix.mobile.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CardsTest extends CloudTest {

	/**
	 * The lock every test here works on; openForDevice reads its row from the local database after
	 * login, and the intents carry the serial and MAC from that row.
	 */
	private static final String SN = "aa0000000001";
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void emptyLocks() {
		// The device model keeps these maps in static fields, so without clearing them, cards or
		// modes written by one test would show up in the next; JUnit runs this after the base
		// class's @Before methods.
		LibDevModel.cards.clear();
		LibDevModel.cardMode.clear();
		LibDevModel.sectorKeys.clear();
		LibDevModel.timeoutsUsed.clear();
	}

	@Test
	public void cardManagementEntersAndLeavesSwipeModesAndOpensSerialAndInputScreens() throws Exception {
		Activity manage = openForDevice(CardManageActivity2.class);
		// Each pair is a button and the cardMode value the test expects for this lock while that
		// swipe mode is active: 6 for adding, 7 for deleting.
		int[][] modes = { { R.id.bt_swipe_add, 6 }, { R.id.bt_swipe_del, 7 } };
		for (int[] mode : modes) {
			manage.findViewById(mode[0]).performClick();
			// The exit button appearing marks that the mode took effect; the mode value is then
			// checked, and the serial-add button must stay hidden while the mode lasts.
			waitFor(() -> manage.findViewById(R.id.bt_exit_swipe).getVisibility() == View.VISIBLE);
			assertEquals(Integer.valueOf(mode[1]), LibDevModel.cardMode.get(SN));
			assertEquals(View.GONE, manage.findViewById(R.id.bt_serial_add).getVisibility());
			manage.findViewById(R.id.bt_exit_swipe).performClick();
			waitFor(() -> manage.findViewById(R.id.bt_swipe_add).getVisibility() == View.VISIBLE);
			// Leaving the mode removes the lock's entry rather than storing another value, so get
			// returns null.
			assertNull(LibDevModel.cardMode.get(SN));
		}
		manage.findViewById(R.id.bt_serial_del).performClick();
		// The serial screen gets its command and card list in a bundle under "data"; for deletion
		// the test expects exactly these two card numbers, in this order.
		Intent serial = AppRunner.nextStarted(10000);
		assertEquals(SerialCardManageActivity.class.getName(), serial.getComponent().getClassName());
		assertEquals("del", serial.getBundleExtra("data").getString("cmd_status"));
		assertEquals(Arrays.asList("2000000001", "2000000002"),
				serial.getBundleExtra("data").getStringArrayList("cardData"));
		manage.findViewById(R.id.bt_input_manager).performClick();
		assertEquals(InputManageCard.class.getName(), AppRunner.nextStarted(5000).getComponent().getClassName());
	}

	@Test
	public void cardManagementOfADeviceNoLongerStoredSendsNothing() throws Exception {
		assertNotNull(login("13800000001", "123456"));
		// The device row is read and then deleted from the local database, but its serial and MAC
		// still go into the intent, so the screen opens for a lock the phone no longer stores.
		DeviceDom device = new DeviceData(app).getDevice(MyApplication.getInstance().getUserName(), SN);
		new DeviceData(app).deleteDevice(MyApplication.getInstance().getUserName(), device);
		Intent intent = new Intent(app, CardManageActivity2.class);
		intent.putExtra(DeviceDom.DEVICE_SN, device.getDevSn());
		intent.putExtra(DeviceDom.DEVICE_MAC, device.getDevMac());
		Activity manage = AppRunner.launch(intent);
		manage.findViewById(R.id.bt_swipe_add).performClick();
		manage.findViewById(R.id.bt_swipe_del).performClick();
		manage.findViewById(R.id.bt_serial_add).performClick();
		// None of the three buttons may start the serial screen or set a card mode; two seconds
		// without a started activity count as none.
		assertNull(AppRunner.nextStarted(2000));
		assertTrue(LibDevModel.cardMode.isEmpty());
		// The same intent, retargeted to manual entry, must not send a card either, though
		// 4294967295 is the largest number the entry screen accepts in the manual-entry test.
		Activity input = AppRunner.launch(intent.setClass(app, InputManageCard.class));
		((EditText) input.findViewById(R.id.et_cardno)).setText("4294967295");
		input.findViewById(R.id.bt_input_add).performClick();
		assertFalse(LibDevModel.cards.containsKey(SN));
	}

	@Test
	public void serialSyncWritesAndDeletesThePendingCardsThenTheServerHasNone() throws Exception {
		// The set starts with three cards and holds 14 after the add sync, so the 11 pending
		// additions the serial screen lists are all new: 3 + 11 = 14.
		LibDevModel.cards.put(SN, new LinkedHashSet<String>(Arrays.asList("2000000001", "2000000002", "7")));
		Activity manage = openForDevice(CardManageActivity2.class);
		Activity serial = syncSerial(manage, R.id.bt_serial_add);
		// The list and the done/total progress text both count the 11 pending additions.
		assertEquals(11, ((ListView) serial.findViewById(R.id.list_card_view)).getAdapter().getCount());
		assertEquals("11/11", ((TextView) serial.findViewById(R.id.tv_sync_state)).getText().toString());
		assertEquals(14, LibDevModel.cards.get(SN).size());
		assertTrue(LibDevModel.cards.get(SN).contains("3000000011"));

		// The delete sync removes the two pending deletions, 14 − 2 = 12, and afterwards the
		// server has no card of either status left pending.
		syncSerial(manage, R.id.bt_serial_del);
		assertEquals(12, LibDevModel.cards.get(SN).size());
		assertFalse(LibDevModel.cards.get(SN).contains("2000000001"));
		assertEquals(0, pending("add") + pending("del"));
	}

	@Test
	public void serialSyncSendsBatchesOfAtMostNineCards() throws Exception {
		// Eight more pending additions, "3000000012" to "3000000019", join the 11 the server
		// already holds, 19 in all; the list is changed under the server's lock, as every access
		// in these tests is.
		synchronized (server) {
			for (int i = 12; i <= 19; i++) {
				server.pendingCards.add(new JSONObject().put("dev_sn", SN).put("cardno", "30000000" + i)
						.put("cmd_status", "add").put("time", "20240604000000"));
			}
		}
		Activity manage = openForDevice(CardManageActivity2.class);
		manage.findViewById(R.id.bt_serial_add).performClick();
		Activity serial = AppRunner.launch(AppRunner.nextStarted(10000));
		TextView progress = (TextView) serial.findViewById(R.id.tv_sync_state);
		// Collects each distinct progress text while the sync runs; polling every 20 ms can miss a
		// step, so the check below only demands that no text falls outside the expected steps.
		List<String> seen = new ArrayList<String>();
		ShadowToast.reset();
		serial.findViewById(R.id.bt_serial_start).performClick();
		waitFor(() -> {
			String text = progress.getText().toString();
			if (!seen.contains(text)) {
				seen.add(text);
			}
			return pending("add") == 0 && synced();
		});
		// The device refuses more than nine cards at once, so every card arriving proves the batching.
		assertEquals(19, LibDevModel.cards.get(SN).size());
		// In batches of nine, 19 cards go as 9, 9 and 1, which gives the steps 0/19, 9/19, 18/19
		// and 19/19.
		assertTrue(Arrays.asList("0/19", "9/19", "18/19", "19/19").containsAll(seen));
	}

	@Test
	public void aTimeoutResultRetriesTheBatch() throws Exception {
		// The lock's entry in range asks for two timeouts; the sync must still end with all 11
		// cards on the lock and none pending, so each timed-out batch is sent again.
		locksInRange("[{\"sn\": \"" + SN + "\", \"mac\": \"C0:00:00:00:00:01\", \"rssi\": -60, \"timeouts\": 2}]");
		Activity manage = openForDevice(CardManageActivity2.class);
		Activity serial = syncSerial(manage, R.id.bt_serial_add);
		assertEquals(11, LibDevModel.cards.get(SN).size());
		assertEquals("11/11", ((TextView) serial.findViewById(R.id.tv_sync_state)).getText().toString());
		assertEquals(0, pending("add"));
	}

	@Test
	public void manualEntryAddsAndDeletesATypedCardAndRefusesBadNumbers() throws Exception {
		Activity manage = openForDevice(CardManageActivity2.class);
		manage.findViewById(R.id.bt_input_manager).performClick();
		Activity input = AppRunner.launch(AppRunner.nextStarted(5000));
		// Each refused input is checked by its toast: empty, a non-digit, 4294967296 (one above
		// the largest accepted, 4294967295), and zero written as "000", which the delete button
		// refuses too; none of them reaches the device model.
		assertEquals(app.getString(R.string.empty_card_num), enterCard(input, "", R.id.bt_input_add));
		assertEquals(app.getString(R.string.error_card_num), enterCard(input, "12a4", R.id.bt_input_add));
		assertEquals(app.getString(R.string.error_card_num_greater_than_max),
				enterCard(input, "4294967296", R.id.bt_input_add));
		assertEquals(app.getString(R.string.error_card_num_is_zero), enterCard(input, "000", R.id.bt_input_del));
		assertTrue(LibDevModel.cards.isEmpty());

		// The largest accepted number goes in and then out again; the lock's set stays in the map,
		// empty, after the delete.
		assertEquals(app.getString(R.string.operation_success), enterCard(input, "4294967295", R.id.bt_input_add));
		assertTrue(LibDevModel.cards.get(SN).contains("4294967295"));
		assertEquals(app.getString(R.string.operation_success), enterCard(input, "4294967295", R.id.bt_input_del));
		assertTrue(LibDevModel.cards.get(SN).isEmpty());
	}

	@Test
	public void readSectorKeyIsSentToTheDevice() throws Exception {
		Activity sector = openForDevice(SetReadSectorKeyActivity.class);
		// The screen opens prefilled with door 1, sector 1 and this key.
		assertEquals("1", ((TextView) sector.findViewById(R.id.set_dev_id_tv)).getText().toString());
		assertEquals("1", ((TextView) sector.findViewById(R.id.set_sector_id_tv)).getText().toString());
		assertEquals("A1B2C3D4E5F6", ((TextView) sector.findViewById(R.id.set_read_sectorkey_tv)).getText().toString());
		assertEquals(app.getString(R.string.activity_config_tmpKey_success), setSectorKey(sector, "1", "1", "00112233aabb"));
		// The model keeps door, sector and key joined by colons, with the key in upper case though
		// it was typed in lower case.
		assertEquals("1:1:00112233AABB", LibDevModel.sectorKeys.get(SN));
	}

	@Test
	public void sectorKeyArgumentsAreChecked() throws Exception {
		Activity sector = openForDevice(SetReadSectorKeyActivity.class);
		String wrong = app.getString(R.string.parameter_wrong);
		// The bounds the test expects are door up to 255, sector up to 15 and a key of exactly
		// twelve hex digits, and 4294967296 is refused as a door; an empty sector has its own
		// message, no refused attempt reaches the model, and the upper edges 255, 15 and twelve
		// F's are accepted.
		assertEquals(wrong, setSectorKey(sector, "256", "1", "00112233aabb"));
		assertEquals(wrong, setSectorKey(sector, "1", "16", "00112233aabb"));
		assertEquals(wrong, setSectorKey(sector, "1", "1", "00112233aab"));
		assertEquals(wrong, setSectorKey(sector, "4294967296", "1", "00112233aabb"));
		assertEquals(app.getString(R.string.config_id_pwd_empty), setSectorKey(sector, "1", "", "00112233aabb"));
		assertTrue(LibDevModel.sectorKeys.isEmpty());
		assertEquals(app.getString(R.string.activity_config_tmpKey_success), setSectorKey(sector, "255", "15", "FFFFFFFFFFFF"));
		assertEquals("255:15:FFFFFFFFFFFF", LibDevModel.sectorKeys.get(SN));
	}

	@Test
	public void deviceStatesAreShownFromTheSettingsPage() throws Exception {
		// The settings tab must be shown and the looper idled before its device-state row can be
		// found and clicked.
		Activity main = AppRunner.launch(login("13800000001", "123456"));
		main.findViewById(R.id.layout_setting).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.ly_read_device_state).performClick();
		Intent next = AppRunner.nextStarted(5000);
		assertEquals(DeviceStateActivity.class.getName(), next.getComponent().getClassName());
		ListView list = (ListView) AppRunner.launch(next).findViewById(R.id.device_state_list);
		waitFor(() -> list.getAdapter() != null);
		// The user holds two locks; the first row shows the Front door closed, locked and with a
		// normal alarm, and has an image set.
		assertEquals(2, list.getAdapter().getCount());
		View front = list.getAdapter().getView(0, null, list);
		assertEquals("Front door", ((TextView) front.findViewById(R.id.item_device_state_dev_name)).getText().toString());
		assertEquals(state(R.string.door_state_close, R.string.lock_state_close, R.string.alarm_state_normal),
				((TextView) front.findViewById(R.id.item_device_state_content)).getText().toString());
		assertNotNull(((ImageView) front.findViewById(R.id.item_device_state_img)).getDrawable());
		View garage = list.getAdapter().getView(1, null, list);
		assertEquals(state(R.string.door_state_open, R.string.lock_state_close, R.string.alarm_state_warning),
				((TextView) garage.findViewById(R.id.item_device_state_content)).getText().toString());
		// an entry without its alarm state, bound into the front door's row, shows none of the front door's
		((JSONObject) list.getAdapter().getItem(1)).remove("alarm");
		list.getAdapter().getView(1, front, list);
		assertEquals("Garage", ((TextView) front.findViewById(R.id.item_device_state_dev_name)).getText().toString());
		// The whole content text is expected empty, so when the alarm state is missing, the door
		// and lock parts are not shown either.
		assertEquals("", ((TextView) front.findViewById(R.id.item_device_state_content)).getText().toString());
	}

	/** Logs in as the holder of the Front door and opens a screen as the device-details row does. */
	private Activity openForDevice(Class<? extends Activity> screen) throws Exception {
		// The login must start a next screen; the device row then comes from the local database
		// under the logged-in user's name.
		assertNotNull(login("13800000001", "123456"));
		DeviceDom device = new DeviceData(app).getDevice(MyApplication.getInstance().getUserName(), SN);
		Intent intent = new Intent(app, screen);
		intent.putExtra(DeviceDom.DEVICE_SN, device.getDevSn());
		intent.putExtra(DeviceDom.DEVICE_MAC, device.getDevMac());
		return AppRunner.launch(intent);
	}

	/** Opens the serial screen from a card management button and runs the sync to its end. */
	private Activity syncSerial(Activity manage, int button) throws Exception {
		// Resetting toasts right before the start matters when a test syncs twice: the first
		// sync's finish toast would otherwise satisfy synced() at once.
		manage.findViewById(button).performClick();
		Activity serial = AppRunner.launch(AppRunner.nextStarted(10000));
		ShadowToast.reset();
		serial.findViewById(R.id.bt_serial_start).performClick();
		waitFor(() -> synced());
		return serial;
	}

	/** The sync has ended: the server's list came back empty after the update. */
	private boolean synced() {
		return app.getString(R.string.card_manage_batch_sync_finished).equals(ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Counts the server's pending cards with that status under the server's lock; a card without
	 * cmd_status reads as "" and counts for neither "add" nor "del".
	 */
	private int pending(String cmdStatus) {
		int count = 0;
		synchronized (server) {
			for (JSONObject card : server.pendingCards) {
				count += card.optString("cmd_status").equals(cmdStatus) ? 1 : 0;
			}
		}
		return count;
	}

	private String enterCard(Activity input, String cardno, int button) throws Exception {
		((EditText) input.findViewById(R.id.et_cardno)).setText(cardno);
		return clickForToast(input.findViewById(button));
	}

	private String setSectorKey(Activity sector, String door, String number, String key) throws Exception {
		((TextView) sector.findViewById(R.id.set_dev_id_tv)).setText(door);
		((TextView) sector.findViewById(R.id.set_sector_id_tv)).setText(number);
		((TextView) sector.findViewById(R.id.set_read_sectorkey_tv)).setText(key);
		return clickForToast(sector.findViewById(R.id.set_read_sectorkey_btn));
	}

	private String clickForToast(View button) throws Exception {
		// Resetting first lets the count see only toasts from this click; if none comes within ten
		// seconds, waitFor fails the test with the last toast in its message.
		ShadowToast.reset();
		button.performClick();
		waitFor(() -> ShadowToast.shownToastCount() > 0);
		return ShadowToast.getTextOfLatestToast();
	}

	private String state(int door, int lock, int alarm) {
		// The label and value pairs are joined with no separator, in door, lock, alarm order, and
		// must match the row text exactly.
		return app.getString(R.string.door_state) + app.getString(door) + app.getString(R.string.lock_state)
				+ app.getString(lock) + app.getString(R.string.alarm_state) + app.getString(alarm);
	}
}
