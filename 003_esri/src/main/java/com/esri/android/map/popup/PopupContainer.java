package com.esri.android.map.popup;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.esri.android.map.MapView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * PopupContainer manages the {@link Popup} objects to display in the
 * {@link PopupContainerView}. PopupContainer is bound to a single
 * {@link PopupContainerView}. Call
 * {@link PopupContainer#getPopupContainerView()} to get the
 * PopupContainerView.
 */
public class PopupContainer {

	/**
	 * Listener to get notified for all the events that can take place on popup
	 * container.
	 */
	public interface PopupContainerListener {

		/**
		 * A {@link Popup} is added.
		 * 
		 * @param popup
		 *            Added {@link Popup}
		 */
		public void onPopupAdded(Popup popup);

		/**
		 * A {@link Popup} is removed.
		 * 
		 * @param popup
		 *            Removed {@link Popup}
		 */
		public void onPopupRemoved(Popup popup);

		/**
		 * Current {@link Popup} is changed.
		 * 
		 * @param newPopupIndex
		 *            Index of new {@link Popup}
		 * @param oldPopupIndex
		 *            Index of old {@link Popup}
		 */
		public void onCurrentPopupChanged(int newPopupIndex, int oldPopupIndex);

		/**
		 * All the {@link Popup} are removed.
		 */
		public void onAllPopupsRemoved();

	}

	/**
	 * Popups are kept in insertion order, and the list index is the pager position.
	 */
	private class PopupPagerAdapter extends PagerAdapter {
		private ArrayList<Popup> popups;
		private HashMap<Object, Popup> pages = new HashMap<Object, Popup>();

		public PopupPagerAdapter() {
			popups = new ArrayList<Popup>();
		}

		public void addPopup2(Popup popup) {
			popups.add(popup);
		}

		public void removePopup2(Popup popup) {
			popups.remove(popup);
		}

		public Popup getPopup(int i) {
			// An index at or past the end gives null; a negative index is not guarded.
			if (i >= popups.size()) {
				return null;
			}
			return popups.get(i);
		}

		public void clearPopups2() {
			popups.clear();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
			// The view is detached first, then the popup that supplied it is destroyed.
			Popup popup = pages.remove(object);
			if (popup != null) {
				popup.destroyView();
			}
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Returns null for a position past the end of the list.
			if (position >= popups.size()) {
				return null;
			}
			Popup popup = popups.get(position);
			PopupView popupView = popup.getPopupView();
			container.addView(popupView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			// The PopupView itself is the page key, which isViewFromObject matches by identity.
			pages.put(popupView, popup);
			return popupView;
		}

		@Override
		public int getCount() {
			return popups.size();
		}

		@Override
		public int getItemPosition(Object object) {
			int index = popups.indexOf(pages.get(object));
			return index >= 0 ? index : POSITION_NONE;
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			{
				PopupView v = (PopupView) obj;
				return v == view;
			}
		}

	}

	private PopupPagerAdapter adapter;
	PopupContainerView containerView;
	ViewPager.OnPageChangeListener pageChangeListener;

	/**
	 * Page-selected events update this, and removing or clearing popups resyncs it with the
	 * pager.
	 */
	int currentIndex = 0;

	/**
	 * Creates a PopupContainer bound to the MapView.
	 * 
	 * @param mapView
	 *            MapView control which will display the popups managed by this
	 *            PopupContainer.
	 */
	public PopupContainer(MapView mapView) {

		// Must be set before the container view is built, because that constructor uses it.
		this.context = mapView.getContext();

		PopupContainerView.InternalPageChangeListener onPageChangeListener = new PopupContainerView.InternalPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				int oldIndex = currentIndex;
				currentIndex = position;
				for (PopupContainerListener l : listeners) {
					l.onCurrentPopupChanged(position, oldIndex);
				}
				// Passes the event on to any listener set through setOnPageChangelistener.
				super.onPageSelected(position);
			}

		};

		containerView = new PopupContainerView(context, onPageChangeListener);

		adapter = new PopupPagerAdapter();
		containerView.pager.setAdapter(adapter);
	}

	/**
	 * Gets the PopupContainerView to be shown on MapView.
	 * 
	 * @return the PopupContainerView
	 */
	public PopupContainerView getPopupContainerView() {
		return containerView;
	}

	/**
	 * Iterated on the UI thread. Adding or removing listeners from inside a callback makes the
	 * iterator throw ConcurrentModificationException.
	 */
	private ArrayList<PopupContainerListener> listeners = new ArrayList<PopupContainer.PopupContainerListener>();
	private Context context;

	private void runOnUi(Runnable r) {
		Context c = context;
		while (c instanceof ContextWrapper && !(c instanceof Activity)) {
			c = ((ContextWrapper) c).getBaseContext();
		}
		if (c instanceof Activity) {
			((Activity) c).runOnUiThread(r);
		} else {
			r.run();
		}
	}

	/**
	 * Adds a popup to the container. If this method is called from a
	 * non-Activity then the caller will be responsible to manually sync up
	 * calls to this method and call the method on UI thread
	 * 
	 * @param popup
	 *            the popup to add to the container
	 */
	public void addPopup(final Popup popup) {
		if (popup == null) {
			return;
		}
		// The work runs on the UI thread of the Activity behind the context, at once if already
		// there, else queued. Without an Activity it runs directly on the calling thread.
		runOnUi(new Runnable() {

			@Override
			public void run() {
				// The list changes first, then listeners are told, then the pager refreshes.
				// Listeners thus see the new count before any page exists.
				adapter.addPopup2(popup);
				if (!listeners.isEmpty()) {
					for (Iterator<PopupContainerListener> iterator = listeners
							.iterator(); iterator.hasNext();) {
						PopupContainerListener popupContainerListener = iterator
								.next();
						popupContainerListener.onPopupAdded(popup);
					}
				}
				adapter.notifyDataSetChanged();
				// Swiping turns off while the popup is in edit mode. It is installed after the
				// add, so a popup already in edit mode keeps swiping enabled until its mode
				// next changes.
				popup.setInternalPopupListener(new Popup.InternalPopupListener() {

					@Override
					public void onChangedEditMode(boolean isEditMode) {
						containerView.pager.setSwipeEnabled(!isEditMode);
					}
				});
			}
		});
	}

	/**
	 * Removes popup from the container. If this method is called from a
	 * non-Activity then the caller will be responsible to manually sync up
	 * calls to this method and call the method on UI thread
	 * 
	 * @param popup
	 *            the popup to remove from the container
	 */
	public void removePopup(final Popup popup) {
		if (popup == null) {
			return;
		}
		runOnUi(new Runnable() {

			@Override
			public void run() {
				// Removes the first equal entry. Listeners are notified even when the popup
				// was not in the list.
				adapter.removePopup2(popup);
				if (!listeners.isEmpty()) {
					for (Iterator<PopupContainerListener> iterator = listeners
							.iterator(); iterator.hasNext();) {
						PopupContainerListener popupContainerListener = iterator
								.next();
						popupContainerListener.onPopupRemoved(popup);
					}
				}
				adapter.notifyDataSetChanged();
				currentIndex = containerView.pager.getCurrentItem();
			}
		});
	}

	/**
	 * Removes all the popups from the container. If this method is called from
	 * a non-Activity then the caller will be responsible to manually sync up
	 * calls to this method and call the method on UI thread
	 */
	public void clearPopups() {
		runOnUi(new Runnable() {

			@Override
			public void run() {
				adapter.clearPopups2();
				if (!listeners.isEmpty()) {
					for (Iterator<PopupContainerListener> iterator = listeners
							.iterator(); iterator.hasNext();) {
						PopupContainerListener popupContainerListener = iterator
								.next();
						popupContainerListener.onAllPopupsRemoved();
					}
				}
				adapter.notifyDataSetChanged();
				currentIndex = 0;
			}
		});
	}

	/**
	 * Gets the current popup.
	 * 
	 * @return current popup, or null if there is none
	 */
	public Popup getCurrentPopup() {
		return adapter.getPopup(currentIndex);
	}

	/**
	 * Makes the popup with the given index as current popup. This method should
	 * only make any difference if a popup is shown on MapView otherwise nothing
	 * should happen. If smoothScroll is set to false, the selected popup will
	 * be shown directly and no animation will be shown for scrolling, otherwise
	 * If smoothScroll is set to true, only smooth scrolling animation will be
	 * shown for selecting current popup.
	 * 
	 * @param popupIndex
	 *            Index of the popup. ( the first popup added should have index
	 *            = 0)
	 * @param smoothScroll
	 *            true to enable smooth scrolling, otherwise false
	 */
	public void setCurrentPopup(final int popupIndex,
			final boolean smoothScroll) {
		// currentIndex is not changed here; it follows later through the page-selected callback.
		runOnUi(new Runnable() {

			@Override
			public void run() {
				containerView.setCurrentPopup(popupIndex, smoothScroll);
			}
		});
	}

	/**
	 * Gets the index of the current popup. The first popup added should have
	 * index = 0
	 * 
	 * @return index of current popup
	 */
	public int getCurrentPopupIndex() {
		return currentIndex;
	}

	/**
	 * Gets the number of popups managed by this container.
	 * 
	 * @return number of popups managed by this container.
	 */
	public int getPopupCount() {
		return adapter.getCount();
	}

	/**
	 * Adds popup container listeners which will listen for all possible events
	 * occurring on popup container.
	 * 
	 * @param l
	 *            Listener to be added
	 */
	public void addPopupContainerListeners(PopupContainerListener l) {
		// Null is ignored. Duplicates are kept and are notified once per entry.
		if (l != null) {
			listeners.add(l);
		}
	}

	/**
	 * Removes the attached listener from the popup container.
	 * 
	 * @param l
	 *            Listener to be removed
	 */
	public void removePopupContainerListeners(PopupContainerListener l) {
		listeners.remove(l);
	}

	/**
	 * Removes all the attached listeners.
	 */
	public void removeAllPopContainerListeners() {
		listeners.clear();
	}

}
