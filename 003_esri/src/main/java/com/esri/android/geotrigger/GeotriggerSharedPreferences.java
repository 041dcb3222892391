package com.esri.android.geotrigger;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.esri.core.internal.io.handler.DeviceCredentials;
import com.esri.core.tasks.ags.geotrigger.params.GeotriggerParamConstants;
import com.esri.core.tasks.oauth.Token;

/**
 * Centralized location for accessing shared preferences.
 * 
 * <p>
 * Allows access to {@code SharedPreferences} from various components in the library.
 */
public final class GeotriggerSharedPreferences {
  /* Tag for grep */
  private static final String LOG_TAG = "GeotriggerSharedPreferences";

  private static final String PREFERENCE_PREFIX = "com.esri.android.geotrigger.util.preference.";
  private static final String GCM_SENDER_ID_KEY = PREFERENCE_PREFIX + "GCM_SENDER_ID";
  private static final String PUSH_TOKEN_KEY = PREFERENCE_PREFIX + "PUSH_TOKEN";
  private static final String PUSH_ICON_KEY = PREFERENCE_PREFIX + "PUSH_ICON";
  private static final String SHOULD_VIBRATE_KEY = PREFERENCE_PREFIX + "SHOULD_VIBRATE";
  private static final String TRACKING_PROFILE_KEY = PREFERENCE_PREFIX + "TRACKING_PROFILE";
  private static final String CLIENT_ID_KEY = PREFERENCE_PREFIX + "CLIENT_ID";
  private static final String DEVICE_ID_KEY = PREFERENCE_PREFIX + "DEVICE_ID";
  private static final String ACCESS_TOKEN_KEY = PREFERENCE_PREFIX + "ACCESS_TOKEN";
  private static final String REFRESH_TOKEN_KEY = PREFERENCE_PREFIX + "REFRESH_TOKEN";
  private static final String TOKEN_EXPIRES_KEY = PREFERENCE_PREFIX + "TOKEN_EXPIRES";
  private static final String TOKEN_SHARING_URL_KEY = PREFERENCE_PREFIX + "TOKEN_SHARING_URL";
  private static final String MAC_ADDRESS_KEY = PREFERENCE_PREFIX + "MAC_ADDRESS";
  private static final String LOW_BATTERY_TRACKING_ENABLED_KEY = PREFERENCE_PREFIX
      + "LOW_BATTERY_TRACKING_ENABLED";
  private static final String PUSH_NOTIFICATION_HANDLING_ENABLED_KEY = PREFERENCE_PREFIX
      + "PUSH_NOTIFICATION_HANDLING_ENABLED";

  private static final boolean FLAG_ON = true;
  private static final boolean FLAG_OFF = false;
  private static final boolean FLAG_UNSET = false;

  /**
   * Gets the device's MAC address if it can be obtained.
   * 
   * @param context Application context.
   * @return Device's MAC address, an empty {@code String} if not.
   */
  public static String getMacAddress(Context context) {
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    String macAddress = sp.getString(MAC_ADDRESS_KEY, "");

    if (TextUtils.isEmpty(macAddress)) {
      WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

      if (wifiManager != null) {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        if (wifiInfo != null) {
          macAddress = wifiInfo.getMacAddress();

          SharedPreferences.Editor editor = sp.edit();
          editor.putString(MAC_ADDRESS_KEY, macAddress);
          editor.commit();
        }
      }
    }

    return macAddress;
  }

  /**
   * Stores in Android's Shared Preferences the given device's credentials. You can load them back
   * using {@link GeotriggerSharedPreferences#loadCredentials(Context)}.
   * 
   * @param context Application context.
   * @param device Device whose credentials are saved.
   * @return {@code true} if the Device is valid and was saved.
   */
  public static boolean saveDevice(final Context context, final GeotriggerDevice device) {
    boolean result = false;
    final String storedAccessToken = getAccessToken(context);
    if (!device.getAccessToken().equals(storedAccessToken)) {
      if (!device.getAccessToken().isEmpty()) {
        setClientId(context, device.getClientId());
        setDeviceId(context, device.getDeviceId());
        setAccessToken(context, device.getAccessToken());
        setRefreshToken(context, device.getRefreshToken());
        setTokenServiceUrl(context, device.getCredentials().getTokenServiceUrl());
        setTokenExpires(context, device.getCredentials().getTokenExpiry());
        setSenderId(context, device.getSenderId());

        Log.d(LOG_TAG, "Saving Device.");
        result = true;
      } else {
        Log.d(LOG_TAG, "Unable to save Device: Device is not valid.");
      }
    } else {
      Log.d(LOG_TAG, "Ignoring save request, device is already saved.");
    }

    return result;
  }

  /**
   * Attempts to load a previously saved Geotrigger Device from Android's Shared Preferences. If the
   * Device can't be found, {@code null} is returned.
   * 
   * @param context Application context.
   * @return A valid credentials, or {@code null} if a valid credentials could not be retrieved.
   */
  public static DeviceCredentials loadCredentials(final Context context) {
    DeviceCredentials credentials = null; // If a stored Device can't be retrieved, null is returned.

    // Check to see if the preferences object and everything contained in it is valid.
    if (isDeviceSaved(context)) {
      final Token token =
          new Token(GeotriggerSharedPreferences.getAccessToken(context), null,
              GeotriggerSharedPreferences.getRefreshToken(context),
              GeotriggerSharedPreferences.getDeviceId(context),
              (int) GeotriggerSharedPreferences.getTokenExpires(context));

      credentials =
          new DeviceCredentials(GeotriggerSharedPreferences.getTokenServiceUrl(context),
              null, GeotriggerSharedPreferences.getClientId(context),
              token);
    } else {
      Log.d(LOG_TAG, "Unable to load Device: Device not found in SharedPreferences.");
    }

    return credentials;
  }

  /**
   * Saves a GeotriggerDevice's client ID as a shared preference.
   * 
   * @param context Application context.
   * @param clientId GeotriggerDevice's client ID, typically obtained from a registerDevice call.
   * @return {@code true} if the client ID was successfully saved.
   */
  public static boolean setClientId(final Context context, final String clientId) {
    return saveString(context, CLIENT_ID_KEY, clientId);
  }

  /**
   * Loads the stored client ID if previously set.
   * 
   * @param context Application context.
   * @return Client ID associated with a saved {@code GeotriggerDevice}, {@code null} if the
   *         {@code GeotriggerDevice} hasn't been registered yet.
   */
  public static String getClientId(final Context context) {
    return readString(context, CLIENT_ID_KEY);
  }

  /**
   * Saves a GeotriggerDevice's device ID as a shared preference.
   * 
   * @param context Application context.
   * @param deviceId GeotriggerDevice's device ID, typically obtained from a registerDevice call.
   * @return {@code true} if the device ID was successfully saved.
   */
  public static boolean setDeviceId(final Context context, final String deviceId) {
    return saveString(context, DEVICE_ID_KEY, deviceId);
  }

  /**
   * Loads the stored device ID if previously set.
   * 
   * @param context Application context.
   * @return Device ID associated with a saved {@code GeotriggerDevice}, {@code null} if the
   *         {@code GeotriggerDevice} hasn't been registered yet.
   */
  public static String getDeviceId(final Context context) {
    String result = null;
    final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    if (sp != null) {
      result = sp.getString(DEVICE_ID_KEY, null);
    }

    return result;
  }

  /**
   * Saves a GeotriggerDevice's access token as a shared preference.
   * 
   * @param context Application context.
   * @param accessToken GeotriggerDevice's access token, typically obtained from a registerDevice
   *          call.
   * @return {@code true} if the access token was successfully saved.
   */
  public static boolean setAccessToken(final Context context, final String accessToken) {
    return saveString(context, ACCESS_TOKEN_KEY, accessToken);
  }

  /**
   * Loads the stored access token for a Geotrigger Device if previously set.
   * 
   * @param context Application context.
   * @return Obtains an access token, the token may be null.
   */
  public static String getAccessToken(final Context context) {
    String result = null;

    final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    if (sp != null) {
      result = sp.getString(ACCESS_TOKEN_KEY, null);
    }

    return result;
  }

  /**
   * Saves a GeotriggerDevice's refresh token as a shared preference.
   * 
   * @param context Application context.
   * @param refreshToken GeotriggerDevice's refresh token, typically obtained from a registerDevice
   *          call.
   * @return {@code true} if the refresh token was successfully saved.
   */
  public static boolean setRefreshToken(final Context context, final String refreshToken) {
    return saveString(context, REFRESH_TOKEN_KEY, refreshToken);
  }

  /**
   * Loads the stored refresh token for a Geotrigger Device if previously set.
   * 
   * @param context Application context.
   * @return Obtain a refresh token, the refresh token may be null.
   */
  public static String getRefreshToken(final Context context) {
    String result = null;

    final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    if (sp != null) {
      result = sp.getString(REFRESH_TOKEN_KEY, null);
    }

    return result;
  }

  /**
   * Saves the expire time for the token held by the Geotrigger Device.
   * 
   * @param context Application context.
   * @param tokenExpires Time at which the token expires.
   * @return {@code true} if the token expire time was successfully saved.
   */
  public static boolean setTokenExpires(final Context context, final long tokenExpires) {
    return saveLong(context, TOKEN_EXPIRES_KEY, tokenExpires);
  }

  /**
   * Loads the expire time for the token held by the GeotriggerDevice.
   * 
   * @param context Application context.
   * @return Returns the token expire time, the result be -1 if the shared preferences are
   *         non-existent.
   */
  public static long getTokenExpires(final Context context) {
    long result = -1;

    final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    if (sp != null) {
      result = sp.getLong(TOKEN_EXPIRES_KEY, -1);
    }

    return result;
  }

  /**
   * Saves the URL for obtaining a new token for the specified Geotrigger Device.
   * 
   * @param context Application context.
   * @param sharingUrl Url for obtaining the token.
   * @return {@code true} if the sharing url was successfully saved.
   */
  public static boolean setTokenServiceUrl(final Context context, final String sharingUrl) {
    return saveString(context, TOKEN_SHARING_URL_KEY, sharingUrl);
  }

  /**
   * Loads the stored URL for obtaining a new token for the GeotriggerDevice.
   * 
   * @param context Application context.
   * @return A URL for obtaining a new token
   */
  public static String getTokenServiceUrl(final Context context) {
    String result = null;

    final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    if (sp != null) {
      result = sp.getString(TOKEN_SHARING_URL_KEY, null);
    }

    return result;
  }

  /**
   * Determines if a Device has been previously saved using
   * {@code GeotriggerSharedPreferences.saveDevice(Context, GeotriggerDevice)}.
   * 
   * <p>
   * This method allows you to determine whether or not you need to register a new Device. You can
   * then retrieve its credentials again using
   * {@code GeotriggerSharedPreferences.loadCredentials(Context)}.
   * 
   * @param context Application context.
   * @return {@code true} if the Device has been previously saved.
   */
  public static boolean isDeviceSaved(final Context context) {
    final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    boolean result = (sp != null);

    result = result && !TextUtils.isEmpty(getClientId(context));
    result = result && !TextUtils.isEmpty(getDeviceId(context));
    result = result && !TextUtils.isEmpty(getAccessToken(context));
    result = result && !TextUtils.isEmpty(getRefreshToken(context));
    result = result && !TextUtils.isEmpty(getTokenServiceUrl(context));

    return result;
  }

  /**
   * Saves a tracking profile to shared preferences that can be loaded by
   * {@link GeotriggerService}.
   * 
   * @param context Application context.
   * @param trackingProfile Profile to start tracking with.
   * @return {@code true} if the tracking profile was successfully saved.
   */
  public static boolean
      saveTrackingProfile(final Context context,
          final GeotriggerParamConstants.TrackingProfile trackingProfile) {
    return saveString(context, TRACKING_PROFILE_KEY, trackingProfile.toJson());
  }

  /**
   * Get the stored tracking profile if previously set.
   * 
   * @param context Application context.
   * @return Returns the tracking profile read from the stored value.
   */
  public static GeotriggerParamConstants.TrackingProfile getTrackingProfile(final Context context) {
    String result = null;

    final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    if (sp != null) {
      result = sp.getString(TRACKING_PROFILE_KEY, null);
    }

    return GeotriggerParamConstants.TrackingProfile.fromJson(result);
  }

  /**
   * Saves Google Cloud Messaging sender ID to shared preferences.
   * 
   * @param context Application context.
   * @param senderId Sender ID associated with the GCM service.
   * @return {@code true} if the sender ID was successfully saved.
   */
  public static boolean setSenderId(final Context context, final String senderId) {
    return saveString(context, GCM_SENDER_ID_KEY, senderId);
  }

  /**
   * Get the Google Cloud Messaging sender ID if previously set.
   * 
   * @param context Application context.
   * @return Returns the sender ID associated with Google Cloud Messaging
   */
  public static String getSenderId(final Context context) {
    return readString(context, GCM_SENDER_ID_KEY);
  }

  /**
   * Registers an Android device's push token in Android's Shared Preferences. This should not be
   * called directly by the user. You can unregister this using
   * {@link GeotriggerSharedPreferences#removePushToken(Context)}.
   * 
   * @param pushToken DeviceId recognized by Google Cloud Messaging service for that device.
   * @return {@code true} if the push token was successfully saved.
   */
  public static boolean setPushToken(final Context context, final String pushToken) {
    return saveString(context, PUSH_TOKEN_KEY, pushToken);
  }

  /**
   * Load the Google Cloud Messaging push token if previously set.
   * 
   * @param context Application context.
   * @return Registration ID recognized by Google Cloud Messaging service for that device.
   */
  public static String getPushToken(final Context context) {
    String result = null;

    final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    if (sp != null) {
      result = sp.getString(PUSH_TOKEN_KEY, null);
    }

    return result;
  }

  /**
   * Removes a device's push token in Android's Shared Preferences. You can register this Push Token
   * using {@link GeotriggerSharedPreferences#setPushToken(Context, String)}.
   * 
   * @return {@code true} if the token was successfully removed.
   */
  public static boolean removePushToken(final Context context) {
    boolean result = false;
    final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    if (sp != null) {
      final SharedPreferences.Editor ed = sp.edit();
      ed.remove(PUSH_TOKEN_KEY);
      result = ed.commit();
    }

    return result;
  }

  /**
   * Sets the default name of a drawable to display as icon with push notifications. It is used
   * unless an icon is provided in a push payload.
   * 
   * @param pushIcon Name of the drawable resource.
   * @return {@code true} if the push icon was successfully saved.
   */
  static boolean setPushIcon(final Context context, final String pushIcon) {
    return saveString(context, PUSH_ICON_KEY, pushIcon);
  }

  /**
   * Get the default notification icon filename if previously set.
   * 
   * @param context Application context.
   * @return Return the icon filename or null.
   */
  public static String getPushIcon(final Context context) {
    return readString(context, PUSH_ICON_KEY);
  }

  /**
   * Enables the creation of a notification for received and handled push messages.
   * 
   * @param context Application context.
   * @return {@code true} if push notification was enabled.
   */
  static boolean enablePushNotificationHandling(final Context context) {
    return saveBoolean(context, PUSH_NOTIFICATION_HANDLING_ENABLED_KEY, FLAG_ON);
  }

  /**
   * Disables the creation of a notification for received and handled push messages.
   * 
   * @param context Application context.
   * @return {@code true} if push notification was disabled.
   */
  static boolean disablePushNotificationHandling(final Context context) {
    return saveBoolean(context, PUSH_NOTIFICATION_HANDLING_ENABLED_KEY, FLAG_OFF);
  }

  /**
   * Indicates whether push notification handling is enabled. Notification handling is enabled by
   * default and only disabled if {@code disablePushNotificationHandling()} is called.
   * 
   * @param context Application context.
   * @return {@code true} if push notifications should be created.
   */
  public static boolean isPushNotificationHandlingEnabled(final Context context) {
    boolean result = FLAG_ON;

    final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    if (sp != null) {
      result = sp.getBoolean(PUSH_NOTIFICATION_HANDLING_ENABLED_KEY, FLAG_ON);
    }

    return result;
  }

  public static void validatePushConfig(final Context context) {
    if (TextUtils.isEmpty(getSenderId(context))) {
      Log.w(LOG_TAG, "Missing push account: Push notifications not enabled.");
    }

    if (TextUtils.isEmpty(getPushIcon(context))) {
      Log.w(LOG_TAG, "Missing push icon: Push notifications have no icon.");
    }
  }

  /**
   * Enables vibration when a push notification is received.
   * 
   * <p>
   * Vibration is not triggered if the stream setting is not set to vibrate.
   * 
   * @param context Application context.
   * @return {@code true} if vibration was successfully set.
   */
  static boolean enableVibration(final Context context) {
    return saveBoolean(context, SHOULD_VIBRATE_KEY, FLAG_ON);
  }

  /**
   * Disables vibration when push notifications are received.
   * 
   * @param context Application context.
   * @return {@code true} if vibration was successfully set.
   */
  static boolean disableVibration(final Context context) {
    return saveBoolean(context, SHOULD_VIBRATE_KEY, FLAG_OFF);
  }

  /**
   * Indicates whether to vibrate when a push notification is received. Vibration is disabled by
   * default unless {@code enableVibration()} is called. This does not check the system setting
   * for the stream's vibrate setting, that check occurs each time a push message is received to
   * reflect any change by the user.
   * 
   * @param context Application context.
   * @return {@code true} if the library has been told to vibrate.
   */
  public static boolean shouldVibrate(final Context context) {
    boolean result = FLAG_OFF;

    final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    if (sp != null) {
      result = sp.getBoolean(SHOULD_VIBRATE_KEY, FLAG_OFF);
    }

    return result;
  }

  /**
   * Enables low battery tracking.
   * 
   * @param context Application context.
   * @return {@code true} if low battery tracking is enabled.
   */
  public static boolean enableLowBatteryTracking(final Context context) {
    return saveBoolean(context, LOW_BATTERY_TRACKING_ENABLED_KEY, FLAG_ON);
  }

  /**
   * Disables low battery tracking.
   * 
   * @param context Application context.
   * @return {@code true} if low battery tracking is disabled.
   */
  public static boolean disableLowBatteryTracking(final Context context) {
    return saveBoolean(context, LOW_BATTERY_TRACKING_ENABLED_KEY, FLAG_OFF);
  }

  /**
   * Queries if low battery tracking is enabled.
   * 
   * @param context Application context.
   * @return {@code true} if low battery tracking is enabled.
   */
  public static boolean isLowBatteryTrackingEnabled(final Context context) {
    boolean result = FLAG_OFF;

    final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    if (sp != null) {
      result = sp.getBoolean(LOW_BATTERY_TRACKING_ENABLED_KEY, FLAG_OFF);
    }

    return result;
  }

  private static boolean saveString(final Context context, final String key, final String value) {
    boolean result = false;

    final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    if (sp != null && !TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
      final SharedPreferences.Editor ed = sp.edit();
      ed.putString(key, value);
      result = ed.commit();
    }

    return result;
  }

  private static boolean saveInt(final Context context, final String key, final int value) {
    boolean result = false;

    final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    if (sp != null) {
      final SharedPreferences.Editor ed = sp.edit();
      ed.putInt(key, value);
      result = ed.commit();
    }

    return result;
  }

  private static boolean saveLong(final Context context, final String key, final long value) {
    boolean result = false;

    final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    if (sp != null) {
      final SharedPreferences.Editor ed = sp.edit();
      ed.putLong(key, value);
      result = ed.commit();
    }

    return result;
  }

  private static boolean saveBoolean(final Context context, final String key, final boolean value) {
    boolean result = false;

    final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    if (sp != null) {
      final SharedPreferences.Editor ed = sp.edit();
      ed.putBoolean(key, value);
      result = ed.commit();
    }

    return result;
  }

  private static String readString(final Context context, final String key) {
    String result = null;

    final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    if (sp != null) {
      result = sp.getString(key, null);
    }

    return result;
  }
}
