package com.esri.map;

import java.awt.AWTEventMulticaster;
import java.util.EventListener;

/**
 * Multicaster class that invokes multiple LayerInitializeCompleteListeners.
 */
public class LayerEventMulticaster extends AWTEventMulticaster implements LayerInitializeCompleteListener {

	/**
	 * Creates an event multicaster instance which chains listener-a with listener-b.
	 * Input parameters <code>a</code> and <code>b</code> should not be <code>null</code>.
	 * @param a listener-a
	 * @param b listener-b
	 */
    protected LayerEventMulticaster(EventListener a, EventListener b) {
		super(a,b);
	}

    /**
     * Adds a LayerInitializeCompleteListener.
     *
     * @param a LayerInitializeCompleteListener
     * @param b LayerInitializeCompleteListener
     * @return new multicaster instance with the new event listener added
     */
    public static LayerInitializeCompleteListener add(LayerInitializeCompleteListener a, LayerInitializeCompleteListener b) {
    	// Uses this class's addInternal, so chain nodes are LayerEventMulticaster and the cast to
    	// the listener type holds.
    	return (LayerInitializeCompleteListener)addInternal(a, b);
    }

    /**
     * Removes a LayerInitializeCompleteListener.
     *
     * @param l old listener
     * @param oldl LayerInitializeCompleteListener
     * @return new multicaster instance with the specified listener removed
     */
    public static LayerInitializeCompleteListener remove(LayerInitializeCompleteListener l, LayerInitializeCompleteListener oldl) {
    	// AWTEventMulticaster.removeInternal calls remove on chain nodes, which resolves to the
    	// override below and rebuilds with this class's nodes.
    	return (LayerInitializeCompleteListener)AWTEventMulticaster.removeInternal(l, oldl);
    }

	@Override
	public void layerInitializeComplete(LayerInitializeCompleteEvent e) {
		// a runs before b, so listeners are called in the order they were added.
		if(a != null)
			((LayerInitializeCompleteListener)a).layerInitializeComplete(e);
		if(b != null)
			((LayerInitializeCompleteListener)b).layerInitializeComplete(e);
	}

	protected static EventListener addInternal(EventListener a, EventListener b){
        // No node is made for a single listener; a null side returns the other one unchanged.
        if (a == null) return b;
        if (b == null) return a;
        return new LayerEventMulticaster(a, b);
	}

	@Override
	protected EventListener remove(EventListener oldl) {
		// Listeners are matched by identity, not equals.
		if (oldl == a) return b;
		if (oldl == b) return a;
		EventListener a2 = removeInternal(a, oldl);
		EventListener b2 = removeInternal(b, oldl);
		// An unchanged chain returns this node instead of building a new one.
		if (a2 == a && b2 == b) {
			return this;
		}
		return addInternal(a2, b2);
	}

}
