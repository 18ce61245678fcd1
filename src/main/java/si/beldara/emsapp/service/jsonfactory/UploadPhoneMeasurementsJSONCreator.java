/*
 * Builds the signal-strength upload payload from the PhoneMeasurement table and returns it
 * together with the _id of each included row. Unlike the call upload, it has no upload-flag
 * filter, so every stored row is a candidate, taken in _id order up to the configured limit. The
 * installation id given to the constructor is written under "userid", and the rows go under
 * "signalstrengthdata".
 */
package si.beldara.emsapp.service.jsonfactory;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import si.beldara.emsapp.service.SettingsComponent;

public class UploadPhoneMeasurementsJSONCreator {

	private final static String INSTALLATION_ID = "userid";
	private final static String CONTENT = "signalstrengthdata";

	/**
	 * Sent unchanged under "userid".
	 */
	private final String installationID;

	/**
	 * Index 0 is _id, and the JSON fields read indices 1 to 13 in this order, so this array and
	 * the cursor getters must change together.
	 */
	private static final String[] REQUIRED_COLUMNS = new String[] {
			"_id", 
			"latitude",
			"longitude", 
			"location_accuracy_m",
			"network_provider", 
			"network_provider_mcc_mnc",
			"tower_id", 
			"tower_id_type", 
			"lac",
			"connected_to_tower", 
			"connection_type", 
			"rx_signal_strength_dBm",
			"timestamp_measured", 
			"app_version"
	};

	public UploadPhoneMeasurementsJSONCreator(String installationID) {
		this.installationID = installationID;
	}

	/**
	 * Builds the upload JSON from the stored phone measurements.
	 * 
	 * @param database database to read the phone measurements from
	 * @return JSON formated text string and ids of the included rows
	 * @throws JSONException
	 * @throws SQLException
	 */
	public UploadResult generateUploadJSONObject(SQLiteDatabase database) throws JSONException, SQLException {

		JSONObject uploadObject = new JSONObject();
		JSONArray dataArray= new JSONArray();
		
		Cursor cursor = null;
		long[] idsArray;

		try {
			// No selection is given, so the same oldest rows come back on each call unless they
			// are removed from the table.
			cursor = database.query("PhoneMeasurement", 
					REQUIRED_COLUMNS, 
					null, 
					null, 
					null, 
					null, 
					"_id ASC",
					SettingsComponent.UPLOAD_SIGNAL_MEASUREMENTS_LIMIT);
			
			// The ids array length equals the row count, and each index matches the dataArray
			// entry at that position. For example, rows with _id 4, 7 and 9 give ids {4, 7, 9} and
			// three JSON objects in that order.
			idsArray = new long[cursor.getCount()];
			int idx = 0;
			
			if (cursor.moveToFirst()) {
				do {
					JSONObject arrayObject = new JSONObject();

					arrayObject.put("latitude", cursor.getDouble(1));
					arrayObject.put("longitude", cursor.getDouble(2));
					arrayObject.put("location_accuracy_m", cursor.getFloat(3));
					arrayObject.put("network_provider", cursor.getString(4));
					arrayObject.put("network_provider_mcc_mnc", cursor.getString(5));
					// Tower id and lac are read as text, so numeric values are sent as JSON
					// strings.
					arrayObject.put("tower_id", cursor.getString(6));
					arrayObject.put("tower_id_type", cursor.getString(7));
					arrayObject.put("lac", cursor.getString(8));
					// The stored int is sent as is, whereas the cell tower creator turns its
					// connected flag into a boolean.
					arrayObject.put("connected_to_tower", cursor.getInt(9));
					arrayObject.put("connection_type", cursor.getString(10));
					arrayObject.put("rx_signal_strength_dBm", cursor.getInt(11));
					arrayObject.put("timestamp_measured", cursor.getLong(12));
					arrayObject.put("app_version", cursor.getString(13));
					
					dataArray.put(arrayObject);
					
					idsArray[idx] = cursor.getLong(0);
					idx++;
					
				} while (cursor.moveToNext());
			}
		} finally {
			// Closed in finally, so a failing put does not leave the cursor open.
			if (cursor != null)
				cursor.close();
		}

		// Both keys are put after the cursor is closed; an empty table gives an empty array and an
		// empty id array.
		uploadObject.put(INSTALLATION_ID, this.installationID);
		uploadObject.put(CONTENT, dataArray);

		String jsonString = uploadObject.toString();

		if (idsArray == null) {
			idsArray = new long[0];
		}

		return new UploadResult(jsonString, idsArray);
	}
}
