/*
 * Appends one row of position, time and speed to the velocity table for each location passed in.
 * Speed comes from the table's last row: the straight-line distance between that row's coordinates
 * and the new location, divided by the milliseconds since that row's timestamp. An empty table
 * gets a first row with velocity 0, which later calls then measure against.
 */
package si.beldara.emsapp.service.modules;

import android.content.ContentValues;
import android.location.Location;

import si.beldara.emsapp.service.database.DataProvider;

public class VelocityMeasurement {
	private final DataProvider provider;
	
	public VelocityMeasurement(DataProvider provider) {
		this.provider = provider;
	}
	
	public void velocityTableAddEntry(Location location) {
        ContentValues newData = new ContentValues();
        
        if(provider.hasData(DataProvider.Table.VELOCITY_DATA_TABLE)) {
            // The last row is taken by "_id", so each new row is compared with the row inserted
            // just before it.
            ContentValues data = provider.getLastRowRawData(DataProvider.Table.VELOCITY_DATA_TABLE, "_id");
            
            // Save old data
            double latitude = data.getAsDouble("latitude");
            double longitude = data.getAsDouble("longitude");
            long startTime = data.getAsLong("timestamp");
            
            // Calculate velocity
            float[] distance = new float[1];
            // The distance in metres is written into distance[0].
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), latitude, longitude, distance);
            long currTime = System.currentTimeMillis();
            // The result is metres per millisecond: for example, 50 m over 10000 ms gives 0.005.
            double speed = distance[0] / (currTime - startTime);

            newData.put("latitude", location.getLatitude());
            newData.put("longitude", location.getLongitude());
            // The device clock is stored rather than the fix's own time, so the next interval uses
            // the same clock as currTime.
            newData.put("timestamp", currTime);
            newData.put("velocity", speed);
        } else {
            newData.put("latitude", location.getLatitude());
            newData.put("longitude", location.getLongitude());
            newData.put("timestamp", System.currentTimeMillis());
            newData.put("velocity", 0);
        }
		provider.insertData(DataProvider.Table.VELOCITY_DATA_TABLE, newData);
    }
}
