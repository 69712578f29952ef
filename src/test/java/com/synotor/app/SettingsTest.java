/*
 * Drives the settings screens under Robolectric against the test cloud server. Every test logs in
 * as USER, and most then open the settings tab of the main screen and tap rows. They check the
 * shown page by the fragment in main_content and its title, the toasts, the values kept in
 * MyApplication and the local databases, and the accounts held by the server. Holding the server's
 * monitor makes an answer wait, so a test can leave a page before the reply comes, while
 * uncaughtDuring collects any exception thrown on another thread. The shake tests build
 * ShakeOpenService by hand, give its sensor manager an accelerometer and feed it strong readings
 * until the expected toast shows.
 */
package com.synotor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.synotor.app.activity.LoginActivity;
import com.synotor.app.activity.MainActivity;
import com.synotor.app.activity.OpenDistanceActivity;
import com.synotor.app.activity.SetShakeRssiActivity;
import com.synotor.app.activity.SplashActivity;
import com.synotor.app.database.DeviceData;
import com.synotor.app.database.OpenRecordData;
import com.synotor.app.database.UserData;
import com.synotor.app.domain.RecordDom;
import com.synotor.app.fragment.AboutDoormaster;
import com.synotor.app.fragment.AboutSuggest;
import com.synotor.app.fragment.BackupLock;
import com.synotor.app.fragment.SettingFragment;
import com.synotor.app.fragment.SettingRestTime;
import com.synotor.app.fragment.SettingServerAddr;
import com.synotor.app.services.AutoOpenService;
import com.synotor.app.services.ShakeOpenService;
import com.synotor.app.task.ModifyPwd;
import com.synotor.cloud.CloudServer;
import com.sydelix.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import kankan.wheel.widget.WheelView;

/** Settings: user info, password, server address, log out, shake and auto open, distances, about, small pages. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends CloudTest {

	/**
	 * Account every test logs in as; its password starts as "123456", the nickname shown for it is
	 * "Demo", and its stored locks are looked up by this name.
	 */
	private static final String USER = "13800000001";

	@Test
	public void userInfoShowsTheAccountAndThePasswordChangeNeedsTheOldPassword() throws Exception {
		Activity main = settings();
		tap(main, R.id.frag_setting_user_info);
		assertEquals(USER, text(main, R.id.userinfo_tv_username));
		assertEquals("Demo", text(main, R.id.userinfo_tv_nickname));
		tap(main, R.id.setting_modify_pwd);
		assertTrue(content(main) instanceof ModifyPwd);
		assertEquals(str(R.string.setting_modify_pwd), text(main, R.id.ib_frag_title));
		// Empty fields are refused locally with the enter-current-password toast, so no request is
		// sent; modifyPwd resets the toasts first, so the latest toast comes from this click.
		modifyPwd(main, "", "", "");
		assertEquals(str(R.string.setting_enter_current_pwd), ShadowToast.getTextOfLatestToast());
		// A confirmation that differs from the new password by one letter gives the compare toast,
		// again before anything reaches the server.
		modifyPwd(main, "123456", "abcdef", "abcdeg");
		assertEquals(str(R.string.setting_compare_pwd), ShadowToast.getTextOfLatestToast());
		// A wrong old password does reach the server, and the failure comes back on a worker
		// thread, so the test waits for the toast instead of reading it at once.
		modifyPwd(main, "111111", "abcdef", "abcdef");
		waitForToast(str(R.string.modify_pwd_failed));
		modifyPwd(main, "123456", "abcdef", "abcdef");
		waitForToast(str(R.string.modify_pwd_success));
		// A successful change sends the user to login with the client id cleared, and the new
		// password "abcdef" then logs in to the main screen.
		assertEquals(LoginActivity.class.getName(), AppRunner.nextStarted(5000).getComponent().getClassName());
		waitFor(main::isFinishing); // the worker finishes the screen just after starting login
		assertNull(MyApplication.getInstance().getClientId());
		assertEquals(MainActivity.class.getName(), login(USER, "abcdef").getComponent().getClassName());
	}

	@Test
	public void leavingThePasswordPageBeforeTheAnswerArrivesEndsTheRequestQuietly() throws Exception {
		Activity main = settings();
		tap(main, R.id.frag_setting_user_info);
		tap(main, R.id.setting_modify_pwd);
		List<Throwable> crashes = uncaughtDuring(() -> {
			AtomicReference<Thread> request = new AtomicReference<Thread>();
			// While this thread holds the server's monitor the server cannot answer, so the
			// request thread is still running when the page is left.
			synchronized (server) {
				// the answer waits while the user goes back
				modifyPwd(main, "123456", "abcdef", "abcdef");
				waitFor(() -> {
					Thread.getAllStackTraces().forEach((thread, stack) -> {
						// startsWith also matches nested and anonymous classes such as
						// ModifyPwd$1, which is where a background request usually runs.
						if (Arrays.stream(stack).anyMatch(f -> f.getClassName().startsWith(ModifyPwd.class.getName()))) {
							request.set(thread);
						}
					});
					return request.get() != null;
				});
				// Back is pressed inside the synchronized block, so the page is gone before the
				// answer can arrive.
				back(main);
			}
			// Once the monitor is released the answer comes; the request must end within 10
			// seconds with no uncaught exception from the gone page.
			request.get().join(10000);
			assertFalse(request.get().isAlive());
		});
		// The server still applied the change, because the request reached it before the page was
		// left.
		assertEquals("abcdef", server.accountByName(USER).getString("password"));
		assertTrue(crashes.toString(), crashes.isEmpty());
	}

	@Test
	public void theServerAddressIsShownSavedAndTheNextRequestGoesThere() throws Exception {
		Activity main = settings();
		tap(main, R.id.server_addr);
		assertTrue(content(main) instanceof SettingServerAddr);
		assertEquals(str(R.string.setting_server_addr), text(main, R.id.ib_frag_title));
		// Host and port are shown in separate fields, so the port field joined to the host gives
		// back server.url().
		assertEquals("http://127.0.0.1", text(main, R.id.set_ip_address_edt));
		assertEquals(server.url(), "http://127.0.0.1:" + text(main, R.id.set_port_edt));
		// Port 0 lets the second server take any free port, so it never clashes with the first.
		CloudServer other = CloudServer.start(0);
		try {
			((EditText) main.findViewById(R.id.set_port_edt)).setText(other.url().substring(17));
			tap(main, R.id.setting_btn_save_addr);
			assertEquals(str(R.string.save_succeed), ShadowToast.getTextOfLatestToast());
			assertEquals(other.url(), MyApplication.getInstance().getServerUrl());
			back(main);
			assertEquals(str(R.string.setting), text(main, R.id.ib_frag_title));
			assertEquals(View.VISIBLE, main.findViewById(R.id.main_bottom).getVisibility());
			tap(main, R.id.frag_setting_user_info);
			tap(main, R.id.setting_modify_pwd);
			modifyPwd(main, "123456", "abcdef", "abcdef");
			waitForToast(str(R.string.modify_pwd_success));
			// The change lands on the newly saved server while the first one keeps the old
			// password, which proves the request went to the new address.
			assertEquals("abcdef", other.accountByName(USER).getString("password"));
			assertEquals("123456", server.accountByName(USER).getString("password"));
		} finally {
			other.stop();
		}
	}

	@Test
	public void logOutClearsTheLoginStopsAlarmsAndServicesAndTheStartShowsLogin() throws Exception {
		Activity main = settings();
		// Turning auto open on schedules an alarm, which gives the log-out check something to
		// cancel.
		tap(main, R.id.switch_auto_open);
		assertFalse(alarms().getScheduledAlarms().isEmpty());
		main.findViewById(R.id.frag_setting_exit).performClick();
		// One second of the main looper runs the delayed steps of logging out before the next
		// started activity is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent splash = AppRunner.nextStarted(2000);
		assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
		assertNull(MyApplication.getInstance().getClientId());
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		assertEquals(AutoOpenService.class.getName(), services().getNextStoppedService().getComponent().getClassName());
		// Following the splash intent for up to 3 seconds ends on login, because the client id is
		// gone.
		assertTrue(AppRunner.follow(splash, 3000) instanceof LoginActivity);
	}

	@Test
	public void theShakeSwitchRunsTheServiceWhileTheAppIsShownAndAShakeOpensTheNearestLock() throws Exception {
		Intent intent = login(USER, "123456");
		// LoginActivity has finished: only the main screen is shown from here on.
		MyApplication.count = 0;
		// Built with a controller so the test can pause, stop, start and resume the screen itself.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
		tap(main.get(), R.id.layout_setting);
		shakeSwitchOn(main.get());
		// Stopping the only shown screen stops the shake service.
		main.pause().stop();
		assertEquals(ShakeOpenService.class.getName(), services().getNextStoppedService().getComponent().getClassName());
		// Clears the started list, so started() below sees only the restart made by resume.
		services().clearStartedServices();
		main.start().resume();
		assertTrue(started(ShakeOpenService.class));

		shakeUntil(shakeService(), "Front door " + str(R.string.open_success));
		// The record may be written after the toast shows, so the test waits for it.
		waitFor(() -> records().size() == 1);
		assertEquals("Front door", records().get(0).getDevName());
	}

	@Test
	public void aShakeOpensOnlyAboveTheShakeDistanceUnlessOneLockIsStored() throws Exception {
		Activity main = settings();
		shakeSwitchOn(main);
		SensorManager sensors = shakeService();
		// in range: Front door at -60, Garage at -70
		MyApplication.getInstance().setShakeDistance(-60);
		// Front door reads -60, which is not above a shake distance of -60, so nothing opens; at
		// -61 it is above and opens, so a lock must read strictly above the setting.
		shakeUntil(sensors, str(R.string.far_away_from_door));
		MyApplication.getInstance().setShakeDistance(-61);
		shakeUntil(sensors, "Front door " + str(R.string.open_success));
		DeviceData devices = new DeviceData(MyApplication.getInstance());
		// After this device is deleted one lock is left, and it opens even though -60 is below the
		// -30 setting.
		devices.deleteDevice(USER, devices.getDevice(USER, "aa0000000002"));
		MyApplication.getInstance().setShakeDistance(-30);
		shakeUntil(sensors, "Front door " + str(R.string.open_success));
	}

	@Test
	public void aShakeBeforeTheMainScreenIsMadeOpensAndKeepsTheRecord() throws Exception {
		login(USER, "123456");
		// a new process: the shake service runs before any main screen is made
		Field mainContext = MainActivity.class.getDeclaredField("mainContext");
		// The static field is cleared through reflection because it is private; null is passed as
		// the target since the field is static.
		mainContext.setAccessible(true);
		mainContext.set(null, null);
		MyApplication.getInstance().setShakeDistance(-61);
		SensorManager sensors = shakeService();
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Two rounds, each shaking until the record count reaches its number, so one stored record
		// after the first opening and two after the second.
		for (int opened = 1; opened <= 2; opened++) {
			// The loop counter changes, so the lambda gets an effectively final copy.
			int count = opened;
			waitFor(() -> {
				if (records().size() >= count) {
					return true;
				}
				shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
						.setSensor(accelerometer).setValues(new float[] { 20f, 0f, 9.8f }).setTimestamp(1).build());
				return false;
			});
		}
		assertEquals("Front door", records().get(0).getDevName());
	}

	@Test
	public void theAutoOpenSwitchStartsAndStopsTheService() throws Exception {
		Activity main = settings();
		// Cleared so that started() sees only the start caused by this switch.
		services().clearStartedServices();
		tap(main, R.id.switch_auto_open);
		assertTrue(started(AutoOpenService.class));
		assertTrue(new UserData(MyApplication.getInstance()).getAutoButton(USER));
		tap(main, R.id.switch_auto_open);
		assertEquals(AutoOpenService.class.getName(), services().getNextStoppedService().getComponent().getClassName());
		assertFalse(new UserData(MyApplication.getInstance()).getAutoButton(USER));
	}

	@Test
	public void theOpenDistancesAndTimeAreShownAndSaved() throws Exception {
		Activity main = settings();
		tap(main, R.id.ly_frag_setting_open_distance);
		Activity distance = AppRunner.launch(AppRunner.nextStarted(1000));
		// Both bars start at progress 25 and the open time at 5.
		assertEquals(25, ((SeekBar) distance.findViewById(R.id.auto_distance)).getProgress());
		assertEquals(25, ((SeekBar) distance.findViewById(R.id.shake_distance)).getProgress());
		assertEquals("5", text(distance, R.id.opendistance_open_time_edt));
		((SeekBar) distance.findViewById(R.id.auto_distance)).setProgress(10);
		((SeekBar) distance.findViewById(R.id.shake_distance)).setProgress(20);
		((EditText) distance.findViewById(R.id.opendistance_open_time_edt)).setText("8");
		tap(distance, R.id.save_data_btn);
		assertEquals(str(R.string.save_succeed), ShadowToast.getTextOfLatestToast());
		// Progress maps to a distance of -(progress + 50): 10 gives -60 and 20 gives -70.
		assertEquals(-60, MyApplication.getInstance().getAutoDistance());
		assertEquals(-70, MyApplication.getInstance().getShakeDistance());
		assertEquals(8, MyApplication.getInstance().getAutoOpenTime());
		((EditText) distance.findViewById(R.id.opendistance_open_time_edt)).setText("99999999999");
		tap(distance, R.id.save_data_btn);
		assertEquals(str(R.string.save_fail), ShadowToast.getTextOfLatestToast());
		assertEquals(8, MyApplication.getInstance().getAutoOpenTime());
		// A new screen reads the saved values back, so progress 20 shows again.
		distance = AppRunner.launch(new Intent(main, OpenDistanceActivity.class));
		assertEquals(20, ((SeekBar) distance.findViewById(R.id.shake_distance)).getProgress());
	}

	@Test
	public void theShakeDistanceOfALockIsPickedOnTheWheelOrSwitchedOff() throws Exception {
		Activity rssi = shakeRssi(AppRunner.launch(login(USER, "123456")));
		Switch on = (Switch) rssi.findViewById(R.id.lock_info_shake_open);
		// The switch starts off, and the ensure button is hidden until it is turned on.
		assertFalse(on.isChecked());
		assertEquals(View.GONE, rssi.findViewById(R.id.bt_set_rssi_ensure).getVisibility());
		on.setChecked(true);
		((WheelView) rssi.findViewById(R.id.set_rssi)).setCurrentItem(8);
		tap(rssi, R.id.bt_set_rssi_ensure);
		assertEquals(str(R.string.setting_distance_success), ShadowToast.getTextOfLatestToast());
		// Wheel item 8 is stored as an open distance of 68 on the Front door's device record.
		assertEquals(68, openDistance());
		// A copy of the same intent opens a fresh screen that reads the stored state back.
		Activity again = AppRunner.launch(new Intent(rssi.getIntent()));
		assertTrue(((Switch) again.findViewById(R.id.lock_info_shake_open)).isChecked());
		assertEquals(8, ((WheelView) again.findViewById(R.id.set_rssi)).getCurrentItem());
		((Switch) again.findViewById(R.id.lock_info_shake_open)).setChecked(false);
		// Turning the switch off stores 100 at once, with no press of ensure.
		assertEquals(100, openDistance());
	}

	@Test
	public void aboutShowsTheVersionAndANewerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
		// Mounted external storage is needed so that the package can be downloaded to
		// getExternalFilesDir.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity main = settings();
		tap(main, R.id.frag_setting_about);
		assertEquals(str(R.string.frag_setting_about), text(main, R.id.ib_frag_title));
		tap(main, R.id.about_doormaster);
		assertTrue(content(main) instanceof AboutDoormaster);
		assertTrue(text(main, R.id.tv_about_doormaster_version).endsWith(" 1.0"));
		assertFalse(text(main, R.id.tv_about_doormaster_link).isEmpty());
		back(main);
		assertEquals(str(R.string.frag_setting_about), text(main, R.id.ib_frag_title));

		tap(main, R.id.about_update);
		// The dialog offers version 2.0 from the server, which is newer than the installed 1.0.
		Dialog update = waitForUpdateDialog();
		assertTrue(((TextView) update.findViewById(R.id.update_content)).getText().toString().contains("2.0"));
		update.findViewById(R.id.btn_update_ensure).performClick();
		// Pressing update downloads the file and then starts the installer with a view intent,
		// within 10 seconds.
		Intent install = AppRunner.nextStarted(10000);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		assertEquals(new File(main.getExternalFilesDir(null), "download"), apk.getParentFile());
		// The downloaded file holds exactly the bytes the server serves for version 2.0.
		assertEquals("app package 2.0\n", new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void anUpdateIsOfferedOnlyForAStrictlyHigherVersion() throws Exception {
		Activity main = settings();
		tap(main, R.id.frag_setting_about);
		// The reply map is changed under the server's monitor so that no request reads it midway.
		synchronized (server) {
			// A version code equal to the installed one counts as not newer.
			server.appVersion.put("version_code", 1);
		}
		tap(main, R.id.about_update);
		waitForToast(str(R.string.update_is_new));
		// The latest dialog then has no update button, so no update is offered.
		assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.btn_update_ensure));
		synchronized (server) {
			server.appVersion.put("version_code", 2);
		}
		tap(main, R.id.about_update);
		waitForUpdateDialog();
	}

	@Test
	public void leavingAboutBeforeTheVersionReplyCrashesNothing() throws Exception {
		Activity main = settings();
		tap(main, R.id.frag_setting_about);
		List<Throwable> crashes = uncaughtDuring(() -> {
			// The version reply waits while back is pressed, so the answer comes for a page that
			// is gone.
			synchronized (server) {
				tap(main, R.id.about_update);
				back(main);
			}
			// Half a second more lets the late reply run after the dialog closes.
			waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
			Thread.sleep(500);
		});
		// Compared as text so that a failure prints the exceptions.
		assertEquals("[]", crashes.toString());
		assertTrue(content(main) instanceof SettingFragment);
	}

	@Test
	public void theBackupLockRestTimeAndSuggestRowsOpenTheirPagesAndBackReturns() throws Exception {
		Activity main = settings();
		// Each row holds the id tapped, the fragment class expected and the title string shown.
		Object[][] rows = { { R.id.frag_setting_lock_backup, BackupLock.class, R.string.setting_back_up_lock },
				{ R.id.bt_setting_rest_time, SettingRestTime.class, R.string.setting_rest_time } };
		for (Object[] row : rows) {
			tap(main, (Integer) row[0]);
			assertEquals(row[1], content(main).getClass());
			assertEquals(str((Integer) row[2]), text(main, R.id.ib_frag_title));
			back(main);
			assertTrue(content(main) instanceof SettingFragment);
			assertEquals(str(R.string.setting), text(main, R.id.ib_frag_title));
		}
		tap(main, R.id.frag_setting_about);
		tap(main, R.id.about_introduce1);
		assertTrue(content(main) instanceof AboutSuggest);
		assertEquals(str(R.string.about_suggest), text(main, R.id.ib_frag_title));
		back(main);
		assertEquals(str(R.string.frag_setting_about), text(main, R.id.ib_frag_title));
	}

	@Test
	public void theRestTimesAreKeptAndShownAgain() throws Exception {
		Activity main = settings();
		tap(main, R.id.bt_setting_rest_time);
		setTime(main, 23, 15, 6, 45);
		// Searching within the page's view finds the page's own button with this id, not the
		// settings row that shares it.
		content(main).getView().findViewById(R.id.bt_setting_rest_time).performClick();
		assertTrue(MyApplication.getInstance().getRestTime());
		// Times are stored zero-padded as "HH:mm", so 6:45 becomes "06:45"; a start later than the
		// end runs across midnight.
		assertEquals("23:15", MyApplication.getInstance().getRestTimeStart());
		assertEquals("06:45", MyApplication.getInstance().getRestTimeEnd());
		back(main);
		tap(main, R.id.bt_setting_rest_time);
		TimePicker start = (TimePicker) content(main).getView().findViewById(R.id.start_timepicker);
		TimePicker end = (TimePicker) content(main).getView().findViewById(R.id.end_timepicker);
		assertEquals(23, start.getHour());
		assertEquals(15, start.getMinute());
		assertEquals(6, end.getHour());
		assertEquals(45, end.getMinute());
	}

	/**
	 * Logs in, opens the main screen and taps the settings tab.
	 */
	private Activity settings() throws Exception {
		Activity main = AppRunner.launch(login(USER, "123456"));
		tap(main, R.id.layout_setting);
		return main;
	}

	private static void setTime(Activity main, int startHour, int startMinute, int endHour, int endMinute) {
		TimePicker start = (TimePicker) content(main).getView().findViewById(R.id.start_timepicker);
		TimePicker end = (TimePicker) content(main).getView().findViewById(R.id.end_timepicker);
		start.setHour(startHour);
		start.setMinute(startMinute);
		end.setHour(endHour);
		end.setMinute(endMinute);
	}

	private static void modifyPwd(Activity main, String old, String pwd, String again) {
		View page = content(main).getView();
		((EditText) page.findViewById(R.id.setting_old_pwd)).setText(old);
		((EditText) page.findViewById(R.id.setting_new_pwd)).setText(pwd);
		((EditText) page.findViewById(R.id.setting_ensure_new_pwd)).setText(again);
		// Reset so that a toast left from an earlier step cannot pass for this click's answer.
		ShadowToast.reset();
		page.findViewById(R.id.setting_btn_modify_pwd).performClick();
		// Lets the main looper run the click's posted work before the caller checks toasts.
		idle();
	}

	private static void shakeSwitchOn(Activity main) {
		// Cleared first so the check below sees only the start caused by this tap.
		services().clearStartedServices();
		tap(main, R.id.lock_info_shake_open);
		assertTrue(started(ShakeOpenService.class));
	}

	/** Runs the shake service, as started, on the phone's accelerometer; returns the sensor manager. */
	private static SensorManager shakeService() {
		ServiceController<ShakeOpenService> service = Robolectric.buildService(ShakeOpenService.class,
				new Intent(app(), ShakeOpenService.class)).create();
		SensorManager sensors = (SensorManager) service.get().getSystemService(Context.SENSOR_SERVICE);
		// The accelerometer is added before startCommand so the service can find it when it starts
		// listening.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		service.startCommand(0, 1);
		return sensors;
	}

	/** Shakes the phone, again while nothing happens, until the toast says so. */
	private static void shakeUntil(SensorManager sensors, String toast) throws Exception {
		ShadowToast.reset();
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Sends one reading per poll until the expected toast is the latest, because a single
		// shake may not open anything.
		waitFor(() -> {
			if (toast.equals(ShadowToast.getTextOfLatestToast())) {
				return true;
			}
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(accelerometer).setValues(new float[] { 20f, 0f, 9.8f }).setTimestamp(1).build());
			return false;
		});
	}

	/** Opens the lock list, the Front door's details and its shake-distance row. */
	private static Activity shakeRssi(Activity main) throws Exception {
		tap(main, R.id.layout_lock_list);
		// The lock's info icon opens its details screen, and the details screen's distance row
		// opens SetShakeRssiActivity.
		lockRow(main, "Front door").findViewById(R.id.frag_img_lock_info).performClick();
		Activity details = AppRunner.launch(AppRunner.nextStarted(2000));
		details.findViewById(R.id.ly_device_set_dev_rssi).performClick();
		Intent intent = AppRunner.nextStarted(2000);
		assertEquals(SetShakeRssiActivity.class.getName(), intent.getComponent().getClassName());
		return AppRunner.launch(intent);
	}

	private static int openDistance() {
		// Reads the open distance stored for USER's device aa0000000001.
		return new DeviceData(MyApplication.getInstance()).getDevice(USER, "aa0000000001").getOpenDistance();
	}

	private static List<RecordDom> records() {
		return new OpenRecordData(MyApplication.getInstance()).getRecordList(USER);
	}

	/** Waits for the update dialog to show; the checking dialog shows before it. */
	/** Runs the steps and returns what any thread threw uncaught meanwhile. */
	private static List<Throwable> uncaughtDuring(Steps steps) throws Exception {
		// The handler is called on whatever thread failed, so the list must accept adds from any
		// thread.
		List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			steps.run();
		} finally {
			// Restored in finally, so the handler never stays in place past these steps, even when
			// a step throws.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		return crashes;
	}

	/**
	 * Unlike Runnable, run may throw checked exceptions such as those from join or sleep.
	 */
	private interface Steps {
		void run() throws Exception;
	}

	private static Dialog waitForUpdateDialog() throws Exception {
		// The checking dialog shows first, so only a showing dialog that has the update button
		// counts.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.btn_update_ensure) != null);
		return ShadowDialog.getLatestDialog();
	}

	private static Fragment content(Activity main) {
		// The page now shown is whichever fragment fills main_content.
		return main.getFragmentManager().findFragmentById(R.id.main_content);
	}

	private static void back(Activity main) {
		// Taps the back image in the title bar, as a user would.
		tap(main, R.id.ib_frag_back_img);
	}

	/** Whether the app has started that service since the list was last cleared. */
	private static boolean started(Class<?> service) {
		// Each call removes intents from the started queue, so a second check will not see a start
		// that was already found.
		for (Intent next = services().getNextStartedService(); next != null; next = services().getNextStartedService()) {
			if (next.getComponent().getClassName().equals(service.getName())) {
				return true;
			}
		}
		return false;
	}

	private static ShadowApplication services() {
		return shadowOf(app());
	}

	private static org.robolectric.shadows.ShadowAlarmManager alarms() {
		// Shadow of the alarm manager, so the tests can list the alarms the app has scheduled.
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
	}

	private static android.app.Application app() {
		return RuntimeEnvironment.getApplication();
	}
}
