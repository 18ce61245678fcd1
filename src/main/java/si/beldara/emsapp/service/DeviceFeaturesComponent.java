/*
 * Keeps one row of the user-device table that describes this installation: a random installation
 * ID, phone make, model and platform, one on/off column per feature, and a registration status.
 * initialize() must run first. It builds the single instance, which finds the table's first row or
 * inserts a new one, and keeps that row's _id for every later read and write. The static methods
 * forward to that instance and throw IllegalStateException before initialization. Feature changes
 * move a REGISTERED row to UPDATED, and setUploaded() sets it back to REGISTERED.
 */
package si.beldara.emsapp.service;

import android.content.ContentValues;
import android.os.Build;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.UUID;

import si.beldara.emsapp.service.database.DataProvider;

public class DeviceFeaturesComponent
{
	private static DeviceFeaturesComponent dfComponent;
	
	public static final String COMPONENT_NAME = "Acme Measurement Service: " + DeviceFeaturesComponent.class.getSimpleName();
	/**
	 * Each constant carries the name of its column in the user-device table, which mSetFeatureData
	 * reads and writes and getFeatureDescription matches against.
	 */
	public static enum Features
	{
		PSC_FOR_3G_CELLS("psc_on_3G"),
		NEIGHBOURS_IN_2G("neighbours_2G"),
		NEIGHBOURS_IN_3G("neighbours_3G");
	
		private final String name;
	
		private Features(String name){
			this.name = name;
	    }
	}
	
	/**
	 * value is the integer stored in the registered column. UNKOWN is also what callers get when
	 * the provider is gone or the stored code is not 0, 1 or 2.
	 */
	public static enum Status
	{
		UNKOWN(-1),
		NEW(0),
		REGISTERED(1),
		UPDATED(2);
		
		public final int value;
		
		private Status(int value)
		{
			this.value = value;
		}
	}
	
	/**
	 * Calling it again replaces the instance, which then looks up or inserts the row against the
	 * new provider.
	 */
	static void initialize(DataProvider dbProvider)
	{
		if (dbProvider == null)
			throw new NullPointerException("Data provider cannot be null");
		
		dfComponent = new DeviceFeaturesComponent(dbProvider);
	}
	
	public static boolean setFeatureData(Features feature, boolean enabled)
	{
		if (dfComponent == null)
			throw new IllegalStateException("Device features component is not initialized");
		
		return dfComponent.mSetFeatureData(feature, enabled);
	}
	
	public static Status getRegisteredStatus()
	{
		if (dfComponent == null)
			throw new IllegalStateException("Device features component is not initialized");
		
		return dfComponent.mGetRegisteredStatus();
	}
	
	public static boolean setUploaded()
	{
		if (dfComponent == null)
			throw new IllegalStateException("Device features component is not initialized");
		
		return dfComponent.mSetUploaded();
	}
	
	public static String getInstallationID()
	{
		if (dfComponent == null)
			throw new IllegalStateException("Device features component is not initialized");
		
		return dfComponent.mGetInstallationID();
	}
	
	/**
	 * Matches column names such as "neighbours_2G", not enum constant names, and an unknown or
	 * null string gives null. Does not need initialize().
	 */
	public static String getFeatureDescription(String feature)
	{
		if (Features.PSC_FOR_3G_CELLS.name.equals(feature))
			return "Retrieve PSC for 3G cells";
		
		else if (Features.NEIGHBOURS_IN_2G.name.equals(feature))
			return "Retrieve neighbouring cells (2G)";
		
		else if (Features.NEIGHBOURS_IN_3G.name.equals(feature))
			return "Retrieve neighbouring cells (3G)";
		
		else
			return null;
	}
	
	private final WeakReference<DataProvider> dataProviderRef;
	/**
	 * _id of the device row, found or created once by init() and fixed for the instance's
	 * lifetime.
	 */
	private final long rowHandle;
	
	private DeviceFeaturesComponent(DataProvider dbProvider)
	{
		dataProviderRef = new WeakReference<DataProvider>(dbProvider);
		rowHandle = init(dbProvider);
	}
	
	/**
	 * Takes the first row getRawData returns with no ordering and a limit of one, so with several
	 * rows the pick is whichever comes first. Only an empty table leads to an insert, and the
	 * value insertData returns becomes the handle.
	 */
	private long init(DataProvider dbProvider)
	{
		List<ContentValues> result = dbProvider.getRawData(DataProvider.Table.USER_DEVICE_TABLE, new String[] { "_id" }, null, 1);
		
		if (!result.isEmpty())
			return result.get(0).getAsLong("_id");
		else
		{
			ContentValues values = new ContentValues();
			
			values.put("installation_uuid", UUID.randomUUID().toString());
			values.put("phone_manufacturer", Build.MANUFACTURER);
			values.put("phone_model", Build.MODEL);
			values.put("platform", "Android " + Build.VERSION.RELEASE);
			// 1 when the SDK level is GINGERBREAD or above, else 0.
			values.put("psc_on_3G", (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) ? 0 : 1);

			return dbProvider.insertData(DataProvider.Table.USER_DEVICE_TABLE, values);
		}
	}
	
	/**
	 * Reads the feature column and registered together and writes both back in one update.
	 * Example: stored 0, enabled true, registered 1 gives feature 1 and registered 2. If the
	 * stored value already matches, nothing is written and true is returned. False comes from a
	 * failed update or a released provider. A row still at NEW (0) stays NEW.
	 */
	private boolean mSetFeatureData(Features feature, boolean enabled)
	{
		boolean changed = false;
		DataProvider dbProvider = dataProviderRef.get();
		
		if (dbProvider != null)
		{
			// Retrieve current value
			ContentValues currFeatureValue = dbProvider.getSingleRowRawData(DataProvider.Table.USER_DEVICE_TABLE, new String[] {feature.name,"registered"}, rowHandle);
			
			// Check if the value has changed
			if (currFeatureValue.getAsInteger(feature.name) == (enabled ? 1 : 0))
			{
				// Nothing to do...
				changed = true;
			}
			else
			{
				// Store value
				currFeatureValue.put(feature.name, enabled ? 1 : 0);
				
				// Set the registration state to UPDATED if previously set to REGISTERED
				if (currFeatureValue.getAsInteger("registered") == Status.REGISTERED.value)
					currFeatureValue.put("registered", Status.UPDATED.value);
				
				// Store
				changed = dbProvider.updateData(DataProvider.Table.USER_DEVICE_TABLE, rowHandle, currFeatureValue);
			}
		}
		
		return changed;
	}
	
	private Status mGetRegisteredStatus()
	{
		DataProvider dbProvider = dataProviderRef.get();
		Status status = Status.UNKOWN;
		
		if (dbProvider != null)
		{
			ContentValues currRegistrationValue = dbProvider.getSingleRowRawData(DataProvider.Table.USER_DEVICE_TABLE, new String[] {"registered"}, rowHandle);
			status = getStatusFromCode(currRegistrationValue.getAsInteger("registered"));
		}
		
		return status;
	}
	
	/**
	 * Overwrites only the registered column with 1, whatever the status was.
	 */
	private boolean mSetUploaded()
	{
		DataProvider dbProvider = dataProviderRef.get();
		boolean uploaded = false;
		
		if (dbProvider != null)
		{
			ContentValues values = new ContentValues();
			
			values.put("registered", Status.REGISTERED.value);
			uploaded = dbProvider.updateData(DataProvider.Table.USER_DEVICE_TABLE, rowHandle, values);
		}
		
		return uploaded;
	}
	
	/**
	 * Returns the empty string when the provider has been released.
	 */
	private String mGetInstallationID()
	{
		DataProvider dbProvider = dataProviderRef.get();
		String uuid = "";
		
		if (dbProvider != null)
		{
			ContentValues values = dbProvider.getSingleRowRawData(DataProvider.Table.USER_DEVICE_TABLE, new String[] {"installation_uuid"}, rowHandle);
			
			uuid = values.getAsString("installation_uuid");
		}
		
		return uuid;
	}
	
	/**
	 * Any code other than 0, 1 or 2, including the -1 of UNKOWN, falls through to UNKOWN.
	 */
	private Status getStatusFromCode(int statusCode)
	{
		Status status = Status.UNKOWN;
		
		switch (statusCode)
		{
			case 0:
				status = Status.NEW;
				break;
			
			case 1:
				status = Status.REGISTERED;
				break;
			
			case 2:
				status = Status.UPDATED;
				break;
		}
		
		return status;
	}
	
}
