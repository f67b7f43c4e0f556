/*
 * Sizes the pager's height to its current page: the child tagged "step" plus the current item
 * index is measured, and that height becomes the pager's exact height.
 */
package com.valrorio.meridian.maps.directions;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class DirectionsStepPager extends ViewPager {
	public DirectionsStepPager(Context context) {
		super(context);
	}

	public DirectionsStepPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		View step = findViewWithTag("step" + getCurrentItem());
		if (step != null) {
			// An unspecified height lets the page report its natural height; if no tagged page is
			// found, the incoming spec passes through unchanged.
			step.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(step.getMeasuredHeight(), MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
