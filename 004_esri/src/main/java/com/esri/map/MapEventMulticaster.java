package com.esri.map;

import java.awt.AWTEventMulticaster;
import java.util.EventListener;

/**
 * This is a class extending AWTEventMulticaster to deliver all map events to
 * registered {@code MapEventListener} listeners.
 * <p>
 * This class maintains a linked list of {@code MapEventListener} listeners. In
 * addition to maintaining the list of listeners, this class overrides the
 * methods that receive notification events and passes the notifications to the
 * appropriate listener(s) in the list.
 */
public class MapEventMulticaster extends AWTEventMulticaster implements
		MapEventListener {

	protected MapEventMulticaster(EventListener a, EventListener b) {
		super(a, b);
	}

	public static MapEventListener add(MapEventListener a, MapEventListener b) {
		return (MapEventListener) addInternal(a, b);
	}

	public static MapEventListener remove(MapEventListener l, MapEventListener oldl) {
		return (MapEventListener) removeInternal(l, oldl);
	}

	/**
	 * Listener a is notified before b. Since add puts the existing chain in a and the new listener
	 * in b, listeners receive events in the order they were added.
	 */
	public void mapReady(MapEvent event) {
		if (a != null)
			((MapEventListener) a).mapReady(event);

		if (b != null)
			((MapEventListener) b).mapReady(event);
	}

	public void mapDispose(MapEvent event) {
		if (a != null)
			((MapEventListener) a).mapDispose(event);

		if (b != null)
			((MapEventListener) b).mapDispose(event);
	}

	public void mapExtentChanged(MapEvent event) {
		if (a != null)
			((MapEventListener) a).mapExtentChanged(event);

		if (b != null)
			((MapEventListener) b).mapExtentChanged(event);
	}

	/**
	 * Hides the base method, so combining two listeners yields a MapEventMulticaster that can be
	 * cast to MapEventListener.
	 */
	protected static EventListener addInternal(EventListener a, EventListener b) {
		if (a == null)
			return b;
		if (b == null)
			return a;
		return new MapEventMulticaster(a, b);
	}

	/**
	 * Overridden so that rebuilding the chain after a removal uses this class's addInternal.
	 * Matching is by identity, and this is returned unchanged when l is absent.
	 */
	@Override
	protected EventListener remove(EventListener l) {
		if (l == a)
			return b;
		if (l == b)
			return a;
		EventListener a2 = removeInternal(a, l);
		EventListener b2 = removeInternal(b, l);
		if (a2 == a && b2 == b) {
			return this; // it's not here
		}
		return addInternal(a2, b2);
	}
}
