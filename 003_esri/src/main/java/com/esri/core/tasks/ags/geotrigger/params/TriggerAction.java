package com.esri.core.tasks.ags.geotrigger.params;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A Trigger Action is part of a trigger and defines how notifications are
 * delivered to the application. The notification can be given as a
 * {@link TriggerNotification} or, through an overload of setNotification, as a
 * String of text.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public final class TriggerAction extends GeotriggerParametersBase
{
  /**
   * Fields left null are omitted from the serialized JSON because of the class's NON_NULL
   * inclusion.
   */
  private String callbackUrl;
  private TriggerNotification notification;
  private GeotriggerParamConstants.TrackingProfile trackingProfile;

  @JsonCreator
  public TriggerAction(@JsonProperty("notification") TriggerNotification inNotification)
  {
    setNotification(inNotification);
    setCallbackUrl(callbackUrl);
  }

  /**
   * Sets only the callback URL, so the notification and tracking profile stay null and are left
   * out of the JSON.
   */
  public TriggerAction(String callbackUrl)
  {
    setCallbackUrl(callbackUrl);
  }

  public GeotriggerParamConstants.TrackingProfile getTrackingProfile()
  {
    return trackingProfile;
  }

  public void setTrackingProfile(GeotriggerParamConstants.TrackingProfile inTrackingProfile)
  {
    this.trackingProfile = inTrackingProfile;
  }

  public String getCallbackUrl()
  {
    return callbackUrl;
  }

  public void setCallbackUrl(String inCallbackUrl)
  {
    this.callbackUrl = inCallbackUrl;
  }

  public TriggerNotification getNotification()
  {
    return notification;
  }

  /**
   * This annotation makes Jackson read "notification" through this overload rather than the String
   * one.
   */
  @JsonProperty("notification")
  public void setNotification(TriggerNotification inNotification)
  {
    this.notification = inNotification;
  }

  /**
   * Wraps plain text in a new TriggerNotification, and any exception from that constructor
   * propagates.
   */
  public void setNotification(String inNotification) throws Exception
  {
    this.notification = new TriggerNotification(inNotification);
  }
}
