/*
 * Defines the PhoneMeasurement table, which stores one measurement per row as a flat record
 * combining position, network operator, tower identity, connection details and received signal
 * strength. Only the timestamp and app version are required. Every position, network and tower
 * column may be null, so a row can be stored without a position fix or tower details.
 */
package si.beldara.emsapp.service.database;

import android.database.sqlite.SQLiteDatabase;

public class PhoneMeasurementTable {

	public static final String TABLE_NAME = "PhoneMeasurement";

	public static final String COLUMN_ID = "_id";

	public static final String COLUMN_TIMESTAMP = "timestamp_measured";

	public static final String COLUMN_LATITUDE = "latitude";
	public static final String COLUMN_LONGITUDE = "longitude";
	public static final String COLUMN_ACCURACY = "location_accuracy_m";


	public static final String COLUMN_NETWORK_PROVIDER = "network_provider";
	public static final String COLUMN_NETWORK_PROVIDER_MCC_MNC = "network_provider_mcc_mnc";
	/**
	 * Tower ID, its type and LAC are declared as text, so identifiers are stored as strings even
	 * when they are numeric.
	 */
	public static final String COLUMN_TOWER_ID = "tower_id";
	public static final String COLUMN_TOWER_ID_TYPE = "tower_id_type";
	public static final String COLUMN_LAC = "lac";
	/**
	 * SQLite has no boolean type, so the connected flag is declared as an integer.
	 */
	public static final String COLUMN_CONNECTED = "connected_to_tower";
	public static final String COLUMN_CONNECTION_TYPE = "connection_type";
	public static final String COLUMN_SIGNAL_STRENGTH = "rx_signal_strength_dBm";

	public static final String COLUMN_APP_VERSION = "app_version";

	private static final String DATABASE_CREATE = "create table " + TABLE_NAME + "(" + COLUMN_ID
			+ " integer primary key autoincrement, " +
			COLUMN_LATITUDE + " real, " +
			COLUMN_LONGITUDE + " real, " +
			COLUMN_ACCURACY + " real, " +
			COLUMN_NETWORK_PROVIDER + " text, " +
			COLUMN_NETWORK_PROVIDER_MCC_MNC + " text, " +
			COLUMN_TOWER_ID + "  text, " +
			COLUMN_TOWER_ID_TYPE + "  text, " +
			COLUMN_LAC + "  text, " +
			COLUMN_CONNECTED + "  integer, " +
			COLUMN_CONNECTION_TYPE + "  text, " +
			COLUMN_SIGNAL_STRENGTH + "  integer, " +
			COLUMN_TIMESTAMP + " integer not null, "
			+ COLUMN_APP_VERSION + " text not null " +
			");";

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	/**
	 * Drops the table with all its measurements and recreates it empty; neither version argument
	 * affects what happens.
	 */
	public static void onUpgrade(SQLiteDatabase database, int oldVesrion, int newVersion) {

		database.execSQL("drop table if exists " + TABLE_NAME);
		onCreate(database);
	}

}
