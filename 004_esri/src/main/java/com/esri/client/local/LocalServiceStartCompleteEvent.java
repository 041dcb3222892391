package com.esri.client.local;

import java.awt.AWTEvent;

/** The class <code>LocalServiceStartCompleteEvent</code> is used to describe the local service's asyncronous start operation completion.
 * @see com.esri.client.local.LocalService
 */

public class LocalServiceStartCompleteEvent extends AWTEvent {

  private static final long serialVersionUID = 1L;

  /**
   * A local service start complete event.
   */
  public static final int LOCALSERVICESTARTCOMPLETE_FIRST = LocalServiceStartCompleteEvent.LOCALSERVICESTARTCOMPLETE;
  /**
   * Equals RESERVED_ID_MAX + 1, the same value other event classes here use, so an id only
   * identifies a kind within this class. FIRST above is a qualified forward reference to this
   * constant and takes the same value.
   */
  public static final int LOCALSERVICESTARTCOMPLETE = AWTEvent.RESERVED_ID_MAX + 1;
  public static final int SERVERMESSAGE_LAST = LOCALSERVICESTARTCOMPLETE;

  /**
   * Creates a new <code>LocalServiceStartCompleteEvent</code> instance
   * 
   * @param localservice local service that completed starting
   * @param id an event identifier
   */
  public LocalServiceStartCompleteEvent(LocalService localservice, int id) {
    super(localservice, id);
  }

  /**
   * Returns the URL on which the service just started
   * 
   * @return URL on which the service just started
   */
  public String getUrl() {

    // Null until a start has succeeded and set the URL.
    return ((LocalService) this.getSource()).getUrl();
  }

  /**
   * Returns the Service on which start just completed
   * 
   * @return the Service on which start just completed
   */
  public LocalService getService() {
    return ((LocalService) this.getSource());
  }
}
