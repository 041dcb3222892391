/*
 * Drives the location service under Robolectric as the platform would. Each public call or
 * location update produces a started-service intent. The test takes that intent from the shadow
 * application and hands it to onStartCommand itself, then idles the main looper so the service's
 * broadcasts reach a registered receiver. The tests check profile switches, that the GPS or
 * network request stays registered, and init.
 */
package com.esri.android.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.esri.core.tasks.ags.geotrigger.params.GeotriggerParamConstants.TrackingProfile;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

  /** Collects what the service broadcasts, as an app's receiver would get it. */
  static class Recorder extends LocationBroadcastReceiver {
    /**
     * Each callback appends one line, so the order of broadcasts is checked by comparing the
     * list's string form.
     */
    final List<String> events = new ArrayList<String>();
    Location location;

    @Override
    protected void onTrackingProfileChange(Context c, TrackingProfile oldProfile, TrackingProfile newProfile) {
      events.add(oldProfile + "->" + newProfile);
    }

    @Override
    protected void onLocationUpdate(Context c, Location location, boolean onDemand) {
      events.add("fix onDemand=" + onDemand);
      this.location = location;
    }
  }

  @Test
  public void fineProfileTracksGpsAndBroadcastsTheFix() {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
    Recorder recorder = new Recorder();
    // Registered with the filter the receiver class provides, as an app's receiver would be.
    app.registerReceiver(recorder, LocationBroadcastReceiver.getDefaultIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
    LocationService service = Robolectric.buildService(LocationService.class).create().get();

    // the app switches the profile the public way; the started intent reaches the service
    LocationService.setTrackingProfile(app, TrackingProfile.FINE);
    ShadowApplication shadowApp = shadowOf(app);
    // Robolectric records startService calls instead of running them, so each intent has to be
    // delivered to the service by hand.
    Intent command = shadowApp.getNextStartedService();
    // Start ids 1, 2 and 3 number the commands in the order they arrive.
    service.onStartCommand(command, 0, 1);
    assertEquals(TrackingProfile.FINE, service.getProfile());

    // a GPS fix goes to the service's pending intent, and from there to the receiver
    LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(34.05);
    fix.setLongitude(-117.19);
    fix.setTime(System.currentTimeMillis());
    // A request made with a pending intent turns up as one more started service, which is taken
    // next.
    shadowOf(manager).simulateLocation(fix);
    Intent update = shadowApp.getNextStartedService();
    assertNotNull("FINE registers the service for GPS updates", update);
    service.onStartCommand(update, 0, 2);
    // Idling runs the broadcasts queued on the main looper, and only then do the receiver's
    // callbacks fire.
    shadowOf(Looper.getMainLooper()).idle();

    // One profile change from off to fine, then one fix that came from the registered request
    // rather than from an on-demand call.
    assertEquals("[off->fine, fix onDemand=false]", recorder.events.toString());
    assertEquals(-117.19, recorder.location.getLongitude(), 1e-9);

    // a second switch to the same profile is refused and broadcasts nothing
    LocationService.setTrackingProfile(app, TrackingProfile.FINE);
    service.onStartCommand(shadowApp.getNextStartedService(), 0, 3);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(2, recorder.events.size());
  }

  @Test
  public void adaptiveKeepsNetworkFixesAfterTheGpsWindowCloses() {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
    ShadowApplication shadowApp = shadowOf(app);
    LocationService service = Robolectric.buildService(LocationService.class).create().get();
    LocationService.setTrackingProfile(app, TrackingProfile.ADAPTIVE);

    // the adaptive alarm opens a GPS window, and its timeout closes it
    ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    // Each pass fires the alarms whose intent action ends with the given suffix, then feeds every
    // service start they caused back into the service. The empty first pass skips firing, since
    // endsWith of an empty string is always true, and only delivers the start from
    // setTrackingProfile. The timeout pass runs after the pass that opens the GPS window.
    for (String action : new String[] {"", "ADAPTIVE_ALARM", "ADAPTIVE_TIMEOUT"}) {
      for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
        if (!action.isEmpty() && shadowOf(alarm.operation).getSavedIntent().getAction().endsWith(action)) {
          alarms.fireAlarm(alarm);
        }
      }
      // Drains until empty, as handling one intent may queue more.
      for (Intent started; (started = shadowApp.getNextStartedService()) != null;) {
        service.onStartCommand(started, 0, 1);
      }
    }

    // A network fix after the window has closed starts the service again only if its network
    // request is still registered.
    Location fix = new Location(LocationManager.NETWORK_PROVIDER);
    fix.setTime(System.currentTimeMillis());
    shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    assertNotNull("the network request outlives the GPS window", shadowApp.getNextStartedService());
  }

  @Test
  public void initAppliesTheGivenProfile() {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
    LocationService service = Robolectric.buildService(LocationService.class).create().get();
    // init also works through a started intent, so the profile changes only once that intent is
    // handled.
    LocationService.init(app, 3);
    service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
    assertEquals(TrackingProfile.FINE, service.getProfile());
  }
}
