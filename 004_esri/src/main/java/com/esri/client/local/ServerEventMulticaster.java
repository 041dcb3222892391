/*
 * Chains ServerMessageListener and ServerLifetimeListener instances in a binary tree of nodes, one
 * class serving both interfaces. Dispatch methods cast each child to the interface of the event
 * being delivered and call child a before child b, so earlier registrations hear first.
 * addInternal and remove are redefined so that nodes created while adding or removing are of this
 * type rather than plain AWTEventMulticaster. This keeps the casts in the static add and remove
 * methods valid.
 */
package com.esri.client.local;

import java.awt.AWTEventMulticaster;
import java.util.EventListener;

/** The class <code>ServerEventMulticaster</code> is a helper class to assist with server event listener management.
 * @see com.esri.client.local.LocalServer
 */

public class ServerEventMulticaster extends AWTEventMulticaster implements
    ServerLifetimeListener, ServerMessageListener {

  protected ServerEventMulticaster(EventListener a,
      EventListener b) {

    super(a, b);
  }

  public static ServerMessageListener add(ServerMessageListener a,
      ServerMessageListener b) {
    return (ServerMessageListener) addInternal(a, b);
  }

  public static ServerMessageListener remove(ServerMessageListener l,
      ServerMessageListener oldl) {
    return (ServerMessageListener) removeInternal(l, oldl);
  }

  public static ServerLifetimeListener add(ServerLifetimeListener a,
      ServerLifetimeListener b) {
    return (ServerLifetimeListener) addInternal(a, b);
  }

  public static ServerLifetimeListener remove(ServerLifetimeListener l,
      ServerLifetimeListener oldl) {
    return (ServerLifetimeListener) removeInternal(l, oldl);
  }

  /**
   * A node only ever holds listeners of the interface being dispatched, otherwise these casts
   * would fail.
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
   * A null on either side returns the other, so a single listener is stored without a wrapper
   * node.
   */
  protected static EventListener addInternal(EventListener a,
      EventListener b) {
    if (a == null)
      return b;
    if (b == null)
      return a;
    return new ServerEventMulticaster(a, b);
  }

  /**
   * Matching a direct child returns the other child; a deeper match rebuilds only the changed
   * branch, and the node itself comes back when nothing matched.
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
