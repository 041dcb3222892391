package com.esri.client.local;

import java.awt.AWTEvent;

/** The class <code>LocalServiceStopCompleteEvent</code> is used to describe the local service's asyncronous stop operation completion.
 * @see com.esri.client.local.LocalService
 */

public class LocalServiceStopCompleteEvent extends AWTEvent {

  private static final long serialVersionUID = 1L;

  /**
   * A local service stop complete event.
   */
  public static final int LOCALSERVICESTOPCOMPLETE_FIRST = LocalServiceStopCompleteEvent.LOCALSERVICESTOPCOMPLETE;
  /**
   * RESERVED_ID_MAX + 1, clear of AWT's own ids. The value is shared with other event classes
   * here.
   */
  public static final int LOCALSERVICESTOPCOMPLETE = AWTEvent.RESERVED_ID_MAX + 1;
  public static final int SERVERMESSAGE_LAST = LOCALSERVICESTOPCOMPLETE;

  /**
   * Creates a new <code>LocalServiceStopCompleteEvent</code> instance
   * 
   * @param localservice local service that completed stopping
   * @param id an event identifier
   */

  public LocalServiceStopCompleteEvent(LocalService localservice, int id) {
    super(localservice, id);
  }

  /**
   * Returns the Service on which stop just completed
   * 
   * @return the Service on which stop just completed
   */
  public LocalService getService() {
    // The cast holds because the constructor only accepts a LocalService.
    return ((LocalService) this.getSource());
  }
}
