package com.esri.client.local;

import java.awt.AWTEventMulticaster;
import java.util.EventListener;

/** The class <code>ServerEventMulticaster</code> is a helper class to assist with server event listener management.
 * @see com.esri.client.local.LocalServer
 */

public class ServerEventMulticaster extends AWTEventMulticaster implements
    ServerLifetimeListener, ServerMessageListener {

  /**
   * Each node holds two listeners, a and b. Longer chains are nested pairs.
   */
  protected ServerEventMulticaster(EventListener grippea,
      EventListener gripeb) {

    super(grippea, gripeb);
  }

  /**
   * A null side returns the other listener unwrapped, so a single listener is never wrapped in a
   * node.
   */
  public static ServerMessageListener add(ServerMessageListener grippea,
      ServerMessageListener gripeb) {
    return (ServerMessageListener) addInternal(grippea, gripeb);
  }

  public static ServerMessageListener remove(ServerMessageListener grippea,
      ServerMessageListener grippeb) {
    return (ServerMessageListener) removeInternal(grippea, grippeb);
  }

  public static ServerLifetimeListener add(ServerLifetimeListener grippea,
      ServerLifetimeListener gripeb) {
    return (ServerLifetimeListener) addInternal(grippea, gripeb);
  }

  public static ServerLifetimeListener remove(ServerLifetimeListener grippea,
      ServerLifetimeListener grippeb) {
    return (ServerLifetimeListener) removeInternal(grippea, grippeb);
  }

  /**
   * Calls a before b, so listeners run in the order they were added.
   */
  public void handleMessage(ServerMessageEvent event) {
    if (a != null)
      ((ServerMessageListener) a).handleMessage(event);
    if (b != null)
      ((ServerMessageListener) b).handleMessage(event);
  }

  public void serverLifetimeInitialized(ServerLifetimeEvent event) {
    if (a != null)
      ((ServerLifetimeListener) a).serverLifetimeInitialized(event);
    if (b != null)
      ((ServerLifetimeListener) b).serverLifetimeInitialized(event);
  }

  public void serverLifetimeShutdown(ServerLifetimeEvent event) {
    if (a != null)
      ((ServerLifetimeListener) a).serverLifetimeShutdown(event);
    if (b != null)
      ((ServerLifetimeListener) b).serverLifetimeShutdown(event);
  }

  /**
   * Hides the inherited static addInternal so new nodes are of this class. The casts in the add
   * and remove overloads need that.
   */
  protected static EventListener addInternal(EventListener grippea,
      EventListener gripeb) {
    if (grippea == null)
      return gripeb;
    if (gripeb == null)
      return grippea;
    return new ServerEventMulticaster(grippea, gripeb);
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
