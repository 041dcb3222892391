package com.esri.android.map;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

/**
 * Recognizes a variety of gestures in ArcGIS Maps including drag, pinch, etc.
 * 
 */
public class MapOnTouchListener implements View.OnTouchListener,
		MapGestureDetector.OnGestureListener {
	final MapGestureDetector gestureDetector;
	final MapView mapView;

	/**
	 * NaN means no baseline yet. In that state computeScaleFactor returns 1 and
	 * computeRotationDelta returns 0.
	 */
	private float lastSpan = Float.NaN;
	private double lastAngle = Double.NaN;
	private boolean calloutShowing = false;

	private boolean pinchClassified = false;
	private boolean pinchAxisLocked = false;

	private float lastX0 = Float.NaN;
	private float lastY0 = Float.NaN;
	private float lastX1, lastY1;
	private double lastRadians = Double.NaN;
	double angle;

	/**
	 * Compared with direction angles folded into the range 0 to 180 degrees.
	 */
	public static int PINCH_ZOOM_TOLERANECE_INDEGREE = 60; // Degree limit for
															// pinch-zoom
	public static int SENSITIVITY_TOLERANCE_INPIXEL = 5; // Pixel limit for
															// pinch-zoom

	public MapOnTouchListener(Context context, MapView mapView) {
		this.gestureDetector = new MapGestureDetector(context, this);
		this.mapView = mapView;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	@Override
	public boolean onDragPointerMove(MotionEvent from, MotionEvent to) {
		mapView.panByPointerMove(from.getX(), from.getY(), to.getX(),to.getY());
		return true;
	}

	@Override
	public boolean onDragPointerUp(MotionEvent from, MotionEvent to) {
		mapView.onTouchUp(from, to);
		return true;
	}

	@Override
	public boolean onPinchPointersDown(MotionEvent event) {
		// Hidden for the whole pinch and shown again in onPinchPointersUp.
		if (mapView.getCallout().isShowing()) {
			mapView.getCallout().hide();
			calloutShowing = true;
		}

		float fromx = event.getX(0);
		float fromy = event.getY(0);
		float tox = event.getX(1);
		float toy = event.getY(1);
		mapView.onPointersDown(fromx, fromy, tox, toy);
		lastAngle = Double.NaN;
		lastSpan = Float.NaN;

		lastX0 = event.getX(0);
		lastY0 = event.getY(0);
		lastX1 = event.getX(1);
		lastY1 = event.getY(1);
		lastRadians = Math.atan2((lastY1 - lastY0), (lastX1 - lastX0));
		pinchClassified = false;

		angle = Math.toDegrees(lastRadians);
		lastAngle = angle; // Initialize last angle
		lastSpan = (float) Math.sqrt((lastY1 - lastY0) * (lastY1 - lastY0)
				+ (lastX1 - lastX0) * (lastX1 - lastX0));// Initial last span
		return true;
	}

	@Override
	public boolean onPinchPointersMove(MotionEvent to) {
		// Get the two pinch fingers' current positions
		float fromx0 = to.getX(0);
		float fromy0 = to.getY(0);
		float fromx1 = to.getX(1);
		float fromy1 = to.getY(1);

		// Until a move of at least SENSITIVITY_TOLERANCE_INPIXEL is seen, the baseline angle and
		// span are refreshed instead of zooming. The first scale factor is then relative to the
		// latest positions.
		if (!pinchClassified) {
			pinchAxisLocked = detectPinchAxis(fromx0, fromy0, fromx1, fromy1);
		}

		// Remember the positions for the next pinch move
		lastX0 = fromx0;
		lastY0 = fromy0;
		lastX1 = fromx1;
		lastY1 = fromy1;

		if (pinchClassified) {
			double newAngle = 0.0;
			// When locked, rotation stays 0 and the map is told not to rotate.
			if (!pinchAxisLocked) { // If on screen pinch event is not locked,
									// create a rotation delta between two pinch
									// points.
				newAngle = computeRotationDelta(fromx0, fromy0, fromx1, fromy1);
			}

			// Compute the zooming factor
			float span = computeScaleFactor(fromx0, fromy0, fromx1, fromy1);

			// Call MapView to update viewport or target graphics on screen
			mapView.onPinchMove(fromx0, fromy0, fromx1, fromy1, span,
					newAngle, !pinchAxisLocked);
		} else {
			angle = Math.toDegrees(Math.atan2((lastY1 - lastY0),
					(lastX1 - lastX0)));
			lastAngle = angle; // Initialize last angle
			lastSpan = (float) Math.sqrt((lastY1 - lastY0) * (lastY1 - lastY0)
					+ (lastX1 - lastX0) * (lastX1 - lastX0));// Initial last
																// span
		}

		return true;
	}

	/**
	 * This function locks pinch to one axis based on tolerance degrees
	 */
	private boolean detectPinchAxis(float x0, float y0, float x1, float y1) {
		// Truncated to int, so movement under 1 px counts as 0 in the edge cases below.
		int disX0 = (int) Math.sqrt((y0 - lastY0) * (y0 - lastY0)
				+ (x0 - lastX0) * (x0 - lastX0)), disX1 = (int) Math
				.sqrt((y1 - lastY1) * (y1 - lastY1) + (x1 - lastX1)
						* (x1 - lastX1));
		if (disX0 < SENSITIVITY_TOLERANCE_INPIXEL
				&& disX1 < SENSITIVITY_TOLERANCE_INPIXEL) {
			return false;
		}

		/*
		 * Detect angle/direction of each pinch fingers. If they move in
		 * opposite direction, there is no pinch and we unlock both axis. If
		 * they move in same direction, we check if they move to same axis.
		 */
		double anglePinchA;
		anglePinchA = Math.toDegrees(Math.atan2(y0 - lastY0, x0 - lastX0));
		// Folds atan2's range of -180 to 180 into 0 to 180, so opposite directions along one line
		// compare equal. For example, -90 becomes 90.
		anglePinchA = anglePinchA < 0 ? 180 + anglePinchA : anglePinchA;
		double anglePinchB;
		anglePinchB = Math.toDegrees(Math.atan2(y1 - lastY1, x1 - lastX1));
		anglePinchB = anglePinchB < 0 ? 180 + anglePinchB : anglePinchB;
		this.angle = this.angle < 0 ? 180 + this.angle : this.angle;

		// An edge case....when one pinch point goes to one axis, then lock the
		// other axis
		if (disX0 == 0
				&& (Math.abs(anglePinchB - this.angle) < PINCH_ZOOM_TOLERANECE_INDEGREE)) {
			pinchClassified = true;
			return true;
		} else if (disX1 == 0
				&& (Math.abs(anglePinchA - this.angle) < PINCH_ZOOM_TOLERANECE_INDEGREE)) {
			pinchClassified = true;
			return true;
		}
		// Both fingers moving along the line that joins them counts as a pure zoom. Either branch
		// sets pinchClassified, so each pinch is classified once.
		if ((Math.abs(anglePinchB - this.angle) < PINCH_ZOOM_TOLERANECE_INDEGREE)
				&& (Math.abs(anglePinchA - this.angle) < PINCH_ZOOM_TOLERANECE_INDEGREE)) {
			pinchClassified = true;
			return true;
		}
		pinchClassified = true;
		return false;
	}

	private double computeRotationDelta(float fromx0, float fromy0,
			float fromx1, float fromy1) {

		// Compute the degree between two fingers, and return its change since
		// the last pinch move
		double radians = Math.atan2((fromy1 - fromy0), (fromx1 - fromx0));
		double newAngle = Math.toDegrees(radians);
		// For example, last 30 and new 40 gives -10.
		double delta = !Double.isNaN(lastAngle) ? (lastAngle - newAngle) : 0;
		lastAngle = newAngle;
		return delta;
	}

	private float computeScaleFactor(float fromx0, float fromy0, float fromx1,
			float fromy1) {

		// Compute the span between two fingers, and use it to determine the
		// zooming factor
		float span = (float) Math.sqrt((Math.abs(fromx1 - fromx0) * (Math
				.abs(fromx1 - fromx0)))
				+ (Math.abs(fromy1 - fromy0) * (Math.abs(fromy1 - fromy0))));
		// A per-move ratio, not cumulative. For example, a span of 200 after 100 gives 2.0.
		float currentScale = !Float.isNaN(lastSpan) ? span / lastSpan : 1;
		lastSpan = span;

		return currentScale;
	}

	@Override
	public boolean onPinchPointersUp(MotionEvent event) {
		float x0 = event.getX(0);
		float y0 = event.getY(0);
		float x1 = event.getX(1);
		float y1 = event.getY(1);
		// Relative to the span of the last move only.
		float span = computeScaleFactor(x0, y0, x1, y1);
		mapView.onPointersUp(x0, y0, x1, y1, span);
		lastSpan = Float.NaN;
		lastAngle = Double.NaN;
		if (calloutShowing) {
			mapView.getCallout().show();
			calloutShowing = false;
		}
		Log.d("ArcGIS.Gesture", "pinch up");

		return true;
	}

	@Override
	public boolean onDoubleTap(MotionEvent point) {
		mapView.zoomInAt(point.getX(), point.getY());
		return true;
	}

	@Override
	public void onMultiPointersSingleTap(MotionEvent event) {
		mapView.zoomout();
	}

	@Override
	public void onLongPress(MotionEvent point) {
		if (mapView.longPressListener != null)
			mapView.longPressListener.onLongPress(point.getX(), point.getY());
	}

	@Override
	public boolean onSingleTap(MotionEvent point) {
		if (mapView.singleTapListener != null) {
			mapView.singleTapListener.onSingleTap(point.getX(), point.getY());
		}
		return true;
	}
}
