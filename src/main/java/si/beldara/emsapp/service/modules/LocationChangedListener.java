package si.beldara.emsapp.service.modules;

import android.location.Location;

/**
 * Passive and active updates arrive through separate callbacks, so implementers must handle both.
 */
public interface LocationChangedListener
{
    /**
     * Notifies user that new location is available (passive). Must be overriden by custom implementation.
     * @param location the new location
     */
    public void newPassiveLocationAvailable(Location location);
    
    /**
     * Notifies user that new location is available (active). Must be overriden by custom implementation.
     * @param location the new location
     */
    public void newLocationAvailable(Location location);
}
