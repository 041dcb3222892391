package com.esri.core.internal.tasks.ags;

import com.esri.core.io.UserCredentials;

/** Reads a layer's description from its URL, with no parameters but the format. */
public class LayerServiceInfoTask extends ServiceInfoTask {
  private static final long serialVersionUID = 1L;

  public LayerServiceInfoTask(String url, UserCredentials credentials) {
    super(null, url, credentials);
  }
}
