/*
 * Shows a route's steps as swipeable pages in a ViewPager, with previous and next buttons that
 * move one page at a time. In right-to-left layouts page positions run opposite to step indexes.
 * toDisplayIndex maps between them, so the listener and setStepIndex work in step indexes while
 * the pager works in positions. Each page selection notifies the listener, updates the buttons and
 * announces the step's distance and instructions for accessibility. The pager and buttons are
 * looked up in onFinishInflate, so setRoute, setStepIndex and refresh need it to have run.
 */
package com.valrorio.meridian.maps.directions;

import android.content.Context;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrorio.meridian.R;
import com.valrorio.meridian.internal.util.UnitLocale;

/**
 * A view that contains controls displaying a list of directions. Move between directions by swiping
 * or clicking the next and previous buttons.
 */
public class DirectionsControl extends FrameLayout implements ViewPager.OnPageChangeListener
{
	/**
	 * An interface definition for a callback to be invoked when the current direction step changes.
	 */
	public interface DirectionsControlListener
	{
		/**
		 * Callback that will be called when the current direction step changes.
		 * @param i The index of the new current step.
		 */
		void onDirectionsStepChanged(int i);
	}

	private DirectionsStepPager stepPager;
	private ImageButton previousButton;
	private ImageButton nextButton;
	/**
	 * Null means the pager has no pages.
	 */
	private Route route;
	private DirectionsControlListener listener;

	public DirectionsControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Adds the layout's children to this view so that onFinishInflate can find the pager and
		// buttons by id.
		LayoutInflater.from(context).inflate(R.layout.mr_directions_control, this);
	}

	private int toDisplayIndex(int i)
	{
		// Mirroring is its own inverse, so the same call turns positions into steps and steps into
		// positions. Example: with 5 steps in RTL, position 0 is step 4 and step 1 is position 3.
		// Without a route, or below API 17, the index is unchanged.
		if (this.route != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			return getLayoutDirection() == LAYOUT_DIRECTION_RTL
					?this.route.getSteps().size() - i - 1
					: i;
		}
		return i;
	}

	/**
	 * Works on pager positions, so in right-to-left layouts the hidden button follows the page at
	 * each end. Without a route the next button is hidden too.
	 */
	private void updateButtons()
	{
		int i = this.stepPager.getCurrentItem();
		this.previousButton.setVisibility(i == 0 ? View.INVISIBLE : View.VISIBLE);
		this.nextButton.setVisibility(this.route == null || i == this.route.getSteps().size() - 1
				? View.INVISIBLE : View.VISIBLE);
	}

	public DirectionsControlListener getListener()
	{
		return listener;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		stepPager = (DirectionsStepPager)findViewById(R.id.mr_view_pager);
		stepPager.setAdapter(new DirectionsPagerAdapter());
		stepPager.setOnPageChangeListener(this);
		previousButton = (ImageButton)findViewById(R.id.mr_previous_step);
		nextButton = (ImageButton)findViewById(R.id.mr_next_step);
		View.OnClickListener l = new OnClickListener() {
			@Override
			public void onClick(View view)
			{
				int i = stepPager.getCurrentItem();
				if (view.equals(previousButton)) {
					// The buttons are made invisible at the ends, so clicks only come while a
					// neighboring page exists.
					stepPager.setCurrentItem(i - 1);
					return;
				}
				if (view.equals(nextButton)) {
					stepPager.setCurrentItem(i + 1);
					return;
				}
			}
		};
		previousButton.setOnClickListener(l);
		nextButton.setOnClickListener(l);
	}

	public void onPageScrollStateChanged(int state)
	{
	}

	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
	}

	public void onPageSelected(int position)
	{
		if (this.listener != null) {
			// The listener gets the step index, not the pager position.
			this.listener.onDirectionsStepChanged(toDisplayIndex(position));
		}
		updateButtons();

		RouteStep step = route.getSteps().get(toDisplayIndex(position));
		String distanceStr;
		// Non-metric locales convert the meter distance and use the feet string; metric shows the
		// raw meters.
		if(UnitLocale.getDefault() != UnitLocale.Metric) {
			double stepDistance = UnitLocale.metersToDefaultDistanceMeasure(step.getUpdatingDistance());
			distanceStr = String.format(getContext().getString(R.string.mr_distance_display_feet),
					stepDistance);
		} else {
			float stepDistance = step.getUpdatingDistance();
			distanceStr = String.format(getContext().getString(R.string.mr_distance_display_meter),
					stepDistance);
		}
		// Read out as one message, distance first, then the instruction text.
		String announcement = distanceStr + " " + step.getInstructions();

		stepPager.announceForAccessibility(announcement);
	}

	public void refresh() {
		DirectionsPagerAdapter adapter = (DirectionsPagerAdapter) this.stepPager.getAdapter();
		// Because getItemPosition returns POSITION_NONE, this rebuilds every page, so changed step
		// distances and text appear.
		adapter.notifyDataSetChanged();
	}

	/**
	 * Set the listener to be called when the current direction step changes.
	 *
	 * @param listener The listener to be called.
	 */
	public void setListener(DirectionsControlListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Set the route. The directions in this route will be shown in this view.
	 *
	 * @param route The route.
	 */
	public void setRoute(Route route)
	{
		// Compared by reference: passing the same route object again does nothing, so changes
		// inside it need refresh().
		if (route != this.route) {
			this.route = route;
			((DirectionsPagerAdapter) this.stepPager.getAdapter()).notifyDataSetChanged();
			updateButtons();
		}
	}

	/**
	 * Set the current direction step.
	 * @param stepIndex The index of the new step.
	 */
	public void setStepIndex(int stepIndex)
	{
		// Turns the step index into a pager position, which differs in right-to-left layouts.
		this.stepPager.setCurrentItem(toDisplayIndex(stepIndex));
	}

	private class DirectionsPagerAdapter extends PagerAdapter
	{
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			container.removeView((View)object);
		}

		public int getCount()
		{
			// No route means no pages, so instantiateItem is never asked for a step.
			return DirectionsControl.this.route != null ?
					DirectionsControl.this.route.getSteps().size() : 0;
		}

		/**
		 * Every page is destroyed and rebuilt on notifyDataSetChanged, so refresh() and setRoute()
		 * show fresh distances and text.
		 */
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		public Object instantiateItem(ViewGroup container, int position)
		{
			ViewGroup root = (ViewGroup)LayoutInflater.from(DirectionsControl.this.getContext())
					.inflate(R.layout.mr_directions_slide, null);
			// The tag uses the pager position, which in right-to-left layouts differs from the
			// step index shown.
			root.setTag("step" + position);
			RouteStep step = DirectionsControl.this.route.getSteps().get(toDisplayIndex(position));
			TextView distance = (TextView)root.findViewById(R.id.mr_step_distance);
			String distanceStr;
			if(UnitLocale.getDefault() != UnitLocale.Metric) {
				double stepDistance = UnitLocale.metersToDefaultDistanceMeasure(step.getUpdatingDistance());
				distanceStr = String.format(getContext().getString(R.string.mr_distance_display_feet),
						stepDistance);
			} else {
				float stepDistance = step.getUpdatingDistance();
				distanceStr = String.format(getContext().getString(R.string.mr_distance_display_meter),
						stepDistance);
			}

			distance.setText(distanceStr);
			((TextView)root.findViewById(R.id.mr_step_instructions)).setText(step.getInstructions());
			String icon = step.getIcon();
			int iconResId;
			// A known icon name picks the arrow; any other name falls back to the straight arrow.
			if(icon != null) {
				if (icon.equals("DirectionArrowRightSoft")) {
					iconResId = R.drawable.mr_ic_directions_right_soft;
				} else if (icon.equals("DirectionArrowRight")) {
					iconResId = R.drawable.mr_ic_directions_right;
				} else if(icon.equals("DirectionArrowRightHard")) {
					iconResId = R.drawable.mr_ic_directions_right_hard;
				} else if(icon.equals("DirectionArrowLeftHard")) {
					iconResId = R.drawable.mr_ic_directions_left_hard;
				} else if(icon.equals("DirectionArrowLeftSoft")) {
					iconResId = R.drawable.mr_ic_directions_left_soft;
				} else if(icon.equals("DirectionArrowLeft")) {
					iconResId = R.drawable.mr_ic_directions_left;
				} else if(icon.equals("DirectionsArrived")) {
					iconResId = R.drawable.mr_ic_directions_arrived;
				} else if(icon.equals("DirectionArrowStraight")) {
					iconResId = R.drawable.mr_ic_directions_straight;
				} else {
					iconResId = R.drawable.mr_ic_directions_straight;
				}
			} else {
				// With no icon, the arrow comes from an exact match on the instruction text, again
				// defaulting to straight; this path needs the instructions to be non-null.
				String instructions = step.getInstructions();
				if (instructions.equals("Slight Right")) {
					iconResId = R.drawable.mr_ic_directions_right_soft;
				} else if (instructions.equals("Turn Right")) {
					iconResId = R.drawable.mr_ic_directions_right;
				} else if(instructions.equals("Sharp Right")) {
					iconResId = R.drawable.mr_ic_directions_right_hard;
				} else if(instructions.equals("Sharp Left")) {
					iconResId = R.drawable.mr_ic_directions_left_hard;
				} else if(instructions.equals("Slight Left")) {
					iconResId = R.drawable.mr_ic_directions_left_soft;
				} else if(instructions.equals("Turn Left")) {
					iconResId = R.drawable.mr_ic_directions_left;
				} else if (instructions.equals("Arrive at Your Destination")) {
					iconResId = R.drawable.mr_ic_directions_arrived;
				} else {
					iconResId = R.drawable.mr_ic_directions_straight;
				}
			}
			((ImageView)root.findViewById(R.id.mr_step_icon)).setImageDrawable(DirectionsControl.this.getResources().getDrawable(iconResId));
			container.addView(root);
			return root;
		}

		public boolean isViewFromObject(View view, Object object)
		{
			// instantiateItem returns the page view itself, so identity matches a page to its
			// view.
			return view == object;
		}
	}
}
