/*
 * Checks that Logger keeps ten rows in its table, overwriting the oldest, and that logging after
 * the database is closed does not throw.
 */
package si.beldara.emsapp.util;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import si.beldara.emsapp.service.database.DataProvider;
import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

	@Test
	public void theTableKeepsTenEntriesReusingTheOldestAndAClosedOneIsLeftAlone() {
		DataProvider db = new DataProvider(Device.app());
		db.open();
		Logger.setDataProvider(db);
		// Twelve infos and one error make 13 entries: the 11th to 13th reuse the rows of the 1st
		// to 3rd, so by _id they read m11, m12, the error, then m4 to m10.
		for (int i = 1; i <= 12; i++) {
			Logger.info("T", "m" + i);
		}
		Logger.error("T", "failed", new IllegalStateException("cause"));

		List<ContentValues> rows = db.getRawData(DataProvider.Table.LOG_TABLE, new String[] { "level", "message", "stacktrace" }, "_id ASC", 0);
		assertEquals(10, rows.size());
		assertEquals("m11", rows.get(0).getAsString("message"));
		assertEquals("m12", rows.get(1).getAsString("message"));
		assertEquals("E", rows.get(2).getAsString("level"));
		assertEquals("failed", rows.get(2).getAsString("message"));
		assertEquals(true, rows.get(2).getAsString("stacktrace").contains("cause"));
		assertEquals("m4", rows.get(3).getAsString("message"));

		db.close();
		Logger.warn("T", "after the database is closed");
	}
}
