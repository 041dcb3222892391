/*
 * Robolectric tests that start GeotriggerService as an app does, against a local REST server that
 * serves data from stubs/data for the sharing and geotrigger URLs. The server starts once per
 * class. Before each test, fine location is granted and a sticky battery broadcast at level 80 is
 * sent. Helpers pump the main looper while polling a condition, hand intents the app started on to
 * the running service, and run GeotriggerTask calls whose listener outcome is awaited. The tests
 * cover storing and uploading fixes, firing a trigger, renewing a stale token, push registration
 * and profile changes, and a refused registration.
 */
package com.esri.android.geotrigger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;

import com.esri.android.HttpClientTestRunner;
import com.esri.core.tasks.ags.geotrigger.GeotriggerListener;
import com.esri.core.tasks.ags.geotrigger.GeotriggerTask;
import com.esri.core.tasks.ags.geotrigger.params.CreateTriggerParameters;
import com.esri.core.tasks.ags.geotrigger.params.DeviceListParameters;
import com.esri.core.tasks.ags.geotrigger.params.GeotriggerLocation;
import com.esri.core.tasks.ags.geotrigger.params.GeotriggerParamConstants.TrackingProfile;
import com.esri.core.tasks.ags.geotrigger.params.GeotriggerParamConstants.TriggerDirection;
import com.esri.core.tasks.ags.geotrigger.params.LastLocationParameters;
import com.esri.core.tasks.ags.geotrigger.params.TriggerAction;
import com.esri.core.tasks.ags.geotrigger.params.TriggerCondition;
import com.esri.core.tasks.ags.geotrigger.params.TriggerHistoryParameters;
import com.esri.core.tasks.ags.geotrigger.params.TriggerNotification;
import com.esri.core.tasks.ags.geotrigger.params.UpdateLocationParameters;
import com.esri.stubs.rest.RestServer;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/** The geotrigger service hosted as an app hosts it, against the REST replacement's trigger service. */
@RunWith(HttpClientTestRunner.class)
public class GeotriggerServiceTest {

  static RestServer server;
  Application app;
  ServiceController<GeotriggerService> controller;
  GeotriggerService service;

  @BeforeClass
  public static void start() throws Exception {
    // Port 0 lets the system choose a free port, whose URL is read back below.
    server = RestServer.start(0, Paths.get("stubs/data"));
    // Both properties are set before any test starts the service, and both name paths on this one
    // server.
    System.setProperty("esri.sharing.url", server.getUrl() + "/sharing/rest");
    System.setProperty("esri.geotrigger.url", server.getUrl() + "/geotrigger");
  }

  @AfterClass
  public static void stop() {
    server.close();
  }

  @Before
  public void host() {
    app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
    // A sticky broadcast is kept, so a receiver registered later still gets level 80;
    // fixesAreStoredUploadedAndBroadcast expects that 80 in the uploaded fix's battery property.
    app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80));
  }

  /**
   * Polls up to 500 times with a 20 ms pause, about 10 seconds plus idle time. The main looper is
   * idled before each check so that posted callbacks run. On timeout the test fails with the given
   * label.
   */
  static void await(String what, BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 500; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (done.getAsBoolean()) {
        return;
      }
      Thread.sleep(20);
    }
    fail("timed out waiting for " + what);
  }

  /** Hands the intents that the app and the service started on to the running service. */
  void deliverStartedIntents() {
    // Drains the whole started-service queue. Intents for other components, or with no component,
    // are dropped; the rest go to the running service with flags and start id 0.
    for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
      if (GeotriggerService.class.getName().equals(i.getComponent() == null ? null : i.getComponent().getClassName())) {
        service.onStartCommand(i, 0, 0);
      }
    }
  }

  /** Starts the service as the app does and waits for the device to be registered and ready. */
  void startRegistered(TrackingProfile profile) throws Exception {
    // init starts the service and Robolectric records that intent, which buildService then takes
    // as the service's start intent.
    GeotriggerService.init(app, "app2", "sender-1", profile);
    controller = Robolectric.buildService(GeotriggerService.class,
        shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    service = controller.get();
    // Registration is judged complete once the service reports the requested profile.
    await("registration", () -> service.getProfile() == profile);
  }

  /**
   * Holds the first success value or error; await on a Result ends when either is set.
   */
  static class Result implements GeotriggerListener<JSONObject> {
    JSONObject value;
    Throwable error;

    public void onSuccess(JSONObject result) {
      value = result;
    }

    public void onError(Throwable e) {
      error = e;
    }
  }

  static Result await(Result r) throws InterruptedException {
    await("an answer", () -> r.value != null || r.error != null);
    return r;
  }

  /**
   * Counts rows of the fixes table that match the where clause; null counts them all.
   */
  int rows(String where) {
    return (int) DatabaseUtils.queryNumEntries(new GeotriggerDatabaseHelper(app).getReadableDatabase(), "fixes", where);
  }

  @Test
  public void fixesAreStoredUploadedAndBroadcast() throws Exception {
    // The receiver is registered before the service starts, so neither action can be missed.
    final List<Intent> broadcasts = new ArrayList<Intent>();
    IntentFilter filter = new IntentFilter("com.esri.android.action.LOCATION_UPLOADED");
    filter.addAction("com.esri.android.action.LOCATION_UPDATE_RECEIVED");
    app.registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        broadcasts.add(intent);
      }
    }, filter, Context.RECEIVER_NOT_EXPORTED);
    assertEquals(0, rows(null));
    startRegistered(TrackingProfile.FINE);

    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(34.0567);
    fix.setLongitude(-117.1956);
    fix.setAccuracy(8);
    fix.setTime(System.currentTimeMillis());
    LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    shadowOf(locations).simulateLocation(fix);
    // Any service start the simulated fix causes is handed to the service before the wait.
    deliverStartedIntents();
    await("the fix stored", () -> rows("fix_sent = 0") == 1);

    // the upload alarm fires
    ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    // The next scheduled alarm is taken to be the upload alarm. Any service intent it starts is
    // forwarded on the next line.
    alarms.fireAlarm(alarms.peekNextScheduledAlarm());
    deliverStartedIntents();
    await("the upload", () -> broadcasts.size() == 2);
    assertEquals("com.esri.android.action.LOCATION_UPDATE_RECEIVED", broadcasts.get(0).getAction());
    // The second broadcast reports a count of 1, matching the single stored fix.
    assertEquals(1, broadcasts.get(1).getIntExtra("com.esri.android.extra.COUNT", 0));
    assertEquals("the last sent fix is kept for the next batch", 1, rows("fix_sent = 1"));

    Result last = await(new GeotriggerTaskCall() {
      void run(GeotriggerTask task, Result r) {
        task.getLastLocation(new LastLocationParameters(null), r);
      }
    }.call());
    // The last location the server returns carries this test's longitude and the battery level of
    // 80 from host.
    assertEquals(-117.1956, last.value.getJSONArray("locations").getJSONObject(0).getDouble("longitude"), 1e-9);
    assertEquals(80, last.value.getJSONArray("locations").getJSONObject(0).getJSONObject("properties").getInt("battery"));

    // stopped, the service asks for no more fixes
    controller.destroy();
    // After destroy, no GPS location request is left registered.
    assertTrue(shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
  }

  /** A call of the trigger API made on the main thread, as an app makes it. */
  abstract class GeotriggerTaskCall {
    abstract void run(GeotriggerTask task, Result r) throws Exception;

    /**
     * Runs the task call on the test thread and returns the Result at once; callers pass it to
     * await unless an answer is set synchronously.
     */
    Result call() throws Exception {
      Result r = new Result();
      run(new GeotriggerTask(app), r);
      return r;
    }
  }

  @Test
  public void aFixInsideATriggersAreaFiresIt() throws Exception {
    startRegistered(TrackingProfile.ADAPTIVE);
    final TriggerAction action = new TriggerAction(new TriggerNotification("Welcome to the campus"));
    Result created = await(new GeotriggerTaskCall() {
      void run(GeotriggerTask task, Result r) throws Exception {
        task.createTrigger(new CreateTriggerParameters(
            new TriggerCondition(34.0567, -117.1956, 200f, TriggerDirection.ENTER), action), r);
      }
    }.call());
    final String triggerId = created.value.getString("triggerId");

    // a first fix outside, then one 100 m from the centre: the device enters the area
    for (final double latitude : new double[] {34.07, 34.0576}) {
      // 34.07 lies about 1.5 km north of the centre, outside the area; 34.0576 lies about 100 m
      // north, inside it. So only the second fix enters the area.
      Result moved = await(new GeotriggerTaskCall() {
        void run(GeotriggerTask task, Result r) {
          GeotriggerLocation at = new GeotriggerLocation(latitude, -117.1956, System.currentTimeMillis());
          task.updateLocation(new UpdateLocationParameters(new GeotriggerLocation[] {at}, null), r);
        }
      }.call());
      assertEquals(1, moved.value.getInt("locations"));
    }

    Result history = await(new GeotriggerTaskCall() {
      void run(GeotriggerTask task, Result r) {
        task.getTriggerHistory(new TriggerHistoryParameters(new String[] {triggerId}), r);
      }
    }.call());
    // Only one log is expected, for the entering fix, whose latitude the log records.
    assertEquals(1, history.value.getJSONArray("logs").length());
    JSONObject log = history.value.getJSONArray("logs").getJSONObject(0);
    assertEquals(GeotriggerSharedPreferences.getDeviceId(app), log.getString("deviceId"));
    assertEquals(34.0576, log.getJSONObject("location").getDouble("latitude"), 1e-9);
  }

  @Test
  public void aStaleTokenIsRenewedAndSaved() throws Exception {
    startRegistered(TrackingProfile.ROUGH);
    // The stored token is overwritten after registration, so the next API call goes out with it.
    GeotriggerSharedPreferences.setAccessToken(app, "stale");
    Result devices = await(new GeotriggerTaskCall() {
      void run(GeotriggerTask task, Result r) {
        task.getDeviceList(new DeviceListParameters(null, null), r);
      }
    }.call());
    // The error, if any, is the assertion message, so a failed renewal shows its cause.
    assertTrue(String.valueOf(devices.error), devices.value.has("devices"));
    assertNotEquals("stale", GeotriggerSharedPreferences.getAccessToken(app));
  }

  @Test
  public void thePushReceiverTakesARegistrationAndAProfileChange() throws Exception {
    startRegistered(TrackingProfile.ROUGH);
    final List<Intent> pushes = new ArrayList<Intent>();
    app.registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        pushes.add(intent);
      }
    }, new IntentFilter(MessageReceiver.ACTION_PUSH_MESSAGE_RECEIVED), Context.RECEIVER_NOT_EXPORTED);
    // The receiver is called directly, without a system broadcast.
    MessageReceiver receiver = new MessageReceiver();

    // GCM answers the registration that the device asked for; the token reaches the trigger service
    receiver.onReceive(app, new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "gcm-42"));
    // onReceive saves the registration id before returning.
    assertEquals("gcm-42", GeotriggerSharedPreferences.getPushToken(app));
    deliverStartedIntents();
    // A log entry under the GeotriggerDevice tag is taken as the sign that the token was sent.
    await("the push token sent", () -> ShadowLog.getLogsForTag("GeotriggerDevice").size() > 0);
    Result devices = await(new GeotriggerTaskCall() {
      void run(GeotriggerTask task, Result r) {
        task.getDeviceList(new DeviceListParameters(new String[] {GeotriggerSharedPreferences.getDeviceId(app)}, null), r);
      }
    }.call());
    assertEquals("gcm-42", devices.value.getJSONArray("devices").getJSONObject(0).getString("gcmRegistrationId"));

    // a message that changes the tracking profile
    receiver.onReceive(app, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("profile", "FINE")
        .putExtra("text", "Tracking finely"));
    deliverStartedIntents();
    shadowOf(Looper.getMainLooper()).idle();
    // After the forwarded intent and an idle, the service has taken the FINE profile from the
    // message.
    assertEquals(TrackingProfile.FINE, service.getProfile());
    assertEquals(1, pushes.size());
    // The message's extras reach the app as one push broadcast, with the text in the EXTRA_DATA
    // bundle.
    assertEquals("Tracking finely", pushes.get(0).getBundleExtra(MessageReceiver.EXTRA_DATA).getString("text"));
  }

  @Test
  public void anUnregisteredDeviceAndABadClientIdAreReported() throws Exception {
    try {
      GeotriggerService.init(app, "", null, TrackingProfile.FINE);
      fail("an empty client id is refused");
    } catch (IllegalArgumentException expected) {
      assertEquals("Client ID cannot be empty.", expected.getMessage());
    }

    // The server refuses this client id, so registration fails; no push sender is given.
    GeotriggerService.init(app, "no-such-app", null, TrackingProfile.FINE);
    service = Robolectric.buildService(GeotriggerService.class, shadowOf(app).getNextStartedService()).create()
        .startCommand(0, 1).get();
    await("the refused registration", () -> ShadowLog.getLogsForTag("GeotriggerDevice").size() > 0);
    assertTrue(ShadowLog.getLogsForTag("GeotriggerDevice").get(0).throwable.getMessage().contains("Invalid client_id"));

    // No await: the error is set before call returns, since the device has no valid registration.
    Result r = new GeotriggerTaskCall() {
      void run(GeotriggerTask task, Result r) {
        task.getDeviceList(new DeviceListParameters(null, null), r);
      }
    }.call();
    assertEquals("Cannot perform API request, device is not registered/valid.", r.error.getMessage());
    // After the refused registration the service reports the OFF profile.
    assertEquals(TrackingProfile.OFF, service.getProfile());
  }
}
