// Stand-in for the video intercom library's native node (com.synotor.app.lib): there is no native
// part to load, so the node is always there and cleaning it up does nothing.
package com.synotor.app.lib;

import android.content.Context;

public class pgLibJNINode {

	public static boolean Initialize(Context context) {
		return true;
	}

	public static void Clean() {
	}
}
