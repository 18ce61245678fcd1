/*
 * Drives the page's AndroidNative actions through a real MainActivity bound to the measurement
 * service and checks each answer as JSON or text. Most tests build an App, change the device, call
 * an action and read its single result, and stopApp destroys the service after each test. The last
 * two tests build the activity by hand to catch the binding states and the reply handling between
 * activity and service; one of them puts a Handler in the service's place.
 */
package si.beldara.emsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.telephony.TelephonyManager;

import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;

import si.beldara.emsapp.service.MeasurementService;
import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class ActionsTest {

	/**
	 * Stays null in the tests that build the activity themselves, so stopApp destroys only a
	 * service that an App created.
	 */
	private App app;

	@After
	public void stopApp() {
		if (app != null) {
			app.stop();
		}
	}

	@Test
	public void fixIsListedByDisplayLocationsAndCountedByDisplayTowers() throws Exception {
		app = new App();
		Device.fix(LocationManager.GPS_PROVIDER, 46.0569, 14.5058, 5f);

		// One GPS fix gives one location row with its coordinates and accuracy, and one signal
		// record taken from the default cell: the same CID 1234 at -75 dBm that
		// CurrentSignalStrength reports.
		JSONObject fix = new JSONArray(app.ok("DisplayLocations")).getJSONObject(0);
		assertEquals(46.0569, fix.getDouble("latitude"), 1e-6);
		assertEquals(5.0, fix.getDouble("accuracy"), 1e-6);
		assertEquals(1, new JSONObject(app.ok("DisplayTowers")).getInt("recordsSignal"));
		JSONObject measurement = new JSONObject(app.ok("UploadObject")).getJSONArray("signalstrengthdata").getJSONObject(0);
		assertEquals("1234", measurement.getString("tower_id"));
		assertEquals("CID", measurement.getString("tower_id_type"));
		assertEquals(-75, measurement.getInt("rx_signal_strength_dBm"));
	}

	@Test
	public void userDeviceIsANewInstallationWithItsFeatures() throws Exception {
		app = new App();
		JSONObject device = new JSONObject(app.ok("UserDevice"));
		// Nothing has been uploaded yet; after an accepted upload this turns false, as the upload
		// test in ServerJobsTest checks.
		assertTrue(device.getBoolean("new_installation"));
		// 36 is the length of a UUID in its usual text form: 32 hex digits and four hyphens.
		assertEquals(36, device.getString("installation_uuid").length());
		assertEquals("psc_on_3G", device.getJSONArray("features").getJSONObject(0).getString("feature_name"));
	}

	@Test
	public void logListsTheAppsOwnEntriesWithTheirLevel() throws Exception {
		app = new App();
		TelephonyManager telephony = (TelephonyManager) Device.app().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_NOT_READY);
		// The call still succeeds: a SIM that is not ready is logged as a warning, and that
		// warning becomes the log's last entry.
		app.ok("CurrentSignalStrength");

		JSONArray log = new JSONArray(app.ok("Log"));
		assertTrue(log.toString(), log.getString(log.length() - 1).startsWith("W Inis Measurement Service: CellMeasurementModule 20"));
		assertTrue(log.toString(), log.getString(log.length() - 1).contains(": Sim card not ready"));
	}

	@Test
	public void currentSignalStrengthMeasuresTheCellsNowOrAnswersTheFault() throws Exception {
		app = new App();
		JSONObject cell = new JSONArray(app.ok("CurrentSignalStrength")).getJSONObject(0);
		assertEquals(1234, cell.getInt("CID"));
		assertEquals(56, cell.getInt("LAC"));
		assertEquals(-75, cell.getInt("dBm"));
		assertTrue(cell.getBoolean("IsConnected"));

		// an MNC of three digits, or with a leading zero, keeps its digits
		TelephonyManager telephony = (TelephonyManager) Device.app().getSystemService(Context.TELEPHONY_SERVICE);
		// Worked: MCC 310 with MNC 410 gives 310 and 410; MCC 293 with MNC 01 gives the text 29301
		// but the number 1, so only the text keeps the leading zero.
		shadowOf(telephony).setAllCellInfo(Arrays.asList(
				CellInfoGsmBuilder.newBuilder().setCellIdentity(CellIdentityGsmBuilder.newBuilder().setMcc("310").setMnc("410").build()).build(),
				CellInfoGsmBuilder.newBuilder().setCellIdentity(CellIdentityGsmBuilder.newBuilder().setMcc("293").setMnc("01").build()).build()));
		JSONArray cells = new JSONArray(app.ok("CurrentSignalStrength"));
		assertEquals(310, cells.getJSONObject(0).getInt("CountryMccNumeric"));
		assertEquals(410, cells.getJSONObject(0).getInt("NetworkMncNumeric"));
		assertEquals("29301", cells.getJSONObject(1).getString("NetworkProviderMccMnc"));
		assertEquals(1, cells.getJSONObject(1).getInt("NetworkMncNumeric"));

		// a handler that fails answers with its exception's text
		shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_NR);
		// NETWORK_TYPE_NR is 20 and is rejected as an unknown network; the exception's message
		// reaches the page as an error result.
		CordovaWebView.Result failed = app.call("CurrentSignalStrength");
		assertFalse(failed.success);
		assertTrue(failed.message, failed.message.startsWith("Unknown network specified: networkType:[20]"));
	}

	@Test
	public void callDataAndAggregatesDescribeTheLastCall() throws Exception {
		app = new App();
		// 1100 ms of off-hook time is reported as a duration of 1, and the call gets id 1 because
		// it is the first in this test's fresh database.
		App.incomingCall(1100);

		JSONObject calls = new JSONObject(app.ok("CallData"));
		JSONObject sample = calls.getJSONArray("calldata").getJSONObject(0);
		assertEquals(1, sample.getInt("call_id"));
		assertEquals("incoming", sample.getString("type"));
		assertEquals(1, sample.getInt("duration"));
		// The upload's userid is the installation UUID that UserDevice reports.
		assertEquals(new JSONObject(app.ok("UserDevice")).getString("installation_uuid"), calls.getString("userid"));
		// -75 dBm on 2G lies between the two 2G thresholds, held at the ear
		assertEquals(1, new JSONObject(app.ok("LastCallAggregateData")).getInt("PhoneMedium"));
		assertEquals(1, new JSONObject(app.ok("LastPeriodAggregateData")).getInt("TotalTime"));
		assertEquals(1, new JSONObject(app.ok("DisplayTowers")).getInt("recordsCall"));
	}

	@Test
	public void appVersionGivesTheVersionAndTheDateOfTheBuild() throws Exception {
		app = new App();
		JSONObject version = new JSONObject(app.ok("AppVersion"));
		assertEquals("1.0", version.getString("AppVersion"));
		// the APK was built today, or just before midnight
		java.text.DateFormat format = java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT);
		String built = version.getString("AppDateOfBuild");
		// The second date is taken one hour back, so it accepts only a build made at most about an
		// hour before a run that crosses midnight.
		assertTrue(built, built.equals(format.format(new java.util.Date()))
				|| built.equals(format.format(new java.util.Date(System.currentTimeMillis() - 3600 * 1000L))));
	}

	@Test
	public void strategyIsStoredShownAndKeptWhenTheServiceIsCreatedAgain() throws Exception {
		app = new App();
		// low_consumption_B is the default before any strategy is chosen; each setter answers with
		// a short confirmation that names its letter.
		assertEquals("low_consumption_B", app.ok("GetMeasurementStrategy"));
		assertEquals("Done (A).", app.ok("SetMeasurementStrategyHighConsumptionA"));
		assertEquals("high_consumption_A", app.ok("GetMeasurementStrategy"));
		assertTrue(app.ok("ShowSettings").contains("{\"key\":\"MEASURENT_STRATEGY\",\"value\":\"high_consumption_A\""));
		app.stop();

		// A new service in the same test opens the same database, so it reads the stored strategy
		// back instead of the default.
		app = new App();
		assertEquals("high_consumption_A", app.ok("GetMeasurementStrategy"));
		assertEquals("Done (B).", app.ok("SetMeasurementStrategyLowConsumptionB"));
		assertEquals("low_consumption_B", app.ok("GetMeasurementStrategy"));
	}

	@Test
	public void callsThatTheServiceCannotTakeGetTheirErrors() {
		app = new App();
		CordovaWebView.Result unknown = app.call("NoSuchAction");
		assertFalse(unknown.success);
		assertEquals("Invalid action: NoSuchAction", unknown.message);

		// Pausing the activity leaves it without a binding, and calls are then answered with this
		// error.
		app.controller.pause();
		CordovaWebView.Result unbound = app.call("ShowSettings");
		assertEquals("ERROR Service is not bound", unbound.toString());
	}

	@Test
	public void aCallWhileBindingIsAnsweredThatTheServiceIsBeingBoundTo() {
		Device.ready();
		Device.createService();
		// The activity is only created and the looper is not yet idled, so the binding has been
		// asked for but is not connected when the call is made.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
		activity.exec("AndroidNative", "ShowSettings", "[]", "early");
		Device.idle();
		// The result is there after Device.idle; its toString is the status followed by the
		// message.
		assertEquals("ERROR Service is being bound to", activity.getWebView().getResults("early").get(0).toString());
	}

	/** Stands in the service's place behind the binding, answering each request twice and once under another id. */
	private static class TwiceAnsweringService extends Handler {
		TwiceAnsweringService() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message request) {
			try {
				// Each reply carries a call id in arg1: the first two repeat the request's id, and
				// the third uses the next id, for which no call is waiting.
				for (int id : new int[] { request.arg1, request.arg1, request.arg1 + 1 }) {
					Message reply = Message.obtain(null, request.what, id, 0);
					Bundle data = new Bundle();
					data.putString("result", "answer " + (id - request.arg1));
					reply.obj = data;
					request.replyTo.send(reply);
				}
			} catch (RemoteException e) {
				// handleMessage cannot throw RemoteException, so it is rethrown unchecked and
				// fails the test.
				throw new IllegalStateException(e);
			}
		}
	}

	@Test
	public void eachCallIsCompletedOnceAndRepliesWithAnUnknownIdAreDropped() {
		Device.ready();
		// Binding to MeasurementService now yields this Handler's Messenger, so the activity talks
		// to it instead of to a created service.
		shadowOf(Device.app()).setComponentNameAndServiceForBindService(
				new ComponentName(Device.app(), MeasurementService.class), new Messenger(new TwiceAnsweringService()).getBinder());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Device.idle();

		activity.exec("AndroidNative", "ShowRss", "[]", "once");
		Device.idle();
		List<CordovaWebView.Result> results = activity.getWebView().getResults("once");
		// Three replies arrive but there is only one result: the repeat of the same id and the
		// reply under an unknown id are dropped.
		assertEquals(1, results.size());
		assertEquals("OK answer 0", results.get(0).toString());
	}
}
