/*
 * Turns location rows into a bare JSON array of latitude, longitude, accuracy and timestamp
 * objects, reading columns by position in REQUIRED_COLUMNS order.
 */
package si.beldara.emsapp.service.jsonfactory;

import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import si.beldara.emsapp.service.database.DataProvider;

class LocationJSONCreator implements JSONCreator {

	private static final String[] REQUIRED_COLUMNS = new String[] {
		"latitude",
		"longitude",
		"accuracy",
		"timestamp"
	};
	
	/**
	 * At most 100 fixes. There is no ORDER BY, so the database decides which 100 come back and in
	 * what order.
	 */
	private static final String LIMIT = "100";

	@Override
	public String createJSONStringFromData(Cursor cursor) throws JSONException {
		JSONArray result = new JSONArray();

		if (cursor.moveToFirst()) {

			do {
				JSONObject jsObject = new JSONObject();
				// Coordinates are read as double here, while the call creators read them as float.
				jsObject.put("latitude",
						cursor.getDouble(0));
				jsObject.put("longitude",
						cursor.getDouble(1));
				jsObject.put("accuracy",
						cursor.getFloat(2));
				jsObject.put("timestamp", cursor.getLong(3));
				
				result.put(jsObject);

			} while (cursor.moveToNext());

		}

		return result.toString();
	}

	@Override
	public String[] getRequiredColumns() {
		return REQUIRED_COLUMNS;
	}

	@Override
	public DataProvider.Table getTable() {
		return DataProvider.Table.LOCATION_TABLE;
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
