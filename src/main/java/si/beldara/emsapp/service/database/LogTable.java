/*
 * Defines the Log table for stored log entries, where level, time, tag and message are required
 * text and stacktrace is the only column that may be null.
 */
package si.beldara.emsapp.service.database;

import android.database.sqlite.SQLiteDatabase;

public class LogTable {

	public static final String TABLE_NAME = "Log";

	public static final String COLUMN_ID = "_id";

	public static final String COLUMN_LEVEL = "level";

	/**
	 * This timestamp maps to a column named time and is stored as text, unlike the integer
	 * timestamps of the other tables.
	 */
	public static final String COLUMN_TIMESTAMP = "time";

	public static final String COLUMN_TAG = "tag";

	public static final String COLUMN_MESSAGE = "message";

	public static final String COLUMN_STACKTRACE = "stacktrace";

	private static final String DATABASE_CREATE = "create table " + TABLE_NAME + "(" + COLUMN_ID
			+ " integer primary key autoincrement, " +
			COLUMN_LEVEL + " text not null, " +
			COLUMN_TIMESTAMP + " text not null, " +
			COLUMN_TAG + " text not null, " +
			COLUMN_MESSAGE + " text not null, " +
			COLUMN_STACKTRACE + " text" +
			");";

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVesrion, int newVersion) {
		database.execSQL("drop table if exists " + TABLE_NAME);
		onCreate(database);
	}

}
