/*
 * Receives location updates from the LocationService base, corrects their timestamps, and keeps
 * accurate ones as rows in a SQLite "fixes" table written on a background executor. A repeating
 * alarm sends ACTION_UPLOAD_LOCATION_QUEUE back to the service, and createLocationTracker uploads
 * the oldest unsent fixes, up to 1000 at a time, through GeotriggerTask. A start intent from init
 * carries either device credentials or a client ID. With a client ID, a DEVICE_READY broadcast or
 * a new GeotriggerDevice leads DeviceReadyReceiver to apply tags and the stored tracking profile,
 * and the profile change re-arms the alarm. UploadListener then deletes the uploaded rows, keeps
 * the last one marked sent, may adopt a server profile or hop interval, and uploads again while
 * rows remain.
 */
package com.esri.android.geotrigger;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.esri.android.location.LocationService;
import com.esri.core.internal.io.handler.DeviceCredentials;
import com.esri.core.internal.tasks.TaskExecutors;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.ags.geotrigger.GeotriggerListener;
import com.esri.core.tasks.ags.geotrigger.GeotriggerTask;
import com.esri.core.tasks.ags.geotrigger.params.GeotriggerLocation;
import com.esri.core.tasks.ags.geotrigger.params.GeotriggerParamConstants;
import com.esri.core.tasks.ags.geotrigger.params.GeotriggerParamConstants.TrackingProfile;
import com.esri.core.tasks.ags.geotrigger.params.UpdateDeviceParameters;
import com.esri.core.tasks.ags.geotrigger.params.UpdateLocationParameters;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

/**
 * Location service that queues location fixes and uploads them to the Geotrigger service.
 */
public final class GeotriggerService extends LocationService {

  private static final String TAG = "GeotriggerService";

  public static final String ACTION_SEND_PUSH_TOKEN =
      "com.esri.android.action.SEND_PUSH_TOKEN";
  public static final String EXTRA_PUSH_TOKEN =
      "com.esri.android.extra.GCM_TOKEN";
  
  public static final String ACTION_SET_UPLOAD_RATE =
      "com.esri.android.action.SET_UPLOAD_RATE";
  public static final String EXTRA_UPLOAD_RATE =
      "com.esri.android.extra.UPLOAD_RATE";
  
  private static final String ACTION_UPLOAD_LOCATION_QUEUE =
      "com.esri.action.ACTION_UPLOAD_LOCATION_QUEUE";

  private static final String EXTRA_CLIENT_ID = "com.esri.extra.CLIENT_ID";
  private static final String EXTRA_GCM_SENDER_ID =
      "com.esri.extra.GCM_SENDER_ID";
  private static final String EXTRA_DEVICE_CREDENTIALS =
      "com.esri.extra.device_credentials";
  private static final String EXTRA_TAGS = "com.esri.extra.tags";

  static String packageName;

  
  /**
   * The three fixed alarm periods that onTrackingProfileChange chooses for ROUGH, ADAPTIVE and
   * FINE.
   */
  private static final long ROUGH_INTERVAL_MS = 300000; // 5 minutes
  private static final long ADAPTIVE_INTERVAL_MS = 60000; // 1 minute
  private static final long FINE_INTERVAL_MS = 30000; // 30 seconds
  /**
   * Written by the upload callback from the server's hop reply and read in processLocation;
   * volatile so a write on one thread is seen on the other.
   */
  private volatile long adaptiveIntervalMs = 15 * 60 * 1000; // 15 mins by default
  /**
   * Caps one upload: the cursor loop stops at position 999, and any rows left over are sent by the
   * follow-up upload that UploadListener starts.
   */
  private static final int MAX_BATCH_SIZE = 1000;
  private String[] tags;
  private GeotriggerParamConstants.TrackingProfile trackingProfile;
  private GeotriggerTask geotriggerTask;

  private GeotriggerDatabaseHelper dbHelper;

  /**
   * The same instance is registered in onCreate and unregistered in onDestroy, so it must not be
   * replaced in between.
   */
  private GeotriggerService.DeviceReadyReceiver deviceReadyReceiver = new GeotriggerService.DeviceReadyReceiver();

  /**
   * Built lazily by setAdaptiveGpsAlarm2 and cancelled on every profile change and in onDestroy;
   * null means no alarm has been armed yet.
   */
  private PendingIntent alarmIntent;

  
  /**
   * Shared by storeFix and createLocationTracker so database inserts and uploads run off the
   * calling thread.
   */
  private ExecutorService executor = TaskExecutors.DEFAULT_EXECUTOR;

  /**
   * Starts the GeotriggerService with existing device credentials.
   */
  public static void init(Context context, UserCredentials credentials, GeotriggerParamConstants.TrackingProfile trackingProfileJson)
      throws IllegalArgumentException {
    // A cast of null succeeds and leaves this null, and a credential of another type is caught
    // below, so both cases reach the IllegalArgumentException branch.
    DeviceCredentials deviceCredentials = null;
    try {
      deviceCredentials = (DeviceCredentials) credentials;
    } 
    catch (ClassCastException e) {
      // not device credentials; rejected below
    }

    // The intent has no action, which is how handleCommand tells a start command apart from the
    // other commands.
    if (deviceCredentials != null && deviceCredentials.isComplete()) {
      Intent serviceIntent = new Intent(context, GeotriggerService.class);
      serviceIntent.putExtra(EXTRA_DEVICE_CREDENTIALS, deviceCredentials);
      serviceIntent.putExtra("com.esri.android.extra.TRACKING_PROFILE", trackingProfileJson.toJson());
      context.startService(serviceIntent);
    } 
    else {
      Log.w(TAG,
          "Credentials missing one of: client ID, device ID, access token, refresh token.");
      throw new IllegalArgumentException(
          "Credentials missing one of: client ID, device ID, access token, refresh token.");
    }
  }

  /**
   * Convenience overload that starts the service with no tags.
   */
  public static void init(Context context, String clientId, String gcmSenderId,GeotriggerParamConstants.TrackingProfile trackingProfileJson)
      throws IllegalArgumentException {
    init(context, clientId, gcmSenderId, null, trackingProfileJson);
  }

  public static void init(Context context, String clientId, String gcmSenderId, String[] tags, GeotriggerParamConstants.TrackingProfile trackingProfileJson)
      throws IllegalArgumentException {

    // Only the client ID is checked here; a missing GCM sender ID is logged later in
    // handleCommand, and the service still starts.
    if (TextUtils.isEmpty(clientId)) {
      Log.w(TAG, "Client ID cannot be empty.");
      throw new IllegalArgumentException("Client ID cannot be empty.");
    }
    Intent serviceIntent = new Intent(context, GeotriggerService.class);
    serviceIntent.putExtra(EXTRA_CLIENT_ID, clientId);
    serviceIntent.putExtra(EXTRA_GCM_SENDER_ID, gcmSenderId);

    if (tags != null) {
      serviceIntent.putExtra(EXTRA_TAGS, tags);
    }

    serviceIntent.putExtra("com.esri.android.extra.TRACKING_PROFILE",trackingProfileJson.toJson());
    context.startService(serviceIntent);
  }

  /**
   * Triggers a single on-demand location update via the GeotriggerService.
   */
  public static void requestOnDemandUpdate(Context context) {
    // Sends only an action; the LocationService base, called first in handleCommand, is what acts
    // on it.
    Intent command =
        new Intent(context, GeotriggerService.class).setAction("com.esri.android.action.REQUEST_ON_DEMAND_LOCATION");
    context.startService(command);
  }

  
  /**
   * The profile travels as its JSON form and is parsed again with TrackingProfile.fromJson on the
   * service side.
   */
  public static void setTrackingProfile(Context context, GeotriggerParamConstants.TrackingProfile trackingProfileJson) {
    Intent command =
        new Intent(context, GeotriggerService.class).setAction("com.esri.android.action.SET_TRACKING_PROFILE");
    command.putExtra("com.esri.android.extra.TRACKING_PROFILE", trackingProfileJson.toJson());
    context.startService(command);
  }

  
  /**
   * The int is used as the alarm period in milliseconds, so setUploadRate(ctx, 60000) repeats the
   * upload about once a minute after a first run 15 seconds later.
   */
  public static void setUploadRate(Context context, int uploadRate) {
    Intent command =
        new Intent(context, GeotriggerService.class).setAction(ACTION_SET_UPLOAD_RATE);
    command.putExtra(EXTRA_UPLOAD_RATE, uploadRate);
    context.startService(command);
  }


  @Override
  public void onCreate() {
    super.onCreate();

    Log.d(TAG, "GeotriggerService onCreate");

    // Set from getPackageName here, so it stays null until the service has been created once in
    // this process.
    GeotriggerService.packageName = this.getPackageName();

    dbHelper = new GeotriggerDatabaseHelper(this);

    geotriggerTask = new GeotriggerTask(this);

    // Listens for the broadcast that handleCommand sends when the saved device already matches the
    // client ID, and for any other DEVICE_READY broadcast in the process.
    IntentFilter filter = new IntentFilter();
    filter.addAction("com.esri.android.action.DEVICE_READY");
    this.registerReceiver(deviceReadyReceiver, filter);
  }

  
  /**
   * Lets the base class and setAdaptiveGpsAlarm2 build intents that start this same service with a
   * given action.
   */
  @Override
  protected Intent getServiceIntent(String action) {
    return new Intent(this, GeotriggerService.class).setAction(action);
  }

  @Override
  public void onDestroy() {
    // Cancels the repeating alarm, otherwise it would keep starting the service to upload the
    // queue after it was destroyed.
    if (alarmIntent != null) {
      mAlarmManager.cancel(alarmIntent);
    }
    this.unregisterReceiver(deviceReadyReceiver);
    super.onDestroy();
  }

  @Override
  protected void handleCommand(Intent command) {
    // The base class handles its own actions first, so actions not matched below, such as the
    // on-demand and set-profile commands, are left to it.
    super.handleCommand(command);

    if (command != null) {
      String action = command.getAction();
      if (!TextUtils.isEmpty(action)) {
        // A push token is forwarded only when a device is saved and reports itself registered;
        // otherwise the token is dropped without a log.
        if (action.equals(ACTION_SEND_PUSH_TOKEN)
            && GeotriggerSharedPreferences.isDeviceSaved(this)) {
          String pushToken = command.getStringExtra(EXTRA_PUSH_TOKEN);
          DeviceCredentials credentials =
              GeotriggerSharedPreferences.loadCredentials(this);

          if (credentials != null) {
            GeotriggerDevice device =
                new GeotriggerDevice(this, credentials);

            if (device.isRegistered()) {
              device.updatePushToken(pushToken);
            }
          }
        } else if (action.equals(ACTION_UPLOAD_LOCATION_QUEUE)) {
          createLocationTracker();
        } else if (action.equals(ACTION_SET_UPLOAD_RATE)) {
          // -1 is the sentinel for a missing extra, so a caller passing -1 itself is also ignored.
          int updateRate = command.getIntExtra(EXTRA_UPLOAD_RATE, -1);
          if (updateRate != -1) {
            setAdaptiveGpsAlarm2(updateRate);
          }
        }
      } else {
        // try grabbing transient credentials first
        UserCredentials credentials =
            (UserCredentials) command.getSerializableExtra(EXTRA_DEVICE_CREDENTIALS);

        if (credentials != null) {
          setTrackingProfile(TrackingProfile.fromJson(command.getStringExtra("com.esri.android.extra.TRACKING_PROFILE")));
        } else {
          // fall back to client ID
          String clientId = command.getStringExtra(EXTRA_CLIENT_ID);
          if (!TextUtils.isEmpty(clientId)) {
            String gcmSenderId = command.getStringExtra(EXTRA_GCM_SENDER_ID);
            tags = command.getStringArrayExtra(EXTRA_TAGS);
            DeviceCredentials savedCredentials =
               GeotriggerSharedPreferences.loadCredentials(this);


            // determine if we have to register the device or not
            if (savedCredentials != null && clientId.equals(savedCredentials.getClientId())) {
              sendBroadcast(new Intent("com.esri.android.action.DEVICE_READY"));
            } else {
              new GeotriggerDevice(this, clientId, gcmSenderId);
            }
            // Stored rather than applied; DeviceReadyReceiver applies it when DEVICE_READY
            // arrives.
            trackingProfile = TrackingProfile.fromJson(command.getStringExtra("com.esri.android.extra.TRACKING_PROFILE"));

            if (TextUtils.isEmpty(gcmSenderId)) {
              // without a sender ID the device
              // can't register for push in Geotrigger
              Log.w(TAG,
                  "No GCM sender ID provided with start command. Device cannot register for push messaging.");
            }
          } else {
            Log.e(TAG,
                "Either client ID -or- host url was null during start command."
                    + " GeotriggerService will not be started!");
            // Without credentials or a client ID there is no device to upload for, so the service
            // stops.
            stopSelf();
          }
        }
      }
    }
  }

  @Override
  protected void onLocationUpdate(Location location, boolean isOnDemand) {

    super.onLocationUpdate(location, isOnDemand);

    // Each location goes through the base first, then is corrected and queued here.
    processLocation(location);
  }
  
  @Override
  protected boolean setTrackingProfile(TrackingProfile profile) {
    // Saves the profile only when the base accepts it, so preferences never hold a rejected
    // profile.
    if (super.setTrackingProfile(profile)) {
      // remember the tracking profile
      GeotriggerSharedPreferences.saveTrackingProfile(this, profile);
      return true;
    } else {
      return false;
    }
  }

  private void processLocation(Location originalLocation) {
    // The stored row takes the corrected time; LocationFix copies the location only after the
    // correction.
    Location location = correctTimestamp(originalLocation);
    LocationFix fix = new LocationFix(location);
    fix.populateBatteryState(this);
    fix.setTrackingProfile(getProfile());
    // Under ADAPTIVE the fix records the current hop interval from the last upload reply, 15
    // minutes until the server sends one.
    if (TrackingProfile.ADAPTIVE == getProfile()) {
      fix.setMinTime(adaptiveIntervalMs);
    }
    // Inaccurate fixes are only logged and never reach the database, so they are never uploaded.
    if (fix.isAccurate()) {
      storeFix(fix);
    } else {
      Log.d(TAG,
          String.format("Inaccurate update received from %s provider.", fix.getProvider()));
    }
  }

  private Location correctTimestamp(Location location) {
    long systemTimestamp = System.currentTimeMillis();
    // more than 12 hours off the system clock
    if (Math.abs(location.getTime() - systemTimestamp) > 43200000L) {
      Log.i(TAG, "Incorrect location timestamp! Falling back to system clock.");
      location.setTime(systemTimestamp);
    }
    return location;
  }

  private void storeFix(final LocationFix fix) {
    executor.execute(new Runnable() {

      @Override
      public void run() {
        // Runs on the executor, so the insert does not block the thread that delivered the
        // location.
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.insert("fixes", null, fix.toContentValues());
      }

    });
  }


  @Override
  public void onTrackingProfileChange(TrackingProfile oldProfile, TrackingProfile newProfile) {
    super.onTrackingProfileChange(oldProfile, newProfile);
    
    Log.d(TAG, "GeotriggerService onTrackingProfileChange");
    
    // Cancels the old schedule before choosing a new one; for OFF this leaves no alarm armed.
    if (alarmIntent != null) {
      mAlarmManager.cancel(alarmIntent);
    }

    switch (newProfile) {
    
    case FINE:
      setAdaptiveGpsAlarm2(FINE_INTERVAL_MS);
      break;
    case ADAPTIVE:
      setAdaptiveGpsAlarm2(ADAPTIVE_INTERVAL_MS);
      break;
    case ROUGH:
      setAdaptiveGpsAlarm2(ROUGH_INTERVAL_MS);
      break;
    case OFF:
      // OFF arms no alarm and instead runs one last upload of whatever is still queued.
      createLocationTracker();
      break;

    }
  }


  private void setAdaptiveGpsAlarm2(long interval) {
    // One PendingIntent is reused; FLAG_UPDATE_CURRENT refreshes its extras, and the alarm starts
    // the service with ACTION_UPLOAD_LOCATION_QUEUE, which handleCommand routes to
    // createLocationTracker.
    if (alarmIntent == null) {
      alarmIntent = PendingIntent.getService(this, 0,
          getServiceIntent(ACTION_UPLOAD_LOCATION_QUEUE), PendingIntent.FLAG_UPDATE_CURRENT);
    } else {
      mAlarmManager.cancel(alarmIntent);
    }

    // The first upload comes 15 seconds after arming, measured on the elapsed-realtime clock so
    // wall-clock changes do not shift it.
    long firstRunDelayMs = 15000L;
    long firstRunTimeMs = SystemClock.elapsedRealtime() + firstRunDelayMs;

    // ELAPSED_REALTIME_WAKEUP wakes the device, and the inexact repeat lets the system batch this
    // alarm with others, so periods are approximate.
    mAlarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstRunTimeMs,
        interval, alarmIntent);
  }


  private void createLocationTracker() {
    // Uploads need a saved device; without one, queued fixes stay in the table.
    if (GeotriggerSharedPreferences.isDeviceSaved(this)) {
      executor.execute(new Runnable() {

        @Override
        public void run() {
          final SQLiteDatabase database = dbHelper.getWritableDatabase();
          // The previous batch's last fix is read before deleteSentFixes removes it, so it can be
          // sent along as the earlier location.
          final Cursor lastSentCursor = queryLastSentFix(database);
          LocationFix lastSentFix = null;
          if (lastSentCursor.moveToFirst()) {
            lastSentFix = new LocationFix(lastSentCursor);
          }
          lastSentCursor.close();

          deleteSentFixes();

          Cursor cursor = queryUnsentFixes(database);
          int count = cursor.getCount();
          Log.d(TAG, String.format("Need to send %s batched fixes.", count));

          if (count > 0) {
            // Sized for at most one batch; ids are collected only for fixes that converted, so
            // rows that fail stay unsent.
            ArrayList<String> fixIdsToRemove = new ArrayList<String>(Math.min(count, MAX_BATCH_SIZE));
            ArrayList<GeotriggerLocation> updateFixes = new ArrayList<GeotriggerLocation>();
            int _idColumn = cursor.getColumnIndex("_id");
            // moveToNext starts before the first row, so positions 0 to 999 are read; with 2500
            // unsent rows, 1000 go now and 1500 remain.
            while (cursor.moveToNext() && cursor.getPosition() < MAX_BATCH_SIZE) {
              LocationFix fix = new LocationFix(cursor);
              try {
                updateFixes.add(fix.toGeotriggerLocation());
                fixIdsToRemove.add(Integer.toString(cursor.getInt(_idColumn)));
              } catch (Exception e) {
                Log.e(TAG, String.format("Could not convert location %s to JSON!", fix), e);
              }
            }
            cursor.close();

            // If every row in the batch failed to convert, nothing is sent and no follow-up upload
            // starts.
            if (fixIdsToRemove.isEmpty()) {
              Log.d(TAG, "No location fixes to upload!");
              return;
            }

            GeotriggerLocation lastLocation = null;
            // A failure here abandons the whole upload, leaving every row unsent for the next
            // alarm.
            if (lastSentFix != null) try {
              lastLocation = lastSentFix.toGeotriggerLocation();
            } 
            catch (Exception e) {
              Log.e(TAG, "Error while creating location/update POST body.", e);
              return;
            }
            UpdateLocationParameters params =
                new UpdateLocationParameters(updateFixes.toArray(new GeotriggerLocation[updateFixes
                    .size()]), lastLocation);
            // Takes the full unsent count and the ids actually sent, so the callback can tell
            // whether rows remain.
            UploadListener callback =
                new UploadListener(count, fixIdsToRemove);

            geotriggerTask.updateLocation(params, callback);
          } else {
            cursor.close();
            Log.d(TAG, "No location fixes to upload!");
          }
        }
      });
    } else {
      Log.w(TAG, "Service tried to upload queue with null or unregistered device!");
    }
  }

  private Cursor queryLastSentFix(final SQLiteDatabase database) {
    // Returns at most one row, the newest fix marked sent, which removeSentFixes left behind after
    // the previous upload.
    return database.query("fixes", null, "fix_sent"
        + " = ?", new String[] {"1"}, null, null, "timestamp" + " DESC", "1");
  }

  private Cursor queryUnsentFixes(final SQLiteDatabase database) {
    // Oldest first, so each batch of 1000 drains the queue in time order.
    return database.query("fixes", null, "fix_sent"
        + " == ?", new String[] {"0"}, null, null, "timestamp" + " ASC");
  }

  private void removeSentFixes(ArrayList<String> fixIdsToRemove) {
    SQLiteDatabase database = dbHelper.getWritableDatabase();
    // Caller guarantees a non-empty list; createLocationTracker returns before uploading when no
    // ids were collected.
    String lastFixId = fixIdsToRemove.get(fixIdsToRemove.size() - 1);
    ContentValues values = null;

    // The delete and the re-insert run in one transaction, so a failure cannot leave the batch
    // deleted without its sent marker, or the reverse.
    database.beginTransaction();
    try {
      // grab the last item in the batch
      String where = "_id" + " = ?";
      Cursor cursor = database.query("fixes", null, where, new String[] { lastFixId }, null, null, null);
      LocationFix lastSentFix = null;
      // The last row is read before the deletes; if it is already gone, no sent marker is kept.
      if (cursor.moveToFirst()) {
        lastSentFix = new LocationFix(cursor);
      }
      cursor.close();
      if (lastSentFix != null) {
        values = lastSentFix.toContentValues();
        values.put("fix_sent", "1");
      }

      // remove the batched locations from the database
      for (String id : fixIdsToRemove) {
        // Lets other threads use the database between deletes during a batch of up to 1000 rows.
        database.yieldIfContendedSafely();
        String conditionValues[] = { id };
        database.delete("fixes", where, conditionValues);
      }

      // keep the last item of the batch, marked as sent, for the next upload
      if (values != null) {
        // Re-inserts the last uploaded fix with fix_sent set to 1; the next upload reads it with
        // queryLastSentFix, then deleteSentFixes removes it.
        database.insert("fixes", "provider",
            values);
      }

      database.setTransactionSuccessful();
    } 
    finally {
      database.endTransaction();
    }
  }

  private void deleteSentFixes() {
    SQLiteDatabase database = dbHelper.getWritableDatabase();

    database.beginTransaction();
    try {
      // Clears every sent marker, so the table holds only unsent fixes before a batch is queried.
      String where = "fix_sent" + " = ?";
      String conditionValues[] = {"1"};
      database.delete("fixes", where, conditionValues);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  /**
   * <p>
   * Receiver for Geotrigger Service ready message. Execution arrives here when Geotrigger Service
   * has been created and the device has been registered.
   * </p>
   * <p>
   * The device is now ready for setting tags or kicking off location updates etc.
   * </p>
   */
  private class DeviceReadyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

      // Check intent Action
      String action = intent.getAction();
      if (!TextUtils.isEmpty(action)) {
        if (action.equals("com.esri.android.action.DEVICE_READY")) {
          // Update device tags
          if (tags != null) {
            UpdateDeviceParameters params = new UpdateDeviceParameters();
            params.overwriteTags(tags);
            geotriggerTask.updateDevice(params, new GeotriggerListener() {

              @Override
              public void onError(Throwable e) {
                Log.e(TAG, "Tags could not be applied to the device after registration due to an error", e);
              }

              public void handleDeviceResponse(JSONObject response) {
              
                Log.i(TAG, "Tags were successfully applied to the device after registration.");
              }

              @Override
              public void onSuccess(Object response) {
                handleDeviceResponse((JSONObject) response);
              }
            });
          }

          // Applying the stored profile here calls onTrackingProfileChange, which arms the upload
          // alarm.
          setTrackingProfile(trackingProfile);
        }
      }
    }
  }

  private class UploadListener implements GeotriggerListener {

    /**
     * Unsent rows counted when the batch was queried, which can exceed the batch size.
     */
    private final int totalCount;
    /**
     * Number of fixes actually converted and sent, at most 1000.
     */
    private final int sentCount;
    private final ArrayList<String> fixIds;

    public UploadListener(int count, ArrayList<String> fixIds) {
      totalCount = count;
      sentCount = fixIds.size();
      this.fixIds = fixIds;
    }

    @Override
    public void onError(Throwable e) {
      // Rows are left unsent on failure, so the next alarm retries them.
      Log.e(TAG, "Failed to push location fixes!", e);

      // notify listeners that the upload failed
      Intent fail = new Intent("com.esri.android.action.SEND_UPDATES_FAIL");
      sendBroadcast(fail);
    }

    
    public void handleUploadResponse(JSONObject res) {

      Log.d(TAG, String.format("Sent %d fixes successfully!", sentCount));

      // actually remove the locations from the database since they've been sent.
      removeSentFixes(fixIds);

      // change tracking profile if the server requested a different one
      if (res.has("trackingProfile")) {
        String trackingProfile =
            res.optString("trackingProfile").toLowerCase();
         

        
        if (!TextUtils.isEmpty(trackingProfile)) {
          try {
            TrackingProfile profile = TrackingProfile.fromJson(trackingProfile);
            setTrackingProfile(profile);
          } catch (IllegalArgumentException e) {
            Log.d(TAG, "Could not change profile to '" + trackingProfile + "'. Profile invalid.");
          }
        }
      }

      // for adaptive profile, also grab the hop information from the response
      if (TrackingProfile.ADAPTIVE == getProfile()) {
        
       
        JSONObject hopObject = res.optJSONObject("hop");
        if (hopObject != null) {

          float nextUpdateRadiusMeters = -1;

          // The hop gives seconds, so {"seconds":120,"region":{"distance":50}} yields 120000 ms
          // and 50 m.
          long nextUpdateIntervalMs = 1000 * hopObject.optLong("seconds");

          JSONObject regionObject = hopObject.optJSONObject("region");
          if (regionObject != null) {
            nextUpdateRadiusMeters = regionObject.optInt("distance");
          }

          // Both values must be positive; a missing field reads as 0 and leaves the interval
          // unchanged, and the radius only gates and is logged.
          if (nextUpdateIntervalMs > 0 && nextUpdateRadiusMeters > 0) {
            Log.i(TAG, String.format("Updating adaptive profile to %s ms / %s meters.",
                nextUpdateIntervalMs, nextUpdateRadiusMeters));

            setAdaptiveGpsAlarm(nextUpdateIntervalMs);
            adaptiveIntervalMs = nextUpdateIntervalMs;
          }
        }
      }

      Intent succeed = new Intent("com.esri.android.action.LOCATION_UPLOADED");
      // The broadcast carries the sent count, not the total, so receivers see only this batch.
      succeed.putExtra("com.esri.android.extra.COUNT", sentCount);
      sendBroadcast(succeed);

      // With 2500 unsent and 1000 sent, 1500 remain and another upload starts at once instead of
      // waiting for the alarm.
      if (totalCount - sentCount > 0) {
        createLocationTracker();
      }
    }

    @Override
    public void onSuccess(Object response) {
      handleUploadResponse((JSONObject) response);

    }

  }

  /**
   * <p>
   * Saves the notification icon to use for push messages.
   * </p>
   * 
   * @param context
   *          -- the context to save the setting in
   * @param icon
   *          -- the icon to apply
   * @return -- the result of saving the icon
   */
  public static boolean setPushIcon(Context context, String icon){
    // The icon setting and the settings below are kept in GeotriggerSharedPreferences, and each
    // method returns that store's result.
    return GeotriggerSharedPreferences.setPushIcon(context, icon);
  }
  
  
  public static String getPushIcon(Context context){
    return GeotriggerSharedPreferences.getPushIcon(context);
  }


  /**
   * The service only forwards this switch; its effect lies in the code that reads the setting.
   */
  public static boolean enablePushNotificationHandling(Context context) {
   return GeotriggerSharedPreferences.enablePushNotificationHandling(context);
  }
  
  public static boolean disablePushNotificationHandling(Context context) {
    return GeotriggerSharedPreferences.disablePushNotificationHandling(context);
  }
  
 
  public static boolean isPushNotificationHandlingEnabled(Context context) {
    return GeotriggerSharedPreferences.isPushNotificationHandlingEnabled(context);
  }
 
  /**
   * The vibration switches below work the same way, and shouldVibrate reports the stored value.
   */
  public static boolean enableVibration(Context context){
    return GeotriggerSharedPreferences.enableVibration(context);
  }
  
  public static boolean disableVibration(Context context){
    return GeotriggerSharedPreferences.disableVibration(context);
  }
  
  
  public static boolean shouldVibrate(Context context) {
    return GeotriggerSharedPreferences.shouldVibrate(context);
  }
}
