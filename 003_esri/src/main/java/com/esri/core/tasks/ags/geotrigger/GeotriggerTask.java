/*
 * Queues calls to a geotrigger API on a shared thread pool and delivers the results of queued
 * requests, as JSON, on the thread that created the task. Every public method passes its call to
 * runRequest. runRequest first loads stored device credentials and checks connectivity on the
 * caller's thread. It then snapshots the API task, credentials and token for that request and
 * exposes them to the worker through a thread-local. Inside the worker, requestTask and
 * getThreadSafeListener read that snapshot, so both must be called only from within a runnable
 * given to runRequest. The wrapped listener parses the string response, stores any changed token
 * and posts the outcome through the Handler.
 */
package com.esri.core.tasks.ags.geotrigger;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.esri.android.geotrigger.GeotriggerSharedPreferences;
import com.esri.core.internal.io.handler.DeviceCredentials;
import com.esri.core.internal.tasks.ags.geotrigger.GeotriggerApiTask;
import com.esri.core.internal.tasks.TaskExecutor;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.ags.geotrigger.params.CreateTriggerParameters;
import com.esri.core.tasks.ags.geotrigger.params.DeleteTriggerParameters;
import com.esri.core.tasks.ags.geotrigger.params.DeviceListParameters;
import com.esri.core.tasks.ags.geotrigger.params.DeviceMessageParameters;
import com.esri.core.tasks.ags.geotrigger.params.LastLocationParameters;
import com.esri.core.tasks.ags.geotrigger.params.RunTriggerParameters;
import com.esri.core.tasks.ags.geotrigger.params.TagListParameters;
import com.esri.core.tasks.ags.geotrigger.params.TriggerHistoryParameters;
import com.esri.core.tasks.ags.geotrigger.params.TriggerListParameters;
import com.esri.core.tasks.ags.geotrigger.params.UpdateDeviceParameters;
import com.esri.core.tasks.ags.geotrigger.params.UpdateLocationParameters;
import com.esri.core.tasks.ags.geotrigger.params.UpdateTriggerParameters;

import org.json.JSONException;
import org.json.JSONObject;

public class GeotriggerTask {

   /**
    * Log tag used for the warnings that runRequest writes.
    */
   protected static String TAG = GeotriggerTask.class.getSimpleName();
   
   /**
    * Overwritten by each successful loadDevice and copied into the per-request snapshot in
    * runRequest.
    */
   private GeotriggerApiTask mTask;
   private UserCredentials mCredentials;
   
   private Context mContext;
   private Handler mHandler;
   
   /**
    * Token as loaded from storage; each snapshot carries it as the value later compared against
    * the credentials' current token.
    */
   private String mCurrentAccessToken;
   
   // mTask, mCredentials and mCurrentAccessToken as loaded for the request on the current pool thread.
   private final ThreadLocal<Object[]> mRequest = new ThreadLocal<Object[]>();
   
   /**
    * Keeps the context for reading stored credentials, writing refreshed tokens and checking
    * connectivity.
    */
   public GeotriggerTask(Context context) {
      mContext = context;
      // new Handler() binds to the Looper of the constructing thread. The task must therefore be
      // created on a thread that has a Looper, and the results of pool-run requests are delivered
      // there.
      mHandler = new Handler();
   }
   
   public void getDeviceList(final DeviceListParameters params, final GeotriggerListener<JSONObject> listener) {
      runRequest(listener, new Runnable() {

         @Override
         public void run() {
            // requestTask and getThreadSafeListener are called here, on the pool thread, because
            // only there does mRequest hold this request's snapshot.
            requestTask().getDeviceList(params, getThreadSafeListener(listener));
            
         }
         
      });
   }
   
   public void updateDevice(final UpdateDeviceParameters params, final GeotriggerListener<JSONObject> listener) {
      runRequest(listener, new Runnable() {

         @Override
         public void run() {
            requestTask().updateDevice(params, getThreadSafeListener(listener));
         }
         
      });
   }
   
   public void sendDeviceMessage(final DeviceMessageParameters params, final GeotriggerListener<JSONObject> listener) {
      runRequest(listener, new Runnable() {

         @Override
         public void run() {
            requestTask().sendDeviceMessage(params, getThreadSafeListener(listener));
         }
         
      });
   }
   
   public void updateLocation(final UpdateLocationParameters params, final GeotriggerListener<JSONObject> listener) {
      runRequest(listener, new Runnable() {

         @Override
         public void run() {
            requestTask().updateLocation(params, getThreadSafeListener(listener));
         }
         
      });
   }
   
   public void getLastLocation(final LastLocationParameters params, final GeotriggerListener<JSONObject> listener) {
      runRequest(listener, new Runnable() {

         @Override
         public void run() {
            requestTask().getLastLocation(params, getThreadSafeListener(listener));
         }
         
      });
   }

   public void getTagList(final TagListParameters params, final GeotriggerListener<JSONObject> listener) {
      runRequest(listener, new Runnable() {

         @Override
         public void run() {
            requestTask().getTagList(params, getThreadSafeListener(listener));
         }
         
      });
   }
   
   public void removeTag(final String[] tags, final GeotriggerListener<JSONObject> listener) {
      runRequest(listener, new Runnable() {

         @Override
         public void run() {
            requestTask().removeTags(tags, getThreadSafeListener(listener));
         }
         
      });
   }
   
   public void createTrigger(final CreateTriggerParameters params, final GeotriggerListener<JSONObject> listener) {
      runRequest(listener, new Runnable() {

         @Override
         public void run() {
            requestTask().createTrigger(params, getThreadSafeListener(listener));
         }
         
      });
   }
   
   public void updateTrigger(final UpdateTriggerParameters params, final GeotriggerListener<JSONObject> listener) {
      runRequest(listener, new Runnable() {

         @Override
         public void run() {
            requestTask().updateTrigger(params, getThreadSafeListener(listener));
         }
         
      });
   }
   
   public void deleteTrigger(final String[] triggerId, final String[] tags, final GeotriggerListener<JSONObject> listener) {
      runRequest(listener, new Runnable() {

         @Override
         public void run() {
            // This overload passes ids and tags straight to deleteTriggersByIdsAndTags instead of
            // building DeleteTriggerParameters.
            requestTask().deleteTriggersByIdsAndTags(triggerId, tags, getThreadSafeListener(listener));
         }
         
      });
   }
   
   public void deleteTrigger(final DeleteTriggerParameters params, final GeotriggerListener<JSONObject> listener) {
      runRequest(listener, new Runnable() {

         @Override
         public void run() {
            requestTask().deleteTrigger(params, getThreadSafeListener(listener));
         }
         
      });
   }
   
   public void getTriggerHistory(final TriggerHistoryParameters params, final GeotriggerListener<JSONObject> listener) {
      runRequest(listener, new Runnable() {

         @Override
         public void run() {
            requestTask().getTriggerHistory(params, getThreadSafeListener(listener));
         }
         
      });
   }

   public void getTriggerList(final TriggerListParameters params, final GeotriggerListener<JSONObject> listener) {
      runRequest(listener, new Runnable() {

         @Override
         public void run() {
            requestTask().getTriggerList(params, getThreadSafeListener(listener));
         }
         
      });
   }
   
   public void runTrigger(final RunTriggerParameters params, final GeotriggerListener<JSONObject> listener) {
      runRequest(listener, new Runnable() {

         @Override
         public void run() {
            requestTask().runTrigger(params, getThreadSafeListener(listener));
         }
         
      });
   }
   
   private GeotriggerListener<String> getThreadSafeListener(final GeotriggerListener<JSONObject> listener) {
      // The snapshot is captured now, on the pool thread, so the listener can still compare tokens
      // after runRequest has cleared the thread-local.
      final Object[] request = mRequest.get();
      return new GeotriggerListener<String>() {

         @Override
         public void onSuccess(String response) {
            try {
               // A response that is not valid JSON goes to onError instead of onSuccess.
               final JSONObject jsonObject = new JSONObject(response);
               // request[2] is the token read by loadDevice for this request. If its credentials now
               // carry a different token, it is persisted so the next loadDevice picks it up.
               final UserCredentials credentials = (UserCredentials) request[1];
               if (!request[2].equals(credentials.getToken())) {
                  GeotriggerSharedPreferences.setAccessToken(mContext, credentials.getToken());
               }
               
               // Posting through mHandler moves the listener call onto the thread that created
               // this task.
               mHandler.post(new Runnable() {

                  @Override
                  public void run() {
                     listener.onSuccess(jsonObject);
                  }
                  
               });
               
            } catch (final JSONException e) {
               mHandler.post(new Runnable() {

                  @Override
                  public void run() {
                     listener.onError(e);
                  }
                  
               });
            }
         }

         @Override
         public void onError(final Throwable e) {
            // Errors from the API task are forwarded unchanged and are also posted to the creating
            // thread.
            mHandler.post(new Runnable() {

               @Override
               public void run() {
                  listener.onError(e);
               }
               
            });
         }
         
      };
   }
   
   protected void runRequest(GeotriggerListener<JSONObject> listener, final Runnable runnable) {
      // loadDevice replaces mCredentials, mCurrentAccessToken and mTask on every request. The
      // runnables read the values loaded for their own request.
      if (!loadDevice()) {
         // Missing stored credentials or an empty token end here. onError runs at once on the
         // caller's thread rather than through mHandler, and no request is queued.
         Log.w(TAG, "Cannot perform API request, device is not registered/valid.");
         listener.onError(new Exception("Cannot perform API request, device is not registered/valid."));
      } else if (!isConnected(mContext)) {
         // Connectivity is checked after loadDevice, so even a refused request has already
         // replaced mCredentials, mCurrentAccessToken and mTask.
         Log.w(TAG, "Cannot perform API request, no active network connection.");
         listener.onError(new Exception("Cannot perform API request, no active network connection."));
      } else {
         // The snapshot is taken on the caller's thread right after loadDevice, so a later request
         // that overwrites the fields does not change what this one uses.
         final Object[] request = new Object[] { mTask, mCredentials, mCurrentAccessToken };
         TaskExecutor.threadPool.execute(new Runnable() {

            @Override
            public void run() {
               // The thread-local exists only while the runnable runs. Removing it in finally
               // keeps a reused pool thread from seeing a previous request's snapshot.
               mRequest.set(request);
               try {
                  runnable.run();
               } finally {
                  mRequest.remove();
               }
            }
            
         });
      }
   }
   
   private boolean loadDevice() {
      DeviceCredentials c = GeotriggerSharedPreferences.loadCredentials(mContext);
      // A stored record without a token counts as unregistered and leaves the previous fields
      // unchanged.
      if (c != null && !TextUtils.isEmpty(c.getToken())) {
         mCredentials = c;
         mCurrentAccessToken = c.getToken();
         // Each successful load builds a new API task from the loaded credentials.
         mTask = new GeotriggerApiTask(c);
         return true;
      } else {
         return false;
      }
   }
   
   private GeotriggerApiTask requestTask() {
      // Calling this outside a runnable started by runRequest finds no snapshot and throws
      // NullPointerException.
      return (GeotriggerApiTask) mRequest.get()[0];
   }
   
   private static boolean isConnected(Context context) {
      ConnectivityManager cm = (ConnectivityManager) context
            .getSystemService(Context.CONNECTIVITY_SERVICE);
      // A missing ConnectivityManager and a missing active network both count as disconnected.
      if (cm != null) {
         NetworkInfo networkInfo = cm.getActiveNetworkInfo();
         if (networkInfo != null) {
            return networkInfo.isConnected();
         }
      }
      return false;
   }
}
