package com.esri.map;

import java.awt.AWTEventMulticaster;
import java.util.EventListener;

/**
 * Chains listeners into a binary tree as AWT does. An empty chain is null and a single listener is
 * stored unwrapped.
 */
public class ProgressEventMulticaster extends AWTEventMulticaster implements ProgressEventListener
{

    /**
     * Creates an event multicaster instance which chains l1 and l2 together.
     * @param l1
     * @param l2
     */
    protected ProgressEventMulticaster(EventListener l1, EventListener l2)
    {
        super(l1, l2);
    }

    /**
     * Adds a layer event listener to the existing list of listeners.
     * @param oldl
     * @param newl
     * @return
     */
    public static ProgressEventListener add(ProgressEventListener oldl, ProgressEventListener newl)
    {
        return (ProgressEventListener) addInternal(oldl, newl);
    }

    /**
     * Removes a layer event listener from the existing list of listeners.
     * @param l The layer event listener to remove.
     * @param oldl
     * @return
     */
    public static ProgressEventListener remove(ProgressEventListener l, ProgressEventListener oldl)
    {
        return (ProgressEventListener) removeInternal(l, oldl);
    }

    public void progress(ProgressEvent le)
    {
        // Either branch may itself be a multicaster, so the event reaches every listener in the
        // tree.
        if (a != null)
        {
            ((ProgressEventListener) a).progress(le);
        }
        if (b != null)
        {
            ((ProgressEventListener) b).progress(le);
        }
    }

    /**
     * Hides AWT's static addInternal so chains are built from ProgressEventMulticaster nodes,
     * which the cast in add requires.
     */
    protected static EventListener addInternal(EventListener a, EventListener b)
    {
        if (a == null) return b;
        if (b == null) return a;
        return new ProgressEventMulticaster(a, b);
    }

    @Override
    protected EventListener remove(EventListener oldl)
    {
        if (oldl == a) return b;
        if (oldl == b) return a;
        EventListener a2 = removeInternal(a, oldl);
        EventListener b2 = removeInternal(b, oldl);
        // Nothing was removed below, so the existing node is kept as is.
        if (a2 == a && b2 == b)
        {
            return this;
        }
        return addInternal(a2, b2);
    }
}
