/*
 * Defines the SQLite schema for call-related samples, where each row holds a required timestamp,
 * an integer signal strength and a text type, keyed by an autoincrement _id.
 */
package si.beldara.emsapp.service.database;

import android.database.sqlite.SQLiteDatabase;

public class CallDataTable {

	public static final String TABLE_NAME = "CallData";

	public static final String COLUMN_ID = "_id";

	public static final String COLUMN_SIGNAL_STRENGTH = "signal";

	public static final String COLUMN_TYPE = "type";

	public static final String COLUMN_TIMESTAMP = "timestamp";

	private static final String DATABASE_CREATE = "create table " + TABLE_NAME + "(" + COLUMN_ID
			+ " integer primary key autoincrement, " +
			COLUMN_TIMESTAMP + " integer not null, " +
			COLUMN_SIGNAL_STRENGTH + " integer not null, "
			+ COLUMN_TYPE + " text not null" +
			");";

	// Database creation sql statement
	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	/**
	 * Drops the table and runs onCreate again, so every stored row is lost; neither version
	 * argument is consulted.
	 */
	public static void onUpgrade(SQLiteDatabase database, int oldVesrion, int newVersion) {
		database.execSQL("drop table if exists " + TABLE_NAME);
		onCreate(database);
	}

}
