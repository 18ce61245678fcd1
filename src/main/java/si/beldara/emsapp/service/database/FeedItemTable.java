/*
 * Defines the SQLite table for feed entries, stored under the name FeedNews, with a required
 * title, link, description, content and numeric publication date. DatabaseHelper creates it when
 * the database is first built and recreates it on every upgrade.
 */
package si.beldara.emsapp.service.database;

import android.database.sqlite.SQLiteDatabase;

public class FeedItemTable {

	public static final String TABLE_NAME = "FeedNews";

	public static final String COLUMN_ID = "_id";

	public static final String COLUMN_TITLE = "title";

	public static final String COLUMN_LINK = "link";

	public static final String COLUMN_DESCRIPTION = "description";

	public static final String COLUMN_CONTENT = "content";

	public static final String COLUMN_PUB_DATE = "pubDate";

	private static final String DATABASE_CREATE = "create table " + TABLE_NAME + "(" + COLUMN_ID
			+ " integer primary key autoincrement, " +
			COLUMN_TITLE + " text not null, " +
			COLUMN_LINK + " text not null, "
			+ COLUMN_DESCRIPTION + " text not null, "
			+ COLUMN_CONTENT + " text not null, "
			+ COLUMN_PUB_DATE + " integer not null" +
			");";

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	/**
	 * Upgrading drops the table and builds it again, discarding every stored entry; the version
	 * numbers are not consulted.
	 */
	public static void onUpgrade(SQLiteDatabase database, int oldVesrion, int newVersion) {
		database.execSQL("drop table if exists " + TABLE_NAME);
		onCreate(database);
	}

}
