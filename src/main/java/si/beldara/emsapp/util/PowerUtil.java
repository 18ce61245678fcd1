/*
 * Reports the charging state and the percent level from the battery broadcast the system keeps,
 * without registering a receiver; each call reads the broadcast afresh.
 */
package si.beldara.emsapp.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Reads the battery state from the sticky ACTION_BATTERY_CHANGED broadcast.
 */
public class PowerUtil {
	
	private PowerUtil() {} // instantiation not allowed
	
	public static boolean isCharging(Context context) {
		Intent battery = batteryStatus(context);
		// A missing broadcast or extra gives -1, which matches no status, so the answer is false.
		int status = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
	}
	
	/**
	 * @return battery level in percent, or -1 when it is not known
	 */
	public static int batteryLevel(Context context) {
		Intent battery = batteryStatus(context);
		int level = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		// Integer percent, truncated: level 3 of scale 4 gives 75 and level 1 of scale 3 gives 33;
		// a scale of zero or below gives -1 instead of being divided by.
		return (level == -1 || scale <= 0) ? -1 : level * 100 / scale;
	}
	
	private static Intent batteryStatus(Context context) {
		// With a null receiver nothing is registered; the call only returns the sticky Intent, or
		// null when none has been sent.
		return context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}
}
