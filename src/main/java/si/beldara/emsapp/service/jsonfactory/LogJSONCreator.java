/*
 * Flattens log table rows into a JSON array of plain strings, one line per entry, oldest first, at
 * most 20.
 */
package si.beldara.emsapp.service.jsonfactory;

import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONException;

import si.beldara.emsapp.service.database.DataProvider;

public class LogJSONCreator implements JSONCreator {

	private static final String[] REQUIRED_COLUMNS = new String[] {
		"level",
		"tag",
		"time",
		"message", 
		"stacktrace"
	};

	private static final String ORDER_BY = "time ASC";
	private static final String LIMIT = "20";
	
	@Override
	public String createJSONStringFromData(Cursor cursor) throws JSONException {
		
		JSONArray array = new JSONArray();
		
		// One builder is reused for every row and emptied after each put, so rows do not run
		// together.
		StringBuilder builder = new StringBuilder();
		
		if(cursor.moveToFirst()){
			do{
				// A row with level "W", tag "Sync", time "120", message "retry" and stacktrace "x"
				// becomes "W Sync 120: retry x".
				builder.append(cursor.getString(0)).append(" ");
				builder.append(cursor.getString(1)).append(" ");
				builder.append(cursor.getString(2)).append(": ");
				builder.append(cursor.getString(3)).append(" ");
				builder.append(cursor.getString(4));
				array.put(builder.toString());
				// The end index is clamped to the current length, so this clears the whole buffer
				// whatever its size.
				builder.delete(0, Integer.MAX_VALUE);
			}while(cursor.moveToNext());
		}
		
		return array.toString();
	}

	@Override
	public String[] getRequiredColumns() {
		return REQUIRED_COLUMNS;
	}

	@Override
	public DataProvider.Table getTable() {
		return DataProvider.Table.LOG_TABLE;
	}

	@Override
	public String getOrderBy() {
		return ORDER_BY;
	}

	@Override
	public String getLimit() {
		return LIMIT;
	}

}
