package com.synotor.utils;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.sydelix.mobile.R;

/**
 * The popup under the top-right button: add a device, scan a code, video intercom. Its items call
 * the activity's click(View) through android:onClick, so the layout is inflated with the activity.
 */
public class PopupUtil {

	/**
	 * Only the layout of the most recently built popup is kept, and setEnable acts on that one.
	 */
	private static View layout;

	public static PopupWindow getPopup(Activity activity) {
		layout = LayoutInflater.from(activity).inflate(R.layout.menu_popup, null);
		// The popup is focusable, so it takes key events such as back.
		PopupWindow popup = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// a background lets a touch outside the popup close it
		popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popup.setOutsideTouchable(true);
		return popup;
	}

	/** Enables or disables the items of the last popup built. */
	public static void setEnable(boolean enable) {
		if (layout == null) {
			return;
		}
		for (int id : new int[] { R.id.add_dev, R.id.scan_dev, R.id.video_dev }) {
			// Each of these ids must exist in menu_popup, or findViewById returns null here.
			layout.findViewById(id).setEnabled(enable);
		}
	}
}
