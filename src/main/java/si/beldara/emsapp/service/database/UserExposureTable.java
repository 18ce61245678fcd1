package si.beldara.emsapp.service.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Holds per-sample call data in the table "CallData", whose name differs from the class name.
 */
public class UserExposureTable {


    // Database table
    public static final String TABLE_NAME = "CallData";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_TIMESTAMP = "timestamp";
    public static final String COLUMN_CALL_ID = "call_id";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_NETWORK_TYPE = "network_type";
    public static final String COLUMN_NETWORK_PROVIDER_MCC_MNC = "network_provider_mcc_mnc";
    public static final String COLUMN_SIGNAL_STRENGTH = "signal";
    public static final String COLUMN_IN_CALL = "isInCall";
    public static final String COLUMN_SPEAKER = "speaker";
    public static final String COLUMN_BLUETOOTH = "bluetooth";
    public static final String COLUMN_PHONE = "phone";
    public static final String COLUMN_DURATION = "duration";
    public static final String COLUMN_LATITUDE = "latitude";
    public static final String COLUMN_LONGITUDE = "longitude";
    public static final String COLUMN_ACCURACY = "accuracy";
    public static final String COLUMN_APP_VERSION = "app_version";
    /**
     * New rows start with upload = 0. CallDataHelper treats 0 as pending and sets 1 once a row is
     * uploaded.
     */
    public static final String COLUMN_UPLOAD = "upload";
    public static final String COLUMN_TOWER_TYPE = "tower_type";


    // Database creation sql statement
    private static final String DATABASE_CREATE = "create table "
            + TABLE_NAME + "(" + COLUMN_ID
            + " integer primary key autoincrement, " + COLUMN_TIMESTAMP
            + " integer not null, " + COLUMN_CALL_ID
            + " integer not null, " + COLUMN_SIGNAL_STRENGTH
            + " integer not null, " + COLUMN_TYPE
            + " text not null, " + COLUMN_NETWORK_TYPE
            + " text not null, " + COLUMN_TOWER_TYPE
            + " text not null, " + COLUMN_NETWORK_PROVIDER_MCC_MNC
            + " text not null, " + COLUMN_IN_CALL
            + " integer not null, " + COLUMN_SPEAKER
            + " integer not null, " + COLUMN_BLUETOOTH
            + " integer not null, " + COLUMN_PHONE
            + " integer not null, " + COLUMN_DURATION
            + " integer not null, " + COLUMN_LATITUDE
            + " real not null, " + COLUMN_LONGITUDE
            + " real not null, " + COLUMN_ACCURACY
            + " real not null, " + COLUMN_APP_VERSION
            + " text not null, " + COLUMN_UPLOAD
            + " integer default 0 "
            + ");";

    /**
     * Called when the database is created for the first time. This is where the
     * creation of tables and the initial population of the tables should happen.
     *
     * @param database The database.
     */
    public static void onCreate(SQLiteDatabase database) {
        // Every column except _id and upload is not null, so each insert must supply all of them.
        database.execSQL(DATABASE_CREATE);
    }

    /**
     * Called when the database needs to be upgraded. The implementation should use this method to drop tables, add tables, or do anything else it needs to upgrade to the new schema version.
     *
     * @param database   The database.
     * @param oldVesrion The old database version.
     * @param newVersion The new database version.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVesrion,
                                 int newVersion) {
        // An upgrade discards every stored call row, including rows not yet uploaded. Nothing is
        // carried over, unlike the user device table.
        database.execSQL("drop table if exists " + TABLE_NAME);
        onCreate(database);
    }
}
