/*
 * Converts cell tower rows into a bare JSON array with one object per tower and no user id
 * wrapper. The stored tower type decides which identifier keys each object gets.
 */
package si.beldara.emsapp.service.jsonfactory;

import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import si.beldara.emsapp.service.database.DataProvider;
import si.beldara.emsapp.service.modules.CellData;

class CellTowerJSONCreator implements JSONCreator{
	
	private static final String[] REQUIRED_COLUMNS = new String[] {
		"network_type",
		"network_provider",
		"tower_type",
		"ID_1", 
		"ID_2",
		"signal",
		"connected"
		};
	
	/**
	 * At most 100 towers. getOrderBy returns null, so the rows come in whatever order the database
	 * yields.
	 */
	private static final String LIMIT = "100";
	
	@Override
	public String createJSONStringFromData(Cursor cursor)
			throws JSONException {
		JSONArray result = new JSONArray();
		
		if (cursor.moveToFirst()){
			
			do {
				JSONObject jsObject = new JSONObject();
				jsObject.put("network_type", cursor.getString(0));
				jsObject.put("network_provider", cursor.getString(1));
				
				// Only the 2G value gets cid and lac. Any other stored type is labelled 3G, column
				// 3 is sent as psc, and column 4 is dropped.
				if (cursor.getInt(2) == CellData.TowerType.TYPE_2G.value) {
					// 2G
					jsObject.put("tower_type", "2G");
					jsObject.put("cid", cursor.getInt(3));
					jsObject.put("lac", cursor.getInt(4));
				} else {
					// 3G
					jsObject.put("tower_type", "3G");
					jsObject.put("psc", cursor.getInt(3));
				}
				
				jsObject.put("signal", cursor.getInt(5));
				// True only for a stored 1; 0 or any other value gives false.
				jsObject.put("connected", cursor.getInt(6) == 1);
				
				result.put(jsObject);
				
			} while(cursor.moveToNext());
			
		}
		
		return result.toString();
	}

	@Override
	public String[] getRequiredColumns() {
		return REQUIRED_COLUMNS;
	}

	@Override
	public DataProvider.Table getTable() {
		return DataProvider.Table.CELL_TOWER_TABLE;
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
