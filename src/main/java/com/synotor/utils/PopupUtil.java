package com.synotor.utils;

import android.app.Activity;
import android.widget.PopupWindow;

public class PopupUtil {

	public static PopupWindow getPopup(Activity activity) {
		return null;
	}

	public static void setEnable(boolean enable) {
	}
}
