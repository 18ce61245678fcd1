/*
 * Shows the app's page through Cordova and starts the measurement service as soon as the activity
 * is created.
 */
package si.beldara.emsapp;

import android.content.Intent;
import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

import si.beldara.emsapp.service.MeasurementService;

/**
 * The launcher: a Cordova activity whose host loads the plugins of res/xml/config.xml. It starts
 * MeasurementService, which keeps measuring when the activity is gone.
 */
public class MainActivity extends CordovaActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Comes after super.onCreate so the Cordova host exists first; when the activity is
		// created again, the running service only receives another start.
		startService(new Intent(this, MeasurementService.class));
	}
}
