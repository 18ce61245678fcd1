/*
 * Defines the SQLite schema for cell towers seen at a recorded position, where each row points at
 * a Location row through location_id. DatabaseHelper builds it from onCreate and rebuilds it from
 * onUpgrade, in both cases right after LocationTable.
 */
package si.beldara.emsapp.service.database;

import android.database.sqlite.SQLiteDatabase;

public class CellTowerTable {

	public static final String TABLE_NAME = "CellTower";

	public static final String COLUMN_ID = "_id";

	public static final String COLUMN_LOCATION_FK = "location_id";

	public static final String COLUMN_TOWER_TYPE = "tower_type";
	public static final String COLUMN_TOWER_ID_1 = "ID_1";
	public static final String COLUMN_TOWER_ID_2 = "ID_2";
	public static final String COLUMN_NETWORK_TYPE = "network_type";
	public static final String COLUMN_NETWORK_PROVIDER = "network_provider";
	public static final String COLUMN_MCC = "mcc";
	public static final String COLUMN_MNC = "mnc";
	public static final String COLUMN_SIGNAL_STRENGTH = "signal";
	public static final String COLUMN_CONNECTED = "connected";

	/**
	 * DatabaseHelper.onOpen turns on SQLite foreign keys for writable connections, so deleting a
	 * Location row also deletes every tower row that references it.
	 */
	private static final String FK_LOCATION_TABLE = "FOREIGN KEY(" + COLUMN_LOCATION_FK + ")"
			+ " REFERENCES " + LocationTable.TABLE_NAME + "(" + LocationTable.COLUMN_ID + ")"
			+ " ON DELETE CASCADE";

	/**
	 * Only the second tower ID and connected have defaults, -1 and 0, when an insert omits them;
	 * every other column except _id must be supplied, or the insert fails on the not-null
	 * constraint.
	 */
	private static final String DATABASE_CREATE = "create table " + TABLE_NAME + "("
			+ COLUMN_ID + " integer primary key autoincrement, " +
			COLUMN_LOCATION_FK + " integer not null, " +
			COLUMN_TOWER_TYPE + " integer not null, " +
			COLUMN_TOWER_ID_1 + " integer not null, " +
			COLUMN_TOWER_ID_2 + " integer default -1, " +
			COLUMN_NETWORK_TYPE + " text not null, " +
			COLUMN_NETWORK_PROVIDER + " text not null, " +
			COLUMN_MCC + " integer not null, " +
			COLUMN_MNC + " integer not null, " +
			COLUMN_SIGNAL_STRENGTH + " integer not null, " +
			COLUMN_CONNECTED + " integer default 0, " +
			FK_LOCATION_TABLE +
			");";

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVesrion, int newVersion) {
		database.execSQL("drop table if exists " + TABLE_NAME);
		onCreate(database);
	}

}
