// Stands in for the wheel picker widget library: a column of rows around the current item, turned by dragging.
package kankan.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class WheelView extends LinearLayout {

	private ArrayWheelAdapter<?> adapter;
	private int current;
	private int visibleItems = 5;
	private boolean cyclic;
	private float dragY;
	private final List<OnWheelChangedListener> listeners = new ArrayList<OnWheelChangedListener>();

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setViewAdapter(ArrayWheelAdapter<?> adapter) {
		this.adapter = adapter;
		refresh();
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		refresh();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		refresh();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		listeners.add(listener);
	}

	public int getCurrentItem() {
		return current;
	}

	public void setCurrentItem(int index) {
		int count = count();
		if (count == 0) {
			return;
		}
		if (cyclic) {
			index = (index % count + count) % count;
		} else if (index < 0 || index >= count) {
			return;
		}
		if (index != current) {
			int old = current;
			current = index;
			refresh();
			for (OnWheelChangedListener listener : listeners) {
				listener.onChanged(this, old, current);
			}
		}
	}

	/** The wheel does not animate, so the item is shown at once either way. */
	public void setCurrentItem(int index, boolean animated) {
		setCurrentItem(index);
	}

	/**
	 * Unlike the library's wheel, which scrolls smoothly and can fling, this stub jumps a whole
	 * item for each row height dragged and has no fling; a 250-pixel wheel showing 5 rows moves
	 * one item per 50 pixels.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			dragY = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			int rowHeight = getHeight() / visibleItems;
			int rows = rowHeight > 0 ? (int) ((dragY - event.getY()) / rowHeight) : 0;
			if (rows != 0) {
				dragY -= rows * rowHeight;
				int target = current + rows;
				setCurrentItem(cyclic ? target : Math.max(0, Math.min(count() - 1, target)));
			}
		}
		return true;
	}

	private int count() {
		return adapter == null ? 0 : adapter.getCount();
	}

	/** Fills one row per visible item, the current item in the middle row on a grey band. */
	private void refresh() {
		int count = count();
		for (int row = 0; row < visibleItems; row++) {
			int index = current - visibleItems / 2 + row;
			if (cyclic && count > 0) {
				index = (index % count + count) % count;
			}
			View old = row < getChildCount() ? getChildAt(row) : null;
			View view = index >= 0 && index < count ? adapter.getItem(index, old, this) : new View(getContext());
			view.setBackgroundColor(row == visibleItems / 2 ? 0xFFE6E6E6 : 0);
			if (view != old) {
				if (old != null) {
					removeViewAt(row);
				}
				addView(view, row, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
			}
		}
		while (getChildCount() > visibleItems) {
			removeViewAt(getChildCount() - 1);
		}
	}
}
