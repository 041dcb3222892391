package com.esri.core.tasks.ags.geotrigger;

/**
 * Result callbacks for Geotrigger requests. GeotriggerTask posts both methods to the Handler of
 * the thread that created the task.
 */
public interface GeotriggerListener<T> {

   /**
    * Geotrigger service call responded successfully
    * @param result the result of the service call
    */
   void onSuccess(T result);
   
   /**
    * Error occurred when performing Geotrigger service call
    * @param e exception thrown describing the error
    */
   void onError(Throwable e);
   
}
