/*
 * A started Android service that turns command intents into location tracking and reports fixes
 * and profile changes as broadcasts limited to the app's own package, carrying the actions and
 * extras of LocationBroadcastReceiver. The static helpers send intents through startService;
 * onStartCommand and onBind pass each one to handleCommand, which forwards it to the active
 * ILocationTracker. A set-profile command goes through setTrackingProfile, which stores
 * mTrackingProfile, has the tracker re-register for that profile and then broadcasts the change.
 * LegacyLocationTracker reaches LocationManager and AlarmManager through PendingIntents that
 * re-enter the service as further commands, while PlayServicesLocationTracker reaches its location
 * client only through reflection and a dynamic proxy.
 */
package com.esri.android.location;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.esri.core.tasks.ags.geotrigger.params.GeotriggerParamConstants.TrackingProfile;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * This service provides location updates to registered callbacks based on a
 * specified tracking profile.
 * <p>
 * Set the tracking profile using {@link #setTrackingProfile(Context, TrackingProfile)}.
 *
 */
public class LocationService extends Service {

    /**
     * Tag used for logging.
     */
    public static final String TAG = "LocationService";

    // intent actions
    /**
     * Intent action to tell the the service to switch
     * {@link TrackingProfile tracking profiles}. To set the profile, use
     * {@link #setTrackingProfile(Context, TrackingProfile)}.
     */
    public static final String ACTION_SET_TRACKING_PROFILE = "com.esri.android.action.SET_TRACKING_PROFILE";

    // intent parameters
    /**
     * {@link TrackingProfile} to switch to in the service, in JSON format
     */
    public static final String EXTRA_TRACKING_PROFILE = "com.esri.android.extra.TRACKING_PROFILE";

    // intent actions
    /**
     * Intent action to force a location update in response to an on-demand
     * location request. To request an immediate location, use
     * {@link #requestOnDemandUpdate(Context)}.
     */
    protected static final String ACTION_REQUEST_ON_DEMAND_LOCATION = "com.esri.android.action.REQUEST_ON_DEMAND_LOCATION";

    /**
     * Internal action to deal with location updates
     */
    private static final String ACTION_LOCATION_UPDATE = "com.esri.android.action.LOCATION_UPDATE";

    // intent timing constants
    /**
     * One second in milliseconds
     */
    protected static final long ONE_SECOND = 1000L;
    /**
     * One minute in milliseconds
     */
    protected static final long ONE_MINUTE = 60L * ONE_SECOND;
    /**
     * One hour in milliseconds
     */
    protected static final long ONE_HOUR = 60L * ONE_MINUTE;

    /**
     * The tracker every command and profile change is delegated to; onCreate always sets it to a
     * LegacyLocationTracker, and handleCommand skips delegation while it is null.
     */
    protected ILocationTracker mLocationTracker;

    /**
     * How long each single on-demand or adaptive request may run before its alarm ends it: 10 *
     * 1000 = 10000 ms.
     */
    private static final long TIMEOUT_MILLIS = 10 * ONE_SECOND;

    /**
     * Set in onCreate before the tracker is built, because the legacy tracker schedules and
     * cancels all of its timeouts and repeating alarms through this field.
     */
    protected AlarmManager mAlarmManager;

    /**
     * Starts at OFF, so until another profile is set, a request to switch to OFF is refused by
     * canSwitchToProfile and nothing is broadcast.
     */
    private TrackingProfile mTrackingProfile = TrackingProfile.OFF;

    /**
     * Starts the {@link LocationService} if it is not already running.
     *
     * @param context
     *            the ApplicationContext
     * @param profile
     *            the initial tracking profile to use
     */
    public static void init(Context context, int profile) {
        // The profile is a TrackingProfile ordinal (0 OFF, 1 ROUGH, 2 ADAPTIVE, 3 FINE). It is sent
        // as JSON with the set-profile action, as the trackers' handleCommand reads it. Any other
        // value only starts the service.
        Intent locationI = new Intent(context, LocationService.class);
        // Checking the range first keeps values()[profile] from throwing
        // ArrayIndexOutOfBoundsException for a negative or too large number.
        if (profile >= 0 && profile < TrackingProfile.values().length) {
            locationI.setAction(ACTION_SET_TRACKING_PROFILE);
            // The profile goes into the extra as JSON text, since the trackers' handleCommand
            // rebuilds it with TrackingProfile.fromJson.
            locationI.putExtra(EXTRA_TRACKING_PROFILE, TrackingProfile.values()[profile].toJson());
        }
        // startService creates the service if needed and then delivers this intent to
        // onStartCommand.
        context.startService(locationI);
    }

    /**
     * Requests an immediate update from the LocationService, which will use its
     * best location provider to determine the location. This is not immediate:
     * the LocationService may take some time to acquire a new location.
     *
     * @param context
     */
    public static void requestOnDemandUpdate(Context context) {
        // An explicit intent aimed at this service; with the legacy tracker the request is ignored
        // while an earlier on-demand fix is still pending.
        Intent locationI = new Intent(context, LocationService.class);
        locationI.setAction(LocationService.ACTION_REQUEST_ON_DEMAND_LOCATION);
        context.startService(locationI);
    }

    /**
     * Sets the {@link TrackingProfile} used by the LocationService.
     *
     * @param context
     * @param profile
     *            the TrackingProfile for the LocationService to switch to
     */
    public static void setTrackingProfile(Context context, TrackingProfile profile) {
        // profile must not be null, since toJson is called on it before anything is sent.
        Intent locationI = new Intent(context, LocationService.class);
        locationI.setAction(LocationService.ACTION_SET_TRACKING_PROFILE);
        locationI.putExtra(EXTRA_TRACKING_PROFILE, profile.toJson());
        context.startService(locationI);
    }

    /**
     * Building the tracker here and not in a field initializer matters, because getSystemService
     * and PendingIntent creation need the service's context, which is attached only by the time
     * onCreate runs.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        mLocationTracker = new LegacyLocationTracker();

    }

    /**
     * Probes for Google Play services by reflection, so the code compiles and runs without that
     * library on the classpath, and returns a Play-based tracker only when the probe reports
     * success and its constructor completes.
     */
    private ILocationTracker createLocationTracker() {

        ILocationTracker tracker;

        // check for Play Services and attempt to get locations using their service
        boolean hasPlayServices = false;
        // Both stay null if any class, method or field lookup fails, and the null check below then
        // selects the legacy tracker.
        Integer playServicesStatus = null;
        Integer success = null;
        try {

            // This method is static, so the receiver passed to invoke below is ignored; only the
            // Context argument is used.
            Class<?> utilClass = Class.forName("com.google.android.gms.common.GooglePlayServicesUtil");
            Method getErrorStringMethod =
                    utilClass.getMethod("isGooglePlayServicesAvailable", Context.class);

            Class<?> connectionResultClass = Class.forName("com.google.android.gms.common.ConnectionResult");
            Field successField = connectionResultClass.getDeclaredField("SUCCESS");
            success = successField.getInt(null);
            playServicesStatus = (Integer) getErrorStringMethod.invoke(utilClass, this);

        } catch (Exception e) {
            // ignore
        }

        // The status is compared by value with the library's own SUCCESS constant; any other
        // status, or a failed lookup, counts as unavailable.
        if ((success != null && playServicesStatus != null) &&
                success.equals(playServicesStatus)) {
            hasPlayServices = true;
        }

        if (hasPlayServices) {
            Log.d(TAG, "Google Play services is available.");
            // Use Google Play services for location tracking
            try {
                // The constructor resolves every reflective handle and connects, so any missing
                // class, method or field in the installed library makes it throw and lands in the
                // fallback below.
                tracker = new PlayServicesLocationTracker();
            }
            catch (Exception e) {
                Log.e(TAG, "LocationTracker error. Falling back to legacy location tracker.", e);
                // fallback to legacy
                tracker = new LegacyLocationTracker();
            }
        }
        else {
            // fallback to legacy
            Log.e(TAG, "Google Play services is not available. Falling back to legacy location tracker.");
            tracker = new LegacyLocationTracker();
        }

        return tracker;

    }

    /**
     * Releasing the tracker removes its location registrations and alarms, which would otherwise
     * keep firing PendingIntents at this service after it is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // cleanup service
        mLocationTracker.onDestroy();

    }

    /**
     * Binding runs the binding intent as a command too, and the returned plain Binder offers no
     * methods, so clients interact only through intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "LocationService onBind");

        handleCommand(intent);
        return new Binder();
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed; the restart can
     * deliver a null intent, which is why both trackers check for null in handleCommand.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        super.onStartCommand(intent, flags, startId);

        // handle commands
        handleCommand(intent);

        return START_STICKY;
    }

    /**
     * Helper method to get an intent to work with this service.
     *
     * @param action
     *            the String action
     * @return the Intent for interacting with this service
     */
    protected Intent getServiceIntent(String action) {
        // Every internal PendingIntent wraps an intent from here, so alarm and location deliveries
        // come back through onStartCommand as commands with these actions.
        return new Intent(this, LocationService.class).setAction(action);
    }

    /**
     * Handles commands sent to this service from this Context or another.
     *
     * @param intent
     */
    protected void handleCommand(Intent intent) {

        // The null check matters when a command reaches the service before onCreate has assigned
        // mLocationTracker.
        if (mLocationTracker != null) {
            mLocationTracker.handleCommand(intent);
        }
    }

    /**
     * Changes the tracking profile for the {@link LocationService}.
     *
     * @param newProfile
     *            a {@link TrackingProfile}
     */
    protected boolean setTrackingProfile(TrackingProfile newProfile) {

        // Returns true only when the switch happened; a refused switch leaves the profile, the
        // registrations and the receivers untouched.
        Log.d(TAG, "LocationService setProfile");

        if (canSwitchToProfile(newProfile)) {

            // The old value is kept so the broadcast can carry both profiles, for example ROUGH to
            // FINE.
            final TrackingProfile oldProfile = mTrackingProfile;

            Log.i(TAG, String.format("Switching from tracking profile %s to %s.", oldProfile, newProfile));

            // The field is updated before reconfiguring because both trackers read
            // mTrackingProfile or getProfile() to choose what to register.
            mTrackingProfile = newProfile;

            mLocationTracker.configureForCurrentProfile();

            /**
             * Broadcast an Intent so other Activities can handle this change.
             */
            onTrackingProfileChange(oldProfile, newProfile);

            // Reached only after the tracker has re-registered and the broadcast has been sent.
            return true;
        }
        else {
            Log.w(TAG, String.format("Unable to switch from TrackingProfile %s to %s.", getProfile(), newProfile));

            return false;
        }
    }

    /**
     * Delegates to the tracker; only the legacy tracker acts on the period.
     */
    protected void setAdaptiveGpsAlarm(final long alarmPeriod) {
        mLocationTracker.setAdaptiveGpsAlarm(alarmPeriod);
    }

    /** METHODS THAT ARE OVERRIDDEN TO HANDLE DIFFERENT FUNCTIONALITY **/
    /**
     * Called when the software location provider has a good location. Sends
     * out an {@link Intent broadcast} containing the location. Override this
     * method to change what intent is broadcast or what "good" means.
     *
     * @param location
     *            The {@link Location} to broadcast.
     * @param isOnDemandUpdate
     */
    protected void onLocationUpdate(Location location, boolean isOnDemandUpdate) {
        // The Location is put in the intent as a Parcelable extra, which LocationBroadcastReceiver
        // reads back with getParcelableExtra.
        Intent locationIntent = new Intent(LocationBroadcastReceiver.ACTION_LOCATION_UPDATE_RECEIVED);
        locationIntent.putExtra(LocationBroadcastReceiver.EXTRA_LOCATION, location);
        locationIntent.putExtra(LocationBroadcastReceiver.EXTRA_IS_ON_DEMAND_UPDATE, isOnDemandUpdate);
        // Limiting the broadcast to this package keeps other apps' receivers from getting the fix.
        locationIntent.setPackage(getPackageName());
        sendBroadcast(locationIntent);
    }

    /**
     * Called when the tracking profile changes. Sends out an {@link Intent}
     * broadcast containing the old and new tracking profiles. Override this to
     * change what intent is broadcast or how the service reacts to profile
     * changes.
     *
     * @param oldProfile
     *            The {@link TrackingProfile} that was previously set.
     * @param newProfile
     *            The new {@link TrackingProfile} that has just been set.
     */
    protected void onTrackingProfileChange(TrackingProfile oldProfile, TrackingProfile newProfile) {
        Log.d(TAG, "LocationService onTrackingProfileChange");

        // Profiles travel as JSON strings in the extras and are rebuilt by
        // LocationBroadcastReceiver with TrackingProfile.fromJson.
        Intent profileIntent = new Intent(LocationBroadcastReceiver.ACTION_TRACKING_PROFILE_CHANGED);
        profileIntent.putExtra(LocationBroadcastReceiver.EXTRA_OLD_PROFILE, oldProfile.toJson());
        profileIntent.putExtra(LocationBroadcastReceiver.EXTRA_NEW_PROFILE, newProfile.toJson());
        profileIntent.setPackage(getPackageName());
        sendBroadcast(profileIntent);
    }

    /**
     * @return The current {@link TrackingProfile}.
     */
    public TrackingProfile getProfile() {
        // Read by canSwitchToProfile and by the legacy tracker when choosing which providers to
        // register for.
        return mTrackingProfile;
    }

    /**
     * Override this method to change which profiles can be switched to from the
     * current profile.
     *
     * @param newProfile
     * @return True, if we can switch to the profile, false otherwise.
     */
    protected boolean canSwitchToProfile(TrackingProfile newProfile) {

        // Switching to the profile already in use is refused, so repeated set-profile commands
        // cause no re-registration and no broadcast.
        if (newProfile != getProfile()) {

            // The four listed constants are accepted; any other constant in the enum falls to
            // default and is refused.
            switch (newProfile) {
                case FINE:
                case ADAPTIVE:
                case ROUGH:
                case OFF:
                    return true;
                default:
                    return false;
            }

        }

        return false;

    }

    /**
     * A simple wrapper interface to provide a consistent location provider
     * interface.
     */
    private interface ILocationTracker {
        // lifecycle methods
        public void onDestroy();

        // configuration methods
        public void handleCommand(Intent intent);

        // profile methods
        public void configureForCurrentProfile();

        /**
         * Sets the period of the repeating GPS alarm used by the adaptive profile.
         */
        public void setAdaptiveGpsAlarm(final long alarmPeriod);

    }

    /**
     * A simple wrapper class for location tracking based on Google Play
     * Services.
     */
    private class PlayServicesLocationTracker implements ILocationTracker {

        /**
         * Held as Object because the client's type is only known through reflection; it is created
         * and told to connect in the constructor.
         */
        private Object locationClient;
        /**
         * One proxy serves as the connection callbacks, the connection-failure listener and the
         * location listener, so the same object is passed both when creating the client and when
         * requesting or removing updates.
         */
        private Object listenerProxy;

        private Class<?> locationClientClass;
        private Class<?> locationListenerClass;
        private Class<?> connectionFailedListenerClass;
        private Class<?> connectionCallbacksClass;
        private Class<?> locationRequestClass;

        private Method setPriorityMethod;
        private Method getLastLocationMethod;
        private Method requestUpdatesMethod;
        private Method removeUpdatesMethod;
        private Method isConnectedMethod;
        private Method disconnectMethod;
        private Method connectMethod;
        private int priorityNoPower;
        private int priorityBalancedPower;
        private int priorityHighAccuracy;

        /**
         * Every class, method and constant is resolved once here, so a library without any of them
         * fails at construction and not later in the middle of a command.
         */
        public PlayServicesLocationTracker()
                throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException,
                InstantiationException, NoSuchFieldException {
            Log.d(TAG, "LocationTracker onCreate");

            locationListenerClass = Class.forName("com.google.android.gms.location.LocationListener");
            connectionFailedListenerClass =
                    Class
                            .forName("com.google.android.gms.common.GooglePlayServicesClient$OnConnectionFailedListener");
            connectionCallbacksClass =
                    Class.forName("com.google.android.gms.common.GooglePlayServicesClient$ConnectionCallbacks");

            locationRequestClass = Class.forName("com.google.android.gms.location.LocationRequest");
            setPriorityMethod = locationRequestClass.getMethod("setPriority", Integer.TYPE);

            locationClientClass = Class.forName("com.google.android.gms.location.LocationClient");
            getLastLocationMethod = locationClientClass.getMethod("getLastLocation");
            connectMethod = locationClientClass.getMethod("connect");
            disconnectMethod = locationClientClass.getMethod("disconnect");
            isConnectedMethod = locationClientClass.getMethod("isConnected");
            removeUpdatesMethod = locationClientClass.getMethod("removeLocationUpdates", locationListenerClass);
            requestUpdatesMethod =
                    locationClientClass.getMethod("requestLocationUpdates", locationRequestClass, locationListenerClass);

            // The three priority constants are read from the library at run time and used by
            // configureForCurrentProfile for FINE, ADAPTIVE and ROUGH.
            priorityNoPower = locationRequestClass.getDeclaredField("PRIORITY_NO_POWER").getInt(null);
            priorityBalancedPower =
                    locationRequestClass.getDeclaredField("PRIORITY_BALANCED_POWER_ACCURACY").getInt(null);
            priorityHighAccuracy = locationRequestClass.getDeclaredField("PRIORITY_HIGH_ACCURACY").getInt(null);

            // Proxy.newProxyInstance builds one object implementing all three listener interfaces
            // and routes every call on them to PlayServicesCallbackHandler.
            listenerProxy =
                    Proxy.newProxyInstance(locationListenerClass.getClassLoader(), new Class[]
                    { locationListenerClass, connectionCallbacksClass, connectionFailedListenerClass },
                            new PlayServicesCallbackHandler());

            // The client is constructed with this service as Context and the proxy as both
            // callback arguments.
            Constructor<?> locationClientConstructor =
                    locationClientClass.getConstructor(Context.class, connectionCallbacksClass,
                            connectionFailedListenerClass);
            // newInstance wraps any exception from the constructor in InvocationTargetException,
            // which createLocationTracker catches.
            locationClient =
                    locationClientConstructor.newInstance(LocationService.this, listenerProxy, listenerProxy);

            // connect
            connectMethod.invoke(locationClient);
        }

        /**
         * Errors from disconnect are discarded so that service shutdown continues.
         */
        @Override
        public void onDestroy() {
            try {
                disconnectMethod.invoke(locationClient);
            }
            catch (Exception e) {
                // ignore
            }
        }

        /**
         * Handles only the set-profile and on-demand actions; internal alarm and update actions
         * are not used by this tracker.
         */
        @Override
        public void handleCommand(Intent intent) {
            // A null intent arrives when the system restarts the sticky service.
            if (intent != null) {
                String action = intent.getAction();

                if (!TextUtils.isEmpty(action)) {

                    if (action.equals(LocationService.ACTION_SET_TRACKING_PROFILE)) {
                        TrackingProfile profile =
                                TrackingProfile.fromJson(intent.getStringExtra(EXTRA_TRACKING_PROFILE));
                        // This calls the outer service's setTrackingProfile, which stores the
                        // profile and then calls back into configureForCurrentProfile.
                        setTrackingProfile(profile);
                    }
                    else if (action.equals(LocationService.ACTION_REQUEST_ON_DEMAND_LOCATION)) {

                        // The on-demand answer here is the client's most recent cached fix and not
                        // a fresh reading; when it is null nothing is broadcast.
                        try {
                            Location location = (Location) getLastLocationMethod.invoke(locationClient);
                            if (location != null) {
                                onLocationUpdate(location, true);
                            }
                        }
                        catch (Exception e) {
                            Log.e(TAG, "Unable to get last known location.", e);
                        }
                    }

                }

            }
        }

        /**
         * Builds a fresh request whose priority follows mTrackingProfile and re-registers the
         * proxy only while the client is connected; before the connection completes,
         * handleConnected runs this again.
         */
        @Override
        public void configureForCurrentProfile() {

            try {

                // Built with the public no-argument constructor; for OFF the priority is left at
                // the library's default because no request is made.
                Object locationRequest = locationRequestClass.newInstance();
                switch (mTrackingProfile) {
                    case FINE:
                        setPriorityMethod.invoke(locationRequest, priorityHighAccuracy);
                        break;
                    case ADAPTIVE:
                        setPriorityMethod.invoke(locationRequest, priorityBalancedPower);
                        break;
                    case ROUGH:
                        setPriorityMethod.invoke(locationRequest, priorityNoPower);
                        break;
                    default:
                        break;
                }

                // The connection check comes first because requesting or removing updates on an
                // unconnected client is not done here; this is also why handleConnected repeats
                // the call.
                if ((Boolean) isConnectedMethod.invoke(locationClient)) {

                    // remove existing updates
                    removeUpdatesMethod.invoke(locationClient, listenerProxy);

                    // schedule for new profile
                    if (mTrackingProfile != TrackingProfile.OFF) {
                        // The old registration was removed just above, so the listener is
                        // registered at most once, with the new priority.
                        requestUpdatesMethod.invoke(locationClient, locationRequest, listenerProxy);
                    }

                }

            }
            catch (Exception exception) {
                Log.e(TAG, "Error in LocationTracker configureForCurrentProfile", exception);
            }

        }

        /**
         * The Play-based tracker keeps no alarm of its own, so the period is not used.
         */
        @Override
        public void setAdaptiveGpsAlarm(long alarmPeriod) {
            // not implemented
        }

        /**
         * Receives every call made on listenerProxy and dispatches it by method name.
         */
        private class PlayServicesCallbackHandler implements InvocationHandler {

            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

                // Every call is logged, including the Object methods handled below.
                Log.d(TAG, "InterfaceProxy invoke: " + method.getName());

                String name = method.getName();

                // Arguments are cast by position to the types these callbacks take.
                if (name.equals("onLocationChanged")) {
                    handleLocationChanged((Location) args[0]);
                }
                else if (name.equals("onConnected")) {
                    handleConnected((Bundle) args[0]);
                }
                else if (name.equals("onDisconnected")) {
                    handleDisconnected();
                }
                else if (name.equals("onConnectionFailed")) {
                    handleConnectionFailed((Integer) args[0]);
                }

                // handle other basic methods
                else if (name.equals("hashCode")) {
                    return hashCode();
                }
                else if (name.equals("toString")) {
                    return toString();
                }
                else if (name.equals("equals")) {
                    return equals(args[0]);
                }

                // Null is the result for the void listener callbacks.
                return null;
            }

            /**
             * Fixes pushed by the client come from the profile's subscription, so they are
             * reported as not on-demand.
             */
            public void handleLocationChanged(Location location) {
                onLocationUpdate(location, false);
            }

            /**
             * The client connects asynchronously, so a profile set before the connection finished
             * is applied here, as configureForCurrentProfile skips the request while unconnected.
             */
            public void handleConnected(Bundle bundle) {
                // set the priority now that we're connected
                mLocationTracker.configureForCurrentProfile();
            }

            public void handleDisconnected() {

            }

            public void handleConnectionFailed(int reason) {

            }

        }

    }

    /**
     * A simple wrapper class for location tracking based on Android's standard
     * LocationManager.
     */
    private class LegacyLocationTracker implements ILocationTracker {

        /**
         * These actions come back into this service as commands through the PendingIntents built
         * in the constructor.
         */
        private static final String ADAPTIVE_ALARM_ACTION = "com.esri.android.action.ADAPTIVE_ALARM";
        private static final String ADAPTIVE_TIMEOUT_ACTION = "com.esri.android.action.ADAPTIVE_TIMEOUT";
        private static final String ON_DEMAND_UPDATE_ACTION = "com.esri.android.action.ON_DEMAND_UPDATE";
        private static final String ON_DEMAND_TIMEOUT_ACTION = "com.esri.android.action.ON_DEMAND_TIMEOUT";

        private LocationManager locationManager;

        /**
         * onDemandUpdateIntent carries single on-demand fixes; the next three carry continuous
         * fixes for the GPS, network and passive providers.
         */
        private PendingIntent onDemandUpdateIntent;
        private PendingIntent fineUpdateIntent;
        private PendingIntent networkUpdateIntent;
        private PendingIntent passiveUpdateIntent;
        private PendingIntent adaptiveAlarmIntent;
        private PendingIntent onDemandTimeoutIntent;
        private PendingIntent adaptiveTimeoutIntent;

        /**
         * Names the provider of the on-demand request in flight, null when none is; it keeps a
         * second on-demand request from starting and tells the timeout handler which stage timed
         * out.
         */
        private String currentProvider = null;

        /**
         * Every PendingIntent is created once here and reused, so later removeUpdates and cancel
         * calls match the same registrations.
         */
        public LegacyLocationTracker() {
            Log.d(TAG, "LocationTrackerLegacy onCreate");

            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            onDemandUpdateIntent =
                    PendingIntent.getService(LocationService.this, 0,
                            getServiceIntent(ON_DEMAND_UPDATE_ACTION),
                            PendingIntent.FLAG_UPDATE_CURRENT);
            // These three share one action, so the request codes 0, 1 and 2 keep them distinct;
            // PendingIntents with the same action and request code would be treated as one.
            fineUpdateIntent =
                    PendingIntent.getService(LocationService.this, 0,
                            getServiceIntent(LocationService.ACTION_LOCATION_UPDATE),
                            PendingIntent.FLAG_UPDATE_CURRENT);
            networkUpdateIntent =
                    PendingIntent.getService(LocationService.this, 1,
                            getServiceIntent(LocationService.ACTION_LOCATION_UPDATE),
                            PendingIntent.FLAG_UPDATE_CURRENT);
            passiveUpdateIntent =
                    PendingIntent.getService(LocationService.this, 2,
                            getServiceIntent(LocationService.ACTION_LOCATION_UPDATE),
                            PendingIntent.FLAG_UPDATE_CURRENT);
            // The remaining intents share request code 0 but differ by action, which already keeps
            // them distinct.
            adaptiveAlarmIntent =
                    PendingIntent.getService(LocationService.this, 0, getServiceIntent(ADAPTIVE_ALARM_ACTION),
                            PendingIntent.FLAG_UPDATE_CURRENT);
            onDemandTimeoutIntent =
                    PendingIntent.getService(LocationService.this, 0, getServiceIntent(ON_DEMAND_TIMEOUT_ACTION),
                            PendingIntent.FLAG_UPDATE_CURRENT);
            adaptiveTimeoutIntent =
                    PendingIntent.getService(LocationService.this, 0, getServiceIntent(ADAPTIVE_TIMEOUT_ACTION),
                            PendingIntent.FLAG_UPDATE_CURRENT);

        }

        /**
         * Removes every location registration and cancels all three alarms so no PendingIntent
         * restarts the service after shutdown.
         */
        @Override
        public void onDestroy() {

            for (PendingIntent pi : new PendingIntent[]
            { fineUpdateIntent, networkUpdateIntent, passiveUpdateIntent, onDemandUpdateIntent }) {
                // Each removal is guarded on its own so one failure does not skip the others.
                try {
                    locationManager.removeUpdates(pi);
                }
                catch (Exception e) {
                    // ignore error
                }
            }

            mAlarmManager.cancel(adaptiveAlarmIntent);
            mAlarmManager.cancel(adaptiveTimeoutIntent);
            mAlarmManager.cancel(onDemandTimeoutIntent);

        }

        /**
         * Besides the public commands, this handles the internal actions its own PendingIntents
         * deliver when a fix arrives or an alarm fires.
         */
        @Override
        public void handleCommand(Intent intent) {
            if (intent != null) {
                String action = intent.getAction();

                if (!TextUtils.isEmpty(action)) {
                    if (action.equals(LocationService.ACTION_SET_TRACKING_PROFILE)) {
                        TrackingProfile profile =
                                TrackingProfile.fromJson(intent.getStringExtra(EXTRA_TRACKING_PROFILE));
                        setTrackingProfile(profile);
                    }
                    else if (action.equals(LocationService.ACTION_REQUEST_ON_DEMAND_LOCATION)) {
                        // Only starts a request when none is pending, so a second request during
                        // the up-to-20-second chain is dropped.
                        if (TextUtils.isEmpty(currentProvider)) {

                            // The chain starts with GPS: a request at time t waits on GPS until
                            // about t+10 s, then on network until about t+20 s, then stops.
                            requestOnDemandFix(LocationManager.GPS_PROVIDER);
                        }
                    }
                    else if (action.equals(ON_DEMAND_TIMEOUT_ACTION)) {
                        Log.d(TAG, "OnDemand timeout reached. Current provider: " + currentProvider);
                        // A GPS timeout moves on to the network provider; a timeout while the
                        // network provider is in use ends the chain.
                        if (currentProvider.equals(LocationManager.GPS_PROVIDER)) {
                            // try again with network
                            requestOnDemandFix(LocationManager.NETWORK_PROVIDER);
                        }
                        else {

                            // both gps and network have timed out
                            stopOnDemandRequest();

                            // give in and log an error
                            Log.i(TAG, "Unable to get an On Demand location."
                                    + "GPS and Network locations are both unavailable.");
                        }
                    }
                    else if (action.equals(ON_DEMAND_UPDATE_ACTION)) {
                        // Stopping first cancels the pending timeout alarm and clears
                        // currentProvider, so the timeout cannot fire after a fix and a new
                        // on-demand request can start.
                        stopOnDemandRequest();

                        // LocationManager stores the fix delivered to a PendingIntent under
                        // KEY_LOCATION_CHANGED in the intent's extras.
                        Bundle bundle = intent.getExtras();
                        Location location = (Location) bundle.get(LocationManager.KEY_LOCATION_CHANGED);
                        if (location != null) {

                            Log.d(TAG,
                                    String.format("On demand location received with accuracy %s!",
                                            location.getAccuracy()));

                            // Reported as on-demand, so receivers see isUserRequested as true.
                            onLocationUpdate(location, true);
                        }
                    }
                    else if (action.equals(ADAPTIVE_ALARM_ACTION)) {
                        // request a single gps update
                        locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, fineUpdateIntent);

                        // set a timeout to stop listening
                        mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()
                                + TIMEOUT_MILLIS, adaptiveTimeoutIntent);

                    }
                    else if (action.equals(ADAPTIVE_TIMEOUT_ACTION)) {
                        // Fires 10 s after an adaptive GPS request and drops it if no fix came in
                        // time.
                        locationManager.removeUpdates(fineUpdateIntent);
                    }
                    else if (action.equals(LocationService.ACTION_LOCATION_UPDATE)) {

                        // Continuous fixes from any of the three profile intents and from adaptive
                        // GPS arrive here.
                        Bundle bundle = intent.getExtras();
                        Location location = (Location) bundle.get(LocationManager.KEY_LOCATION_CHANGED);
                        if (location != null) {

                            Log.d(TAG, String.format("Location fix received from %s provider with accuracy %s!",
                                    location.getProvider(), location.getAccuracy()));

                            onLocationUpdate(location, false);
                        }

                    }

                }

            }
        }

        /**
         * Every registration and the adaptive alarm are cleared before anything is requested, so
         * switching profiles never leaves an old provider active; for OFF nothing is registered
         * afterwards.
         */
        @Override
        public void configureForCurrentProfile() {

            // remove existing updates
            locationManager.removeUpdates(fineUpdateIntent);
            // Updates registered through this PendingIntent are matched and removed.
            locationManager.removeUpdates(networkUpdateIntent);
            locationManager.removeUpdates(passiveUpdateIntent);
            cancelAdaptiveAlarm();

            // schedule for new profile
            switch (getProfile()) {

                // Continuous GPS with at least 5 * 1000 = 5000 ms between fixes and 5 m of
                // movement.
                case FINE:
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, ONE_SECOND * 5L, 5f,
                            fineUpdateIntent);
                    break;

                // Adaptive combines a GPS alarm every 5 minutes with passive fixes at most every
                // 90 s and network fixes at most every 5 minutes, each needing 5 m of movement.
                case ADAPTIVE:
                    scheduleAdaptiveAlarm();
                    // The passive provider adds no power use of its own; it passes on fixes that
                    // other requests on the device produce, here no closer than 60000 + 30000 =
                    // 90000 ms apart.
                    locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER,
                            ONE_MINUTE + ONE_SECOND * 30L, 5f, passiveUpdateIntent);

                    try {
                        // Only the network registration is guarded, because a missing network
                        // provider makes this call throw IllegalArgumentException.
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                                5 * ONE_MINUTE, 5f, networkUpdateIntent);
                    }
                    catch (IllegalArgumentException iae) {
                        Log.w(TAG,
                                "Cannot find a valid network location provider! This may happen if you're running on an emulator.",
                                iae);

                    }
                    break;

                // Rough registers no GPS at all: network fixes every 5 minutes after 25 m of
                // movement, plus passive fixes.
                case ROUGH:
                    try {
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                                5 * ONE_MINUTE, 25f, networkUpdateIntent);
                    }
                    catch (IllegalArgumentException iae) {
                        Log.w(TAG,
                                "Cannot find a valid network location provider! This may happen if you're running on an emulator.",
                                iae);
                    }

                    locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER,
                            ONE_MINUTE + ONE_SECOND * 30, 5f, passiveUpdateIntent);
                    break;

                // OFF reaches this case, leaving only the removals above in effect.
                default:
                    break;

            }
        }

        /**
         * Replaces the adaptive alarm with one whose first alarm is alarmPeriod from now; for
         * example 120000 fires every 2 minutes. A later switch into ADAPTIVE resets it to the
         * 5-minute schedule.
         */
        @Override
        public void setAdaptiveGpsAlarm(final long alarmPeriod) {

            mAlarmManager.cancel(adaptiveAlarmIntent);
            mAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + alarmPeriod, alarmPeriod, adaptiveAlarmIntent);

        }

        /**
         * Ends the on-demand chain: drops the single-fix request, cancels its timeout and clears
         * currentProvider so a new request can begin.
         */
        private void stopOnDemandRequest() {

            locationManager.removeUpdates(onDemandUpdateIntent);
            mAlarmManager.cancel(onDemandTimeoutIntent);
            currentProvider = null;

        }

        /**
         * currentProvider is set before requesting so the timeout handler knows which stage is
         * running, even if the request itself throws.
         */
        private void requestOnDemandFix(String provider) {

            currentProvider = provider;
            try {
                locationManager.requestSingleUpdate(currentProvider, onDemandUpdateIntent);
            }
            catch (IllegalArgumentException iae) {
                // A missing provider is only logged; the timeout below still runs, so the chain
                // moves on or ends after 10 s.
                Log.w(TAG, "Cannot find a valid " + provider + " location provider!", iae);
            }
            mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()
                    + TIMEOUT_MILLIS, onDemandTimeoutIntent);

        }

        /**
         * Cancels first so repeated switches into ADAPTIVE never stack alarms; the first GPS
         * attempt comes after 3000 ms, then every 300000 ms.
         */
        private void scheduleAdaptiveAlarm() {

            cancelAdaptiveAlarm();
            mAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()
                    + 3 * ONE_SECOND, 5 * ONE_MINUTE, adaptiveAlarmIntent);

        }

        /**
         * Used by configureForCurrentProfile and scheduleAdaptiveAlarm before any new schedule is
         * set.
         */
        private void cancelAdaptiveAlarm() {
            mAlarmManager.cancel(adaptiveAlarmIntent);
        }

    }

}
