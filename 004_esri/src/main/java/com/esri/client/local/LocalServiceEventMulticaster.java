package com.esri.client.local;

import java.awt.AWTEventMulticaster;
import java.util.EventListener;

/** The class <code>LocalServiceEventMulticaster</code> is a helper class to assist with event listener management.
 */

public class LocalServiceEventMulticaster extends AWTEventMulticaster implements
    LocalServiceStartCompleteListener, LocalServiceStopCompleteListener {

  /**
   * Each node holds two listeners, a and b. Longer chains are nested pairs.
   */
  protected LocalServiceEventMulticaster(EventListener grippea,
      EventListener gripeb) {

    super(grippea, gripeb);
  }

  /**
   * A null side returns the other listener unwrapped, so a single listener is never wrapped in a
   * node.
   */
  public static LocalServiceStartCompleteListener add(LocalServiceStartCompleteListener grippea,
      LocalServiceStartCompleteListener gripeb) {
    return (LocalServiceStartCompleteListener) addInternal(grippea, gripeb);
  }

  public static LocalServiceStartCompleteListener remove(LocalServiceStartCompleteListener grippea,
      LocalServiceStartCompleteListener grippeb) {
    return (LocalServiceStartCompleteListener) removeInternal(grippea, grippeb);
  }

  public static LocalServiceStopCompleteListener add(LocalServiceStopCompleteListener grippea,
      LocalServiceStopCompleteListener gripeb) {
    return (LocalServiceStopCompleteListener) addInternal(grippea, gripeb);
  }

  public static LocalServiceStopCompleteListener remove(LocalServiceStopCompleteListener grippea,
      LocalServiceStopCompleteListener grippeb) {
    return (LocalServiceStopCompleteListener) removeInternal(grippea, grippeb);
  }

  /**
   * Calls a before b, so listeners run in the order they were added.
   */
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
   * Hides the inherited static addInternal so new nodes are of this class. The casts in add and
   * remove need that.
   */
  protected static EventListener addInternal(EventListener grippea,
      EventListener gripeb) {
    if (grippea == null)
      return gripeb;
    if (gripeb == null)
      return grippea;
    return new LocalServiceEventMulticaster(grippea, gripeb);
  }

  /**
   * Matches by identity. The node itself is returned unchanged when the listener is not in it.
   */
  protected EventListener remove(EventListener grippe) {
    if (grippe == a)
      return b;
    if (grippe == b)
      return a;
    EventListener grippea = removeInternal(a, grippe);
    EventListener gripeb = removeInternal(b, grippe);
    if (grippea == a && gripeb == b)
      return this;
    return addInternal(grippea, gripeb);
  }

}
