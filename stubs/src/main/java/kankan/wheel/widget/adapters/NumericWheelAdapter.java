// Stand-in for the wheel picker widget library (kankan.wheel.widget.adapters).
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class NumericWheelAdapter {

	public NumericWheelAdapter(Context context, int minValue, int maxValue) {
	}

	public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
	}

	public void setTextSize(int textSize) {
	}

	protected void configureTextView(TextView view) {
	}

	public View getItem(int index, View convertView, ViewGroup parent) {
		return null;
	}
}
