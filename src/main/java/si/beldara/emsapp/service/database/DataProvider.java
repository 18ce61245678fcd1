/*
 * Wraps the app's SQLite database in table-level operations: insert, update, delete, count, and
 * reads that return ContentValues or JSON strings. A caller constructs it with a Context, calls
 * open() to get the writable database from DatabaseHelper, uses the methods, then calls close().
 * Each data method except the two upload builders throws IllegalStateException when open() has not
 * run or close() has been called. Tables are named only through the Table enum, so the table names
 * concatenated into SQL come from the schema classes' constants.
 */
package si.beldara.emsapp.service.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;

import si.beldara.emsapp.service.jsonfactory.JSONCreator;
import si.beldara.emsapp.service.jsonfactory.UploadCallMeasurementsJSONCreator;
import si.beldara.emsapp.service.jsonfactory.UploadPhoneMeasurementsJSONCreator;
import si.beldara.emsapp.service.jsonfactory.UploadResult;

public class DataProvider {

	private SQLiteDatabase database;
	private DatabaseHelper dbHelper;

	/**
	 * Maps each logical table to its SQL name; the methods below read name directly when they
	 * build queries.
	 */
	public enum Table {
		LOCATION_TABLE(LocationTable.TABLE_NAME),
		CELL_TOWER_TABLE(CellTowerTable.TABLE_NAME),
		USER_DEVICE_TABLE(UserDeviceTable.TABLE_NAME),
		LOG_TABLE(LogTable.TABLE_NAME),
		CALL_TABLE(CallDataTable.TABLE_NAME),
		VELOCITY_DATA_TABLE(VelocityDataTable.TABLE_NAME),
		SETTING_TABLE(SettingTable.TABLE_NAME),
		PHONE_MEASUREMENT_TABLE(PhoneMeasurementTable.TABLE_NAME),
		FEED_ITEM_TABLE(FeedItemTable.TABLE_NAME);

		private final String name;

		private Table(String s) {
			name = s;
		}
	}

	public DataProvider(Context context) {
		dbHelper = new DatabaseHelper(context);
	}

	/**
	 * Once close() has nulled the helper this always throws, so a closed provider cannot be
	 * reopened and a new DataProvider is needed.
	 */
	public void open() throws SQLException {

		if (dbHelper == null) {
			throw new IllegalStateException("Provider already closed");
		}
		database = dbHelper.getWritableDatabase();

	}

	/**
	 * Can be called more than once, because each field is closed only when non-null and is then
	 * set to null.
	 */
	public void close() {
		if (database != null) {
			database.close();
			database = null;
		}
		if (dbHelper != null) {
			dbHelper.close();
			dbHelper = null;
		}
	}

	public long insertData(Table table, ContentValues values) throws SQLException {
		if (database == null) {
			throw new IllegalStateException("Database not open");
		}
		// insertOrThrow raises SQLException on a constraint failure, such as a null in a not-null
		// column, instead of returning -1; on success it returns the new row ID.
		return database.insertOrThrow(table.name, null, values);
	}
	
	public void truncateTable( Table table ) throws SQLException {
		if (database == null) {
			throw new IllegalStateException("Database not open");
		}
		// A null where clause deletes every row; the table itself stays.
		database.delete(table.name, null, null);
	}

	/**
	 * The creator supplies the table, columns, ordering and limit and turns the cursor into JSON;
	 * the finally block closes the cursor even when the conversion throws JSONException.
	 */
	public String readData(JSONCreator jsonCreator) throws JSONException {
		if (database == null) {
			throw new IllegalStateException("Database not open");
		}
		Cursor cursor = database.query(jsonCreator.getTable().name,
				jsonCreator.getRequiredColumns(), null,
				null, null, null, jsonCreator.getOrderBy(), jsonCreator.getLimit());
		try {
			return jsonCreator.createJSONStringFromData(cursor);
		} finally {
			cursor.close();
		}
	}

	public boolean hasData(Table table) throws SQLException {
		if (database == null) {
			throw new IllegalStateException("Database not open");
		}
		String sql = "select count(*) from " + table.name;
		SQLiteStatement statement = database.compileStatement(sql);
		boolean exists = statement.simpleQueryForLong() > 0;
		statement.close();
		return exists;
	}

	public long getRowCount(Table table) throws SQLException {
		if (database == null) {
			throw new IllegalStateException("Database not open");
		}
		String sql = "select count(*) from " + table.name;
		SQLiteStatement statement = database.compileStatement(sql);
		long count = statement.simpleQueryForLong();
		statement.close();
		return count;
	}

	public boolean updateData(Table table, long id, ContentValues values)
			throws SQLException {
		if (database == null) {
			throw new IllegalStateException("Database not open");
		}
		// Matches on _id and returns true when at least one row changed, so false means no row had
		// that id.
		return database.update(table.name, values, "_id=" + id, null) > 0;
	}

	public boolean updateData(Table table, String columnName, String columnValue, ContentValues values)
			throws SQLException {
		if (database == null) {
			throw new IllegalStateException("Database not open");
		}
		// The value is passed as a bound argument, but the column name is concatenated into the
		// clause and must be a real column name.
		return database.update(table.name, values, columnName + "=?",
				new String[] { String.valueOf(columnValue) }) > 0;
	}

	public List<ContentValues> getRawData(Table tabela, String[] attributes, String sortOrder,
			int limit)
			throws SQLException {
		if (database == null) {
			throw new IllegalStateException("Database not open");
		}

		List<ContentValues> parentObjects;
		// A limit of zero or less means no LIMIT clause and an unsized list; a positive limit
		// presizes the ArrayList and becomes the SQL limit, e.g. 50 gives capacity 50 and LIMIT
		// "50".
		if (limit <= 0) {
			parentObjects = new LinkedList<ContentValues>();
		} else {
			parentObjects = new ArrayList<ContentValues>(limit);
		}
		Cursor parentCursor = null;
		try {
			parentCursor = database.query(tabela.name, attributes, null,
					null, null,
					null, sortOrder, (limit > 0 ? Integer.toString(limit) : null));
			// moveToFirst returns false on an empty result, so an empty list is returned rather
			// than null.
			if (parentCursor.moveToFirst()) {
				do {
					ContentValues parentValues = new ContentValues();
					DatabaseUtils.cursorRowToContentValues(parentCursor, parentValues);
					parentObjects.add(parentValues);
				}
				while (parentCursor.moveToNext());
			}
		} finally {
			if (parentCursor != null) {
				parentCursor.close();
			}
		}
		return parentObjects;
	}

	public List<ContentValues> getSelectionRowRawData(Table tabela, String[] attributes,
			String selection,
			String[] selectionArgs)
			throws SQLException {
		if (database == null) {
			throw new IllegalStateException("Database not open");
		}

		List<ContentValues> parentObjects = new ArrayList<ContentValues>();

		Cursor parentCursor = null;
		try {
			// The selection uses ? placeholders filled from selectionArgs; no ordering is
			// requested, so row order is whatever SQLite returns.
			parentCursor = database.query(tabela.name, attributes, selection, selectionArgs, null,
					null,
					null);
			if (parentCursor.moveToFirst()) {
				do {
					ContentValues parentValues = new ContentValues();
					DatabaseUtils.cursorRowToContentValues(parentCursor, parentValues);
					parentObjects.add(parentValues);
				}
				while (parentCursor.moveToNext());
			}
		} finally {
			if (parentCursor != null) {
				parentCursor.close();
			}
		}
		return parentObjects;
	}

	public ContentValues getSingleRowRawData(Table table, String[] columns, long id)
			throws SQLException {
		if (database == null) {
			throw new IllegalStateException("Database not open");
		}
		ContentValues parentValues = new ContentValues();
		Cursor parentCursor = null;
		try {
			parentCursor = database.query(table.name, columns,
					"_id=?", new String[] { String.valueOf(id) }, null,
					null, null);
			// When no row has that id the returned ContentValues is empty rather than null, so
			// callers can test size().
			if (parentCursor.moveToFirst()) {
				DatabaseUtils.cursorRowToContentValues(parentCursor, parentValues);
			}
		} finally {
			if (parentCursor != null) {
				parentCursor.close();
			}
		}
		return parentValues;
	}

	public ContentValues getLastRowRawData(Table table, String orderBy) {
		if (database == null) {
			throw new IllegalStateException("Database not open");
		}

		ContentValues parentValues = new ContentValues();
		Cursor parentCursor = null;
		try {
			parentCursor = database.query(table.name, null, null,
					null, null,
					null, orderBy+" DESC", "1");
			if (parentCursor.moveToFirst()) {
				DatabaseUtils.cursorRowToContentValues(parentCursor, parentValues);
			}
		} catch (Exception e) {
			System.out.println(e);	
		} finally {
			if (parentCursor != null) {
				parentCursor.close();
			}

		}
		return parentValues;
	}

	public boolean isRowExists(Table table, String columnName, String value) {
		if (database == null) {
			throw new IllegalStateException("Database not open");
		}

		boolean exists = false;
		Cursor parentCursor = null;
		try {
			parentCursor = database.query(table.name, new String[] { columnName },
					columnName + "=?", new String[] { String.valueOf(value) }, null,
					null, null, null);
			// Any matching row makes the result true; query errors are printed and reported as
			// false.
			if (parentCursor.moveToFirst()) {
				exists = true;
			}
		} catch (Exception ex) {
			System.out.println(ex);
		} finally {
			if (parentCursor != null) {
				parentCursor.close();
			}
		}
		return exists;
	}

	public UploadResult createJsonUploadObject(UploadPhoneMeasurementsJSONCreator jsonCreator) throws SQLException,
			JSONException {
		return jsonCreator.generateUploadJSONObject(database);
	}
	
	public UploadResult createCallMeasurementsJsonUploadObject( UploadCallMeasurementsJSONCreator jsonCreator ) throws SQLException,
	JSONException {
		return jsonCreator.generateCallMeasurementsUploadJSONObject(database);
	}

	public int deleteData(Table table, long[] ids) {
		if (database == null) {
			throw new IllegalStateException("Database not open");
		}
		// Each id becomes a bound string argument and createPlaceholders emits one ? per id, e.g.
		// ids {4, 9, 12} give "_id in (?, ?, ?)" with arguments "4", "9", "12"; the method returns
		// the number of rows deleted.
		String[] idArgs = new String[ids.length];
		for (int i = 0; i < ids.length; i++) {
			idArgs[i] = Long.toString(ids[i]);
		}

		return database.delete(table.name, "_id in (" + createPlaceholders(ids.length) + ")",
				idArgs);
	}

	// Deletes the given number of rows with the lowest _id values
	public void deleteOldData( Table table, int limit) {
		if (database == null) {
			throw new IllegalStateException("Database not open");
		}
		
		// With autoincrement ids the lowest values are the earliest inserted, so this trims the
		// oldest entries, e.g. limit 100 removes the first 100 rows still present; a table with
		// fewer rows than limit is emptied.
		database.execSQL("DELETE FROM " +table.name+ " WHERE _id IN (SELECT _id FROM "+table.name+ " ORDER BY _id LIMIT "+limit+" ) ");
	}

	/**
	 * Builds length question marks separated by commas, e.g. 3 gives "?, ?, ?"; zero or less gives
	 * an empty string.
	 */
	private String createPlaceholders(int length) {
		if (length > 0) {
			StringBuilder placeholderString = new StringBuilder();
			placeholderString.append('?');
			for (int i = 1; i < length; i++) {
				placeholderString.append(", ?");
			}
			return placeholderString.toString();
		}
		return "";
	}

}
