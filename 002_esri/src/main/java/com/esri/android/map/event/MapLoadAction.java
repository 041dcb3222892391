package com.esri.android.map.event;

/** What a web map load does after an error, with the value it goes on with (such as credentials). */
public class MapLoadAction<T> {

  public enum Action {
    CONTINUE_OPEN_WITH_THE_PARAMETER, CONTINUE_OPEN_AND_SKIP_CURRENT_LAYER, CANCEL_OPEN
  }

  private final Action action;

  private final T parameter;

  public MapLoadAction(Action action, T parameter) {
    this.action = action;
    this.parameter = parameter;
  }

  public Action getAction() {
    return action;
  }

  public T getParameter() {
    return parameter;
  }
}
