// Stand-in for the wheel picker widget library (kankan.wheel.widget).
package kankan.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class WheelView extends View {

	public WheelView(Context context) {
		super(context);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setViewAdapter(NumericWheelAdapter adapter) {
	}

	public void setCurrentItem(int index) {
	}

	public void setCurrentItem(int index, boolean animated) {
	}

	public int getCurrentItem() {
		return 0;
	}

	public void addChangingListener(OnWheelChangedListener listener) {
	}

	public void setCyclic(boolean cyclic) {
	}

	public void setVisibleItems(int count) {
	}
}
