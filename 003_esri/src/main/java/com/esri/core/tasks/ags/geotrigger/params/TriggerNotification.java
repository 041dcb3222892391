package com.esri.core.tasks.ags.geotrigger.params;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * The notification of a {@link TriggerAction}: the text that the trigger service sends to the
 * device as a message when the trigger fires.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public final class TriggerNotification extends GeotriggerParametersBase
{
  private String text;

  @JsonCreator
  public TriggerNotification(@JsonProperty("text") String inText)
  {
    this.text = inText;
  }

  public String getText()
  {
    return text;
  }
}
