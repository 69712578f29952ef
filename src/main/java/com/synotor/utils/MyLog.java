package com.synotor.utils;

import android.util.Log;

/**
 * App-wide logging under one tag. Assert never throws: a false condition is only logged, with the
 * stack trace of the caller.
 */
public class MyLog {

	private static final String TAG = "MobileAccess";

	public static void debug(String msg) {
		// A null message is logged as the text "null".
		Log.d(TAG, String.valueOf(msg));
	}

	public static void Assert(boolean condition) {
		if (!condition) {
			// The Throwable records the caller's stack and is never thrown.
			Log.e(TAG, "assertion failed", new Throwable());
		}
	}
}
