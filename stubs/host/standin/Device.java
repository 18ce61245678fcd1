/*
 * Stand-in for the device and Android host, under Robolectric: the host's part only. It sets the
 * device state that the app reads (battery, network, SIM, cells, signal, location fixes, calls),
 * creates the service that startService and bindService name and hands its binder to the binding.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrength;
import android.telephony.TelephonyManager;

import java.util.Arrays;
import java.util.Collections;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.SignalStrengthBuilder;

import si.beldara.emsapp.service.MeasurementService;

public final class Device {

	private static final int SIGNAL_DBM = -75;

	private Device() {}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A phone as the app expects it: permissions granted, battery, wifi, a SIM and a GSM cell. */
	public static void ready() {
		// the device's clock shows the real time, as the app's own System.currentTimeMillis does
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		shadowOf(app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
				android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.READ_PHONE_STATE);
		battery(80, false);
		wifi(true);
		TelephonyManager telephony = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
		shadowOf(telephony).setNetworkOperatorName("Stand-in Mobile");
		CellInfo cell = CellInfoGsmBuilder.newBuilder().setRegistered(true)
				.setCellIdentity(CellIdentityGsmBuilder.newBuilder().setMcc("293").setMnc("40").setCid(1234).setLac(56).build())
				.setCellSignalStrength(CellSignalStrengthGsmBuilder.newBuilder().setRssi(SIGNAL_DBM).build()).build();
		shadowOf(telephony).setAllCellInfo(Arrays.asList(cell));
		signal(SIGNAL_DBM);
	}

	/** The signal strength that the telephony service reports to its listeners, in dBm. */
	private static void signal(int dBm) {
		TelephonyManager telephony = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
		CellSignalStrength gsm = CellSignalStrengthGsmBuilder.newBuilder().setRssi(dBm).build();
		shadowOf(telephony).setSignalStrength(SignalStrengthBuilder.newBuilder()
				.setCellSignalStrengths(Collections.singletonList(gsm)).build());
		idle();
	}

	public static void battery(int percent, boolean charging) {
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
		battery.putExtra(BatteryManager.EXTRA_LEVEL, percent);
		battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
		battery.putExtra(BatteryManager.EXTRA_STATUS, charging ? BatteryManager.BATTERY_STATUS_CHARGING
				: BatteryManager.BATTERY_STATUS_DISCHARGING);
		// A device's battery broadcast also carries plugged, health, voltage and temperature; this
		// one has only level, scale and status, so charging true leaves the plugged extra at
		// whatever default a reader asks for.
		app().sendStickyBroadcast(battery);
		idle();
	}

	/** Wifi connected, or no network at all. */
	public static void wifi(boolean connected) {
		ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/** A fix of the given provider, delivered to the listeners that asked for it. */
	public static void fix(String provider, double latitude, double longitude, float accuracy) {
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(accuracy);
		// Fixes from a device also carry an elapsed-realtime stamp, which is left unset here.
		location.setTime(System.currentTimeMillis());
		LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).simulateLocation(location);
		idle();
	}

	public static void gps(boolean enabled) {
		LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
		idle();
	}

	/** A PHONE_STATE broadcast with the state that TelephonyManager also reports. */
	public static void callState(String state) {
		TelephonyManager telephony = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setCallState(TelephonyManager.EXTRA_STATE_RINGING.equals(state) ? TelephonyManager.CALL_STATE_RINGING
				: TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state) ? TelephonyManager.CALL_STATE_OFFHOOK : TelephonyManager.CALL_STATE_IDLE);
		Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		intent.putExtra(TelephonyManager.EXTRA_STATE, state);
		app().sendBroadcast(intent);
		idle();
	}

	/** Creates MeasurementService as the system would, and hands its binder to bindService. */
	public static ServiceController<MeasurementService> createService() {
		// Only onCreate and onBind run, once, before anything starts the service; Android would
		// create it on the first startService or bindService and call onStartCommand for each
		// start, which nothing here does.
		ServiceController<MeasurementService> controller = Robolectric.buildService(MeasurementService.class).create();
		Intent intent = new Intent(app(), MeasurementService.class);
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), MeasurementService.class),
				controller.get().onBind(intent));
		// the telephony service tells a new listener the current signal strength
		signal(SIGNAL_DBM);
		return controller;
	}

	/** Runs what is due on the main thread. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
