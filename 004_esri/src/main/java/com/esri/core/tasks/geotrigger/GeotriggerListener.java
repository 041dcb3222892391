package com.esri.core.tasks.geotrigger;

/**
* This is a callback interface that houses the response of a request.
*/
public interface GeotriggerListener<T>
{
 /**
 * The callback method that is executed on a successful response call.
 */
  public abstract void onSuccess(T result);
  
 /**
 * The callback method that is executed on an unsuccessful response call.
 */
  public abstract void onError(Throwable error);
}
