/*
 * Defines the Location table of position fixes, with latitude, longitude and accuracy as required
 * reals and an integer timestamp. Its _id is the key that CellTower rows reference, and their
 * foreign key cascades deletes from here.
 */
package si.beldara.emsapp.service.database;

import android.database.sqlite.SQLiteDatabase;

public class LocationTable {

	public static final String TABLE_NAME = "Location";

	public static final String COLUMN_ID = "_id";

	public static final String COLUMN_LATITUDE = "latitude";

	public static final String COLUMN_LONGITUDE = "longitude";

	public static final String COLUMN_ACCURACY = "accuracy";

	public static final String COLUMN_TIMESTAMP = "timestamp";

	private static final String DATABASE_CREATE = "create table " + TABLE_NAME + "(" + COLUMN_ID
			+ " integer primary key autoincrement, " +
			COLUMN_LATITUDE + " real not null, " +
			COLUMN_LONGITUDE + " real not null, " +
			COLUMN_ACCURACY + " real not null, " +
			COLUMN_TIMESTAMP + " integer not null" +
			");";

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	/**
	 * Drops and recreates the table, losing all stored fixes; the version arguments are unused.
	 */
	public static void onUpgrade(SQLiteDatabase database, int oldVesrion, int newVersion) {
		database.execSQL("drop table if exists " + TABLE_NAME);
		onCreate(database);
	}

}
