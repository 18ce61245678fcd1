/*
 * The start command, under Robolectric (the host here). It launches MainActivity and does the
 * host's part and no more: the device state of Device (GPS turned on after the start, a GPS fix
 * and one call among it), the service that startService and bindService name, and its binder
 * handed to the binding. Then it plays the page's part: it calls, through the Cordova stand-in, each AndroidNative action named
 * in -Dactions (all of them when none is named) and prints each reply as it arrives.
 *
 *   mvn -q test -Dtest=AppStart [-Dactions=ShowSettings,ShowRss] [-Dwait.upload=true]
 *
 * With -Dwait.upload=true it keeps the app running until the upload module's first run has
 * uploaded the measurements (it comes 2 to 20 minutes after start) and prints DisplayTowers again.
 */
package standin;

import android.location.LocationManager;
import android.telephony.TelephonyManager;

import java.util.List;

import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import si.beldara.emsapp.MainActivity;
import si.beldara.emsapp.service.SettingsComponent;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

	private static final String[] ALL_ACTIONS = { "DisplayLocations", "DisplayTowers", "UploadObject", "UserDevice",
			"Log", "CurrentSignalStrength", "CallData", "AppVersion", "LastCallAggregateData", "LastPeriodAggregateData",
			"SetMeasurementStrategyHighConsumptionA", "SetMeasurementStrategyLowConsumptionB", "GetMeasurementStrategy",
			"ShowSettings", "ShowRss" };

	private int calls;

	@Test
	public void start() throws Exception {
		Device.ready();
		// GPS is off when the app starts, and the user turns it on
		Device.gps(false);
		Device.createService();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Device.idle();
		Device.gps(true);

		Device.fix(LocationManager.GPS_PROVIDER, 46.0569, 14.5058, 5f);
		Device.callState(TelephonyManager.EXTRA_STATE_RINGING);
		Device.callState(TelephonyManager.EXTRA_STATE_OFFHOOK);
		// The test thread is Robolectric's main thread, so during this sleep nothing queued on the
		// main looper runs, where on a device it would run while the call lasts.
		Thread.sleep(2000);
		Device.callState(TelephonyManager.EXTRA_STATE_IDLE);

		// the settings download runs at once, the feed's after BACKGROUND_RSS_UPDATE_DELAY_MS
		waitFor(SettingsComponent.BACKGROUND_RSS_UPDATE_DELAY_MS + 3000);

		String named = System.getProperty("actions", "");
		for (String action : named.isEmpty() ? ALL_ACTIONS : named.split(",")) {
			call(activity, action.trim());
		}

		if (Boolean.getBoolean("wait.upload")) {
			System.out.println("Waiting for the upload module's first run (2 to 20 minutes) ...");
			long deadline = System.currentTimeMillis() + 21 * 60 * 1000L;
			while (!callOf(activity, "DisplayTowers").contains("\"recordsSignal\":0")
					&& System.currentTimeMillis() < deadline) {
				waitFor(10000);
			}
			call(activity, "DisplayTowers");
		}
	}

	private void call(MainActivity activity, String action) {
		System.out.println(action + ": " + callOf(activity, action));
	}

	private String callOf(MainActivity activity, String action) {
		String id = "call" + (++calls);
		activity.exec("AndroidNative", action, "[]", id);
		Device.idle();
		List<CordovaWebView.Result> results = activity.getWebView().getResults(id);
		return results.isEmpty() ? "(no reply)" : results.get(0).toString();
	}

	private static void waitFor(long millis) throws InterruptedException {
		// Main-thread work runs only at each idle, every 100 ms, not as soon as it is posted as on
		// a device.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end;) {
			Thread.sleep(100);
			Device.idle();
		}
	}
}
