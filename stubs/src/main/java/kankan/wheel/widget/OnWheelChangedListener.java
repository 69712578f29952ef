// Stands in for the wheel picker widget library: told when a WheelView moves to another item.
package kankan.wheel.widget;

public interface OnWheelChangedListener {
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
