package com.synotor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.synotor.app.services.BluetoothLeService;

/** Test helper: follows the activities the app starts, the way the system would. */
public class AppRunner {

	/** Lets bindService reach the app's BluetoothLeService, as the system would. */
	public static void bindServices() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
				Robolectric.setupService(BluetoothLeService.class).onBind(null));
	}

	/** Waits up to timeoutMs (running the main looper) for the next activity the app starts. */
	public static Intent nextStarted(long timeoutMs) throws InterruptedException {
		// The deadline is wall-clock time, not looper time, because the app's requests run on real
		// background threads.
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			// Idling first runs posted work, so a startActivity posted from a background result is
			// recorded before the check.
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null) {
				return next;
			}
			// The short sleep lets worker threads move on. Null means nothing started before the
			// deadline.
			Thread.sleep(20);
		}
		return null;
	}

	/** Creates, starts and resumes the activity that an intent names. */
	public static Activity launch(Intent intent) throws ClassNotFoundException {
		// The intent must name an explicit component, or getComponent() is null here. The cast is
		// not checked at run time.
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// setup() takes the activity through create, start, post-create and resume, then makes it
		// visible.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Launches an intent, then each activity it starts in turn, until none follows; returns the last. */
	public static Activity follow(Intent intent, long timeoutMs) throws Exception {
		Activity last = null;
		while (intent != null) {
			System.out.println("activity: " + intent.getComponent().getShortClassName());
			last = launch(intent);
			// The chain ends only once a full timeoutMs passes with no new start, so each call
			// costs at least that long.
			intent = nextStarted(timeoutMs);
		}
		return last;
	}
}
