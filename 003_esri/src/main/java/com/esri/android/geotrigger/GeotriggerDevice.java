package com.esri.android.geotrigger;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.esri.core.internal.io.handler.DeviceCredentials;
import com.esri.core.internal.tasks.TaskExecutors;
import com.esri.core.internal.tasks.ags.geotrigger.GeotriggerApiTask;
import com.esri.core.internal.tasks.oauth.GetTokenTask;
import com.esri.core.tasks.ags.geotrigger.GeotriggerListener;
import com.esri.core.tasks.oauth.GetTokenTaskParameters;

/**
 * A device of the trigger service. Made with a client id, it registers in the background through
 * the OAuth device grant of the token service that the system property {@code esri.sharing.url}
 * names; once registered, it saves itself, broadcasts {@code DEVICE_READY}, and asks GCM for a
 * push token when a sender id was given (the answer reaches {@link MessageReceiver}). Made with
 * saved credentials, it is the device registered before.
 */
final class GeotriggerDevice {

  private static final String TAG = "GeotriggerDevice";

  private final Context context;
  private volatile DeviceCredentials credentials;
  private String senderId;

  GeotriggerDevice(Context context, DeviceCredentials credentials) {
    this.context = context;
    this.credentials = credentials;
  }

  GeotriggerDevice(final Context context, final String clientId, String gcmSenderId) {
    this.context = context;
    this.senderId = gcmSenderId;
    final String sharingUrl = System.getProperty("esri.sharing.url");
    TaskExecutors.DEFAULT_EXECUTOR.execute(new Runnable() {

      @Override
      public void run() {
        try {
          credentials = new DeviceCredentials(sharingUrl, null, clientId,
              new GetTokenTask(new GetTokenTaskParameters(clientId), sharingUrl, null).execute());
        } catch (Exception e) {
          Log.e(TAG, "Device registration failed.", e);
          return;
        }
        if (GeotriggerSharedPreferences.saveDevice(context, GeotriggerDevice.this)) {
          context.sendBroadcast(new Intent("com.esri.android.action.DEVICE_READY"));
          if (!TextUtils.isEmpty(senderId)) {
            Intent register = new Intent("com.google.android.c2dm.intent.REGISTER");
            register.setPackage("com.google.android.gsf");
            register.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
            register.putExtra("sender", senderId);
            context.startService(register);
          }
        }
      }
    });
  }

  boolean isRegistered() {
    return credentials != null && credentials.isComplete();
  }

  /** Sends the push token to the trigger service, in the background. */
  void updatePushToken(final String pushToken) {
    TaskExecutors.DEFAULT_EXECUTOR.execute(new Runnable() {

      @Override
      public void run() {
        new GeotriggerApiTask(credentials).updatePushToken(pushToken, new GeotriggerListener<String>() {

          @Override
          public void onSuccess(String result) {
            Log.i(TAG, "Push token sent.");
          }

          @Override
          public void onError(Throwable e) {
            Log.e(TAG, "Push token could not be sent.", e);
          }
        });
      }
    });
  }

  DeviceCredentials getCredentials() {
    return credentials;
  }

  String getAccessToken() {
    return credentials.getToken();
  }

  String getRefreshToken() {
    return credentials.getRefreshToken();
  }

  String getClientId() {
    return credentials.getClientId();
  }

  String getDeviceId() {
    return credentials.getDeviceId();
  }

  String getSenderId() {
    return senderId;
  }
}
