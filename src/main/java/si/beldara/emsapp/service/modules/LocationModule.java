/*
 * Tracks the device's position by combining a GPS listener with network and passive listeners, and
 * forwards new fixes to the LocationChangedListener given at construction. start() registers all
 * listeners when GPS is enabled; otherwise it registers only a GPS turn-on listener and, under
 * strategy high_consumption_A, posts a notification that opens location settings. When the
 * provider comes back on, the notification is cancelled and the full set is registered. Non-GPS
 * fixes restart GPS once the device has moved, while accurate GPS-provider fixes arriving
 * passively count as GPS fixes. Under low_consumption_B, GPS updates are dropped after a fix, and
 * a one-shot timer also drops them when it fires.
 */
package si.beldara.emsapp.service.modules;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import si.beldara.emsapp.R;
import si.beldara.emsapp.service.SettingsComponent;
import si.beldara.emsapp.service.model.MeasurentStrategy;
import si.beldara.emsapp.util.Logger;

public class LocationModule implements Module {

	/**
	 * Used as the log tag for every message this class writes.
	 */
	public final static String MODULE_NAME = "Acme Measurement Service: " + LocationModule.class.getSimpleName();
	
	/**
	 * The same id is used to post and to cancel the GPS-off notification, so a repeated post
	 * replaces the earlier one rather than stacking.
	 */
	private final static int NOTIFICATION_ID = 154788458;

	private final LocationManager locationManager;
	private final GPSLocationListener gpsLocationListener;
	private final PassiveLocationListener passiveLocationListener;
	private final GPSTurnOnListener gpsTurnOnListener;
	private final LocationChangedListener locationChangedListener;

	/**
	 * Last non-GPS fix that caused GPS to be restarted; later fixes are measured against it, not
	 * against the most recent network fix.
	 */
	private Location networkLocation;
	/**
	 * Last GPS fix forwarded to the listener, kept so that repeats with identical latitude and
	 * longitude are not reported again.
	 */
	private Location gpsLocation;

	private final Context context;

	/**
	 * Makes start() and stop() idempotent: repeated calls in the same state do nothing.
	 */
	private boolean started;
	
	/**
	 * Runs once on the Timer's background thread after the detection timeout and ends the
	 * low-consumption window.
	 */
	class TimerTaskLowCosumption extends TimerTask
	{
		@Override
		public void run() {
			stopLowConsumptionTimerTask();
		}
	};
	
	/**
	 * One Timer serves the whole module; each window schedules a fresh task, because a TimerTask
	 * instance cannot be scheduled twice.
	 */
	Timer timerLowConsumptionTask;	
	TimerTaskLowCosumption taskLowConsumption;	
	
	private MeasurentStrategy measurentStrategy;
	/**
	 * True while a low-consumption timeout is pending, which stops a second one from being
	 * scheduled.
	 */
	private boolean lowConsumptionTaskStarted;
	/**
	 * Set when the timeout is scheduled; if it is still set when the timeout fires, GPS updates
	 * are removed.
	 */
	private boolean lowConsumptionBadGps;

	/**
	 * locationManager may be null when the service is missing; start() checks for that instead of
	 * the constructor. The two listener classes shown hold only weak references to this module.
	 */
	public LocationModule(LocationChangedListener locationChangedListener,
			Context context) {
		if (locationChangedListener == null) {
			throw new NullPointerException("Location changed lsitener must not be null");
		}
		this.locationChangedListener = locationChangedListener;
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.gpsLocationListener = new GPSLocationListener(this);			
		this.passiveLocationListener = new PassiveLocationListener(this);
		this.gpsTurnOnListener = new GPSTurnOnListener(this);
		this.context = context;
		timerLowConsumptionTask	= new Timer();			
	}

	/**
	 * Returns false only when there is no LocationManager. started is set before any registration,
	 * so a second call is a no-op even if GPS was off and only the turn-on listener was
	 * registered.
	 */
	public boolean start() {
		boolean success = true;
		if (!started) {
			if (locationManager == null) {
				Logger.error(MODULE_NAME, "Location manager not present on device");
				success = false;
			} else {
				started = true;					
				if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
					setupListeners();
				} else {
					Logger.warn(MODULE_NAME, "GPS is disabled");
					notifyAndSetupCallbacks();
				}
			}
		}
		return success;
	}

	/**
	 * Removes all three listeners whatever the current state, because the listeners registered
	 * depend on whether GPS was enabled when start() ran.
	 */
	public void stop() {
		if (started) {
			started = false;
			if (gpsLocationListener.isRunning()) {
				gpsLocationListener.stopRunning();
			}
			locationManager.removeUpdates(gpsLocationListener);
			locationManager.removeUpdates(passiveLocationListener);
			locationManager.removeUpdates(gpsTurnOnListener);
		}
	}

	public Location getLastGPSLocation() {
		return this.gpsLocation;
	}
	
	/**
	 * Synchronized with gpsPassiveLocationAvailable so that gpsLocation is read and replaced
	 * consistently. Under low_consumption_B, every call unregisters GPS, so GPS stays on only
	 * until its first fix; passiveLocationUpdate turns it back on after movement. A null location
	 * is ignored. Duplicates are found by exact coordinate equality, so a fix at the same point
	 * with a newer time is not forwarded.
	 */
	synchronized void gpsLocationAvailable(Location location) 
	{
		if(measurentStrategy!=null && measurentStrategy==MeasurentStrategy.low_consumption_B)
		{
			// The flag is cleared only when no timeout is pending.
			if(lowConsumptionTaskStarted==false)
				lowConsumptionBadGps= false;				
			
			removeGpsLocationUpdates();		
		}
		
		if (location != null) {
			if (gpsLocation != null) {
				if (gpsLocation.getLatitude() != location.getLatitude()
						|| gpsLocation.getLongitude() != location.getLongitude()) {
					gpsLocation = location;
					locationChangedListener.newLocationAvailable(location);
				}
			} else {
				gpsLocation = location;
				locationChangedListener.newLocationAvailable(location);
			}
		}
	}
	
	private void removeGpsLocationUpdates()
	{		
		if(gpsLocationListener!=null)
			locationManager.removeUpdates(gpsLocationListener);		
	}

	/**
	 * location is dereferenced whenever a GPS fix has been stored, so it must not be null then.
	 */
	synchronized void gpsPassiveLocationAvailable(Location location) {
		// we call the interface method only if location differs
		// from the one reported with gps provider
		if (gpsLocation == null 
				|| gpsLocation.getLatitude() != location.getLatitude()
				|| gpsLocation.getLongitude() != location.getLongitude()) {
			locationChangedListener.newPassiveLocationAvailable(location);
		}
	}

	/**
	 * Drops both location listeners and switches to waiting for GPS to be re-enabled.
	 */
	void gpsProviderDisabled() {
		locationManager.removeUpdates(gpsLocationListener);
		locationManager.removeUpdates(passiveLocationListener);
		notifyAndSetupCallbacks();
	}
	
	private void notifyAndSetupCallbacks() {		
		// The maximum time and distance intervals mean this registration delivers effectively no
		// fixes; it is there for its onProviderEnabled callback.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, Long.MAX_VALUE, Float.MAX_VALUE, gpsTurnOnListener);
		// No notification unless strategy is high consumption
		if(measurentStrategy!=null && measurentStrategy==MeasurentStrategy.high_consumption_A)
		{
			NotificationManager notificationManager = (NotificationManager)context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationManager == null) {
				Logger.warn(MODULE_NAME, "Notification manager is not present on device");
			} else {				
				// Auto-cancel removes the notification when tapped, and the content intent opens
				// the system location settings screen.
				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
				mBuilder.setContentTitle(context.getText(R.string.notification_title_gps_turned_off))
				.setContentText(context.getText(R.string.notification_text_gps_turned_off))
				.setAutoCancel(true);			
				mBuilder.setSmallIcon(R.drawable.measurement_turned_off);

				Intent resultIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				PendingIntent resultPendingIntent =
						PendingIntent.getActivity(context, 0, resultIntent, 0);

				mBuilder.setContentIntent(resultPendingIntent);
				notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
			}
		}
	}

	/**
	 * The turn-on listener is removed first so it is not left registered next to the full listener
	 * set.
	 */
	private void gpsProviderEnabled() {
		locationManager.removeUpdates(gpsTurnOnListener);
		NotificationManager notificationManager = 
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null) {
			
			notificationManager.cancel(NOTIFICATION_ID);
		}
		setupListeners();
	}

	/**
	 * Network fixes are throttled by the configured time and distance gaps, while passive and GPS
	 * fixes are unthrottled (0, 0). The network and passive registrations share one listener
	 * object. gpsLocationListener.onStart() is called before GPS is registered, matching the order
	 * used in passiveLocationUpdate.
	 */
	private void setupListeners() {
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, SettingsComponent.LOCATIONUPDATE_TIME_GAP_MS,
				SettingsComponent.LOCATIONUPDATE_LOCATION_GAP, passiveLocationListener);
		locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0,0, passiveLocationListener);
		gpsLocationListener.onStart();
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0,0, gpsLocationListener);
		
		startLowConsumptionTimerTask();
	}
	
	/**
	 * Does nothing unless the strategy is low_consumption_B and no timeout is already pending, so
	 * at most one timer task exists.
	 */
	private void startLowConsumptionTimerTask()
	{
		if(measurentStrategy==MeasurentStrategy.low_consumption_B && lowConsumptionTaskStarted==false)
		{
			lowConsumptionTaskStarted=true;
			lowConsumptionBadGps = true;
			taskLowConsumption	= new TimerTaskLowCosumption();
			timerLowConsumptionTask.schedule(taskLowConsumption, SettingsComponent.LOW_CONSUMPTION_GPS_DETECT_TIMEOUT_MS);			
		}
	}
	
	/**
	 * Reached both from the timer thread and from setMeasurentStrategy. Cancelling a task that has
	 * already run has no effect, so the same path serves both callers.
	 */
	private void stopLowConsumptionTimerTask()
	{
		if(lowConsumptionTaskStarted && taskLowConsumption!=null)
		{
			taskLowConsumption.cancel();
			lowConsumptionTaskStarted=false;
			
			if(lowConsumptionBadGps)
			{
				removeGpsLocationUpdates();
			}
		}
	}

	/**
	 * GPS-provider fixes are accepted only when their accuracy value is below the configured
	 * resolution; less accurate ones are dropped and not forwarded as passive fixes either. A
	 * non-GPS fix restarts GPS when it is the first, or lies farther than the gap from
	 * networkLocation, and GPS is not already running. For example, with a 100 m gap, a fix 150 m
	 * from the stored one restarts GPS and becomes the new reference.
	 */
	private void passiveLocationUpdate(Location passiveLocation) 
	{
		// The passive provider also delivers fixes obtained by other providers, including GPS.
		if (LocationManager.GPS_PROVIDER.equals(passiveLocation.getProvider())) 
		{
			if (passiveLocation.getAccuracy() < SettingsComponent.LOCATIONUPDATE_GPS_LISTENER_GPS_RESOLUTION) 
			{
				gpsLocationAvailable(passiveLocation);
			} 
		} 
		else 
		{
			if ((networkLocation == null 
				|| networkLocation.distanceTo(passiveLocation) > SettingsComponent.LOCATIONUPDATE_LOCATION_GAP)
					&& !gpsLocationListener.isRunning()) 
			{
				networkLocation = passiveLocation;
				gpsLocationListener.onStart();
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0,0, gpsLocationListener);
			}
			gpsPassiveLocationAvailable(passiveLocation);
		}
	}
	
	/**
	 * Set measurement strategy
	 * 
	 * @param strategy
	 */
	public void setMeasurentStrategy(MeasurentStrategy strategy)
	{
		// low_consumption_B opens a detection window. high_consumption_A closes any pending window
		// and requests continuous GPS. Other values only store the strategy.
		measurentStrategy = strategy;
		
		if(measurentStrategy==MeasurentStrategy.low_consumption_B)
			startLowConsumptionTimerTask();
		else if(measurentStrategy==MeasurentStrategy.high_consumption_A)
		{
			// stopping strategy B's timer may remove the GPS listener, so it is requested after
			stopLowConsumptionTimerTask();
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0,0, gpsLocationListener);
			
			// Only this branch and start() post the GPS-off notification, because
			// notifyAndSetupCallbacks checks for high_consumption_A.
			if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) == false)
			{
				// Provider dissabled ->  we notify user that he must enable it again
				notifyAndSetupCallbacks();		
			}			
		}
	}

	/**
	 * Acts only on onProviderEnabled. If the module has been garbage-collected, the callback is
	 * ignored.
	 */
	private static class GPSTurnOnListener implements LocationListener {
		private final WeakReference<LocationModule> moduleRef;

		public GPSTurnOnListener(LocationModule module) {
			this.moduleRef = new WeakReference<LocationModule>(module);
		}

		public void onLocationChanged(Location location) {}

		public void onStatusChanged(String provider, int status, Bundle extras) {}

		public void onProviderEnabled(String provider) {
			LocationModule module = moduleRef.get();
			if (module != null) {
				module.gpsProviderEnabled();
			}
		}

		public void onProviderDisabled(String provider) {}
	}

	/**
	 * Serves both the network and the passive registrations, handing every fix to
	 * passiveLocationUpdate while the module is still reachable.
	 */
	private static class PassiveLocationListener implements LocationListener {
		private final WeakReference<LocationModule> moduleRef;

		public PassiveLocationListener(LocationModule module) {
			this.moduleRef = new WeakReference<LocationModule>(module);
		}

		public void onLocationChanged(Location location) {
			LocationModule module = moduleRef.get();
			if (module != null) {
				module.passiveLocationUpdate(location);
			}
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {}
		public void onProviderEnabled(String provider) {}
		public void onProviderDisabled(String provider) {}
	}
}
