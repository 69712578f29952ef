package com.synotor.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.synotor.app.activity.LoginActivity;
import com.synotor.app.database.DatabaseHelper;
import com.synotor.cloud.CloudServer;
import com.synotor.utils.MyPreferences;
import com.sydelix.mobile.R;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Base of every test: the server replacement on a free port of 127.0.0.1, a new phone, empty preferences. */
public abstract class CloudTest {

	protected CloudServer server;

	/** Each test starts with an empty preference store: MyPreferences keeps its file in static fields. */
	@Before
	public void startServer() throws Exception {
		// The static field is cleared and the preferences are loaded again at once, so they belong
		// to this test's Application.
		Field preferences = MyPreferences.class.getDeclaredField("m_SharedPreferences");
		preferences.setAccessible(true);
		preferences.set(null, null);
		MyPreferences.getPreferences(RuntimeEnvironment.getApplication());
		// Port 0 lets the system pick a free port, so tests never fight over a fixed one.
		server = CloudServer.start(0);
		// The app must point at this server before any screen sends a request.
		MyApplication.getInstance().setServerUrl(server.url());
		// Set up before any activity binds, so bindService reaches a live BluetoothLeService.
		AppRunner.bindServices();
	}

	/** Each test starts on a new phone with Bluetooth on: the app's database helper is a static singleton. */
	@Before
	public void newPhone() throws Exception {
		// Clearing the singleton makes the next use open a database for this test's Application.
		Field instance = DatabaseHelper.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		// Both must hold before the first screen starts.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Back to the SDK stand-in's default locks in range; the test's lock file is deleted. */
	@After
	public void defaultLocks() {
		// clearProperty returns the old value, null when the test set no locks.
		String path = System.clearProperty("sdk.locks");
		if (path != null) {
			new File(path).delete();
		}
	}

	/** The locks the SDK stand-in finds in range from now on: [{sn, mac, rssi, users?, timeouts?}]. */
	protected static void locksInRange(String json) throws Exception {
		File file = File.createTempFile("locks", ".json");
		Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
		// A later call replaces the locks in range, since only the newest path is kept.
		System.setProperty("sdk.locks", file.getPath());
	}

	/** Logs in through LoginActivity as a person would; returns the intent it starts, or null. */
	protected Intent login(String username, String password) throws Exception {
		Activity login = AppRunner.launch(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
		((EditText) login.findViewById(R.id.et_username)).setText(username);
		((EditText) login.findViewById(R.id.et_password)).setText(password);
		login.findViewById(R.id.bt_login).performClick();
		// Null when LoginActivity starts nothing within ten seconds, as after a refused login.
		return AppRunner.nextStarted(10000);
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			// Checked before each idle, so a condition already true returns at once. The last
			// toast shown usually names the app's error.
			assertTrue("timed out; last toast: " + ShadowToast.getTextOfLatestToast(), System.currentTimeMillis() < end);
			idle();
			Thread.sleep(20);
		}
	}

	/** Waits until no thread runs code of that class: a request's worker ends once its answer is shown. */
	protected static void waitForWorkersOf(Class<?> cls) throws InterruptedException {
		// Only frames of the class's nested or anonymous classes match ("Name$"), not the class's
		// own methods.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(thread -> Arrays.toString(thread.getStackTrace()).contains(cls.getName() + "$")));
	}

	protected static void waitForToast(String text) throws InterruptedException {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	protected static void waitForToast(int text) throws InterruptedException {
		waitForToast(RuntimeEnvironment.getApplication().getString(text));
	}

	protected static void tap(Activity activity, int id) {
		// Cleared first, so a later waitForToast sees only what this tap shows.
		ShadowToast.reset();
		activity.findViewById(id).performClick();
		idle();
	}

	protected static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The names the main screen's lock list shows, in order. */
	protected static List<String> lockNames(Activity main) {
		ListView list = (ListView) main.findViewById(R.id.record_list);
		List<String> names = new ArrayList<String>();
		// Rows are built afresh from the adapter, so the names reflect its data now, not the views
		// on screen.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			names.add(((TextView) row.findViewById(R.id.frag_lock_info)).getText().toString());
		}
		return names;
	}

	/** The row of the main screen's lock list that shows that name. */
	protected static View lockRow(Activity main, String name) {
		// With repeated names, the first row that shows the name wins.
		int i = lockNames(main).indexOf(name);
		assertTrue("no lock " + name, i >= 0);
		ListView list = (ListView) main.findViewById(R.id.record_list);
		return list.getAdapter().getView(i, null, list);
	}
}
