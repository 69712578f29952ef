// Stand-in for the video intercom library's native node (com.synotor.app.lib).
package com.synotor.app.lib;

import android.content.Context;

public class pgLibJNINode {

	public static boolean Initialize(Context context) {
		return false;
	}

	public static void Clean() {
	}
}
