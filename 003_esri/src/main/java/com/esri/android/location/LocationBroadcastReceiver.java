package com.esri.android.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.util.Log;

import com.esri.core.tasks.ags.geotrigger.params.GeotriggerParamConstants.TrackingProfile;

/**
 * This is a custom BroadcastReceiver which forwards locations to an activity
 * that implements the corresponding interfaces.
 */
public class LocationBroadcastReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "LocationBroadcastReceiver";

    /**
     * Intent action to tell an application that the tracking profile has changed.
     */
    public static final String ACTION_TRACKING_PROFILE_CHANGED = "com.esri.android.action.TRACKING_PROFILE_CHANGED";

    /**
     * Intent action to tell an application that a location fix is available.
     */
    public static final String ACTION_LOCATION_UPDATE_RECEIVED = "com.esri.android.action.LOCATION_UPDATE_RECEIVED";

    public static final String EXTRA_OLD_PROFILE = "com.esri.android.extra.OLD_PROFILE";
    public static final String EXTRA_IS_ON_DEMAND_UPDATE = "com.esri.android.action.IS_ON_DEMAND";

    public static final String EXTRA_NEW_PROFILE = "com.esri.android.extra.NEW_PROFILE";
    public static final String EXTRA_LOCATION = "com.esri.android.extra.LOCATION";

    /**
     * Only the two actions from getDefaultIntentFilter are handled; any other action is ignored.
     * The receiver acts only by casting the Context passed in to the matching listener.
     */
    @Override
    public void onReceive(Context c, Intent intent) {

        String action = intent.getAction();

        if (ACTION_TRACKING_PROFILE_CHANGED.equals(action)) {
            onTrackingProfileChange(c,
                    TrackingProfile.fromJson(intent.getStringExtra(EXTRA_OLD_PROFILE)),
                    TrackingProfile.fromJson(intent.getStringExtra(EXTRA_NEW_PROFILE)));
        }
        else if (ACTION_LOCATION_UPDATE_RECEIVED.equals(action)) {
            // A missing on-demand flag is read as false, so such a fix is treated as a background
            // update.
            onLocationUpdate(c, (Location) intent.getParcelableExtra(EXTRA_LOCATION), intent.getBooleanExtra(EXTRA_IS_ON_DEMAND_UPDATE, false));
        }

    }

    /**
     * Matches both actions handled in onReceive. The service sends these broadcasts only to its
     * own package, so only a receiver in that package registered with this filter gets them.
     */
    public static IntentFilter getDefaultIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_TRACKING_PROFILE_CHANGED);
        intentFilter.addAction(ACTION_LOCATION_UPDATE_RECEIVED);
        return intentFilter;
    }

    /**
     * Will be called if a Context in the application implements the
     * {@link TrackingProfileChangeListener}.
     *
     * @param oldProfile
     *            The profile that is being switched from.
     * @param newProfile
     *            The profile that is being switched to.
     */
    protected void onTrackingProfileChange(Context c, TrackingProfile oldProfile, TrackingProfile newProfile) {
        // A Context that does not implement the listener is not an error. The cast fails, and the
        // event is only logged at debug level.
        try {
            TrackingProfileChangeListener listener = (TrackingProfileChangeListener) c;
            listener.onTrackingProfileChange(oldProfile, newProfile);
        }
        catch (ClassCastException cce) {
            // p.s. if you want to receive this intent, you must implement TrackingProfileChangeListener
            Log.d(LOG_TAG, "Intent Received: Tracking profile changed.");
        }
    }

    /**
     * Will be called if a Context in the application implements the
     * {@link LocationUpdateListener}.
     *
     * @param location
     *            The received Location.
     * @param isUserRequested
     *            Whether this location was requested on demand or was shared
     *            in the background according to the location tracking profile.
     */
    protected void onLocationUpdate(Context c, Location location, boolean isUserRequested) {
        // As with profile changes, a Context that lacks LocationUpdateListener only causes a debug
        // log.
        try {
            LocationUpdateListener listener = (LocationUpdateListener) c;
            listener.onLocationUpdate(location, isUserRequested);
        }
        catch (ClassCastException cce) {
            // p.s. if you want to receive this intent, you must implement LocationUpdateListener
            Log.d(LOG_TAG, "Intent Received: Location changed.");
        }
    }

    /**
     * Implement this interface to receive notifications when the tracking
     * profile changes.
     */
    public interface TrackingProfileChangeListener {
        /**
         * Called when the tracking profile changes.
         *
         * @param oldProfile
         *            The profile that was just switched from.
         * @param newProfile
         *            The profile that was just switched to.
         */
        void onTrackingProfileChange(TrackingProfile oldProfile, TrackingProfile newProfile);
    }

    /**
     * Implement this interface to receive Locations reported by the
     * {@link LocationService}.
     */
    public interface LocationUpdateListener {
        /**
         * Called when the location is updated.
         *
         * @param location
         *            The received Location.
         * @param isUserRequested
         *            Whether this location was requested on demand or was shared
         *            in the background according to the location tracking profile.
         */
        void onLocationUpdate(Location location, boolean isUserRequested);
    }

}
