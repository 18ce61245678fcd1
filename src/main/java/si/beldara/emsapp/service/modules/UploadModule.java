/*
 * Uploads locally stored data to three web services: device features when the device is not
 * registered, phone measurements, and call measurements. start() schedules a fixed-rate task on a
 * single-thread executor, with the first run aligned to a rate boundary shifted by a
 * per-installation offset. If a scheduled run finds the server unreachable, it cancels the
 * periodic job and registers a connectivity receiver. When connectivity returns, the receiver runs
 * an upload on an AsyncTask, unregisters itself and reschedules the periodic job. Rows are deleted
 * or marked as uploaded only after a 200 or 202 response.
 */
package si.beldara.emsapp.service.modules;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.SQLException;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.text.format.Time;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

import si.beldara.emsapp.service.DeviceFeaturesComponent;
import si.beldara.emsapp.service.SettingsComponent;
import si.beldara.emsapp.service.database.DataProvider;
import si.beldara.emsapp.service.database.helpers.CallDataHelper;
import si.beldara.emsapp.service.jsonfactory.JSONFactory;
import si.beldara.emsapp.service.jsonfactory.UploadCallMeasurementsJSONCreator;
import si.beldara.emsapp.service.jsonfactory.UploadPhoneMeasurementsJSONCreator;
import si.beldara.emsapp.service.jsonfactory.UploadResult;
import si.beldara.emsapp.util.Logger;
import si.beldara.emsapp.util.Utilities;

public class UploadModule implements Module {

	private static final String UPLOAD_CALL_MEASUREMENTS_WEB_SERVICE = "https://uploads.example/uploadserver/ws/upload_phone_call_measurements";
	private static final String UPLOAD_PHONE_FEATURES_WEB_SERVICE = "https://uploads.example/uploadserver/ws/upload_phone_features";
	private static final String UPLOAD_PHONE_MEASUREMENT_WEB_SERVICE = "https://uploads.example/uploadserver/ws/upload_phone_measurements_new";
	
	public static final String MODULE_NAME = "Acme Measurement Service: " + UploadModule.class.getSimpleName();

	/**
	 * Parsed once in the constructor; a malformed constant makes construction fail with
	 * IllegalStateException.
	 */
	private final URL uploadMeasurementsWebServiceURL;
	private final URL uploadFeaturesWebServiceURL;
	private final URL uploadCallMeasurementsWebServiceURL;

	private final Context context;
	private final DataProvider dataProvider;
	private final ConnectivityManager connectivityManager;

	private final UploadPhoneMeasurementsJSONCreator uploadJSONCreator;
	private final UploadCallMeasurementsJSONCreator uploadCallDataJSONCreator;
	/**
	 * Per-installation offset in the range 0 to UPLOAD_RATE_MINUTES minus 1, used to stagger
	 * upload times between devices.
	 */
	private final int uploadDelayMinutes;

	/**
	 * Created lazily and shut down in stop(). A non-null uploaderHandle means the periodic job is
	 * active, and start() uses it as its guard.
	 */
	private ScheduledExecutorService executor;
	private ScheduledFuture<?> uploaderHandle;
	/**
	 * Non-null only while waiting for connectivity after a failed reachability check.
	 */
	private NetworkStateChangedReceiver networkStateChangedReceiver;

	public UploadModule(Context context, DataProvider dataProvider) {
		URI uploadURI = null;
		try {
			uploadURI = new URI(UPLOAD_PHONE_MEASUREMENT_WEB_SERVICE);
			uploadMeasurementsWebServiceURL = uploadURI.toURL();
			uploadURI = new URI(UPLOAD_PHONE_FEATURES_WEB_SERVICE);
			uploadFeaturesWebServiceURL = uploadURI.toURL();
			uploadURI = new URI(UPLOAD_CALL_MEASUREMENTS_WEB_SERVICE);
			uploadCallMeasurementsWebServiceURL = uploadURI.toURL();
		} catch (URISyntaxException e) {
			throw new IllegalStateException("Ill formated upload web service", e);
		} catch (MalformedURLException e) {
			throw new IllegalStateException("Ill formated upload web service", e);
		}
		this.dataProvider = dataProvider;
		this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		this.context = context;
		
		String installationId = DeviceFeaturesComponent.getInstallationID().trim();
		this.uploadJSONCreator = new UploadPhoneMeasurementsJSONCreator(installationId);
		this.uploadCallDataJSONCreator = new UploadCallMeasurementsJSONCreator(installationId);

		// We add an offset (in minutes) for different devices, so that we
		// won't upload data to server all at same time.
		// The offset is the value of the last 4 hex digits of the
		// installation id modulo the upload rate.

		if (installationId == null || installationId.length() < 4) {
			uploadDelayMinutes = 0;
		} else {
			// The last four characters are parsed as hex. For example, an id ending in "00ff"
			// gives 255, and with a 60-minute rate the offset is 255 % 60 = 15. Characters that
			// are not hex make parseInt throw NumberFormatException.
			int intValueOfLast4DigitsOfInstallationID =
					Integer.parseInt(installationId.substring(installationId.length() - 4), 16);
			uploadDelayMinutes = intValueOfLast4DigitsOfInstallationID % SettingsComponent.UPLOAD_RATE_MINUTES;
		}
	}

	/**
	 * Does nothing while a job is scheduled. Returns false only when there is no
	 * ConnectivityManager.
	 */
	public boolean start() {
		boolean success = true;
		if (uploaderHandle == null) {
			if (connectivityManager == null) {
				Logger.error(MODULE_NAME, "Connectivity manager not present on this device");
				success = false;
			} else {
				setupScheduledUploadTask();
			}
		}
		return success;
	}
	
	/**
	 * Reuses the executor if one exists. The first run waits until the next offset-shifted
	 * boundary, and later runs repeat every UPLOAD_RATE_MINUTES, both expressed in seconds.
	 */
	private void setupScheduledUploadTask() {
		if (executor == null) {
			executor = Executors.newScheduledThreadPool(1);
		}
		int dalayInSeconds = 60*delayInMinutes(SettingsComponent.UPLOAD_RATE_MINUTES, uploadDelayMinutes);
		UploadDataTask uploadTask = new UploadDataTask(this);
		uploaderHandle = executor.scheduleAtFixedRate(uploadTask,
				dalayInSeconds, 60*SettingsComponent.UPLOAD_RATE_MINUTES, TimeUnit.SECONDS);
	}

	/**
	 * Works in local minutes of the day plus the offset, rounded up to the next multiple of the
	 * rate, with a minimum of 2. For example, at 13:47 with offset 15 and rate 60: 827+15=842,
	 * ceil(842/60)*60=900, so the delay is 58 minutes. Exactly on a boundary the difference is 0,
	 * so 2 is returned. Seconds are ignored, so the first run can land up to a minute after the
	 * target.
	 */
	private int delayInMinutes(int uploadRate, int uploadOffset) {
		Time now = new Time();
		now.setToNow();
		int currentTimeInMinutes = 60*now.hour + now.minute + uploadOffset;
		int timeForNextUpload = (int) Math.ceil(currentTimeInMinutes*1.0/uploadRate)*uploadRate;
		
		return timeForNextUpload - currentTimeInMinutes > 2 ?
				timeForNextUpload - currentTimeInMinutes : 2;
	}

	/**
	 * Each step is skipped when its field is already null, so repeated calls do nothing.
	 * cancel(false) lets an upload already in progress finish.
	 */
	public void stop() {
		if (networkStateChangedReceiver != null) {
			context.unregisterReceiver(networkStateChangedReceiver);
			networkStateChangedReceiver = null;
		}
		if (uploaderHandle != null) {
			uploaderHandle.cancel(false);
			uploaderHandle = null;
		}
		if (executor != null) {
			executor.shutdown();
			executor = null;
		}
	}
	
	/**
	 * The flag tells a periodic run (false) from a run triggered by a connectivity broadcast
	 * (true). All three "anything to upload" checks are made before any network access.
	 */
	private void initiateDataUpload(boolean caledFromBroadcastReceiver) {
		CallDataHelper callDataHelper = new CallDataHelper();
		
		boolean userDeviceDataForUpload = (DeviceFeaturesComponent.getRegisteredStatus() != DeviceFeaturesComponent.Status.REGISTERED);
		boolean phoneMeasurementDataForUpload = dataProvider.hasData(DataProvider.Table.PHONE_MEASUREMENT_TABLE);
		boolean callMeasurementsForUpload = callDataHelper.hasDataForUpload(dataProvider);
		
		if (userDeviceDataForUpload || phoneMeasurementDataForUpload || callMeasurementsForUpload) {
			// Check whether server is reachable or not
			boolean isServerReachable = Utilities.isRemoteServerReachable(false, connectivityManager,
					uploadMeasurementsWebServiceURL.getHost());
			// Connectivity is back: the module returns from waiting on broadcasts to the periodic
			// schedule, then continues uploading in this same call.
			if (isServerReachable && caledFromBroadcastReceiver) {
				Logger.info(MODULE_NAME, "Connection restored, removing broadcast recevier");
				context.unregisterReceiver(networkStateChangedReceiver);
				networkStateChangedReceiver = null;
				setupScheduledUploadTask();
			} else if (!isServerReachable) {
				Logger.info(MODULE_NAME, "No connection detected");
				// Only a periodic run switches to the receiver. A broadcast run that still cannot
				// reach the server just returns and keeps waiting.
				if (!caledFromBroadcastReceiver) {
					Logger.info(MODULE_NAME, "Stoping upload job and setting up broadcast receiver");
					uploaderHandle.cancel(false);
					uploaderHandle = null;
					networkStateChangedReceiver = new NetworkStateChangedReceiver(this);
					context.registerReceiver(networkStateChangedReceiver,
							new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
				}
				return;
			}
			
			// Upload user device table data
			if (userDeviceDataForUpload) {
				String uploadObjectJSONString;
				try {
					uploadObjectJSONString = dataProvider.readData(JSONFactory.getCreator(JSONFactory.CreatorType.USER_DEVICE));
				} catch (JSONException e) {
					Logger.error(MODULE_NAME, "Could not create JSON upload object for user device", e);
					return;
				}
				if (uploadObjectJSONString == null) {
					Logger.error(MODULE_NAME, "Inconsistent user device data state - canceling upload");
					return;
				}
				if (uploadData(uploadFeaturesWebServiceURL, uploadObjectJSONString)) {
					DeviceFeaturesComponent.setUploaded();
				} else {
					return;
				}
			}
			
			// Upload measurement data
			while (phoneMeasurementDataForUpload) {
				// Get data for upload
				UploadResult result;
				try {
					result = dataProvider.createJsonUploadObject(uploadJSONCreator);
				} catch (SQLException e) {
					Logger.error(MODULE_NAME, "Could not create JSON upload object for user device", e);
					return;
				} catch (JSONException e) {
					Logger.error(MODULE_NAME, "Could not create JSON upload object for user device", e);
					return;
				}
				
				if (uploadData(uploadMeasurementsWebServiceURL, result.getUploadObject())) {
					dataProvider.deleteData(DataProvider.Table.PHONE_MEASUREMENT_TABLE, result.getIdsArray());	
					if (!dataProvider.hasData(DataProvider.Table.PHONE_MEASUREMENT_TABLE)) {
						phoneMeasurementDataForUpload = false;
					}
				} else {
					phoneMeasurementDataForUpload = false;
				}
			}
			
			// Upload call measurement data
			while (callMeasurementsForUpload) {
				UploadResult result;
				try {
					result = dataProvider.createCallMeasurementsJsonUploadObject(uploadCallDataJSONCreator);
				} catch (SQLException e) {
					Logger.error(MODULE_NAME, "Could not create JSON upload object for call measurements", e);
					return;
				} catch (JSONException e) {
					Logger.error(MODULE_NAME, "Could not create JSON upload object for call measurements", e);
					return;
				}
				
				if (uploadData(uploadCallMeasurementsWebServiceURL, result.getUploadObject())) {
					callDataHelper.setUploaded(dataProvider, result.getIdsArray());
					if (!callDataHelper.hasDataForUpload(dataProvider)) {
						callMeasurementsForUpload = false;
					}
				} else {
					callMeasurementsForUpload = false;
				}
			}
		} else if (caledFromBroadcastReceiver) {
			Logger.warn(MODULE_NAME,
					"Inconsistent state: Network state broadcast receiver active, " +
					"even when there is no data to upload.");
			context.unregisterReceiver(networkStateChangedReceiver);
			networkStateChangedReceiver = null;
			setupScheduledUploadTask();
		}
	}
	
	/**
	 * Sends one form-encoded POST with the JSON in a "data" field and returns true only for 200 or
	 * 202; any exception returns false. URL-encoded text is ASCII, so the byte count passed to
	 * setFixedLengthStreamingMode matches the bytes written.
	 */
	private boolean uploadData(URL webService, String uploadObjectJSONString) {
		HttpURLConnection urlConnection = null;
		OutputStream out = null;
		try {
			String data = "data=" + URLEncoder.encode(uploadObjectJSONString, "UTF-8");
			urlConnection = (HttpURLConnection) webService.openConnection();
			urlConnection.setDoOutput(true);
			urlConnection.setRequestMethod("POST");
			byte[] postData = data.getBytes();
			urlConnection.setFixedLengthStreamingMode(postData.length);
			urlConnection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded;charset=utf-8");
			urlConnection.connect();
			out = urlConnection.getOutputStream();
			out.write(postData);
			out.flush();
			// Once the body is flushed, out is cleared, so the finally block closes the stream
			// only after a failure during the write.
			out = null;
			
			int responseCode = urlConnection.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_ACCEPTED && responseCode != HttpURLConnection.HTTP_OK) {
				Logger.error(MODULE_NAME, "Response code " + responseCode +
						". Retry #1");
				return false;
			}
			return true;
		} catch (Exception e) {
			Logger.error(MODULE_NAME, "Could not upload data: " +
					e.getClass().getName() + " - " +  e.getMessage());
			return false;
		} finally {
			try {
				if (out != null) {
					out.close();
					out = null;
				}
			} catch (IOException e) { }
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}

	/**
	 * Acts only when EXTRA_NO_CONNECTIVITY is false, and a missing extra counts as connected. The
	 * upload runs on an AsyncTask because it does network I/O and onReceive runs on the main
	 * thread.
	 */
	private static class NetworkStateChangedReceiver extends BroadcastReceiver {

		private final WeakReference<UploadModule> moduleRef;

		public NetworkStateChangedReceiver(UploadModule uploadModule) {
			this.moduleRef = new WeakReference<UploadModule>(uploadModule);
		}

		@Override
		public void onReceive(Context arg, Intent arg1) {
			boolean noConnectivity = arg1.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			if(noConnectivity == false) {
				  (new InitiateUploadTask()).execute("");
			}
		}
		
		/**
		 * Inner class reading the enclosing receiver's moduleRef. Any exception is logged so it
		 * does not escape the background thread, and the returned string is not used.
		 */
		class InitiateUploadTask extends AsyncTask<String, Void, String> { 
			protected String doInBackground( String... params ) { 
				String result = null;
				try
				{
					UploadModule module = moduleRef.get();
					if(module!=null)
					{
						module.initiateDataUpload(true);
					}
					result = "";
				}
				catch (Exception ex)
				{
					Logger.error(MODULE_NAME, "Could not upload data", ex);
				}
			   return result;
		   }
		}
	}

	/**
	 * Runs on the executor thread. It holds only a weak reference, so the scheduled job alone does
	 * not keep the module alive.
	 */
	private static class UploadDataTask implements Runnable {
		private final WeakReference<UploadModule> moduleRef;

		public UploadDataTask(UploadModule module) {
			this.moduleRef = new WeakReference<UploadModule>(module);
		}

		@Override
		public void run() {
			UploadModule module = moduleRef.get();
			if(module!=null)
			{
				module.initiateDataUpload(false);
			}
		}
	}
}
