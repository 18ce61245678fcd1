/*
 * Checks how CallDataHelper sums the durations of CALL_TABLE rows, by audio route and signal
 * bucket, over a period and for the last call.
 */
package si.beldara.emsapp.service.database.helpers;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import si.beldara.emsapp.service.database.DataProvider;
import si.beldara.emsapp.service.database.entities.CallDataAggregate;
import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class CallDataHelperTest {

	/**
	 * Writes one call sample with fixed network, location and version columns; phone is 1 only
	 * when neither speaker nor bluetooth is set, and the timestamp is now, so every row falls in
	 * the period asked for below.
	 */
	private static void sample(DataProvider db, int callId, String towerType, int signal, int bluetooth, int speaker, int duration) {
		ContentValues values = new ContentValues();
		values.put("call_id", callId);
		values.put("timestamp", System.currentTimeMillis());
		values.put("signal", signal);
		values.put("type", "incoming");
		values.put("network_type", "EDGE");
		values.put("tower_type", towerType);
		values.put("network_provider_mcc_mnc", "29340");
		values.put("isInCall", 1);
		values.put("speaker", speaker);
		values.put("bluetooth", bluetooth);
		values.put("phone", speaker == 0 && bluetooth == 0 ? 1 : 0);
		values.put("duration", duration);
		values.put("latitude", 0d);
		values.put("longitude", 0d);
		values.put("accuracy", 0f);
		values.put("app_version", "1.0");
		db.insertData(DataProvider.Table.CALL_TABLE, values);
	}

	@Test
	public void eachSampleLandsInOneRouteAndSignalBucket() throws Exception {
		DataProvider db = new DataProvider(Device.app());
		// The provider must be opened before the inserts, and it is closed at the end.
		db.open();
		// 2G thresholds are -81 and -71 dBm, other networks' -111 and -101
		sample(db, 1, "TYPE_2G", -85, 0, 0, 10);   // 2G, below -81: phone high
		sample(db, 1, "TYPE_2G", -81, 0, 0, 40);   // 2G, at -81: phone medium
		sample(db, 1, "TYPE_3G", -105, 1, 1, 20);  // bluetooth before speaker: headset medium
		sample(db, 2, "TYPE_4G", -85, 0, 1, 30);   // judged as 3G: speaker low
		sample(db, 2, "TYPE_3G", -112, 1, 0, 5);   // headset high

		// Every row counts: 10 + 40 + 20 + 30 + 5 = 105.
		CallDataAggregate period = new CallDataHelper().getAggregate(db, 7);
		assertEquals(105, period.getTotalTime());
		assertEquals(10, period.getPhoneHigh());
		assertEquals(40, period.getPhoneMedium());
		assertEquals(20, period.getHeadsetMedium());
		assertEquals(30, period.getSpeakerLow());
		assertEquals(5, period.getHeadsetHigh());

		// Call 2's rows, inserted last, give 30 + 5 = 35; none of them is on the phone route, so
		// phone high is 0.
		CallDataAggregate last = new CallDataHelper().getLastCallAggregate(db);
		assertEquals(35, last.getTotalTime());
		assertEquals(0, last.getPhoneHigh());
		db.close();
	}
}
