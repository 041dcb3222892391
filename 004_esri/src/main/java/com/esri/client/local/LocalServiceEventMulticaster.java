/*
 * Combines start-complete and stop-complete listeners into one chain, reusing
 * AWTEventMulticaster's two-child tree. Each add wraps the old chain and the new listener in a
 * node whose children are notified left then right, so listeners hear events in the order they
 * were added. The redefined addInternal and remove make every node built during an add or remove
 * an instance of this class. That is what lets the static methods cast the result to the listener
 * interfaces.
 */
package com.esri.client.local;

import java.awt.AWTEventMulticaster;
import java.util.EventListener;

/** The class <code>LocalServiceEventMulticaster</code> is a helper class to assist with event listener management.
 */

public class LocalServiceEventMulticaster extends AWTEventMulticaster implements
    LocalServiceStartCompleteListener, LocalServiceStopCompleteListener {

  protected LocalServiceEventMulticaster(EventListener a,
      EventListener b) {

    super(a, b);
  }

  public static LocalServiceStartCompleteListener add(LocalServiceStartCompleteListener a,
      LocalServiceStartCompleteListener b) {
    return (LocalServiceStartCompleteListener) addInternal(a, b);
  }

  public static LocalServiceStartCompleteListener remove(LocalServiceStartCompleteListener l,
      LocalServiceStartCompleteListener oldl) {
    return (LocalServiceStartCompleteListener) removeInternal(l, oldl);
  }

  public static LocalServiceStopCompleteListener add(LocalServiceStopCompleteListener a,
      LocalServiceStopCompleteListener b) {
    return (LocalServiceStopCompleteListener) addInternal(a, b);
  }

  public static LocalServiceStopCompleteListener remove(LocalServiceStopCompleteListener l,
      LocalServiceStopCompleteListener oldl) {
    return (LocalServiceStopCompleteListener) removeInternal(l, oldl);
  }

  public void localServiceStartComplete(LocalServiceStartCompleteEvent event) {
    if (a != null)
      ((LocalServiceStartCompleteListener) a).localServiceStartComplete(event);
    if (b != null)
      ((LocalServiceStartCompleteListener) b).localServiceStartComplete(event);
  }

  public void localServiceStopComplete(LocalServiceStopCompleteEvent event) {
    if (a != null)
      ((LocalServiceStopCompleteListener) a).localServiceStopComplete(event);
    if (b != null)
      ((LocalServiceStopCompleteListener) b).localServiceStopComplete(event);
  }

  /**
   * Hides the inherited static version, which would build plain AWT nodes; adding L1, L2 and L3 to
   * null gives L1, then (L1,L2), then ((L1,L2),L3).
   */
  protected static EventListener addInternal(EventListener a,
      EventListener b) {
    if (a == null)
      return b;
    if (b == null)
      return a;
    return new LocalServiceEventMulticaster(a, b);
  }

  /**
   * Called by removeInternal on a node: removing L1 from ((L1,L2),L3) rebuilds (L2,L3), while
   * removing an absent listener returns this node unchanged.
   */
  protected EventListener remove(EventListener oldl) {
    if (oldl == a)
      return b;
    if (oldl == b)
      return a;
    EventListener a2 = removeInternal(a, oldl);
    EventListener b2 = removeInternal(b, oldl);
    if (a2 == a && b2 == b)
      return this;
    return addInternal(a2, b2);
  }

}
