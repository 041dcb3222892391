package com.esri.android.map;

import android.content.Context;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Accommodate gestures, including pinch, double tap, pan etc.
 * 
 */
public class MapGestureDetector {
	/**
	 * The Interface OnGestureListener.
	 */
	public interface OnGestureListener {
		/**
		 * On pinch event starts.
		 * 
		 * @param event
		 *            the event
		 * @return true, if successful
		 */
		public boolean onPinchPointersDown(MotionEvent event);
		/**
		 * On pinch event moves.
		 * 
		 * @param event
		 *            the event
		 * @return true, if successful
		 */
		public boolean onPinchPointersMove(MotionEvent event);
		/**
		 * On pinch event ends.
		 * 
		 * @param event
		 *            the event
		 * @return true, if successful
		 */
		public boolean onPinchPointersUp(MotionEvent event);
		/**
		 * On drag event goes.
		 * 
		 * @param from
		 *            the from
		 * @param to
		 *            the to
		 * @return true, if successful
		 */
		public boolean onDragPointerMove(MotionEvent from, MotionEvent to);
		/**
		 * On drag event stops.
		 * 
		 * @param from
		 *            the from
		 * @param to
		 *            the to
		 * @return true, if successful
		 */
		public boolean onDragPointerUp(MotionEvent from, MotionEvent to);
		/**
		 * On double tap event.
		 * 
		 * @param e
		 *            the e
		 * @return true, if successful
		 */
		public boolean onDoubleTap(MotionEvent e);
		/**
		 * On (multi) pointers single tap.
		 * 
		 * @param e
		 *            the e
		 */
		public void onMultiPointersSingleTap(MotionEvent e);
		/**
		 * On single tap event.
		 * 
		 * @param e
		 *            the e
		 * @return true, if successful
		 */
		public boolean onSingleTap(MotionEvent e);
		/**
		 * On long press.
		 * 
		 * @param e
		 *            the e
		 */
		public void onLongPress(MotionEvent e);

	}

	// states to help identify various gestures
	private float lastX, lastY;
	/**
	 * Zeroed again when a pinch ends, so the center test in the ACTION_MOVE branch fails until the
	 * next pointer down.
	 */
	private float pinchX0, pinchY0, pinchX1, pinchY1; // When a pinch gesture
														// start, the latest
														// coordinates of the
														// pointers
	private float pinchCenterX, pinchCenterY; // Center coordinates of the two
												// pointers
	private MotionEvent dragFrom, dragTo; // When drag begins, its a reference
											// of the previous and current
											// position of the pointer; When it
											// ends, its the start and end pos of
											// the whole drag gesture
	private MotionEvent prevEvent;
	/**
	 * Taken from the previous single-pointer up or cancel, and used to judge the next one.
	 */
	private long lastEventTime = 0, lastPressDuration = 0;
	private int tapTimeout;// timeout determining if two adjacent down and up
							// events are a single tap
	private int doubleTapTimeout;// timeout determining if two adjacent down and
									// up events are a double tap
	private int touchSlop;// A squared distance regarded as maximum finger
							// movement for a tap

	boolean pinching = false; // A flag indicating if current gesture is a
								// pinch. A pinch gesture is recoginzed when >=2
								// pointers press down
	boolean dragging = false; // A flag indicating if a drag movement is
								// recognized, only when previous pointer moves
								// 1 position or pressing longer (>50ms) will a
								// drag gesture (or movement) be recoginzed
	boolean touching = false; // A flag to tell if screen is touched

	final OnGestureListener listener;
	/**
	 * True from the second pointer down until the first qualifying move or a pointer up.
	 * onPinchPointersDown is held back until then, so a quick two-finger tap never starts a pinch.
	 */
	private AtomicBoolean pinchDownPending ;
	private MotionEvent pinchDownEvent;
	
	final GestureAdapter gestureAdapter=new GestureAdapter();
	final GestureDetector gestureDetector;
	final Handler handler = new Handler();

	/**
	 * Instantiates a new map gesture detector.
	 * 
	 * @param context
	 *            the context where gestures occur
	 * @param listener
	 *            which receives the callbacks of gestures
	 */
	public MapGestureDetector(Context context, OnGestureListener listener) {
		this.pinchDownPending = new AtomicBoolean(false);
		this.pinchDownEvent = null;
		// The Handler field is created before this body runs and binds to the constructing
		// thread's Looper, so this object must be built on a thread that has one.
		this.gestureDetector = new GestureDetector(context, gestureAdapter,
				handler);
		this.listener = listener;
		initTimeouts(context);
	}

	class GestureAdapter implements GestureDetector.OnDoubleTapListener,
			GestureDetector.OnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			// Only report a long press while a single pointer touches the
			// screen
			if (!pinching && touching)
				listener.onLongPress(e);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {

		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onDoubleTap(MotionEvent event) {
			return listener.onDoubleTap(event);
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return false;
		}

		/**
		 * Called only after the double-tap timeout passes with no second tap, so single taps
		 * arrive late.
		 */
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return listener.onSingleTap(e);
		}

	}

	private void initTimeouts(Context context) {
		tapTimeout = ViewConfiguration.getTapTimeout();
		doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();
		// Compared with squared distances, so 10000 allows 100 px of movement (100 * 100).
		touchSlop = 10000;
	}

	/**
	 * Process a motion event.
	 * 
	 * @param motionEvent
	 *            the motion event
	 * @return true, if successful
	 */
	public boolean onTouchEvent(MotionEvent motionEvent) {
		// A copy, because events are kept in prevEvent, dragFrom, dragTo and pinchDownEvent after
		// this call returns.
		MotionEvent event = MotionEvent.obtain(motionEvent);
		int action = event.getAction();
		boolean flag = false;
		int numPointers = event.getPointerCount();
		// Once pinching is set, single-pointer events are ignored, so lifting one finger of a
		// pinch never turns into a drag.
		if (numPointers > 1) {
			pinching = true;
			flag = onPinchEvent(action, event);
		} else if (numPointers == 1) {
			if (!pinching) {
				flag = onSingleTouchEvent(action, event);
			}
		}
		// Reset the pinch state
		switch (action) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_POINTER_UP:
		// getAction() carries the pointer index, so this case matches only the pointer at index 1
		// lifting. A pointer-up event still counts the leaving pointer, so with two fingers
		// pinching is only cleared by the final ACTION_UP.
		case MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT): //When only one pointer left on the screen, reset the pinch state. 
			if(event.getPointerCount()==1)
				pinching = false;
			break;
		}
		return flag;
	}

	/**
	 * Process motion events where >=2 pointers are pressing on screen.
	 * 
	 * @param type
	 *            the motion event type
	 * @param event
	 *            the event
	 * @return true, if successful
	 */
	private boolean onPinchEvent(int type, MotionEvent event) {
		boolean flag = false;
		// Stops a long press from being reported once a second finger lands.
		touching = false;
		float x0 = event.getX(0);
		float y0 = event.getY(0);
		float x1 = event.getX(1);
		float y1 = event.getY(1);
		switch (type) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN
				| (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT):
			if (event.getPointerCount() > 1) {
				pinchX0 = event.getX(0);
				pinchY0 = event.getY(0);
				pinchX1 = event.getX(1);
				pinchY1 = event.getY(1);
				pinchCenterX = (int) ((pinchX0 + pinchX1) / 2);
				pinchCenterY = (int) ((pinchY0 + pinchY1) / 2);
				// Kept so it can be delivered later, on the first move that passes the test in the
				// ACTION_MOVE branch.
				pinchDownEvent = event;
				pinchDownPending.set(true);
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_POINTER_UP
				| (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT):
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			if (event.getPointerCount() > 1) {
				// A pinch that never started counts as a multi-pointer tap. For that, it must be
				// released within tapTimeout of the first down, with both fingers still within
				// touchSlop of where they landed.
				if(!pinchDownPending.get())
					flag |= listener.onPinchPointersUp(event);
				else if (event.getEventTime() - event.getDownTime() < tapTimeout) {
						if( (pinchX0-x0)*(pinchX0-x0) + (pinchY0-y0)*(pinchY0-y0) < touchSlop
						&& (pinchX1-x1)*(pinchX1-x1) + (pinchY1-y1)*(pinchY1-y1) < touchSlop ) {
					listener.onMultiPointersSingleTap(event);
				}}
				pinchX0 = 0;
				pinchY0 = 0;
				pinchX1 = 0;
				pinchY1 = 0;
				pinchCenterX = 0;
				pinchCenterY = 0;
			}
			pinchDownPending.set(false);
			pinchDownEvent=null;
			break;
		case MotionEvent.ACTION_MOVE:
			float dx0 = pinchX0 - x0;
			float dy0 = pinchY0 - y0;
			float dx1 = pinchX1 - x1;
			float dy1 = pinchY1 - y1;
			if (pinchCenterX > 0 && pinchCenterY > 0
					&& event.getPointerCount() > 1) {
				// The pinch starts once more than 100 ms have passed since the first down, or once
				// either finger has moved more than 100 px (a squared distance of 10000).
				if( (event.getEventTime()-event.getDownTime())>100
					|| dx0 * dx0 + dy0 * dy0 > touchSlop 
					|| dx1 * dx1 + dy1 * dy1 > touchSlop) {
						// getAndSet delivers onPinchPointersDown exactly once per pinch, always
						// before the first onPinchPointersMove.
						if(pinchDownPending.getAndSet(false))
							listener.onPinchPointersDown(pinchDownEvent);
						if(!pinchDownPending.get())
							flag |= listener.onPinchPointersMove(event);
				}
			}
			break;
		}
		return flag;

	}

	/**
	 * Process motion events where 1 pointer is pressing on the screen.
	 * 
	 * @param type
	 *            the motion event type
	 * @param event
	 *            the event
	 * @return true, if successful
	 */
	private boolean onSingleTouchEvent(int type, MotionEvent event) {
		boolean flag = false;
		float x = event.getX();
		float y = event.getY();
		// Measured from the position of the previous up, not from this gesture's down.
		float dx = lastX - x;
		float dy = lastY - y;
		switch (type) {
		case MotionEvent.ACTION_DOWN:
			touching = true;
			dragging = false;
			// Seeding all three references makes the first move drag from the down point.
			prevEvent = event;
			dragFrom = event;
			dragTo = event;
			flag = true;
			break;
		case MotionEvent.ACTION_MOVE:
			dragging = true;
			if (prevEvent == null)
				dragFrom = event;
			else
				dragFrom = prevEvent;
			dragTo = event;
			flag |= listener.onDragPointerMove(dragFrom, dragTo);
			prevEvent = event;
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			final long eventTime = event.getEventTime();
			// If it's a single tap
			if (lastPressDuration < tapTimeout
					&& eventTime - lastEventTime < doubleTapTimeout
					&& dx * dx + dy * dy < touchSlop)
				dragging = false;
			// If it is really a drag, not a surge
			else if (dragging && eventTime - event.getDownTime() > 50) {
				flag |= listener.onDragPointerUp(dragFrom, dragTo);
				dragging = false;
				dragFrom = null;
				dragTo = null;
				prevEvent = null;
			}
			lastEventTime = eventTime;
			lastPressDuration = eventTime - event.getDownTime();
			lastX = x;
			lastY = y;
			break;
		}
		// Every single-pointer event also goes to the platform detector for taps, double taps and
		// long presses; pinch events never do.
		flag |= gestureDetector.onTouchEvent(event);
		return flag;
	}

}
