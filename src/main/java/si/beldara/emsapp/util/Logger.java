package si.beldara.emsapp.util;

import android.content.ContentValues;
import android.text.format.Time;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

import si.beldara.emsapp.service.database.DataProvider;

/**
 * Static wrapper over android.util.Log. It also keeps a log table of at most MAX_LOG_ENTRIES rows,
 * whose oldest row is reused.
 */
public class Logger {
	/**
	 * Row ids in oldest-first order; the head is the next row to overwrite.
	 */
	private static final LinkedList<Long> logs = new LinkedList<Long>();
	private static final int MAX_LOG_ENTRIES = 10;
	private static WeakReference<DataProvider> dataProviderRef;
	
	// "filter"
	private static final int DEBUG = Log.DEBUG;
	private static final int INFO = Log.INFO;
	private static final int WARN = Log.WARN;
	private static final int ERROR = Log.ERROR;
	/**
	 * ASSERT is at least every level used here, so all calls reach Log.
	 */
	private static final int LOGGING_LEVEL = Log.ASSERT;
	
	private Logger() {} // there should be no need for instances of this class
	
	/**
	 * Until it is called, entries go to android.util.Log only. Trims the table to its newest
	 * MAX_LOG_ENTRIES rows by time and loads their ids.
	 */
	public static synchronized void setDataProvider(DataProvider dataProvider) {
		// A weak reference does not keep the provider alive. Once it is collected, database
		// logging stops.
		dataProviderRef = new WeakReference<DataProvider>(dataProvider);
		// The ids of an earlier provider are no rows of this one.
		logs.clear();
		List<ContentValues> result = dataProvider.getRawData(DataProvider.Table.LOG_TABLE, new String[] {"_id"}, "time ASC", 0);
		int size = result.size();
		
		int toRemove = size - MAX_LOG_ENTRIES;
		if(toRemove > 0) {
			long[] ids = new long[toRemove];
			for(int i = 0; i < toRemove; i++) {
				// Rows are sorted by time ascending, so taking from the front drops the oldest.
				// With 14 rows, the first 4 are deleted.
				ids[i] = result.remove(0).getAsLong("_id");
			}
			dataProvider.deleteData(DataProvider.Table.LOG_TABLE, ids);
		}
		
		for(ContentValues value: result) {
			logs.add(value.getAsLong("_id"));
		}
	}
	
	public static void debug(String tag, String msg) {
		if(LOGGING_LEVEL >= DEBUG) {
			Log.d(tag, msg);
			insertLogIntoDatabase("D", tag, msg, null);
		}
	}
	
	public static void debug(String tag, String msg, Throwable tr) {
		if(LOGGING_LEVEL >= DEBUG) {
			Log.d(tag, msg, tr);
			insertLogIntoDatabase("D", tag, msg, tr);
		}
	}
	
	public static void info(String tag, String msg) {
		if(LOGGING_LEVEL >= INFO) {
			Log.i(tag, msg);
			insertLogIntoDatabase("I", tag, msg, null);
		}
	}
	
	public static void info(String tag, String msg, Throwable tr) {
		if(LOGGING_LEVEL >= INFO) {
			Log.i(tag, msg, tr);
			insertLogIntoDatabase("I", tag, msg, tr);
		}
	}
	
	public static void warn(String tag, String msg) {
		if(LOGGING_LEVEL >= WARN) {
			Log.w(tag, msg);
			insertLogIntoDatabase("W", tag, msg, null);
		}
	}
	
	public static void warn(String tag, String msg, Throwable tr) {
		if(LOGGING_LEVEL >= WARN) {
			Log.w(tag, msg, tr);
			insertLogIntoDatabase("W", tag, msg, tr);
		}
	}
	
	public static void error(String tag, String msg) {
		if(LOGGING_LEVEL >= ERROR) {
			Log.e(tag, msg);
			insertLogIntoDatabase("E", tag, msg, null);
		}
	}
	
	public static void error(String tag, String msg, Throwable stacktrace) {
		if(LOGGING_LEVEL >= ERROR) {
			Log.e(tag, msg, stacktrace);
			insertLogIntoDatabase("E", tag, msg, stacktrace);
		}
	}
	
	private static synchronized void insertLogIntoDatabase(String level, String tag, String message, Throwable stacktrace) {
		DataProvider dataProvider = dataProviderRef != null ? dataProviderRef.get() : null;
		
		if(dataProvider == null) {
			dataProviderRef = null; //no DataProvider is available
			return;
		}
		
		Time timestamp = new Time();
		timestamp.setToNow();
		
		ContentValues values = new ContentValues();
		values.put("level", level);
		values.put("time", timestamp.format2445());
		values.put("tag", tag);
		values.put("message", message);
		values.put("stacktrace", Log.getStackTraceString(stacktrace)); //convert stacktrace to string with indentation 
		
		try {
			// reuse the oldest row once the limit is reached
			if(logs.size() >= MAX_LOG_ENTRIES) {
				long id = logs.remove();
			    // Overwrites the oldest row in place and moves its id to the tail, so the table
			    // stays at the cap.
			    dataProvider.updateData(DataProvider.Table.LOG_TABLE, id, values);
			    logs.add(id);
			} else {
				logs.add(dataProvider.insertData(DataProvider.Table.LOG_TABLE, values));
			}
		} catch(RuntimeException e) { //database is not usable or already closed, log it here
			Log.e("Inis Measurement Service - Logger", "Could not insert logs into database", e);
		}
	}
}
