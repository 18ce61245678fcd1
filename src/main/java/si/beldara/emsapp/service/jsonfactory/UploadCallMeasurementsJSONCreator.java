/*
 * Builds an upload payload of call measurements that are not yet uploaded, reading straight from
 * the CallData table rather than through the JSONCreator interface. It returns the JSON text
 * together with the _id of every row it included. The user id is fixed at construction and written
 * under "userid".
 */
package si.beldara.emsapp.service.jsonfactory;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import si.beldara.emsapp.service.SettingsComponent;

public class UploadCallMeasurementsJSONCreator {

	private final static String USER_ID = "userid";
	private final static String CALLDATA = "calldata";

	/**
	 * Set once in the constructor and sent exactly as given, without trimming.
	 */
	private String userId;

	/**
	 * _id comes first, so each data column sits one index higher than in CallDataJSONCreator, and
	 * app_version is added after accuracy.
	 */
	private static final String[] REQUIRED_COLUMNS = new String[] {
			"_id", "call_id", "timestamp",
			"signal", "type",
			"network_type", "tower_type",
			"network_provider_mcc_mnc", "isInCall",
			"speaker", "bluetooth",
			"phone", "duration",
			"latitude", "longitude",
			"accuracy", "app_version",
			"upload" };

	public UploadCallMeasurementsJSONCreator(String userId) {
		this.userId = userId;
	}

	/**
	 * Returns a JSON formatted string that represents data echanged between server and client.
	 * 
	 * @param database database to read the call measurements from
	 * @return JSON formated text string and ids of the included rows
	 * @throws JSONException
	 * @throws SQLException
	 */
	public UploadResult generateCallMeasurementsUploadJSONObject(SQLiteDatabase database) throws JSONException,
			SQLException {

		JSONObject object = new JSONObject();
		JSONArray calldata = new JSONArray();
		long[] idsArray;
		Cursor callCursor = null;

		try {
			// Selects only rows with upload=0, oldest _id first, capped by
			// UPLOAD_SIGNAL_MEASUREMENTS_LIMIT, so repeated calls return the same batch until
			// those rows change.
			callCursor = database.query("CallData", REQUIRED_COLUMNS, "upload=?", new String[] { "0" },
					null, null, "_id ASC", SettingsComponent.UPLOAD_SIGNAL_MEASUREMENTS_LIMIT);
			// Sized from the row count, so idx never runs past the end and the ids line up
			// one-to-one with the calldata entries.
			idsArray = new long[callCursor.getCount()];
			int idx = 0;
			if (callCursor.moveToFirst()) {

				do {
					JSONObject call = new JSONObject();

					call.put("call_id", callCursor.getLong(1));
					call.put("timestamp", callCursor.getLong(2));
					call.put("signal", callCursor.getInt(3));
					call.put("type", callCursor.getString(4));
					call.put("network_type", callCursor.getString(5));
					call.put("tower_type", callCursor.getString(6));
					call.put("network_provider_mcc_mnc", callCursor.getString(7));
					call.put("isInCall", callCursor.getInt(8));
					call.put("speaker", callCursor.getInt(9));
					call.put("bluetooth", callCursor.getInt(10));
					call.put("phone", callCursor.getInt(11));
					call.put("duration", callCursor.getInt(12));
					call.put("latitude", callCursor.getFloat(13));
					call.put("longitude", callCursor.getFloat(14));
					call.put("accuracy", callCursor.getFloat(15));
					call.put("app_version", callCursor.getString(16));

					calldata.put(call);

					// _id goes only into idsArray, never into the JSON.
					idsArray[idx] = callCursor.getLong(0);
					idx++;
				} while (callCursor.moveToNext());
			}
		} finally {
			// Closed in finally, so a JSONException from a put does not leave the cursor open.
			if (callCursor != null)
				callCursor.close();
		}

		// An empty result still gives a calldata array with no entries and an empty id array.
		object.put(CALLDATA, calldata);
		object.put(USER_ID, userId);

		String jsonString = object.toString();

		if (idsArray == null)
			idsArray = new long[0];

		return new UploadResult(jsonString, idsArray);
	}

}
