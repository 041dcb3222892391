package com.esri.android.location;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

/**
 * A generic {@link Service} for retrieving {@link LocationManager} updates and
 * dispatching them to the appropriate targets.
 */
public class LocationService extends Service {
    /** The tag type for any logging. */
    public static final String TAG = "LocationService";

    /**
     * Action to set the tracking profile.
     */
    public static final String ACTION_SET_TRACKING_PROFILE = "com.esri.android.action.SET_TRACKING_PROFILE";

    /**
     * An integer variable set in a broadcast Intent or Pending Intent that can
     * be retrieved using {@link Intent#getIntExtra(String, int)} where the string
     * is {@link #EXTRA_TRACKING_PROFILE}.
     */
    public static final String EXTRA_TRACKING_PROFILE = "com.esri.android.extra.TRACKING_PROFILE";

    /** The tracking profile representing no tracking. */
    public static final int TRACKING_PROFILE_OFF = 0;

    /** The tracking profile representing rough tracking (network and passive providers). */
    public static final int TRACKING_PROFILE_ROUGH = 1;

    /** The tracking profile representing adaptive tracking (periodic GPS plus network and passive providers). */
    public static final int TRACKING_PROFILE_ADAPTIVE = 2;

    /**
     * The tracking profile representing fine tracking (gps needed). Only use
     * for plugged in devices or high speed tracking.
     */
    public static final int TRACKING_PROFILE_FINE = 3;

    /** One second in milliseconds. */
    protected static final long ONE_SECOND = 1000;

    /** One minute in milliseconds. */
    protected static final long ONE_MINUTE = ONE_SECOND * 60;

    /** One hour in milliseconds. */
    protected static final long ONE_HOUR = ONE_MINUTE * 60;

    /** Automatically get one location update. */
    protected static final String ACTION_REQUEST_ON_DEMAND_LOCATION = "com.esri.android.action.REQUEST_ON_DEMAND_LOCATION";

    /** Action fired by the adaptive GPS alarm. */
    private static final String ACTION_ADAPTIVE_ALARM = "com.esri.android.action.ADAPTIVE_ALARM";

    /**
     * Shared by the GPS, network and passive update PendingIntents. Fixes with this action are
     * passed on as regular updates, not on-demand ones.
     */
    private static final String ACTION_LOCATION_UPDATE = "com.esri.android.action.LOCATION_UPDATE";

    /**
     * A separate action, so that single requested fixes reach receivers flagged as on-demand.
     */
    private static final String ACTION_ON_DEMAND_UPDATE = "com.esri.android.action.ON_DEMAND_UPDATE";

    /** The alarm manager for dealing with timed actions. */
    protected AlarmManager mAlarmManager;

    /** The location manager w/c provides the location information. */
    private LocationManager mLocationManager;

    /**
     * Created in onCreate, which runs before onBind or onStartCommand, so handleCommand can rely
     * on these being set.
     */
    private PendingIntent mGpsLocationUpdatePI;

    private PendingIntent mNetworkLocationUpdatePI;

    private PendingIntent mPassiveLocationUpdatePI;

    private PendingIntent mOnDemandLocationUpdatePI;

    private PendingIntent mAdaptiveAlarmPI;

    private int mProfile = TRACKING_PROFILE_OFF;

    private boolean mIsTracking = false;

    /**
     * Start the service with the given tracking profile as an extra.
     */
    public static void init(Context context, int trackingProfile) {
        Intent startServiceIntent = new Intent(context, LocationService.class);
        startServiceIntent.setAction(ACTION_SET_TRACKING_PROFILE);
        startServiceIntent.putExtra(EXTRA_TRACKING_PROFILE, trackingProfile);
        context.startService(startServiceIntent);
    }

    /**
     * Request a one time location update for when a location is acquired. Any
     * existing adaptive location update cycle will continue after this.
     */
    public static void requestOnDemandUpdate(Context context) {
        Intent updateLocation = new Intent(context, LocationService.class);
        updateLocation.setAction(ACTION_REQUEST_ON_DEMAND_LOCATION);
        context.startService(updateLocation);
    }

    /**
     * Retrieve the Binder from the LocationService and pass the Intent to the
     * LocationService.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "LocationService onBind");
        handleCommand(intent);
        // This Binder has no interface. Binding only serves to hand the intent to handleCommand.
        return new Binder();
    }

    /**
     * Convey any intents to the LocationService.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        handleCommand(intent);
        Log.d(TAG, "LocationService onStartCommand");
        // When the system restarts a sticky service it may call this with a null intent, which
        // handleCommand ignores. The new instance starts with the profile OFF.
        return START_STICKY;
    }

    /**
     * Called by the system when the service is first created.
     */
    @SuppressWarnings("deprecation")
    public void onCreate() {
        Log.d(TAG, "LocationService onCreate");

        mAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        // create the location update pending intents
        mOnDemandLocationUpdatePI = PendingIntent.getService(this,
                0,
                getServiceIntent(ACTION_ON_DEMAND_UPDATE),
                PendingIntent.FLAG_UPDATE_CURRENT);
        // Same component, action and request code make the GPS, network and passive PendingIntents
        // equal. Removing updates for any one of them ends updates registered through all three.
        mGpsLocationUpdatePI = PendingIntent.getService(this,
                0,
                getServiceIntent(ACTION_LOCATION_UPDATE),
                PendingIntent.FLAG_UPDATE_CURRENT);
        mNetworkLocationUpdatePI = PendingIntent.getService(this,
                0,
                getServiceIntent(ACTION_LOCATION_UPDATE),
                PendingIntent.FLAG_UPDATE_CURRENT);
        mPassiveLocationUpdatePI = PendingIntent.getService(this,
                0,
                getServiceIntent(ACTION_LOCATION_UPDATE),
                PendingIntent.FLAG_UPDATE_CURRENT);
        mAdaptiveAlarmPI = PendingIntent.getService(this,
                0,
                getServiceIntent(ACTION_ADAPTIVE_ALARM),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Sets up and creates a new Intent. **/
    protected Intent getServiceIntent(String action) {
        return new Intent(this, LocationService.class).setAction(action);
    }

    /**
     * If the service is ever stopped, make sure we remove any features that
     * rely on callbacks after the service is destroyed.
     */
    public void onDestroy() {
        // The adaptive alarm is not a location request, so it is cancelled separately below.
        PendingIntent[] LocationManagerUpdatePIs = {
                mGpsLocationUpdatePI, mNetworkLocationUpdatePI, mPassiveLocationUpdatePI, mOnDemandLocationUpdatePI
        };

        for (PendingIntent pi : LocationManagerUpdatePIs) {
            try {
                // Failures are swallowed so the remaining removals and the alarm cancel still run.
                mLocationManager.removeUpdates(pi);
            } catch (Exception e) {
                // probably a non-existent receiver so just ignore it
            }
        }

        mAlarmManager.cancel(mAdaptiveAlarmPI);
    }

    /**
     * Processes any action and set tracking profile with an intent.
     */
    protected void handleCommand(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                if (action.equals(ACTION_SET_TRACKING_PROFILE)) {
                    // switch profile when received
                    final int newProfile = intent.getIntExtra(EXTRA_TRACKING_PROFILE,
                            TRACKING_PROFILE_OFF);
                    setProfile(newProfile);
                } else if (action.equals(ACTION_REQUEST_ON_DEMAND_LOCATION)) {
                    // single GPS fix delivered as an on-demand update
                    try {
                        mLocationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER,
                                mOnDemandLocationUpdatePI);
                    } catch (IllegalArgumentException e) {
                        Log.w(TAG, "Cannot find a valid GPS location provider!", e);
                    }
                } else if (action.equals(ACTION_ADAPTIVE_ALARM)) {
                    // live GPS location
                    mLocationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER,
                            mGpsLocationUpdatePI);
                } else if (action.equals(ACTION_LOCATION_UPDATE)) {
                    // Intents from location PendingIntents can carry provider-enabled or status
                    // extras instead of a location. Those leave this null and are dropped.
                    Location location = (Location) intent.getExtras().get(LocationManager.KEY_LOCATION_CHANGED);
                    if (location != null) {
                        Log.d(TAG, String.format("Location fix received from %s provider with accuracy %s!",
                                location.getProvider(), location.getAccuracy()));
                        onLocationUpdate(location, false);
                    }
                } else if (action.equals(ACTION_ON_DEMAND_UPDATE)) {
                    Location location = (Location) intent.getExtras().get(LocationManager.KEY_LOCATION_CHANGED);
                    if (location != null) {
                        Log.d(TAG, String.format("On demand location received with accuracy %s!", location.getAccuracy()));
                        onLocationUpdate(location, true);
                    }
                }
            }
        }
    }

    /**
     * Switch from the current profile to another profile.
     */
    protected boolean setProfile(final int newProfile) {
        Log.d(TAG, "LocationService setProfile");
        // For the same or an unknown profile, nothing is reconfigured and no change broadcast is
        // sent.
        if (canSwitchToProfile(newProfile)) {
            final int oldProfile = mProfile;
            Log.i(TAG, String.format("Switching from tracking profile %s to %s.", oldProfile, newProfile));
            mProfile = newProfile;

            // Reconfigure before broadcasting, so receivers see the new profile already in effect.
            configureForCurrentProfile();
            onTrackingProfileChange(oldProfile, newProfile);
            return true;
        } else {
            Log.w(TAG, String.format("Unable to switch from TrackingProfile %s to %s.", getProfile(), newProfile));
            return false;
        }
    }

    /**
     * Configure the {@link LocationService#mLocationManager} update frequency
     * based on the current tracking profile.
     */
    private void configureForCurrentProfile() {
        // clear all pending updates to account for frequency updates
        mAlarmManager.cancel(mAdaptiveAlarmPI);
        mLocationManager.removeUpdates(mGpsLocationUpdatePI);
        // Clearing first means every profile starts from no requests, and OFF ends with none.
        mLocationManager.removeUpdates(mNetworkLocationUpdatePI);
        mLocationManager.removeUpdates(mPassiveLocationUpdatePI);

        // set the updates based on the new profile
        switch (getProfile()) {
            case TRACKING_PROFILE_OFF:
                mIsTracking = false;
                break;
            case TRACKING_PROFILE_ROUGH:
                // network provider
                try {
                    // At most every 5 minutes and only after 25 m of movement. Devices or
                    // emulators without a network provider throw IllegalArgumentException here.
                    // Tracking then continues on the passive provider alone.
                    mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                            ONE_MINUTE * 5,
                            25.0f,
                            mNetworkLocationUpdatePI);
                } catch (IllegalArgumentException e) {
                    Log.w(TAG, "Cannot find a valid network location provider! This may happen if you're running on an emulator.", e);
                }

                // register for passive location ping backs from other apps to reduce power consumption
                mLocationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER,
                        ONE_MINUTE + (ONE_SECOND * 30),
                        5.0f,
                        mPassiveLocationUpdatePI);

                // Set even when the network request failed, since the passive request still
                // stands.
                mIsTracking = true;
                break;
            // The alarm requests a single GPS fix 3 seconds from now and then every 5 minutes.
            // Passive and network updates arrive in between.
            case TRACKING_PROFILE_ADAPTIVE:
                // first timed GPS trigger for adaptive location tracking
                initAdaptiveGpsAlarm();

                // we want the fastest available location update when this receives a ping
                mLocationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER,
                        ONE_MINUTE + (ONE_SECOND * 30),
                        5.0f,
                        mPassiveLocationUpdatePI);

                // a first pass to just get a coarse location
                try {
                    // Unlike ROUGH, this needs only 5 m of movement.
                    mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                            ONE_MINUTE * 5,
                            5.0f,
                            mNetworkLocationUpdatePI);
                } catch (IllegalArgumentException e) {
                    Log.w(TAG, "Cannot find a valid network location provider! This may happen if you're running on an emulator.", e);
                }

                mIsTracking = true;
                break;
            // Only GPS is requested here, every 5 seconds after 5 m. The network and passive
            // requests cleared above stay off.
            case TRACKING_PROFILE_FINE:
                // highly accurate tracking mode
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        ONE_SECOND * 5,
                        5.0f,
                        mGpsLocationUpdatePI);
                mIsTracking = true;
                break;
        }
    }

    /**
     * Whether the service is supporting tracking with any profile.
     */
    protected boolean isTracking() {
        return mIsTracking;
    }

    /*
     * Get the current Profile.
     */
    protected int getProfile() {
        return mProfile;
    }

    /**
     * Return if the profile is supported and differs from the current one.
     */
    protected boolean canSwitchToProfile(final int newProfile) {
        boolean canSwitch = false;
        // Refusing the current profile avoids re-registering updates and resending a change
        // broadcast.
        if (newProfile != getProfile()) {
            // Only the four defined profile constants are accepted. Any other value is refused.
            switch (newProfile) {
                case TRACKING_PROFILE_OFF:
                case TRACKING_PROFILE_ROUGH:
                case TRACKING_PROFILE_ADAPTIVE:
                case TRACKING_PROFILE_FINE:
                    canSwitch = true;
                    break;
            }
        }
        return canSwitch;
    }

    /**
     * Pass location update results to a Broadcast Receiver.
     */
    protected void onLocationUpdate(final Location location,
            final boolean isOnDemand) {
        Log.d(TAG, "LocationService onLocationUpdate");
        Intent updateIntent = new Intent("com.esri.android.action.LOCATION_UPDATE_RECEIVED");
        // Limited to this app's package, so only its own receivers get the location.
        updateIntent.setPackage(getPackageName());
        updateIntent.putExtra("com.esri.android.extra.LOCATION", location);
        // Receivers must read the flag under this exact key, which carries the action prefix.
        updateIntent.putExtra("com.esri.android.action.IS_ON_DEMAND", isOnDemand);
        sendBroadcast(updateIntent);
    }

    /**
     * Pass tracking profile changes to a Broadcast Receiver.
     * See {@link LocationService#setProfile(int)}.
     */
    protected void onTrackingProfileChange(final int oldProfile,
            final int newProfile) {
        Log.d(TAG, "LocationService onTrackingProfileChange");
        // Not limited to this package, unlike onLocationUpdate. Receivers in other apps registered
        // for this action also get it.
        final Intent changedProfileBroadcast = new Intent("com.esri.android.action.TRACKING_PROFILE_CHANGED");
        changedProfileBroadcast.putExtra("com.esri.android.extra.OLD_PROFILE", oldProfile);
        changedProfileBroadcast.putExtra("com.esri.android.extra.NEW_PROFILE", newProfile);
        sendBroadcast(changedProfileBroadcast);
    }

    /**
     * Starts the repeating adaptive GPS alarm. See
     * {@link LocationService#ACTION_ADAPTIVE_ALARM}.
     */
    private void initAdaptiveGpsAlarm() {
        // reset any old intent
        mAlarmManager.cancel(mAdaptiveAlarmPI);

        // create a new one firing after 3 seconds and then every 5 minutes
        mAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + ONE_SECOND * 3,
                ONE_MINUTE * 5,
                mAdaptiveAlarmPI);
    }

    /**
     * Restarts the repeating adaptive GPS alarm using the
     * {@link LocationService#ACTION_ADAPTIVE_ALARM} Intent, first firing after
     * the given interval and then repeating at that interval.
     */
    protected void setAdaptiveGpsAlarm(final long adjustedTimeInterval) {
        // reset any old intent
        mAlarmManager.cancel(mAdaptiveAlarmPI);

        // The interval is both the first delay and the period: 120000 fires 2 minutes from now,
        // then every 2 minutes. ELAPSED_REALTIME_WAKEUP counts time asleep and wakes the device.
        mAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + adjustedTimeInterval,
                adjustedTimeInterval,
                mAdaptiveAlarmPI);
    }
}
