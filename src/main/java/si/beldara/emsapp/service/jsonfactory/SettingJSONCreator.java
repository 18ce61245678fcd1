/*
 * Serialises setting rows into a bare JSON array of key, value and timestamp objects. At most 50
 * rows are read, and with no ORDER BY the database picks the order. Columns are read by index in
 * REQUIRED_COLUMNS order.
 */
package si.beldara.emsapp.service.jsonfactory;

import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import si.beldara.emsapp.service.database.DataProvider;

class SettingJSONCreator implements JSONCreator {

	private static final String[] REQUIRED_COLUMNS = new String[] {
		"key",
		"value", 
		"timestamp"
	};
	
	private static final String LIMIT = "50";
	
	@Override
	public String[] getRequiredColumns() {
		return REQUIRED_COLUMNS;
	}

	@Override
	public String createJSONStringFromData(Cursor cursor) throws JSONException {
		JSONArray result = new JSONArray();

		if (cursor.moveToFirst()) {

			do {
				JSONObject jsObject = new JSONObject();
				// The value is read as text, so numeric settings arrive as JSON strings.
				jsObject.put("key",
						cursor.getString(0));
				jsObject.put("value",
						cursor.getString(1));
				jsObject.put("timestamp",
						cursor.getLong(2));
				
				result.put(jsObject);

			} while (cursor.moveToNext());

		}

		return result.toString();
	}

	@Override
	public DataProvider.Table getTable() {
		return DataProvider.Table.SETTING_TABLE;
	}

	@Override
	public String getOrderBy() {
		return null;
	}

	@Override
	public String getLimit() {
		return LIMIT;
	}

}
