package si.beldara.emsapp.service.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Opens inis_measurements.db and manages creation and upgrades of its tables.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	public static final String COMPONENT_NAME = "Inis Measurement Service: Database";

	private static final String DATABASE_NAME = "inis_measurements.db";
	/**
	 * Raising this runs onUpgrade, which drops and recreates the tables, so every stored row is
	 * lost. Lowering it makes opening fail, because SQLiteOpenHelper's default downgrade handler
	 * throws.
	 */
	private static final int DATABASE_VERSION = 33;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	// Method is called during creation of the database
	@Override
	public void onCreate(SQLiteDatabase database) {
		LocationTable.onCreate(database);
		CellTowerTable.onCreate(database);
		UserDeviceTable.onCreate(database);
		UserExposureTable.onCreate(database);
		LogTable.onCreate(database);
		VelocityDataTable.onCreate(database);
		SettingTable.onCreate(database);
		PhoneMeasurementTable.onCreate(database);
		FeedItemTable.onCreate(database);
	}

	// Method is called during an upgrade of the database,
	// e.g. if you increase the database version
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVesrion, int newVersion) {
		Log.w(COMPONENT_NAME, "Upgrading table from version " + oldVesrion
				+ " to version " + newVersion + ". Data will be lost.");
		LocationTable.onUpgrade(database, oldVesrion, newVersion);
		CellTowerTable.onUpgrade(database, oldVesrion, newVersion);
		UserDeviceTable.onUpgrade(database, oldVesrion, newVersion);
		UserExposureTable.onUpgrade(database, oldVesrion, newVersion);
		LogTable.onUpgrade(database, oldVesrion, newVersion);
		VelocityDataTable.onUpgrade(database, oldVesrion, oldVesrion);
		SettingTable.onUpgrade(database, oldVesrion, oldVesrion);
		PhoneMeasurementTable.onUpgrade(database, oldVesrion, oldVesrion);
		FeedItemTable.onUpgrade(database, oldVesrion, oldVesrion);
	}

	/**
	 * Called when the database has been opened. Enables the
	 * constraint on foreign key
	 * 
	 * @param db
	 *            the database
	 */
	@Override
	public void onOpen( SQLiteDatabase db ) {
	
		super.onOpen(db);
	
		// Omogoci constrainte
		if (!db.isReadOnly()) {
			// SQLite keeps foreign key enforcement per connection and off by default, so it is
			// switched on at every open. Without it, the cascade from Location to CellTower does
			// nothing.
			db.execSQL("PRAGMA foreign_keys=ON;");
		}

	}

}
