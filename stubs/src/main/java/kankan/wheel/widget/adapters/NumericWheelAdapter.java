// Stands in for the wheel picker widget library: a WheelView row for each number from min to max.
package kankan.wheel.widget.adapters;

import android.content.Context;

public class NumericWheelAdapter extends ArrayWheelAdapter<String> {

	public NumericWheelAdapter(Context context, int min, int max) {
		this(context, min, max, null);
	}

	public NumericWheelAdapter(Context context, int min, int max, String format) {
		super(context, texts(min, max, format));
	}

	private static String[] texts(int min, int max, String format) {
		String[] texts = new String[max - min + 1];
		for (int i = 0; i < texts.length; i++) {
			texts[i] = format == null ? Integer.toString(min + i) : String.format(format, min + i);
		}
		return texts;
	}
}
