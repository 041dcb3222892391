package com.esri.client.local;

import java.awt.AWTEvent;

/**
 * The class <code>ServerMessageEvent</code> is used to send messages from the server to other components of the SDK.
 */

public class ServerMessageEvent extends AWTEvent {

  private static final long serialVersionUID = 1L;

  /**
   * Server messages may be informational (i.e. non-critical) or errors.
   */
  public static final int SERVERMESSAGE_FIRST = ServerMessageEvent.SERVERMESSAGE_INFO;
  /**
   * INFO is RESERVED_ID_MAX + 1 and ERROR is RESERVED_ID_MAX + 2. Both lie above AWT's reserved
   * range.
   */
  public static final int SERVERMESSAGE_INFO = AWTEvent.RESERVED_ID_MAX + 1;
  public static final int SERVERMESSAGE_ERROR = AWTEvent.RESERVED_ID_MAX + 2;
  public static final int SERVERMESSAGE_LAST = SERVERMESSAGE_ERROR;

  private String message;

  /**
   * Creates a new <code>ServerMessageEvent</code> instance
   * 
   * @param source the server instance that emitted the event
   * @param id the event's id; see the <code>SERVERMESSAGE_INFO</code> and <code>SERVERMESSAGE_ERROR</code> constants in this class
   * @param message event message
   */

  public ServerMessageEvent(LocalServer source, int id, String message) {
    super(source, id);
    // Stored as given. A null message stays null.
    this.message = message;
  }

  /**
   * Returns the message from the server
   * 
   * @return the message from the server
   */
  public String getMessage() {
    return this.message;
  }

}
