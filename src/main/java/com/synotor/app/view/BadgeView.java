package com.synotor.app.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A small round badge laid over a corner of a target view. The first badge of a target puts the
 * target into a frame in its place; a later badge of the same target takes the earlier one's place.
 * Positions: 1 top-left, 2 top-right, 3 bottom-left, 4 bottom-right.
 */
public class BadgeView extends TextView {

	private View target;
	private int position = 2;
	private int margin = 0;

	public BadgeView(Context context, View target) {
		super(context);
		this.target = target;
		int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
				getResources().getDisplayMetrics());
		GradientDrawable background = new GradientDrawable();
		background.setColor(Color.RED);
		// A radius of half the size makes the badge a circle at its minimum size, and a pill when
		// the text is wider.
		background.setCornerRadius(size / 2);
		setBackground(background);
		setMinWidth(size);
		setMinHeight(size);
		setPadding(size / 4, 0, size / 4, 0);
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
		setVisibility(View.GONE);
		// A new badge for a target that already has a frame removes the earlier badges, so a
		// target shows one badge. The loop runs downward so that a removal does not shift the
		// children still to be visited.
		if (target.getParent() instanceof BadgeFrame) {
			ViewGroup frame = (ViewGroup) target.getParent();
			for (int i = frame.getChildCount() - 1; i >= 0; i--) {
				if (frame.getChildAt(i) instanceof BadgeView) {
					frame.removeViewAt(i);
				}
			}
		}
	}

	public void setBadgePosition(int position) {
		this.position = position;
	}

	/** The distance in pixels from the two sides of the corner. */
	public void setBadgeMargin(int margin) {
		this.margin = margin;
	}

	public void show() {
		// The badge is attached only once; later calls just make it visible again.
		if (getParent() == null) {
			attach();
		}
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}

	private void attach() {
		ViewGroup parent = (ViewGroup) target.getParent();
		FrameLayout frame;
		if (parent instanceof BadgeFrame) {
			frame = (FrameLayout) parent;
		} else {
			frame = new BadgeFrame(getContext());
			// The frame takes the target's index and layout params, so the parent places the frame
			// where the target was.
			int index = parent.indexOfChild(target);
			ViewGroup.LayoutParams params = target.getLayoutParams();
			parent.removeView(target);
			frame.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			parent.addView(frame, index, params);
		}
		// Positions 1 and 2 are top and odd positions are left, so 4 gives bottom-right.
		boolean top = position <= 2;
		boolean left = position % 2 == 1;
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, (top ? Gravity.TOP : Gravity.BOTTOM)
						| (left ? Gravity.LEFT : Gravity.RIGHT));
		// The margin goes only on the two sides that meet at the chosen corner.
		params.setMargins(left ? margin : 0, top ? margin : 0, left ? 0 : margin, top ? 0 : margin);
		frame.addView(this, params);
	}

	/** The frame that holds a target and its badges. */
	private static class BadgeFrame extends FrameLayout {
		BadgeFrame(Context context) {
			super(context);
		}
	}
}
