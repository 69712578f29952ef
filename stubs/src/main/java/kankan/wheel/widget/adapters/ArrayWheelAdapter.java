// Stand-in for the wheel picker widget library (kankan.wheel.widget.adapters).
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ArrayWheelAdapter<T> {

	public ArrayWheelAdapter(Context context, T[] items) {
	}

	public void setTextSize(int textSize) {
	}

	protected void configureTextView(TextView view) {
	}

	public View getItem(int index, View convertView, ViewGroup parent) {
		return null;
	}
}
