/*
 * Describes the device registration as one JSON object: identity fields, whether the installation
 * is new, and a list of capability flags with their descriptions. Only the first cursor row is
 * read, and no order or limit is set. An empty cursor returns null instead of JSON, so callers
 * must handle that.
 */
package si.beldara.emsapp.service.jsonfactory;

import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import si.beldara.emsapp.service.DeviceFeaturesComponent;
import si.beldara.emsapp.service.database.DataProvider;

class UserDeviceJSONCreator implements JSONCreator {

	private static final String FEATURE_NAME = "feature_name";
	private static final String FEATURE_DESCRIPTION = "description";
	private static final String FEATURE_STATUS = "status";
	/**
	 * This value is the key sent in the JSON; the spelling of the constant's name does not affect
	 * it.
	 */
	private static final String NEW_INSTLLATION = "new_installation";
	private static final String FEATURES = "features";

	private static final String[] REQUIRED_COLUMNS = new String[] { 
		"installation_uuid",
		"phone_manufacturer",
		"phone_model",
		"platform", 
		"registered", 
		"psc_on_3G",
		"neighbours_2G", 
		"neighbours_3G"
		};
	
	
	/**
	 * Must hold the same names, in the same order, as the last three REQUIRED_COLUMNS, because the
	 * loop reads the column at index i+5 for entry i.
	 */
	private static final String[] FEATURES_ARRAY = new String[]{
		"psc_on_3G",
		"neighbours_2G",
		"neighbours_3G"};

	
	@Override
	public String createJSONStringFromData(Cursor cursor) throws JSONException {
		
		if (cursor.moveToFirst()) {
			JSONObject object = new JSONObject();
			object.put("installation_uuid",
					cursor.getString(0));
			object.put("phone_manufacturer",
					cursor.getString(1));
			object.put("phone_model",
					cursor.getString(2));
			object.put("platform",
					cursor.getString(3));
			
			// True only when the registered column equals the value of Status.NEW; any other
			// status gives false.
			object.put(NEW_INSTLLATION, cursor.getInt(4) == DeviceFeaturesComponent.Status.NEW.value);
	
			
			JSONArray features = new JSONArray();
			object.put(FEATURES, features);
				
			// feature columns start right after the "registered" column
			for(int i=0;i<FEATURES_ARRAY.length;i++){
				JSONObject jsonFeature = new JSONObject();
				jsonFeature.put(FEATURE_NAME, FEATURES_ARRAY[i]);
				jsonFeature.put(FEATURE_DESCRIPTION, DeviceFeaturesComponent.getFeatureDescription(FEATURES_ARRAY[i]));
				// Entry 0 reads column 5 (psc_on_3G), entry 1 reads column 6 and entry 2 reads
				// column 7; any nonzero value counts as true.
				jsonFeature.put(FEATURE_STATUS, cursor.getInt(i+5) != 0);
				features.put(jsonFeature);
			}
			return object.toString();

		} else {
			// An empty table yields null, not an empty object.
			return null;
		}
	}

	@Override
	public String[] getRequiredColumns() {
		return REQUIRED_COLUMNS;
	}

	@Override
	public DataProvider.Table getTable() {
		return DataProvider.Table.USER_DEVICE_TABLE;
	}

	@Override
	public String getOrderBy() {
		return null;
	}

	@Override
	public String getLimit() {
		return null;
	}

}
