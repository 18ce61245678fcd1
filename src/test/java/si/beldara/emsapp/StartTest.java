package si.beldara.emsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.List;

import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import si.beldara.emsapp.service.MeasurementService;
import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void mainActivityStartsTheServiceAndThePluginAnswers() {
		Device.ready();
		Device.createService();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Device.idle();

		Intent started = shadowOf(activity).getNextStartedService();
		assertEquals(MeasurementService.class.getName(), started.getComponent().getClassName());

		activity.exec("AndroidNative", "GetMeasurementStrategy", "[]", "call1");
		Device.idle();
		List<CordovaWebView.Result> results = activity.getWebView().getResults("call1");
		assertEquals(1, results.size());
		assertTrue(results.get(0).success);
		assertEquals("low_consumption_B", results.get(0).message);
	}
}
