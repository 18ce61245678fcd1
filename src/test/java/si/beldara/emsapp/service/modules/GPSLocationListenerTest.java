/*
 * Drives GPSLocationListener by hand, with fixes built on one meridian, and checks which fix of
 * each session reaches the LocationModule's listener.
 */
package si.beldara.emsapp.service.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class GPSLocationListenerTest {

	private final List<Location> delivered = new ArrayList<Location>();

	/**
	 * One degree of latitude spans about 111195 m, so fix(30, a) lies 30 m north of fix(0, a).
	 */
	private static Location fix(double metresNorth, float accuracy) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(46.05 + metresNorth / 111195.0);
		location.setLongitude(14.5);
		location.setAccuracy(accuracy);
		return location;
	}

	@Test
	public void theBetterFixIsKeptAndAGoodOneEndsTheSession() {
		LocationModule module = new LocationModule(new LocationChangedListener() {
			public void newPassiveLocationAvailable(Location location) {}
			public void newLocationAvailable(Location location) {
				delivered.add(location);
			}
		}, Device.app());
		GPSLocationListener listener = new GPSLocationListener(module);

		// a worse fix that moved less than its accuracy got worse is dropped; the timeout delivers the kept one
		listener.onStart();
		Location first = fix(0, 40);
		listener.onLocationChanged(first);
		// Accuracy worsens by 60 - 40 = 20 m while the fix moves only 10 m, so it is dropped.
		listener.onLocationChanged(fix(10, 60));
		listener.run();
		assertSame(first, delivered.get(0));

		// a worse fix that moved further than that is kept
		listener.onStart();
		listener.onLocationChanged(fix(0, 40));
		Location moved = fix(30, 60);
		// Here the fix moves 30 m, more than the 20 m of accuracy lost.
		listener.onLocationChanged(moved);
		listener.run();
		assertSame(moved, delivered.get(1));

		// a fix under the resolution is delivered at once, and only once
		listener.onStart();
		Location good = fix(100, 10);
		listener.onLocationChanged(good);
		listener.run();
		// The run() after an early delivery adds nothing, so there are three in all.
		assertEquals(3, delivered.size());
		assertSame(good, delivered.get(2));
	}
}
