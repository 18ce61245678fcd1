/*
 * Starts MeasurementService whenever any broadcast routed to this receiver arrives, whatever the
 * intent's action.
 */
package si.beldara.emsapp.service.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import si.beldara.emsapp.service.MeasurementService;

public class StartServiceReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(context, MeasurementService.class);
		context.startService(service);
	}

}
