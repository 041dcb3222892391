/*
 * Extends the platform Location with device and tracking details (battery level, charge status,
 * power source, minimum update interval, vertical accuracy and a tracking profile), and converts
 * the fix to and from storage and JSON. A fix is built from a Location or from a cursor row, and
 * populateBatteryState fills in its battery fields. toContentValues writes the same column keys
 * that the cursor constructor reads, so a stored row rebuilds the same fix. toJson builds the
 * payload that toGeotriggerLocation maps onto GeotriggerLocation through Jackson.
 */
package com.esri.android.geotrigger;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Build;

import com.esri.core.internal.util.DateUtil;
import com.esri.core.tasks.ags.geotrigger.params.GeotriggerLocation;
import com.esri.core.tasks.ags.geotrigger.params.GeotriggerParamConstants.TrackingProfile;

import org.codehaus.jackson.map.ObjectMapper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Internal class for tracking details about the device and location. Can also
 * be packaged as JSON.
 */
final class LocationFix extends Location {

    private static final String TAG = "LocationFix";
    private TrackingProfile mProfile;
    /**
     * Battery level from the battery broadcast's level extra. It stays -1 until set, and toJson
     * sends that value as it is.
     */
    private int mBattery = -1;
    /**
     * Charge status as a BatteryManager status constant. The value -1, or any value toJson does
     * not list, is reported as "unknown".
     */
    private int mBatteryState = -1;
    /**
     * Plug type as a BatteryManager plugged constant, where 0 means the device runs on battery and
     * -1 means unset.
     */
    private int mPowerSource = -1;
    /**
     * Minimum time between updates in milliseconds. toJson reports it in whole seconds.
     */
    private long mMinTime = 0;
    /**
     * A value of -1 marks an unknown vertical accuracy.
     */
    private float mVerticalAccuracy = -1;

    public LocationFix(String provider) {
        super(provider);
    }

    public LocationFix(Location location) {
        super(location);
    }

    /**
     * Constructs a new LocationFix from the current row in the Cursor
     */
    public LocationFix(Cursor c) {
        // The provider column is read first because the Location superclass constructor needs it;
        // every other column is applied afterwards through setters. Only the current row is read,
        // and the cursor is not moved.
        super(c.getString(c.getColumnIndex("provider")));
        setAltitude(c.getDouble(c.getColumnIndex("altitude")));
        setBattery(c.getInt(c.getColumnIndex("battery")));
        setBatteryState(c.getInt(c.getColumnIndex("batteryState")));
        // Bearing is stored as a float and read back with getFloat, so a stored 123.7 degrees
        // returns as 123.7.
        setBearing(c.getFloat(c.getColumnIndex("bearing")));
        setTime(c.getLong(c.getColumnIndex("timestamp")));
        setAccuracy(c.getFloat(c.getColumnIndex("horizontalAccuracy")));
        setLatitude(c.getDouble(c.getColumnIndex("latitude")));
        setLongitude(c.getDouble(c.getColumnIndex("longitude")));
        setMinTime(c.getLong(c.getColumnIndex("minTime")));
        setPowerSource(c.getInt(c.getColumnIndex("powerSource")));
        // The profile column holds the string that toContentValues wrote with
        // TrackingProfile.toJson, parsed back here with fromJson.
        setTrackingProfile(TrackingProfile.fromJson(c.getString(c.getColumnIndex("profile"))));
        setSpeed(c.getFloat(c.getColumnIndex("speed")));
        setVerticalAccuracy(c.getFloat(c.getColumnIndex("verticalAccuracy")));
    }

    /**
     * Compares only accuracy, altitude, latitude, longitude and speed, using exact equality. Time,
     * provider, bearing and the battery fields are ignored, so two fixes at the same spot taken at
     * different times count as equal.
     */
    public boolean isEqual(Location otherLocation) {
        if (this == otherLocation)
            return true;

        if (!(otherLocation instanceof Location))
            return false;

        return this.getAccuracy() == otherLocation.getAccuracy()
                && this.getAltitude() == otherLocation.getAltitude()
                && this.getLatitude() == otherLocation.getLatitude()
                && this.getLongitude() == otherLocation.getLongitude()
                && this.getSpeed() == otherLocation.getSpeed();
    }

    public void setTrackingProfile(TrackingProfile profile) {
        mProfile = profile;
    }

    public TrackingProfile getProfile() {
        return mProfile;
    }

    public void setBattery(int battery) {
        mBattery = battery;
    }

    public int getBattery() {
        return mBattery;
    }

    public void setBatteryState(int batteryState) {
        mBatteryState = batteryState;
    }

    public int getBatteryState() {
        return mBatteryState;
    }

    public void setPowerSource(int powerSource) {
        mPowerSource = powerSource;
    }

    public int getPowerSource() {
        return mPowerSource;
    }

    public void setMinTime(long minTime) {
        mMinTime = minTime;
    }

    public long getMinTime() {
        return mMinTime;
    }

    public float getVerticalAccuracy() {
        return mVerticalAccuracy;
    }

    public void setVerticalAccuracy(float verticalAccuracy) {
        mVerticalAccuracy = verticalAccuracy;
    }

    /**
     * Returns true if we have significant accuracy for this fix.
     */
    public boolean isAccurate() {
        if ("sdk".equals(Build.PRODUCT)) {
            return true; // if we're on the emulator, then we always say it's
                         // accurate.
        }
        // Outside the emulator, a fix counts only if it carries an accuracy value above zero. A
        // fix with accuracy 0, or with no accuracy at all, is rejected.
        return this.hasAccuracy() && this.getAccuracy() > 0.0f;
    }

    /**
     * Consolidates all location details into Content Values to be used by the
     * {@link android.content.ContentResolver}.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        values.put("altitude", getAltitude());
        values.put("battery", getBattery());
        values.put("batteryState", getBatteryState());
        values.put("bearing", getBearing());
        values.put("timestamp", getTime());
        values.put("horizontalAccuracy", getAccuracy());
        values.put("latitude", getLatitude());
        values.put("longitude", getLongitude());
        values.put("minTime", getMinTime());
        values.put("powerSource", getPowerSource());
        // The profile is stored as its JSON string so the cursor constructor can rebuild it with
        // TrackingProfile.fromJson.
        values.put("profile", getProfile().toJson());
        values.put("provider", getProvider());
        values.put("speed", getSpeed());
        values.put("verticalAccuracy", getVerticalAccuracy());
        return values;
    }

    /**
     * Converts the location fix to JSON format.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject data = new JSONObject();

        try {
            data.put("planet", "earth");
            // The fix time is passed through DateUtil.toTimestamp rather than sent as raw
            // milliseconds.
            data.put("timestamp", DateUtil.toTimestamp(getTime()));
            data.put("altitude", getAltitude());
            data.put("latitude", getLatitude());
            data.put("longitude", getLongitude());
            data.put("bearing", getBearing());
            // For example, 2.5 m/s times 3.6 gives 9.0 km/h.
            data.put("speed", getSpeed() * 3.6f); // meters/sec to km/hour
            data.put("accuracy", getAccuracy());

            JSONObject properties = new JSONObject();

            // nice-to-know properties about the device
            String batteryState = "unknown";
            // An unset value (-1) and any status not listed here keep the default "unknown".
            switch (getBatteryState()) {
                case BatteryManager.BATTERY_STATUS_CHARGING:
                    batteryState = "charging";
                    break;
                case BatteryManager.BATTERY_STATUS_FULL:
                    batteryState = "full";
                    break;
                case BatteryManager.BATTERY_STATUS_DISCHARGING:
                    batteryState = "discharging";
                    break;
                case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                    batteryState = "not_charging";
                    break;
            }
            properties.put("batteryState", batteryState);

            String powerSource = "unknown";
            switch (getPowerSource()) {
                case BatteryManager.BATTERY_PLUGGED_AC:
                    powerSource = "ac";
                    break;
                case BatteryManager.BATTERY_PLUGGED_USB:
                    powerSource = "usb";
                    break;
                // A plugged value of 0 means no charger is attached, so the device is on battery.
                // The unset value -1 and any other plug type stay "unknown".
                case 0:
                    powerSource = "battery";
                    break;
            }
            properties.put("powerSource", powerSource);
            // Integer division drops the remainder: 90500 ms gives 90, and 500 ms gives 0.
            properties.put("trackingLimit", getMinTime() / 1000); // minimum
                                                                  // time
                                                                  // between
                                                                  // updates in
                                                                  // seconds
            properties.put("battery", getBattery());
            properties.put("profile", getProfile().toJson());
            properties.put("source", getProvider());
            data.put("properties", properties);
        } catch (JSONException e) {
            throw new JSONException("Failed to convert LocationFix to a JSONObject!");
        }

        return data;
    }

    /**
     * The fix as the location that the trigger service's location update takes (the JSON of
     * {@link #toJson()}).
     */
    public GeotriggerLocation toGeotriggerLocation() throws Exception {
        // Converts in two steps. toJson builds the object, then Jackson's ObjectMapper reads its
        // string form into GeotriggerLocation, so the keys toJson writes are what that class
        // receives. Any mapping failure surfaces as the thrown Exception.
        return new ObjectMapper().readValue(toJson().toString(), GeotriggerLocation.class);
    }

    /**
     * Populate the battery state properties for this location fix.
     */
    public void populateBatteryState(Context context) {
        // register the receiver with null to get the most recent battery state
        IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is a sticky broadcast. Registering a null receiver returns its
        // last Intent at once and leaves no receiver registered.
        Intent batteryChanged = context.registerReceiver(null, batteryFilter);
        // Missing extras fall back to -1, the same unset value these fields start with.
        setBattery(batteryChanged.getIntExtra(BatteryManager.EXTRA_LEVEL, -1));
        setBatteryState(batteryChanged.getIntExtra(BatteryManager.EXTRA_STATUS, -1)); // plugged
                                                                                      // or
                                                                                      // unplugged
        setPowerSource(batteryChanged.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)); // source
                                                                                      // plugged
                                                                                      // in
    }
}
