/*
 * Serialises rows of the call table into one JSON object that holds a "calldata" array and the
 * installation id under "userid". Its getters tell the querying code which table, columns, order
 * and row cap to use. createJSONStringFromData then reads the cursor by position in that same
 * column order.
 */
package si.beldara.emsapp.service.jsonfactory;

import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import si.beldara.emsapp.service.DeviceFeaturesComponent;
import si.beldara.emsapp.service.database.DataProvider;

class CallDataJSONCreator implements JSONCreator {

	private static final String[] REQUIRED_COLUMNS = new String[] {
		"call_id",
		"timestamp",
		"signal", 
		"type", 
		"network_type",
		"tower_type", 
		"network_provider_mcc_mnc", 
		"isInCall", 
		"speaker", 
		"bluetooth", 
		"phone",
		"duration",
		"latitude",
		"longitude",
		"accuracy",
	};
	
	/**
	 * Newest call first, and within each call its samples in time order.
	 */
	private static final String ORDER_BY = "call_id DESC,timestamp ASC";
	/**
	 * Passed as the query's LIMIT, so at most ten rows are read, and these can be samples from
	 * fewer than ten calls.
	 */
	private static final String LIMIT = "10";
	
	@Override
	public String createJSONStringFromData(Cursor cursor)
			throws JSONException {
		
		JSONObject object = new JSONObject();
		JSONArray calldata = new JSONArray();
		
		// Positions 0 to 14 match REQUIRED_COLUMNS, so reordering that array without changing
		// these indices mixes up fields. An empty cursor still yields an empty calldata array.
		if(cursor.moveToFirst()){
			do{
				JSONObject call = new JSONObject();
				call.put("call_id", cursor.getLong(0));
				call.put("timestamp", cursor.getLong(1));
				call.put("signal", cursor.getInt(2));
				call.put("type", cursor.getString(3));
				call.put("network_type", cursor.getString(4));
				call.put("tower_type", cursor.getString(5));
				call.put("network_provider_mcc_mnc", cursor.getString(6));
				call.put("isInCall", cursor.getInt(7));
				call.put("speaker", cursor.getInt(8));
				call.put("bluetooth", cursor.getInt(9));
				call.put("phone", cursor.getInt(10));
				call.put("duration", cursor.getInt(11));	
				call.put("latitude", cursor.getFloat(12));	
				call.put("longitude", cursor.getFloat(13));	
				call.put("accuracy", cursor.getFloat(14));	
				
				calldata.put(call);
			}while(cursor.moveToNext());
		}
		object.put("calldata", calldata);
		
		// trim removes surrounding whitespace from the id before it is sent.
		String uuid = DeviceFeaturesComponent.getInstallationID().trim();
		object.put("userid", uuid);
		
		return object.toString();
	}

	@Override
	public String[] getRequiredColumns() {
		return REQUIRED_COLUMNS;
	}

	@Override
	public DataProvider.Table getTable() {
		return DataProvider.Table.CALL_TABLE;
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
