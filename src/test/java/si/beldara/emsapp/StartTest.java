package si.beldara.emsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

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
		// Created before the activity, so that a bindService issued during its setup receives this
		// service's binder.
		Device.createService().get();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Device.idle();

		// Robolectric only records startService intents; this takes the oldest one, and a null
		// here fails on the next line.
		Intent started = shadowOf(activity).getNextStartedService();
		assertEquals(MeasurementService.class.getName(), started.getComponent().getClassName());

		// The args are an empty JSON array; call1 is the id under which the answer is looked up
		// below.
		activity.exec("AndroidNative", "GetMeasurementStrategy", "[]", "call1");
		Device.idle();
		List<CordovaWebView.Result> results = activity.getWebView().getResults("call1");
		assertEquals(1, results.size());
		assertTrue(results.get(0).success);
		assertEquals("low_consumption_B", results.get(0).message);
	}

	@Test
	public void bootStartsTheService() {
		Device.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Device.idle();
		Intent started = shadowOf(Device.app()).getNextStartedService();
		assertEquals(MeasurementService.class.getName(), started.getComponent().getClassName());
	}

	/**
	 * Collects texts depth first, each followed by "|": a layout holding a TextView "A" and a
	 * Button "B" gives "A|B|", since Button is a TextView.
	 */
	private static String texts(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText() + "|";
		}
		StringBuilder texts = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts.toString();
	}

	@Test
	public void batteryWarningDialogShowsItsMessageAndCloses() {
		BatteryWarningDialog dialog = Robolectric.buildActivity(BatteryWarningDialog.class).setup().get();
		assertEquals(dialog.getString(R.string.app_name), dialog.getTitle().toString());
		String texts = texts(dialog.findViewById(android.R.id.content));
		assertTrue(texts, texts.startsWith(dialog.getString(R.string.battery_warning_dialog_message1)));
		Button close = (Button) dialog.findViewById(R.id.buttonClose);
		assertEquals(dialog.getString(R.string.battery_warning_dialog_close), close.getText().toString());
		// Holds only while the button's background is a ColorDrawable; any other drawable makes
		// this cast throw.
		assertEquals(dialog.getResources().getColor(R.color.BatteryWarning), ((ColorDrawable) close.getBackground()).getColor());
		close.performClick();
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void callDialogStaysWhileRingingAndClosesByItsButton() {
		TelephonyManager telephony = (TelephonyManager) Device.app().getSystemService(Context.TELEPHONY_SERVICE);
		// Set before the dialog is built, so it starts on a ringing phone.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		CallDialog dialog = Robolectric.buildActivity(CallDialog.class).setup().get();
		assertFalse(dialog.isFinishing());
		String texts = texts(dialog.findViewById(android.R.id.content));
		assertEquals(dialog.getString(R.string.calldialog_title) + "|" + dialog.getString(R.string.calldialog_message) + "|"
				+ dialog.getString(R.string.calldialog_close) + "|", texts);
		ViewGroup layout = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		// Child 2 of the layout is the close button, the third text collected above.
		layout.getChildAt(2).performClick();
		assertTrue(dialog.isFinishing());
	}
}
