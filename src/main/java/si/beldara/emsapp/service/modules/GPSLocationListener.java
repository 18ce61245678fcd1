package si.beldara.emsapp.service.modules;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import java.util.concurrent.atomic.AtomicBoolean;

import si.beldara.emsapp.service.SettingsComponent;

/**
 * Class GPSLocationListener provides module with location update from GPS provider, if the
 * quality of such provider is enough
 */
class GPSLocationListener implements LocationListener, Runnable
{
    /**
     * Flag to check if the listener is running
     */
    private final AtomicBoolean running;
    
    /**
     * Instance of module
     */
    private final LocationModule module;
    
    /**
     * Current best location
     */
    private Location currentLocation;

    /**
     * Constructor
     * @param module instance of module
     */
    public GPSLocationListener(LocationModule module)
    {
        this.module = module;
        this.running = new AtomicBoolean();
    }
    
    /**
     * Getter to check if listener is running
     * @return true if the listener is running
     */
    public boolean isRunning()
    {
        return this.running.get();
    }
    
    /**
     * Stops listener
     */
    public void stopRunning()
    {
        // A pending timeout still fires, but it finds the flag false and delivers nothing.
        this.running.set(false);
    }
    
    /**
     * Call to start listener
     */
    public void onStart()
    {
        // getAndSet makes a repeated call while running a no-op, so only one timeout is posted per
        // session.
        if (!this.running.getAndSet(true))
        {
            this.currentLocation = null;
            // The Handler binds to the calling thread's Looper, so onStart must run on a thread
            // that has one. run() is invoked there when the timeout expires.
            Handler handler = new Handler();
            handler.postDelayed(this, SettingsComponent.LOCATIONUPDATE_GPS_LISTENER_TIMEOUT_MS);
        }
    }
    
    /**
     * Invoked in case of tracking event on GPS provider
     */
    @Override
    public void onLocationChanged(Location loc)
    {
        if (this.running.get())
        {
            if (currentLocation == null)
            {
                this.currentLocation = loc;
            }
    
            // if this is the session's first location, or it is better or is in reasonable distance
            // from last location, we update it
            if (loc == currentLocation || loc.getAccuracy() < currentLocation.getAccuracy() ||
                currentLocation.distanceTo(loc) > loc.getAccuracy() - currentLocation.getAccuracy())
            {
                // Accepted when the fix is more accurate, or has moved further than its accuracy
                // got worse. With current 20 m, new 30 m and distance 15 m, the fix passes because
                // 15 > 10.
                this.currentLocation = loc;
                // A fix under the resolution threshold ends the session at once instead of waiting
                // for the timeout.
                if (currentLocation.getAccuracy() < SettingsComponent.LOCATIONUPDATE_GPS_LISTENER_GPS_RESOLUTION)
                {
                    // we got good location 
                    run();
                }
            }
        }
    }

    /**
     * Handle to invoke if the GPS provider becomes disabled
     */
    @Override
    public void onProviderDisabled(String provider)
    {
        if (LocationManager.GPS_PROVIDER.equals(provider))
        {
            // The module is notified only if a session was running. Clearing the flag makes a
            // pending timeout do nothing.
            if (this.running.getAndSet(false))
            {
                this.module.gpsProviderDisabled();
            }
        }
    }

    @Override
    public void onProviderEnabled(String provider)
    {
    }

    /**
     * Ignore updates on the status
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
    }

    /**
     * Code will be executed on timeout or if the accuracy was good enough
     */
    @Override
    public void run()
    {
        // getAndSet(false) delivers at most once per session, whether from the timeout or from a
        // good fix. currentLocation is null if no fix arrived before the timeout.
        if (this.running.getAndSet(false))
        {
            this.module.gpsLocationAvailable(this.currentLocation);
        }
    }
}
