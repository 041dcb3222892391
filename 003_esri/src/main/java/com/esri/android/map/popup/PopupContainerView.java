package com.esri.android.map.popup;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * View that displays the {@link Popup}s managed by a {@link PopupContainer}
 * and lets the user swipe between them.
 */
public class PopupContainerView extends LinearLayout {

	PopupViewPager pager = null;

	PopupContainerView(Context context,
			InternalPageChangeListener onPageChangeListener) {
		super(context);
		setBackgroundColor(Color.BLACK);
		setOrientation(VERTICAL);
		pager = new PopupViewPager(context, onPageChangeListener);
		// A weight of 1 lets the pager take the remaining height of the vertical layout.
		addView(pager, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1));
	}

	/**
	 * Enables the swiping between the popups.
	 */
	public void enableSwipe() {
		pager.setSwipeEnabled(true);
	}

	/**
	 * Disables swiping between the popups.
	 */
	public void disableSwipe() {
		pager.setSwipeEnabled(false);
	}

	/**
	 * Makes the popup with the specified index the current popup.
	 * 
	 * @param popupIndex
	 *            Index of the popup
	 * @param smoothScroll
	 *            true to enable smooth scrolling, otherwise false
	 */
	public void setCurrentPopup(final int popupIndex,
			final boolean smoothScroll) {
		pager.setCurrentItem(popupIndex, smoothScroll);
	}

	/**
	 * Gets the index of the current popup. The first popup added should have
	 * index = 0
	 * 
	 * @return index of current popup
	 */
	public int getCurrentPopupIndex() {
		return pager.getCurrentItem();
	}

	/**
	 * Gets the number of popups managed by this container.
	 * 
	 * @return number of popups managed by this container.
	 */
	public int getPopupCount() {
		return pager.getAdapter().getCount();
	}

	/**
	 * On page change listener. {@link ViewPager.OnPageChangeListener}. Can be
	 * used to listen to when the popup changes.
	 * 
	 * @param onPageChangeListener
	 *            {@link ViewPager.OnPageChangeListener} to be added.
	 */
	public void setOnPageChangelistener(
			ViewPager.OnPageChangeListener onPageChangeListener) {
		pager.setOnPageChangeListener(onPageChangeListener);
	}

	class PopupViewPager extends ViewPager {

		private boolean swipeEnabled = true;
		private InternalPageChangeListener internalListener;

		public PopupViewPager(Context context,
				InternalPageChangeListener onPageChangeListener) {
			super(context);
			this.internalListener = onPageChangeListener;
			// Uses the ViewPager method directly. The override below would only store the listener
			// as its own delegate, so the real registration must bypass it.
			super.setOnPageChangeListener(this.internalListener);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// With swiping off, touches are neither consumed nor intercepted, so child views still
			// receive them.
			return swipeEnabled ? super.onTouchEvent(event) : false;
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent event) {
			return swipeEnabled ? super.onInterceptTouchEvent(event) : false;
		}

		public void setSwipeEnabled(boolean swipeEnabled) {
			this.swipeEnabled = swipeEnabled;
		}

		/**
		 * A public listener becomes the delegate and replaces the previous one. The internal
		 * listener stays registered, so the container keeps tracking the current index.
		 */
		@Override
		public void setOnPageChangeListener(
				ViewPager.OnPageChangeListener onPageChangeListener) {
			this.internalListener.setDelegate(onPageChangeListener);
		}

	}

	/**
	 * Forwards every page event to the delegate when one is set. Subclasses add their own handling
	 * in onPageSelected.
	 */
	abstract static class InternalPageChangeListener implements
			ViewPager.OnPageChangeListener {
		ViewPager.OnPageChangeListener delegate;

		@Override
		public void onPageSelected(int position) {
			if (delegate != null) {
				delegate.onPageSelected(position);
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			if (delegate != null) {
				delegate.onPageScrolled(position, positionOffset,
						positionOffsetPixels);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (delegate != null) {
				delegate.onPageScrollStateChanged(state);
			}
		}

		/**
		 * Sets the listener that page events are forwarded to.
		 * 
		 * @param onPageChangeListener
		 *            the listener to forward to
		 */
		void setDelegate(ViewPager.OnPageChangeListener onPageChangeListener) {
			delegate = onPageChangeListener;
		}
	}
}
