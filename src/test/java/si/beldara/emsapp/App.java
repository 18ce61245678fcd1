/*
 * Builds one running app for a test and makes page calls synchronous: call sends an action with a
 * fresh callback id, runs Device.idle and returns the single result recorded for that id. The
 * other helpers drive a phone call and open the app's database a second time.
 */
package si.beldara.emsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.telephony.TelephonyManager;

import java.util.List;

import org.apache.cordova.CordovaWebView;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import si.beldara.emsapp.service.MeasurementService;
import si.beldara.emsapp.service.database.DataProvider;
import standin.Device;

/** The app as the start command runs it: a ready device, the bound service, MainActivity and its page. */
class App {
	final ServiceController<MeasurementService> service;
	final ActivityController<MainActivity> controller;
	final MainActivity activity;
	private int calls;

	App() {
		// 80 percent and not charging keeps the low-battery handling out of ordinary tests.
		this(80);
	}

	/** The same with the battery at the given level, not charging. */
	App(int batteryPercent) {
		// The device state is set before the service is created, so the service sees it from its
		// first start; the final idle lets the activity finish binding before the first call.
		Device.ready();
		Device.battery(batteryPercent, false);
		service = Device.createService();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		Device.idle();
	}

	/** The one answer to a call of the page. */
	CordovaWebView.Result call(String action) {
		// A new id for each call keeps the results of earlier calls apart.
		String id = "call" + (++calls);
		activity.exec("AndroidNative", action, "[]", id);
		Device.idle();
		List<CordovaWebView.Result> results = activity.getWebView().getResults(id);
		assertEquals(action, 1, results.size());
		return results.get(0);
	}

	String ok(String action) {
		CordovaWebView.Result result = call(action);
		assertTrue(action + ": " + result, result.success);
		return result.message;
	}

	/** A call of the given length: ringing, answered, then over. */
	static void incomingCall(long millis) throws InterruptedException {
		Device.callState(TelephonyManager.EXTRA_STATE_RINGING);
		Device.callState(TelephonyManager.EXTRA_STATE_OFFHOOK);
		// A real sleep, because the call's duration is measured in wall-clock time.
		Thread.sleep(millis);
		Device.callState(TelephonyManager.EXTRA_STATE_IDLE);
	}

	/** A second connection to the app's database. */
	static DataProvider database() {
		DataProvider db = new DataProvider(Device.app());
		db.open();
		// The caller must close it.
		return db;
	}

	void stop() {
		// Destroys only the service; the activity stays as it is until the test ends.
		service.destroy();
	}
}
