package com.esri.client.local;

import java.awt.AWTEvent;

/**
 * The class <code>ServerLifetimeEvent</code> is used to inform other objects that the server's lifetime state has changed.
 */

public class ServerLifetimeEvent extends AWTEvent {

  private static final long serialVersionUID = 1L;

  /**
   * Server lifetime messages are used to keep track of the server's lifetime
   * 
   */
  public static final int SERVERLIFETIME_FIRST = ServerLifetimeEvent.SERVERLIFETIME_INITIALIZED;
  /**
   * INITIALIZED is RESERVED_ID_MAX + 1 and SHUTDOWN is RESERVED_ID_MAX + 2. Both lie above AWT's
   * reserved range.
   */
  public static final int SERVERLIFETIME_INITIALIZED = AWTEvent.RESERVED_ID_MAX + 1;
  public static final int SERVERLIFETIME_SHUTDOWN = AWTEvent.RESERVED_ID_MAX + 2;
  public static final int SERVERLIFETIME_LAST = SERVERLIFETIME_SHUTDOWN;

  /**
   * Creates a new <code>ServerLifetimeEvent</code> instance.
   * 
   * @param source the server instance that emitted the event
   * @param id the event's id; see the <code>SERVERLIFETIME_INITIALIZED</code> and <code>SERVERLIFETIME_SHUTDOWN</code> constants in this class
   */
  public ServerLifetimeEvent(LocalServer source, int id) {
    // The source is always a LocalServer, as the parameter type requires.
    super(source, id);
  }
}
