/*
 * Checks how the service reacts to device events: location fixes and their speeds, GPS and battery
 * changes, phone calls and the end of the service. Each test first changes some static
 * SettingsComponent periods if it needs to, builds an App and drives the device. It then reads the
 * database through a second connection or inspects notifications, started activities, location
 * listeners and timer threads. stopApp destroys the service and puts the changed statics back.
 */
package si.beldara.emsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import si.beldara.emsapp.service.SettingsComponent;
import si.beldara.emsapp.service.database.DataProvider;
import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

	/**
	 * Ids of the notifications the service posts for GPS being off and for a low battery; the
	 * tests look them up by these ids.
	 */
	private static final int GPS_NOTIFICATION = 154788458;
	private static final int BATTERY_NOTIFICATION = 154788460;

	private App app;

	@After
	public void stopApp() {
		if (app != null) {
			app.stop();
		}
		// The statics live for the whole JVM run, so their defaults are restored here; otherwise a
		// shortened period would leak into later tests.
		SettingsComponent.PERIOD_SAVE_DATA_DURING_CALL = 15 * 1000;
		SettingsComponent.LOW_BATTERY_WARNING_TIMEOUT_MS = 10 * 60 * 1000;
		SettingsComponent.LOW_CONSUMPTION_GPS_DETECT_TIMEOUT_MS = 2 * 15 * 1000;
	}

	private static NotificationManager notifications() {
		return (NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private int fixes() throws Exception {
		return new JSONArray(app.ok("DisplayLocations")).length();
	}

	@Test
	public void eachFixIsMeasuredStoredAndGivenItsSpeed() throws Exception {
		app = new App();
		Device.fix(LocationManager.GPS_PROVIDER, 46.0500, 14.5000, 5f);
		// a network fix far away starts the GPS listener again
		Device.fix(LocationManager.NETWORK_PROVIDER, 46.0600, 14.5000, 500f);
		// Keeps the two GPS fixes at least 20 ms apart, so their speed rests on a real time
		// difference.
		Thread.sleep(20);
		Device.fix(LocationManager.GPS_PROVIDER, 46.0590, 14.5000, 5f);

		DataProvider db = App.database();
		// Only the two GPS fixes are stored as locations and measurements; the network fix is not.
		assertEquals(2, db.getRowCount(DataProvider.Table.LOCATION_TABLE));
		assertEquals(2, db.getRowCount(DataProvider.Table.PHONE_MEASUREMENT_TABLE));
		List<ContentValues> speeds = db.getRawData(DataProvider.Table.VELOCITY_DATA_TABLE,
				new String[] { "latitude", "velocity" }, "_id ASC", 0);
		assertEquals(2, speeds.size());
		// The first fix has no fix before it, so its speed is 0.
		assertEquals(0.0, speeds.get(0).getAsDouble("velocity"), 0.0);
		assertEquals(46.0590, speeds.get(1).getAsDouble("latitude"), 1e-9);
		// about 1000 m in some tens of milliseconds
		assertTrue(String.valueOf(speeds.get(1).getAsDouble("velocity")), speeds.get(1).getAsDouble("velocity") > 1.0);
		db.close();
	}

	@Test
	public void gpsOffUnderStrategyANotifiesAndGpsOnResumes() throws Exception {
		app = new App();
		app.ok("SetMeasurementStrategyHighConsumptionA");
		Device.gps(false);
		// Turning GPS off posts the notification at once, with no wait; turning it back on removes
		// the notification, and fixes are stored again.
		assertEquals("GPS is turned off", shadowOf(shadowOf(notifications()).getNotification(GPS_NOTIFICATION)).getContentTitle());

		Device.gps(true);
		assertNull(shadowOf(notifications()).getNotification(GPS_NOTIFICATION));
		Device.fix(LocationManager.GPS_PROVIDER, 46.0500, 14.5000, 5f);
		assertEquals(1, fixes());
	}

	@Test
	public void strategyBStopsListeningToGpsWithoutAGoodFixInTime() throws Exception {
		// Set before the App, so the service starts with a 100 ms detect window, which the 400 ms
		// sleep then passes.
		SettingsComponent.LOW_CONSUMPTION_GPS_DETECT_TIMEOUT_MS = 100;
		app = new App();
		Thread.sleep(400);
		// a fix too coarse to end the session at once would be delivered at the listener's timeout
		Device.fix(LocationManager.GPS_PROVIDER, 46.0500, 14.5000, 20f);
		// Runs the main looper through the listener's timeout; since no fix is stored, the GPS
		// listener had already stopped.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(SettingsComponent.LOCATIONUPDATE_GPS_LISTENER_TIMEOUT_MS));
		assertEquals(0, fixes());
	}

	@Test
	public void callsAreRecordedDuringAndAtTheEndWithTheirDirection() throws Exception {
		// With one second instead of 15, a 2.5 s call writes a row at 1 s, one at 2 s and one at
		// its end, and the 100 ms call writes only its end row: four rows in all.
		SettingsComponent.PERIOD_SAVE_DATA_DURING_CALL = 1000;
		app = new App();
		// a passive fix reaches the calls' rows
		Device.fix(LocationManager.NETWORK_PROVIDER, 46.0500, 14.5000, 50f);
		((AudioManager) Device.app().getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(true);

		// off-hook from idle: an outgoing call
		Device.callState(TelephonyManager.EXTRA_STATE_OFFHOOK);
		Thread.sleep(2500);
		Device.callState(TelephonyManager.EXTRA_STATE_IDLE);
		App.incomingCall(100);

		DataProvider db = App.database();
		List<ContentValues> rows = db.getRawData(DataProvider.Table.CALL_TABLE,
				new String[] { "call_id", "type", "duration", "speaker", "latitude", "tower_type" }, "_id ASC", 0);
		assertEquals(rows.toString(), 4, rows.size());
		for (int i = 0; i < 3; i++) {
			assertEquals(1, (int) rows.get(i).getAsInteger("call_id"));
			assertEquals("outgoing", rows.get(i).getAsString("type"));
			// each row covers only its own interval: about one second, the last half of one
			assertTrue(rows.toString(), rows.get(i).getAsInteger("duration") <= 1);
		}
		// The speakerphone was on before the call, so the first row records it.
		assertEquals(1, (int) rows.get(0).getAsInteger("speaker"));
		assertEquals(46.05, rows.get(0).getAsDouble("latitude"), 1e-6);
		assertEquals("TYPE_2G", rows.get(0).getAsString("tower_type"));
		assertEquals(2, (int) rows.get(3).getAsInteger("call_id"));
		assertEquals("incoming", rows.get(3).getAsString("type"));
		db.close();
	}

	@Test
	public void aCallAnsweredWhileAnotherIsHeldWritesOneRowEachPeriod() throws Exception {
		SettingsComponent.PERIOD_SAVE_DATA_DURING_CALL = 1000;
		app = new App();
		// one call answered, then a second one rings and is answered while the first is held
		Device.callState(TelephonyManager.EXTRA_STATE_RINGING);
		Device.callState(TelephonyManager.EXTRA_STATE_OFFHOOK);
		App.incomingCall(2500);

		DataProvider db = App.database();
		// One periodic timer runs, not one per call: 2.5 s at a period of 1 s gives rows at 1 s
		// and 2 s plus one at the end, 3 in all.
		assertEquals(3, db.getRowCount(DataProvider.Table.CALL_TABLE));
		db.close();
	}

	@Test
	public void aDestroyedServiceEndsItsTimersAndStartsNothingAgain() throws Exception {
		SettingsComponent.LOW_BATTERY_WARNING_TIMEOUT_MS = 100;
		// Taken before the App is built, so timer threads left by earlier tests are not counted.
		Set<Thread> timers = timerThreads();
		app = new App();
		app.ok("SetMeasurementStrategyLowConsumptionB");
		// An off-hook call starts the call timer before the service is destroyed, so that timer
		// has to end too.
		Device.callState(TelephonyManager.EXTRA_STATE_OFFHOOK);
		app.stop();
		app = null;
		// Longer than the 100 ms warning timeout, so a timer left running would have fired.
		Thread.sleep(300);
		Device.idle();

		LocationManager locations = (LocationManager) Device.app().getSystemService(Context.LOCATION_SERVICE);
		assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
		// the location module keeps its own timer for a restart
		Set<Thread> left = timerThreads();
		left.removeAll(timers);
		assertEquals(left.toString(), 1, left.size());
	}

	private static Set<Thread> timerThreads() {
		Set<Thread> timers = new HashSet<Thread>();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Matched by name because java.util.TimerThread is not public; it is the thread that a
			// java.util.Timer runs on.
			if (thread.getClass().getName().equals("java.util.TimerThread")) {
				timers.add(thread);
			}
		}
		return timers;
	}

	@Test
	public void ringingOpensTheCallDialogWhichClosesWhenRingingEnds() {
		app = new App();
		Device.callState(TelephonyManager.EXTRA_STATE_RINGING);
		Intent started = shadowOf(Device.app()).getNextStartedActivity();
		assertEquals(CallDialog.class.getName(), started.getComponent().getClassName());
		// The dialog is started from the application, not from an activity, which Android allows
		// only with FLAG_ACTIVITY_NEW_TASK.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		CallDialog dialog = org.robolectric.Robolectric.buildActivity(CallDialog.class, started).setup().get();
		assertTrue(!dialog.isFinishing());
		Device.callState(TelephonyManager.EXTRA_STATE_OFFHOOK);
		// Answering the call finishes the dialog; the last state ends the call before stopApp
		// runs.
		assertTrue(dialog.isFinishing());
		Device.callState(TelephonyManager.EXTRA_STATE_IDLE);
	}

	@Test
	public void batteryLevelsWarnStopAndRestartTheModulesUnderStrategyA() throws Exception {
		SettingsComponent.LOW_BATTERY_WARNING_TIMEOUT_MS = 100;
		app = new App();
		app.ok("SetMeasurementStrategyHighConsumptionA");

		// 40 percent brings the warning dialog after the 100 ms timeout; 20 percent brings a
		// notification and stops the modules, so a fix is then not stored.
		Device.battery(40, false);
		Thread.sleep(300);
		Device.idle();
		Intent warning = shadowOf(Device.app()).getNextStartedActivity();
		assertEquals(BatteryWarningDialog.class.getName(), warning.getComponent().getClassName());

		Device.battery(20, false);
		Thread.sleep(300);
		Device.idle();
		assertNotNull(shadowOf(notifications()).getNotification(BATTERY_NOTIFICATION));
		Device.fix(LocationManager.GPS_PROVIDER, 46.0500, 14.5000, 5f);
		assertEquals(0, fixes());

		// a good level restarts the modules from the analysis, on the main thread
		Device.battery(41, false);
		Thread.sleep(300);
		Device.idle();
		assertNull(shadowOf(notifications()).getNotification(BATTERY_NOTIFICATION));
		// Cleared so the final check sees only activities started after the good level: there must
		// be no new warning.
		shadowOf(Device.app()).clearNextStartedActivities();
		Device.fix(LocationManager.GPS_PROVIDER, 46.0500, 14.5000, 5f);
		assertEquals(1, fixes());
		assertNull(shadowOf(Device.app()).getNextStartedActivity());
	}

	@Test
	public void aServiceCreatedOnALowBatteryStartsNoModulesUntilItIsGood() throws Exception {
		// Created at 14 percent, the service starts no modules, so fixes are lost until
		// BATTERY_OKAY arrives with the level at 60.
		app = new App(14);
		Device.fix(LocationManager.GPS_PROVIDER, 46.0500, 14.5000, 5f);
		assertEquals(0, fixes());

		Device.battery(60, false);
		Device.app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
		Device.idle();
		Device.fix(LocationManager.GPS_PROVIDER, 46.0500, 14.5000, 5f);
		assertEquals(1, fixes());
	}

	@Test
	public void aModuleThatCannotStartLeavesTheServiceReadOnlyThroughLaterBatteryEvents() throws Exception {
		app = new App(14);
		TelephonyManager telephony = (TelephonyManager) Device.app().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		// With the SIM absent a module cannot start; two rounds of a good level show that neither
		// the first round nor a later one brings measuring back.
		for (int i = 0; i < 2; i++) {
			Device.battery(60, false);
			Device.app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
			Device.idle();
		}
		Device.fix(LocationManager.GPS_PROVIDER, 46.0500, 14.5000, 5f);
		assertEquals(0, fixes());
	}
}
