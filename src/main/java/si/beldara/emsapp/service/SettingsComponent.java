/*
 * Holds the app's settings as public static fields with built-in defaults, and refreshes them from
 * a remote web service. updateSettings starts an AsyncTask whose background step calls
 * downloadSettings, which uses downloadData to fetch a JSON object holding one settingpack id and
 * a settings array. Each setting is merged into the local database through SettingHelper, copied
 * into its static field by reloadSetting, and the pack is then acknowledged through confirmData.
 * The constructor reads the installation ID used in both request paths and loads the stored
 * measurement strategy. get/setMeasurentStrategy read and write that one setting directly. Because
 * the fields are static, every instance and every reader share them, and the background thread
 * writes them.
 */
package si.beldara.emsapp.service;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

import si.beldara.emsapp.service.database.DataProvider;
import si.beldara.emsapp.service.database.entities.Setting;
import si.beldara.emsapp.service.database.helpers.SettingHelper;
import si.beldara.emsapp.service.model.MeasurentStrategy;
import si.beldara.emsapp.util.ConversionUtil;
import si.beldara.emsapp.util.JSONUtil;

/**
 * Class hadles communication with web service for updating
 * user defined settings. Download updated settings if available.
 */
public class SettingsComponent {

	// all possible values for setting names
	private enum SettingNames {
		/**
		 * These names are the only keys reloadSetting acts on, because it matches a key with
		 * valueOf, so the spelling must be exact. Fields without a constant here, such as
		 * LOW_CONSUMPTION_PERIOD_TIMEOUT_MS, LOW_BATTERY_WARNING_TIMEOUT_MS and the RSS fields,
		 * keep their defaults and are never changed by a download.
		 */
		LOCATIONUPDATE_TIME_GAP_MS, LOCATIONUPDATE_LOCATION_GAP, PERIOD_SAVE_DATA_DURING_CALL, UPLOAD_RATE_MINUTES, PHONECALL_HIGH_SIGNAL_LEVEL_2G_DBM, PHONECALL_MEDIUM_SIGNAL_LEVEL_2G_DBM, PHONECALL_HIGH_SIGNAL_LEVEL_3G_DBM, PHONECALL_MEDIUM_SIGNAL_LEVEL_3G_DBM, LOCATIONUPDATE_GPS_LISTENER_GPS_RESOLUTION, LOCATIONUPDATE_GPS_LISTENER_TIMEOUT_MS, UPLOAD_SIGNAL_MEASUREMENTS_LIMIT, MEASURENT_STRATEGY, LOW_CONSUMPTION_GPS_DETECT_TIMEOUT_MS, FEED_URL, BATTERY_LEVEL_LOW, BATTERY_LEVEL_CRITICAL
	}

	// SETTINGS JSON TAG'S
	private static final String TAG_SETTINGS = "settings";
	/**
	 * TAG_TIMESTAMP, TAG_KEY and TAG_VALUE are read from each element of the settings array.
	 * TAG_SETTINGPACK and TAG_SETTINGS are read from the top-level object.
	 */
	private static final String TAG_TIMESTAMP = "timestamp";
	private static final String TAG_KEY = "key";
	private static final String TAG_VALUE = "value";
	private static final String TAG_SETTINGPACK = "settingpack";

	/*
	 * PUBLIC SETTING VALUES - ENABLES EMSService TO TAKE CORRESPONDING PROCEDURES
	 */

	// default settings

	/**
	 * Time gap [ms] between two subsequent GPS measurements. Default: 15*60*1000.
	 */
	public static int LOCATIONUPDATE_TIME_GAP_MS = 15 * 60 * 1000;

	/**
	 * Location gap [m] between two subsequent GPS measurements. Default: 30.
	 */
	public static float LOCATIONUPDATE_LOCATION_GAP = 30;

	/**
	 * Controls the period [ms] for saving audio and signal measurement during phone call. Default 15000.
	 */
	public static int PERIOD_SAVE_DATA_DURING_CALL = 15 * 1000;

	/**
	 * Controls how often JSONData packets are send to the server [minutes]. Default: 20 min.
	 */
	public static int UPLOAD_RATE_MINUTES = 20;

	// Signla Map Calculation constants:
	/**
	 * Constant used to calculate color of point on signal strength map for 2G network. Represents upper limit for red colour to become transparent and
	 * green colour to become visible.
	 */
	public static int PHONECALL_HIGH_SIGNAL_LEVEL_2G_DBM = -90 + 9;
	/**
	 * Constant used to calculate color of point on signal strength map for 2G network. Represents upper limit for red colour to become visible Default:
	 * -71dBm.
	 */
	public static int PHONECALL_MEDIUM_SIGNAL_LEVEL_2G_DBM = -80 + 9;
	/**
	 * Constant used to calculate color of point on signal strength map for 3G network. Represents upper limit for red colour to become transparent and
	 * green colour to become visible Default: -111dBm.
	 */
	public static int PHONECALL_HIGH_SIGNAL_LEVEL_3G_DBM = -120 + 9;
	/**
	 * Constant used to calculate color of point on signal strength map for 3G network. Represents upper limit for red colour to become visible Default:
	 * -101dBm.
	 */
	public static int PHONECALL_MEDIUM_SIGNAL_LEVEL_3G_DBM = -110 + 9;
	// Other:
	/**
	 * Controls GPS measuring resolution. Default: 15m.
	 */
	public static double LOCATIONUPDATE_GPS_LISTENER_GPS_RESOLUTION = 15;
	/**
	 * Controls GPSListener Timeout period on request location update [ms] (working in Mode A). Default: 2minute.
	 */
	public static int LOCATIONUPDATE_GPS_LISTENER_TIMEOUT_MS = 2 * 60 * 1000;

	/**
	 * Controls the limit for signal data send to the server. Default: "20".
	 */
	public static String UPLOAD_SIGNAL_MEASUREMENTS_LIMIT = "20";

	/**
	 * Controls how application measure locations. Default: low_consumption_B.
	 */
	public static MeasurentStrategy MEASURENT_STRATEGY = MeasurentStrategy.low_consumption_B;

	/**
	 * Controls the period [ms] between two subsequent location measurements (applied in Mode B). Default: 60 min.
	 */
	public static int LOW_CONSUMPTION_PERIOD_TIMEOUT_MS = 60 * 60 * 1000;
	/**
	 * Controls the time [ms] for GPS signal detection, after this time non-GPS location measurement is performed (applied in Mode B). Default 30
	 * seconds.
	 */
	public static int LOW_CONSUMPTION_GPS_DETECT_TIMEOUT_MS = 2 * 15 * 1000;
	/**
	 * Controls warning interval [ms] for low battery notification. Default: 10 min.
	 */
	public static int LOW_BATTERY_WARNING_TIMEOUT_MS = 10 * 60 * 1000;

	/**
	 * Controls the period [ms] between the two background updates of the RSS feed. Default: 24 hours.
	 */
	public static int BACKGROUND_RSS_UPDATE_PERIOD_MS = 24 * 60 * 60 * 1000;
	/**
	 * Controls the delay [ms] between the application startup and RSS feed update. Default: 10s.
	 */
	public static int BACKGROUND_RSS_UPDATE_DELAY_MS = 10 * 1000;
	/**
	 * Controls the number of the news to be shown. Default: 10.
	 */
	public static int RSS_UPDATE_NEWS_NUMBER = 10;

	/**
	 * Controls the battery level when the battery is considered to be low. Default: 40.
	 */
	public static int BATTERY_LEVEL_LOW = 40;

	/**
	 * Controls the battery level when the battery is critically low. Default: 20.
	 */
	public static int BATTERY_LEVEL_CRITICAL = 20;

	/**
	 * Controls the location of the feed to be loaded
	 */
	public static String FEED_URL = "https://feed.example/index.php?type=100&tx_ttnews";

	// END OF SETTING CONSTANTS

	private DataProvider dbProvider;

	/**
	 * The installation ID, trimmed. It is appended as a path segment to both service URLs.
	 */
	private String userId;

	/**
	 * downloadData requests this base followed by "/" and userId.
	 */
	private static final String DOWNLOAD_SETTINGS_WEB_SERVICE = "https://settings.example/server/ws/getusersettings";

	/**
	 * confirmData requests this base followed by "/", userId, "/" and the pack id.
	 */
	private static final String CONFIRM_SETTINGS_WEB_SERVICE = "https://settings.example/server/ws/confirmusersettings";

	public SettingsComponent(DataProvider dbProvider) {
		// This must be assigned before getMeasurentStrategy below, which reads the database
		// through it.
		this.dbProvider = dbProvider;

		// get installation ID
		userId = DeviceFeaturesComponent.getInstallationID().trim();

		// get measurent strategy
		MEASURENT_STRATEGY = getMeasurentStrategy();
	}

	/**
	 * Download updated settings (if avaivalble). Starts separated thread to connect to a server.
	 * 
	 */
	public void updateSettings() {
		// doInBackground ignores the argument. The call returns at once, and the static fields
		// change later on the task's thread.
		new UpdateSettingsTask().execute("");
	}

	/**
	 * This is an inner class, so it uses the outer dbProvider, userId and private methods. It
	 * returns the pack id, "" when nothing was downloaded, or null on failure. Nothing in this
	 * class reads that result.
	 */
	class UpdateSettingsTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... reportDataAll) {
			// Any exception in the download, the database or the parsing ends the task with a log
			// entry and null. Settings already stored and applied before the failure stay in
			// effect.
			try {
				// Request settings from server
				HashMap<String, List<Setting>> serviceSettings = downloadSettings();

				// Insert new data to the database if new is available
				String settingpack = "";
				// downloadSettings puts at most one entry into the map, so its first key is the
				// only pack id.
				if (serviceSettings != null && serviceSettings.keySet() != null && !serviceSettings.keySet().isEmpty()) {
					settingpack = (String) serviceSettings.keySet().toArray()[0];
				}

				// Save new settings
				if (settingpack != "") {
					// The list of settings that arrived with this pack.
					List<Setting> listSettings = serviceSettings.get(settingpack);
					// An empty array reapplies every known key from the database, so the static
					// fields match the stored values. For example,
					// {"settingpack":"p1","settings":[]} looks up all sixteen enum names and
					// applies those it finds. confirmData is not called in this branch.
					if (listSettings == null || listSettings.isEmpty()) { // There is no update information, just reload old settings
						for (SettingNames settingName : SettingNames.values()) {
							Setting dbSetting = SettingHelper.get(dbProvider, settingName.toString());
							if (dbSetting != null) {
								reloadSetting(dbSetting);
							}
						}
					} else { // Update settings
						// Every downloaded setting is applied, even one whose stored row was
						// already up to date.
						for (Setting serviceSetting : listSettings) {
							// check if settings already exist in the database
							Setting dbSetting = SettingHelper.get(dbProvider, serviceSetting.getKey());

							// Any difference in timestamp, older or newer, replaces the stored
							// row. With equal timestamps the row is left alone, but the downloaded
							// value is still applied below.
							if (dbSetting != null) {// exist
								// if timestamp is new than its a new value
								if (dbSetting.getTimestamp() != serviceSetting.getTimestamp()) {
									// update value
									SettingHelper.update(dbProvider, serviceSetting);
								}
							} else {// does not exist
								// insert
								SettingHelper.insert(dbProvider, serviceSetting);
							}
							// reload setting value
							reloadSetting(serviceSetting);
						}// for

						// Confirming data to server
						confirmData(settingpack);
					}
				}
				// The result is "" when the download gave no map or the map was empty.
				return settingpack;
			} catch (Exception exception) {
				// The log tag is the class's toString text.
				Log.e(SettingsComponent.class.toString(), "Could not update settings", exception);
				return null;
			}
		}
	}

	/**
	 * Reload setting value to a system according to the settingname
	 * 
	 * @param setting
	 */
	private void reloadSetting(Setting setting) {

		// Exctact setting information
		String key = setting.getKey();
		// This is the raw string from the server or the database. Each case below converts it to
		// its field's type.
		String value = setting.getValue();

		// Match enum; a key that this version does not know is kept, but changes nothing
		SettingNames EnumSettingName;
		// valueOf throws IllegalArgumentException for any name that is not an enum constant,
		// including a difference only in letter case.
		try {
			EnumSettingName = SettingNames.valueOf(key);
		} catch (IllegalArgumentException e) {
			return;
		}

		// Switch action regarding to the setting name
		switch (EnumSettingName) {
		// Each numeric case parses with ConversionUtil and passes the field's current value as the
		// second argument.
		case LOCATIONUPDATE_TIME_GAP_MS:
			LOCATIONUPDATE_TIME_GAP_MS = ConversionUtil.parseInt(value, LOCATIONUPDATE_TIME_GAP_MS);
			break;
		case LOCATIONUPDATE_LOCATION_GAP:
			LOCATIONUPDATE_LOCATION_GAP = ConversionUtil.parseFloat(value, LOCATIONUPDATE_LOCATION_GAP);
			break;
		case PERIOD_SAVE_DATA_DURING_CALL:
			PERIOD_SAVE_DATA_DURING_CALL = ConversionUtil.parseInt(value, PERIOD_SAVE_DATA_DURING_CALL);
			break;
		case UPLOAD_RATE_MINUTES:
			UPLOAD_RATE_MINUTES = ConversionUtil.parseInt(value, UPLOAD_RATE_MINUTES);
			break;
		case PHONECALL_HIGH_SIGNAL_LEVEL_2G_DBM:
			PHONECALL_HIGH_SIGNAL_LEVEL_2G_DBM = ConversionUtil.parseInt(value, PHONECALL_HIGH_SIGNAL_LEVEL_2G_DBM);
			break;
		case PHONECALL_MEDIUM_SIGNAL_LEVEL_2G_DBM:
			PHONECALL_MEDIUM_SIGNAL_LEVEL_2G_DBM = ConversionUtil.parseInt(value, PHONECALL_MEDIUM_SIGNAL_LEVEL_2G_DBM);
			break;
		case PHONECALL_HIGH_SIGNAL_LEVEL_3G_DBM:
			PHONECALL_HIGH_SIGNAL_LEVEL_3G_DBM = ConversionUtil.parseInt(value, PHONECALL_HIGH_SIGNAL_LEVEL_3G_DBM);
			break;
		case PHONECALL_MEDIUM_SIGNAL_LEVEL_3G_DBM:
			PHONECALL_MEDIUM_SIGNAL_LEVEL_3G_DBM = ConversionUtil.parseInt(value, PHONECALL_MEDIUM_SIGNAL_LEVEL_3G_DBM);
			break;
		case LOCATIONUPDATE_GPS_LISTENER_GPS_RESOLUTION:
			LOCATIONUPDATE_GPS_LISTENER_GPS_RESOLUTION = ConversionUtil.parseDouble(value, LOCATIONUPDATE_GPS_LISTENER_GPS_RESOLUTION);
			break;
		case LOCATIONUPDATE_GPS_LISTENER_TIMEOUT_MS:
			LOCATIONUPDATE_GPS_LISTENER_TIMEOUT_MS = ConversionUtil.parseInt(value, LOCATIONUPDATE_GPS_LISTENER_TIMEOUT_MS);
			break;
		case UPLOAD_SIGNAL_MEASUREMENTS_LIMIT:
			// Kept as a string, with no parsing.
			UPLOAD_SIGNAL_MEASUREMENTS_LIMIT = value;
			break;
		case MEASURENT_STRATEGY:
			// A name that is not a MeasurentStrategy constant throws. The exception is swallowed,
			// so the current strategy stays.
			try {
				MEASURENT_STRATEGY = MeasurentStrategy.valueOf(value);
			} catch (Exception e) {

			}
			break;
		case LOW_CONSUMPTION_GPS_DETECT_TIMEOUT_MS:
			LOW_CONSUMPTION_GPS_DETECT_TIMEOUT_MS = ConversionUtil.parseInt(value, LOW_CONSUMPTION_GPS_DETECT_TIMEOUT_MS);
			break;
		// The value replaces the feed address verbatim.
		case FEED_URL:
			FEED_URL = value;
			break;
		case BATTERY_LEVEL_LOW:
			BATTERY_LEVEL_LOW = ConversionUtil.parseInt(value, BATTERY_LEVEL_LOW);
			break;
		case BATTERY_LEVEL_CRITICAL:
			BATTERY_LEVEL_CRITICAL = ConversionUtil.parseInt(value, BATTERY_LEVEL_CRITICAL);
			break;
		}
	}

	/**
	 * Download new settings data available from a server for Android settings id
	 */
	private HashMap<String, List<Setting>> downloadSettings() {
		// This stays null unless the body converts to JSON and both top-level tags are present.
		HashMap<String, List<Setting>> listSettings = null;

		// Download settings data as JSON String representation
		String strSettings = downloadData();

		if (strSettings != null) {
			// Convert String representation
			JSONObject jsonSettings = JSONUtil.stringToJSON(strSettings);

			// JSONUtil.stringToJSON may return null. In that case the method returns null and
			// doInBackground stores nothing.
			if (jsonSettings != null) {
				// Every parsing exception is swallowed. The map is created only after both
				// top-level tags are read, and it is filled only after the whole loop finishes. A
				// bad element therefore returns an empty map, which doInBackground treats like no
				// update.
				try {
					// Parse JSONObject
					String settingpack = jsonSettings.getString(TAG_SETTINGPACK);
					JSONArray settings = jsonSettings.getJSONArray(TAG_SETTINGS);

					// Init listSettings
					listSettings = new HashMap<String, List<Setting>>();

					// Parse settings
					List<Setting> currentList = new ArrayList<Setting>();
					// Each element needs key and value as strings and timestamp as a long. For
					// example, {"key":"UPLOAD_RATE_MINUTES","value":"30","timestamp":1} becomes
					// Setting("UPLOAD_RATE_MINUTES","30",1), which reloadSetting later routes to
					// its UPLOAD_RATE_MINUTES case.
					for (int index = 0; index < settings.length(); index++) {
						JSONObject jsonSetting = settings.getJSONObject(index);
						String key = jsonSetting.getString(TAG_KEY);
						String value = jsonSetting.getString(TAG_VALUE);
						long timestamp = jsonSetting.getLong(TAG_TIMESTAMP);

						// Create setting class
						Setting setting = new Setting(key, value, timestamp);
						currentList.add(setting);
					}
					// The map holds exactly one entry, keyed by the pack id.
					listSettings.put(settingpack, currentList);
				} catch (Exception e) {
				}
			}
		}
		return listSettings;
	}

	/**
	 * Returns the response body with the lines joined and their line breaks dropped. A status
	 * other than 200, or an exception before reading, gives an empty string.
	 */
	public String downloadData() {

		StringBuilder builder = new StringBuilder();
		try {
			// The installation ID selects this device's settings.
			String downloadUrl = DOWNLOAD_SETTINGS_WEB_SERVICE + "/" + userId;
			HttpClient client = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(downloadUrl);

			HttpResponse response = client.execute(httpGet);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			// Only a 200 response has its body read. Any other status is logged, and the empty
			// builder is returned.
			if (statusCode == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				// The reader decodes with the platform's default charset.
				BufferedReader reader = new BufferedReader(new InputStreamReader(content));
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
			} else {
				Log.e(SettingsComponent.class.toString(), "Failed to download file");
			}
			// Releases the client's connections once the request is done.
			client.getConnectionManager().shutdown();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// After a failure partway through the read, this returns the lines read so far.
		return builder.toString();
	}

	/**
	 * Called only after every setting of a non-empty pack has been stored and applied. The
	 * response is not examined, so the status code makes no difference here.
	 */
	private void confirmData(String settingpack) {
		String confirmUrl = CONFIRM_SETTINGS_WEB_SERVICE + "/" + userId + "/" + settingpack;
		try {
			HttpClient client = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(confirmUrl);
			// Only ClientProtocolException and IOException are caught. Any other exception reaches
			// doInBackground's handler.
			client.execute(httpGet);
			client.getConnectionManager().shutdown();
			// Succesfully confirmed
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Get measurent strategy from database
	 */
	public MeasurentStrategy getMeasurentStrategy() {
		// Init measurentStrategy
		MeasurentStrategy measurentStrategy = MeasurentStrategy.low_consumption_B;

		// get measurent strategy from database
		String key = SettingNames.MEASURENT_STRATEGY.name();
		// Reads the stored row directly, whether it was downloaded or written by
		// setMeasurentStrategy.
		Setting dbSetting = SettingHelper.get(dbProvider, key);

		// With no stored row, the method returns low_consumption_B and leaves the static field
		// unchanged.
		if (dbSetting != null) {
			try {
				// A stored value that is not a constant name throws. The exception is swallowed,
				// and the method returns the default low_consumption_B.
				measurentStrategy = MeasurentStrategy.valueOf(dbSetting.getValue());

				// set measurent strategy in settings model
				MEASURENT_STRATEGY = measurentStrategy;

			} catch (Exception e) {

			}
		}

		// The constructor assigns this return value to MEASURENT_STRATEGY as well, so with no
		// valid stored row the field is reset to low_consumption_B.
		return measurentStrategy;
	}

	/**
	 * Set measurent strategy in database
	 * 
	 * @param measurentStrategy
	 */
	public void setMeasurentStrategy(MeasurentStrategy measurentStrategy) {
		// get old one form the database
		String key = SettingNames.MEASURENT_STRATEGY.name();
		// getMeasurentStrategy parses with valueOf, so the stored text reads back only when
		// toString returns the constant's name.
		String value = measurentStrategy.toString();
		Setting dbSetting = SettingHelper.get(dbProvider, key);
		// Local writes carry wall-clock time. A later download whose timestamp differs replaces
		// this row.
		long timestamp = System.currentTimeMillis();

		// update new value
		if (dbSetting != null) {
			// An unchanged value causes no write and keeps the old timestamp.
			if (!value.equals(dbSetting.getValue())) {
				dbSetting.setValue(value);
				dbSetting.setTimestamp(timestamp);

				SettingHelper.update(dbProvider, dbSetting);
			}
		}
		// insert new value
		else {
			// First write of this key. The row is created with the current time.
			Setting newDbSetting = new Setting(key, value, timestamp);
			SettingHelper.insert(dbProvider, newDbSetting);
		}

		// set measurent strategy in settings model
		MEASURENT_STRATEGY = measurentStrategy;
	}

}
