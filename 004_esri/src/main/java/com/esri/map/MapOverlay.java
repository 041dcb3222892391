package com.esri.map;

import java.awt.AWTEvent;
import java.awt.Container;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * A transparent component laid over a {@link JMap} (see {@link JMap#addMapOverlay(MapOverlay)}).
 * It sees the mouse events on the map first; every event it does not keep is passed on to the
 * overlay below it, and finally to the map, so the map still pans and zooms under it. An inactive
 * overlay passes everything on.
 */
public abstract class MapOverlay extends JComponent {

	private static final long serialVersionUID = 1L;

	private JMap map;
	private boolean active = true;

	protected MapOverlay() {
		enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
	}

	/**
	 * Gets the map this overlay lies on, or null if it is not added to a map.
	 */
	public JMap getMap() {
		return map;
	}

	void setMap(JMap map) {
		this.map = map;
		if (map != null) {
			setBounds(0, 0, map.getWidth(), map.getHeight());
		}
	}

	/**
	 * Sets whether this overlay handles the mouse events; an inactive overlay passes them on.
	 */
	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * Called when the overlay has been removed from the map, before its map is cleared.
	 */
	protected void onRemoved() {
	}

	/**
	 * Handles a mouse click on the map. This implementation passes it on to the component below.
	 */
	public void onMouseClicked(MouseEvent e) {
		passOn(e);
	}

	@Override
	protected void processMouseEvent(MouseEvent e) {
		if (active && e.getID() == MouseEvent.MOUSE_CLICKED) {
			onMouseClicked(e);
		} else {
			passOn(e);
		}
	}

	@Override
	protected void processMouseMotionEvent(MouseEvent e) {
		passOn(e);
	}

	private void passOn(MouseEvent e) {
		Container parent = getParent();
		if (parent != null) {
			parent.dispatchEvent(SwingUtilities.convertMouseEvent(this, e, parent));
		}
	}
}
