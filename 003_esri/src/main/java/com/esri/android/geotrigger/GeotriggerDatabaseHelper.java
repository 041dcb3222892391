package com.esri.android.geotrigger;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The service's queue of location fixes: the table {@code fixes}, with the columns that
 * {@link LocationFix} writes and reads, the row id, and whether the fix was sent.
 */
final class GeotriggerDatabaseHelper extends SQLiteOpenHelper {

  GeotriggerDatabaseHelper(Context context) {
    super(context, "geotrigger.db", null, 1);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE fixes (_id INTEGER PRIMARY KEY AUTOINCREMENT, provider TEXT, altitude REAL,"
        + " battery INTEGER, batteryState INTEGER, bearing REAL, timestamp INTEGER, horizontalAccuracy REAL,"
        + " latitude REAL, longitude REAL, minTime INTEGER, powerSource INTEGER, profile TEXT, speed REAL,"
        + " verticalAccuracy REAL, fix_sent INTEGER NOT NULL DEFAULT 0)");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // there is only the first version
  }
}
