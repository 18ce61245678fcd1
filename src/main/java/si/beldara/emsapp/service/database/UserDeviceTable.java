/*
 * Defines the SQLite schema for a device-registration table and rebuilds it when the schema is
 * upgraded. onCreate runs the static create statement. onUpgrade reads the first stored row into a
 * ContentValues, drops and recreates the table through onCreate, and then inserts the saved row
 * back. Columns missing from an older schema fall back to their default of 0, and the registered
 * flag is always reinserted as 2. Failures while reading or reinserting are logged and the row is
 * discarded, so the upgrade itself still completes.
 */
package si.beldara.emsapp.service.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * User Device database table
 */
public class UserDeviceTable {

    public static final String TABLE_NAME = "UserDevice";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_INSTALLATION = "installation_uuid";
    public static final String COLUMN_MANUFACTURER = "phone_manufacturer";
    public static final String COLUMN_MODEL = "phone_model";
    public static final String COLUMN_PLATFORM = "platform";
    /**
     * Integer flag that defaults to 0; onUpgrade rewrites it to 2 for any carried-over row.
     */
    public static final String COLUMN_REGISTERED = "registered";
    public static final String COLUMN_PSC3G = "psc_on_3G";
    public static final String COLUMN_NEIGHBOUR2G = "neighbours_2G";
    public static final String COLUMN_NEIGHBOUR3G = "neighbours_3G";


    // Database creation sql statement
    private static final String DATABASE_CREATE = "create table "
            + TABLE_NAME + "(" + COLUMN_ID
            + " integer primary key autoincrement, " + COLUMN_INSTALLATION
            + " text not null, " + COLUMN_MANUFACTURER
            + " text not null, " + COLUMN_MODEL
            + " text not null, " + COLUMN_PLATFORM
            + " text not null, "
            + COLUMN_REGISTERED
            + " integer default 0, "
            + COLUMN_PSC3G
            + " integer default 0, "
            + COLUMN_NEIGHBOUR2G
            + " integer default 0, "
            + COLUMN_NEIGHBOUR3G
            + " integer default 0"
            + ");";

    /**
     * Create the user device table
     *
     * @param database database instance
     */
    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    /**
     * Upgrade the user device table
     *
     * @param database   database instance
     * @param oldVersion old database version
     * @param newVersion new database version
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
                                 int newVersion) {
        // destroy old data and recreate table
        // try to get previous user device data before deleting
        Cursor cursor = null;
        ContentValues oldData = null;
        try {
            // Limit "1" fetches at most one row, so only the first stored device row survives the
            // upgrade; if the table does not exist, the query throws into the catch below.
            cursor = database.query(TABLE_NAME, null, null, null, null, null, null, "1");
            if (cursor.moveToFirst()) {
                oldData = new ContentValues();
                // These four columns are required: if an old schema lacks one, getColumnIndex
                // returns -1, getString throws, and the catch below discards the whole row.
                oldData.put(UserDeviceTable.COLUMN_INSTALLATION, cursor.getString(cursor.getColumnIndex(UserDeviceTable.COLUMN_INSTALLATION)));
                oldData.put(UserDeviceTable.COLUMN_MANUFACTURER, cursor.getString(cursor.getColumnIndex(UserDeviceTable.COLUMN_MANUFACTURER)));
                oldData.put(UserDeviceTable.COLUMN_MODEL, cursor.getString(cursor.getColumnIndex(UserDeviceTable.COLUMN_MODEL)));
                oldData.put(UserDeviceTable.COLUMN_PLATFORM, cursor.getString(cursor.getColumnIndex(UserDeviceTable.COLUMN_PLATFORM)));
                // The stored registered value is not copied; every preserved row is reinserted
                // with 2.
                oldData.put(UserDeviceTable.COLUMN_REGISTERED, 2);

                // old table may not have these
                int neighbour_2g_column = cursor.getColumnIndex(UserDeviceTable.COLUMN_NEIGHBOUR2G);
                // -1 means the old schema has no such column; skipping the put leaves the new
                // table's default of 0 in effect.
                if (neighbour_2g_column != -1) {
                    oldData.put(UserDeviceTable.COLUMN_NEIGHBOUR2G, cursor.getInt(neighbour_2g_column));
                }
                int neighbour_3g_column = cursor.getColumnIndex(UserDeviceTable.COLUMN_NEIGHBOUR3G);
                if (neighbour_3g_column != -1) {
                    oldData.put(UserDeviceTable.COLUMN_NEIGHBOUR3G, cursor.getInt(neighbour_3g_column));
                }
                int psc_3g_column = cursor.getColumnIndex(UserDeviceTable.COLUMN_PSC3G);
                if (psc_3g_column != -1) {
                    oldData.put(UserDeviceTable.COLUMN_PSC3G, cursor.getInt(psc_3g_column));
                }
            }
        } catch (Exception ex) {
            // Discards any partly filled values so that a half-copied row is never reinserted.
            oldData = null;
            Log.e("Inis Measurement Service: Database", "Could not retrieve previous user device data. Data will be lost.");
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        // The drop must come after the read above, because the old data can only be recovered
        // before this point.
        database.execSQL("drop table if exists " + TABLE_NAME);
        onCreate(database);

        // reinsert previous user device data if object exists
        if(oldData != null) {
            try {
                // Only the columns captured above are set; _id is assigned afresh by
                // autoincrement.
                database.insert(UserDeviceTable.TABLE_NAME, null, oldData);
            } catch(SQLException exc) {
                Log.e("Inis Measurement Service: Database", "Could not reinsert data into user device table. Data is lost.");
            }
        }
    }
}
