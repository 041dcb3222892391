/*
 * Runs one service task as a Callable and pairs its result with the task's credentials. On
 * failure, a listener, if set, chooses to retry with new credentials, skip the layer or cancel. A
 * retry re-enters load, so the listener is asked again each time the task fails. When webMap is
 * null, failures that are neither skipped nor retried are reported to the map view, and any
 * failure without a successful retry yields null.
 */
package com.esri.android.map;

import android.util.Log;

import com.esri.android.map.event.MapLoadAction;
import com.esri.android.map.event.OnWebMapLoadListener;
import com.esri.core.internal.tasks.AbstractServiceTask;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.WebMap;
import com.esri.core.portal.WebMapLayer;

import java.io.InterruptedIOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

class WebMapLoadTask<V> implements Callable {

  final WebMapLayer webMapLayer;
  final WebMap webMap;
  final MapView mapView;
  final AbstractServiceTask<V> task;
  final OnWebMapLoadListener listener;

  public WebMapLoadTask(AbstractServiceTask<V> task, WebMap webMap,
                        MapView mapView, WebMapLayer webMapLayer, OnWebMapLoadListener listener) {
    this.task = task;
    this.listener = listener;
    this.webMap = webMap;
    this.mapView = mapView;
    this.webMapLayer = webMapLayer;
  }

  /**
   * Pairs the task's result with the credentials the task held right after it succeeded.
   */
  static class LoadResult<V> {
    V value;
    UserCredentials credentials;
    LoadResult(V value, UserCredentials credentials) {
      this.value = value;
      this.credentials = credentials;
    }
  }

  // Asks the listener how to proceed; may retry the load with new credentials.
  LoadResult<V> handleError(Exception e) {
    // The task's current credentials are passed so the listener sees which ones were in use when
    // the load failed.
    MapLoadAction action = listener.onWebMapLoadError(mapView, webMap, webMapLayer, null, e, task.getCredentials());
    if (action != null && action.getAction() != null) {
      switch (action.getAction()) {
        case CONTINUE_OPEN_WITH_THE_PARAMETER:
          Log.i("ArcGIS", "WebMap Action: CONTINUE_OPEN_WITH_THE_PARAMETER");
          task.setCredentials((UserCredentials) action.getParameter());
          // A retry recurses through load, so each further failure asks the listener again.
          return load();
        case CONTINUE_OPEN_AND_SKIP_CURRENT_LAYER:
          Log.i("ArcGIS", "WebMap Action: CONTINUE_OPEN_AND_SKIP_CURRENT_LAYER");
          return null;

        default:
          Log.i("ArcGIS", "WebMap Action: CANCEL_OPEN");
          break;
      }
    }
    // Reached on cancel, on any other action, or on a null action; the map view hears of the error
    // only while webMap is null.
    if (webMap == null) {
      mapView.onWebMapInitError(e);
    }
    return null;
  }

  public LoadResult<V> load() {
    // Interruption and interrupted-I/O failures return null without notifying the
    // listener or map view.
    try {
      return new LoadResult<V>(task.execute(), task.getCredentials());
    } catch (ExecutionException e) {
      if (listener != null) {
        return handleError(e);
      }
      if (webMap == null) {
        mapView.onWebMapInitError(e);
      }
    } catch (InterruptedException e) {
    } catch (InterruptedIOException e) {
    } catch (Exception e) {
      // A failure that arrives while the thread's interrupt flag is set is dropped silently, like
      // an interruption.
      if (!Thread.currentThread().isInterrupted()) {
        if (listener != null) {
          return handleError(e);
        }
        if (webMap == null) {
          mapView.onWebMapInitError(e);
        }
      }
    }
    return null;
  }


  /**
   * Runs the load on an executor thread; the Future yields a LoadResult or null.
   */
  @Override
  public Object call() throws Exception {
    return load();
  }
}
