/*
 * Exercises the main screen's popup paths under Robolectric against CloudTest's server. Those
 * paths add a device found by a Bluetooth scan, open a lock from a scanned QR code, and start and
 * stop a video call. The popup is bypassed: pick puts a bare PopupWindow into MainActivity's popup
 * field and calls click with a View carrying only the item id. The test then takes the started
 * Intent for a result. Each child activity is built from that Intent, and its result is handed
 * back with receiveResult. Tests then check toasts, the stored device or the video library's peer.
 */
package com.synotor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.synotor.app.activity.AddListActivity;
import com.synotor.app.activity.MainActivity;
import com.synotor.app.codescan.MipcaActivityCapture;
import com.synotor.app.database.DeviceData;
import com.synotor.app.domain.DeviceDom;
import com.synotor.app.fragment.VideoList;
import com.synotor.app.fragment.VideoRender;
import com.synotor.app.live.pgLibLive;
import com.sydelix.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AddScanVideoTest extends CloudTest {

	@Test
	public void addAFoundDeviceAndSeeItInTheLockList() throws Exception {
		// The scan is expected to report exactly this one lock, by serial, MAC and signal
		// strength.
		locksInRange("[{\"sn\": \"bb0000000009\", \"mac\": \"C0:00:00:00:00:09\", \"rssi\": -50}]");
		// Bluetooth is switched on in the shadow adapter before the main screen opens.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		MainActivity main = main("13800000001", "123456");
		ShadowActivity.IntentForResult add = pick(main, R.id.add_dev);
		Activity scan = Robolectric.buildActivity(AddListActivity.class, add.intent).setup().get();
		final ListView found = (ListView) scan.findViewById(R.id.activity_scan_list);
		// The list fills asynchronously, so the test waits until it shows the one found lock.
		waitFor(() -> found.getCount() == 1);
		found.performItemClick(null, 0, 0);
		((EditText) scan.findViewById(R.id.et_show_name)).setText("Back gate");
		scan.findViewById(R.id.bt_submit).performClick();
		assertTrue(scan.isFinishing());
		// The scan screen's result code is passed back to MainActivity's onActivityResult.
		shadowOf(main).receiveResult(add.intent, shadowOf(scan).getResultCode(), null);
		// The main looper is idled so the result and the list refresh run before the database
		// check.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(DeviceDom.DEV_FROM_SCAN,
				new DeviceData(MyApplication.getInstance()).getDevice("13800000001", "bb0000000009").getDevRes());
		// With no MAC and no key from the server, the SDK refuses to open it.
		lockRow(main, "Back gate").findViewById(R.id.frag_item).performClick();
		waitForToast(main.getString(R.string.mac_null));
	}

	@Test
	public void aScanThatFindsNothingSaysSo() throws Exception {
		// An empty scan result should make the screen say no device was found.
		locksInRange("[]");
		MainActivity main = main("13800000001", "123456");
		Activity scan = Robolectric.buildActivity(AddListActivity.class, pick(main, R.id.add_dev).intent).setup().get();
		final TextView mark = (TextView) scan.findViewById(R.id.activity_scan_tv_mark);
		waitFor(() -> scan.getString(R.string.no_device_was_scaned).equals(mark.getText().toString()));
	}

	@Test
	public void openALockByScanningItsQrCode() throws Exception {
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Every player reports a 100 ms duration and no preparation delay, so the beep can start
		// at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		// Players are collected as they are created, so the beep's player can be inspected
		// afterwards.
		ShadowMediaPlayer.setCreateListener((MediaPlayer player, ShadowMediaPlayer shadow) -> players.add(shadow));
		MainActivity main = main("13800000001", "123456");
		ShadowActivity.IntentForResult scan = pick(main, R.id.scan_dev);
		final Activity capture = Robolectric.buildActivity(MipcaActivityCapture.class, scan.intent).setup().get();
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) capture.findViewById(R.id.preview_view)).getFakeSurfaceHolder();
		// The callbacks are copied first, so a callback that changes the holder's list cannot
		// disturb the loop.
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
			callback.surfaceCreated(holder);
		}
		// The scanner's camera is private and is only set once the surface exists, so it is read
		// by reflection after surfaceCreated.
		Field field = MipcaActivityCapture.class.getDeclaredField("camera");
		field.setAccessible(true);
		Camera camera = (Camera) field.get(capture);
		// The frame is sized to the camera's preview size, so the decoder reads it as a real
		// preview.
		shadowOf(camera).invokePreviewCallback(frameOf("SN:aa0000000001", camera.getParameters().getPreviewSize()));
		waitFor(capture::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
		// The first player created must be the beep sound, and it must be playing.
		assertEquals(R.raw.beep, players.get(0).getSourceResId());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
		// The scanned serial aa0000000001 is expected to open the lock named Front door.
		waitForToast("Front door " + main.getString(R.string.open_success));
	}

	@Test
	public void backFromTheScannerIsSilent() throws Exception {
		MainActivity main = main("13800000001", "123456");
		ShadowActivity.IntentForResult scan = pick(main, R.id.scan_dev);
		Activity capture = Robolectric.buildActivity(MipcaActivityCapture.class, scan.intent).setup().get();
		capture.onBackPressed();
		// Back ends the scanner with MainActivity.ACTIVITY_BACK instead of a cancel or an OK
		// result.
		assertEquals(MainActivity.ACTIVITY_BACK, shadowOf(capture).getResultCode());
		idle();
		int toasts = ShadowToast.shownToastCount();
		shadowOf(main).receiveResult(scan.intent, shadowOf(capture).getResultCode(), null);
		idle();
		// An unchanged toast count shows the back result is handled without any message.
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	@Test
	public void aCodeOfALockTheUserHasNoKeyForIsRefused() throws Exception {
		MainActivity main = main("13800000001", "123456");
		// A code without a serial after SN: is refused the same way as a serial the user holds no
		// key for.
		scanned(main, "SN");
		assertEquals(main.getString(R.string.user_premission), ShadowToast.getTextOfLatestToast());
		scanned(main, "SN:aa0000000099");
		assertEquals(main.getString(R.string.user_premission), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aCodeScannedWhileAnOpenIsUnderWayIsRefused() throws Exception {
		MainActivity main = main("13800000001", "123456");
		scanned(main, "SN:aa0000000001");
		// The second code arrives while the first open is still running, so it is refused with
		// in_operation. The first open still finishes with its own toast.
		scanned(main, "SN:aa0000000002");
		assertEquals(main.getString(R.string.in_operation), ShadowToast.getTextOfLatestToast());
		waitForToast("Front door " + main.getString(R.string.open_success));
	}

	@Test
	public void aCodeScannedAfterALockListOpenIsNotRefused() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		MainActivity main = main("13800000001", "123456");
		main.findViewById(R.id.layout_lock_list).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The Garage row is opened over Bluetooth from the lock list. Its success must release the
		// busy state, so the scan after it is accepted.
		lockRow(main, "Garage").findViewById(R.id.frag_item).performClick();
		waitForToast(main.getString(R.string.operation_success));
		scanned(main, "SN:aa0000000001");
		waitForToast("Front door " + main.getString(R.string.open_success));
	}

	@Test
	public void startAndStopAVideoCall() throws Exception {
		// This account is expected to own exactly one video device, named Door phone, with id
		// aa0000000030.
		MainActivity main = main("13800000002", "654321");
		Intent videos = pick(main, R.id.video_dev).intent;
		assertEquals(VideoList.class.getName(), videos.getComponent().getClassName());
		Activity list = Robolectric.buildActivity(VideoList.class, videos).setup().get();
		ListView devices = (ListView) list.findViewById(R.id.video_list);
		assertEquals(1, devices.getCount());
		View row = devices.getAdapter().getView(0, null, devices);
		assertEquals("Door phone", ((TextView) row.findViewById(R.id.device_name)).getText().toString());
		// Tapping the row's id view starts VideoRender with dev_id set to that id.
		row.findViewById(R.id.device_id).performClick();
		Intent call = shadowOf(list).getNextStartedActivity();
		assertEquals("aa0000000030", call.getStringExtra("dev_id"));
		Activity render = Robolectric.buildActivity(VideoRender.class, call).setup().get();
		Field library = VideoRender.class.getDeclaredField("m_Live");
		library.setAccessible(true);
		pgLibLive live = (pgLibLive) library.get(render);
		assertEquals("aa0000000030", live.peer);
		assertEquals("aa0000000030", text(render, R.id.textViewDevID));
		render.findViewById(R.id.btnStop).performClick();
		// Tapping stop clears the library's peer and sets the button to the fixed label checked
		// below. A second tap calls the same peer again and restores the video_btnStop label.
		assertEquals("", live.peer);
		assertEquals("通话", text(render, R.id.btnStop));
		render.findViewById(R.id.btnStop).performClick();
		assertEquals("aa0000000030", live.peer);
		assertEquals(str(R.string.video_btnStop), text(render, R.id.btnStop));

		// Without the video library the call screen still opens and closes.
		ActivityController<VideoRender> failed = Robolectric.buildActivity(VideoRender.class, call);
		// The library object is replaced before setup, so Initialize fails during onCreate. The
		// screen must still come up and be destroyed without throwing.
		library.set(failed.get(), new pgLibLive() {
			@Override
			public boolean Initialize(int mode, String user, String pass, String server, String relay,
					int p2pTry, String videoParam, Context context) {
				return false;
			}
		});
		failed.setup().destroy();
	}

	private MainActivity main(String username, String password) throws Exception {
		return (MainActivity) AppRunner.launch(login(username, password));
	}

	/**
	 * Picks an item of the find button's popup through MainActivity.click; the popup itself belongs
	 * to PopupUtil, so a bare PopupWindow stands in for it. Returns the last activity started from
	 * MainActivity (the newest comes first).
	 */
	private static ShadowActivity.IntentForResult pick(MainActivity main, int id) throws Exception {
		Field popup = MainActivity.class.getDeclaredField("popup");
		popup.setAccessible(true);
		popup.set(main, new PopupWindow(main));
		View item = new View(main);
		item.setId(id);
		// The bare View carries only the id, so this relies on click choosing its branch by id
		// alone.
		main.click(item);
		return shadowOf(main).getNextStartedActivityForResult();
	}

	/** The scanner, started from the popup, returns a code to MainActivity. */
	private static void scanned(MainActivity main, String code) throws Exception {
		// A scanner Intent is started through the popup each time, and the code is returned as its
		// result extra "result".
		shadowOf(main).receiveResult(pick(main, R.id.scan_dev).intent, Activity.RESULT_OK,
				new Intent().putExtra("result", code));
	}

	/** A preview frame (NV21) of the camera's size showing the QR code of text on white. */
	private static byte[] frameOf(String text, Camera.Size size) throws Exception {
		// The QR code is drawn at 300×300 modules, one pixel each, from the frame's top-left
		// corner. If the preview is smaller than that, the code is cut off.
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
		// NV21 holds a full luma plane and then interleaved chroma at a quarter resolution each.
		// That gives width×height×3/2 bytes, for example 640×480 → 307200 + 153600 = 460800.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// 128 is neutral chroma, so the frame has no colour. The luma loop then overwrites only
		// the first width×height bytes.
		java.util.Arrays.fill(frame, (byte) 128);
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				boolean dark = x < code.getWidth() && y < code.getHeight() && code.get(x, y);
				// Dark modules get luma 16 and everything else 235, the black and white ends of
				// video-range luma; pixels outside the code stay white.
				frame[y * size.width + x] = (byte) (dark ? 16 : 235);
			}
		}
		return frame;
	}
}
