/*
 * Defines the Setting key-value table, where key is a text primary key, so each key appears at
 * most once, and each row also carries a required value and integer timestamp.
 */
package si.beldara.emsapp.service.database;

import android.database.sqlite.SQLiteDatabase;

public class SettingTable {

	public static final String TABLE_NAME = "Setting";

	public static final String COLUMN_KEY = "key";

	public static final String COLUMN_VALUE = "value";

	public static final String COLUMN_TIMESTAMP = "timestamp";

	private static final String DATABASE_CREATE = "create table " + TABLE_NAME + "(" + COLUMN_KEY
			+ " text not null primary key, " +
			COLUMN_VALUE + " text not null, " +
			COLUMN_TIMESTAMP + " integer not null " +
			");";

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	/**
	 * Dropping and recreating the table resets every stored setting.
	 */
	public static void onUpgrade(SQLiteDatabase database, int oldVesrion, int newVersion) {
		database.execSQL("drop table if exists " + TABLE_NAME);
		onCreate(database);
	}

}
