package com.synotor.app.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.List;

/**
 * Sizes the number columns of a spinner-style TimePicker, so that the hour and minute columns
 * of the rest-time screen stay narrow.
 */
public class UISettingRestTime {

	/** Each number column gets a width of 64dp. */
	public static void resizePicker(TimePicker picker) {
		for (NumberPicker np : findNumberPickers(picker)) {
			// This replaces the layout params, so any earlier margins on the column are lost; call
			// resizePickerDivide afterwards.
			np.setLayoutParams(new LinearLayout.LayoutParams(dp(picker, 64), LinearLayout.LayoutParams.WRAP_CONTENT));
		}
	}

	/** The columns are divided by a gap of 8dp on each side. */
	public static void resizePickerDivide(TimePicker picker) {
		for (NumberPicker np : findNumberPickers(picker)) {
			// This requires margin-capable params, such as the ones resizePicker sets.
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) np.getLayoutParams();
			params.setMargins(dp(picker, 8), 0, dp(picker, 8), 0);
			np.setLayoutParams(params);
		}
	}

	/**
	 * The search is depth-first, so columns come in layout order; the children of a NumberPicker
	 * are not searched.
	 */
	private static List<NumberPicker> findNumberPickers(View view) {
		List<NumberPicker> found = new ArrayList<NumberPicker>();
		if (view instanceof NumberPicker) {
			found.add((NumberPicker) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				found.addAll(findNumberPickers(((ViewGroup) view).getChildAt(i)));
			}
		}
		return found;
	}

	private static int dp(View view, int dp) {
		// The result is truncated: 64dp at density 2.75 gives 176 px, and 8dp at density 1.5 gives
		// 12 px.
		return (int) (dp * view.getResources().getDisplayMetrics().density);
	}
}
