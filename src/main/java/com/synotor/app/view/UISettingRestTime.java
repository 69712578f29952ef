package com.synotor.app.view;

import android.widget.TimePicker;

public class UISettingRestTime {

	public static void resizePicker(TimePicker picker) {
	}

	public static void resizePickerDivide(TimePicker picker) {
	}
}
