package si.beldara.emsapp.service.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Holds timestamped location samples with a velocity. Every column except _id is not null.
 */
public class VelocityDataTable {


    // Database fields
    public static final String TABLE_NAME = "VelocityData";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_TIMESTAMP = "timestamp";
    public static final String COLUMN_LATITUDE = "latitude";
    public static final String COLUMN_LONGITUDE = "longitude";
    public static final String COLUMN_VELOCITY = "velocity";

    // Database creation sql statement
    private static final String DATABASE_CREATE = "create table "
            + TABLE_NAME + "(" + COLUMN_ID
            + " integer primary key autoincrement, " + COLUMN_TIMESTAMP
            + " integer not null, " + COLUMN_LATITUDE
            + " real not null, " + COLUMN_LONGITUDE
            + " real not null, " + COLUMN_VELOCITY
            + " real not null "
            + ");";

    /**
     * Called when the database is created for the first time. This is where the
     * creation of tables and the initial population of the tables should happen.
     * @param database The database.
     */
    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    /**
     * Called when the database needs to be upgraded. The implementation should use this method to drop tables, add tables, or do anything else it needs to upgrade to the new schema version.
     * @param database The database.
     * @param oldVesrion The old database version.
     * @param newVersion The new database version.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVesrion,
                                 int newVersion) {
        // An upgrade discards all stored velocity rows. Nothing is carried over.
        database.execSQL("drop table if exists " + TABLE_NAME);
        onCreate(database);
    }
}
