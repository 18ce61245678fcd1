package si.beldara.emsapp.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class Utilities {
	public static final String MODULE_NAME = "Inis Measurement Service: " + Utilities.class.getSimpleName();
	
	private Utilities() {} // instantiation not allowed
	
	/**
	 * 
	 * @param rssi GSM rssi value
	 * @param invalidValue value returned when the signal strength is not known
	 * @return dBm value or <code>invalidValue</code> if rssi signal is not known
	 */
	public static int calculateDBMFor2GNetwork(int rssi, int invalidValue) {
		// 99 is returned when the strength is unknown; it is checked before the range test.
		if(rssi == 99) { //Signal strength is not known
			return invalidValue;
		} else if(rssi < 0 || rssi > 31) {
			throw new IllegalArgumentException("Rssi for GSM network must be between 0 and 31");
		} else { 
			// rssi 0 maps to -113 dBm and 31 to -51 dBm, in 2 dB steps.
			return (2 * rssi) - 113;
		}
	}
	
	/**
	 * 
	 * @param rssi UMTS rssi value
	 * @param invalidValue value returned when the signal strength is not known
	 * @return dBm value or <code>invalidValue</code> if rssi signal is not known
	 */
	public static int calculateDBMFor3GNetwork(int rssi, int invalidValue) {
		if(rssi == 99 || rssi == 255) { //Signal strength is not known
			return invalidValue;
		} else if(rssi < -5 || rssi > 91) {
			throw new IllegalArgumentException("Rssi for UMTS network must be between -5 and 91");
		} else {
			// rssi -5 maps to -121 dBm and 91 to -25 dBm.
			return rssi - 116;
		}
	}
	
	public static String getAppVersion(Context context) {
		PackageInfo appInfo = null;
		
		try {
			appInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch(PackageManager.NameNotFoundException e) {
			Logger.warn(MODULE_NAME, "Could not retrieve module info: " + e.getMessage());
		}

		// Returns "unknown" when the package lookup fails.
		return appInfo != null ? appInfo.versionName : "unknown";
	}
	
	/**
	 * Returns true only on a connected active network of an allowed type where host resolves.
	 * Mobile counts only when connectOverMobileNetwork is set, and other types give false. This is
	 * only a name lookup and may block; no connection is opened.
	 */
	public static boolean isRemoteServerReachable(boolean connectOverMobileNetwork, ConnectivityManager manager, String host) {
		boolean result = false;
		NetworkInfo info = manager.getActiveNetworkInfo();
		
		if(info != null && info.isConnected()) {
			int type = info.getType();
			boolean checkHostname = false;
			
			if(type == ConnectivityManager.TYPE_MOBILE) {
				checkHostname = connectOverMobileNetwork;
			} else if(type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_ETHERNET || type == ConnectivityManager.TYPE_BLUETOOTH) {
				checkHostname = true;
			}
			
			if(checkHostname) {
				try {
					InetAddress.getByName(host);
					result = true;
				} catch(UnknownHostException e) {
					Logger.warn(MODULE_NAME, "Host cannot be found: " + e.getMessage());
				}
			}
		}
		
		return result;
	}
}
