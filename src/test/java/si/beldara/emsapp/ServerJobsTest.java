/*
 * Checks the service's exchanges with a server: settings packs that are downloaded, applied,
 * stored and confirmed, the RSS feed that is stored and notified, and measurements that are
 * uploaded. startServer writes the served files into a temporary folder, and a StandInServer
 * serves that folder while recording confirmations and uploads. The tests rewrite those files,
 * build an App, and poll with waitUntil while the service works on its own threads. stopAll
 * destroys the service, stops the server and restores the statics that settings may have changed.
 */
package si.beldara.emsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import si.beldara.emsapp.service.SettingsComponent;
import si.beldara.emsapp.service.database.DataProvider;
import si.beldara.emsapp.service.database.helpers.CallDataHelper;
import si.beldara.emsapp.service.database.helpers.SettingHelper;
import standin.Device;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

	private Path folder;
	private StandInServer server;
	private App app;

	@Before
	public void startServer() throws Exception {
		folder = Files.createTempDirectory("stand-in");
		// By default an empty pack 1, so tests that do not concern settings get no settings
		// changes.
		serveSettings("1");
		Files.copy(java.nio.file.Paths.get("stubs/feed.xml"), folder.resolve("feed.xml"));
		server = new StandInServer(folder);
	}

	@After
	public void stopAll() {
		if (app != null) {
			app.stop();
		}
		server.stop();
		SettingsComponent.LOCATIONUPDATE_LOCATION_GAP = 30;
		SettingsComponent.PHONECALL_HIGH_SIGNAL_LEVEL_2G_DBM = -90 + 9;
		SettingsComponent.UPLOAD_RATE_MINUTES = 20;
		SettingsComponent.BACKGROUND_RSS_UPDATE_DELAY_MS = 10 * 1000;
	}

	/** The settings file: a pack and its settings, each "KEY=value@timestamp". */
	private void serveSettings(String pack, String... settings) throws Exception {
		JSONArray list = new JSONArray();
		for (String setting : settings) {
			// Splits on = and @: "LOCATIONUPDATE_LOCATION_GAP=45@1" gives the key, the value "45"
			// and the timestamp 1; a minus sign, as in -85, stays in the value.
			String[] parts = setting.split("[=@]");
			list.put(new JSONObject().put("key", parts[0]).put("value", parts[1]).put("timestamp", Long.parseLong(parts[2])));
		}
		Files.write(folder.resolve("settings.json"), new JSONObject().put("settingpack", pack).put("settings", list)
				.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void waitUntil(String what, long millis, Callable<Boolean> condition) throws Exception {
		// The condition is tried before the deadline, so a condition that is already true never
		// fails; between tries Device.idle runs so that posted work can go on.
		for (long end = System.currentTimeMillis() + millis; !condition.call();) {
			assertTrue("waited for " + what, System.currentTimeMillis() < end);
			Thread.sleep(100);
			Device.idle();
		}
	}

	private void syncedWith(final String pack) throws Exception {
		app = new App();
		// The server records a confirmation as the installation UUID, a slash and the pack.
		final String confirmation = new JSONObject(app.ok("UserDevice")).getString("installation_uuid") + "/" + pack;
		waitUntil("the confirmation", 10000, () -> server.getConfirmations().contains(confirmation));
	}

	@Test
	public void settingsAreDownloadedStoredAppliedAndConfirmed() throws Exception {
		serveSettings("7", "LOCATIONUPDATE_LOCATION_GAP=45@1", "PHONECALL_HIGH_SIGNAL_LEVEL_2G_DBM=-85@1");
		syncedWith("7");
		// The values are applied to the static fields as well as stored in the table.
		assertEquals(45f, SettingsComponent.LOCATIONUPDATE_LOCATION_GAP, 0f);
		assertEquals(-85, SettingsComponent.PHONECALL_HIGH_SIGNAL_LEVEL_2G_DBM);
		assertTrue(app.ok("ShowSettings").contains("{\"key\":\"LOCATIONUPDATE_LOCATION_GAP\",\"value\":\"45\",\"timestamp\":1}"));
		app.stop();

		// a value whose timestamp is unchanged is not stored again; a new timestamp is
		serveSettings("8", "LOCATIONUPDATE_LOCATION_GAP=60@1", "PHONECALL_HIGH_SIGNAL_LEVEL_2G_DBM=-95@2");
		syncedWith("8");
		DataProvider db = App.database();
		// Pack 8 sent 60 with the old timestamp 1, so 45 stays; -95 came with timestamp 2 and
		// replaced -85.
		assertEquals("45", SettingHelper.get(db, "LOCATIONUPDATE_LOCATION_GAP").getValue());
		assertEquals("-95", SettingHelper.get(db, "PHONECALL_HIGH_SIGNAL_LEVEL_2G_DBM").getValue());
		db.close();
	}

	@Test
	public void anEmptyListReloadsTheStoredSettings() throws Exception {
		serveSettings("7", "PHONECALL_HIGH_SIGNAL_LEVEL_2G_DBM=-85@1");
		syncedWith("7");
		app.stop();

		// Zeroed so that only a reload from the database can bring -85 back.
		SettingsComponent.PHONECALL_HIGH_SIGNAL_LEVEL_2G_DBM = 0;
		serveSettings("8");
		app = new App();
		waitUntil("the stored setting", 10000, () -> SettingsComponent.PHONECALL_HIGH_SIGNAL_LEVEL_2G_DBM == -85);
		// Only pack 7 was confirmed; the empty pack 8 was not.
		assertEquals(1, server.getConfirmations().size());
	}

	@Test
	public void anUnknownKeyIsStoredAndTheRestAppliedAndConfirmed() throws Exception {
		serveSettings("9", "NO_SUCH_SETTING=1@1", "LOCATIONUPDATE_LOCATION_GAP=70@1");
		syncedWith("9");
		// The unknown key is kept in the table although no field takes its value.
		assertTrue(app.ok("ShowSettings").contains("NO_SUCH_SETTING"));
		assertEquals(70f, SettingsComponent.LOCATIONUPDATE_LOCATION_GAP, 0f);
	}

	@Test
	public void anUnreachableServerChangesNothing() throws Exception {
		server.stop();
		app = new App();
		// After two seconds with no server, the settings table is still empty.
		Thread.sleep(2000);
		Device.idle();
		assertEquals("[]", app.ok("ShowSettings"));
		server = new StandInServer(folder);
	}

	@Test
	public void newFeedItemsAreStoredTrimmedAndNotified() throws Exception {
		DataProvider db = App.database();
		// Ten stored items with pubDates of 1000 to 10000 ms; the tenth has a title that the
		// served feed also carries.
		for (int i = 1; i <= 10; i++) {
			ContentValues item = new ContentValues();
			item.put("title", i == 10 ? "Exposure during calls" : "Old item " + i);
			item.put("link", "http://feed.example/old/" + i);
			item.put("description", "old");
			item.put("content", "old");
			item.put("pubDate", 1000L * i);
			db.insertData(DataProvider.Table.FEED_ITEM_TABLE, item);
		}

		app = new App();
		NotificationManager notifications = (NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The wait allows BACKGROUND_RSS_UPDATE_DELAY_MS plus 10 s before it fails.
		waitUntil("the feed", SettingsComponent.BACKGROUND_RSS_UPDATE_DELAY_MS + 10000,
				() -> shadowOf(notifications).size() > 0);

		// one of the two items is stored already, so one is new, and the oldest row makes room
		assertEquals(10, db.getRowCount(DataProvider.Table.FEED_ITEM_TABLE));
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("New items: 1", shadowOf(notification).getContentText().toString());
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
		JSONArray rss = new JSONArray(app.ok("ShowRss"));
		assertEquals("Measurements near base stations", rss.getJSONObject(0).getString("Title"));
		// Old item 1 has the oldest pubDate and is the one removed; the quote ends the match at
		// the end of the title.
		assertFalse(rss.toString().contains("Old item 1\""));
		db.close();
	}

	@Test
	public void aNewItemAtTheTopOfAFullFeedTrimsTheOldestStoredItem() throws Exception {
		// Shortened so the first read of the feed comes after 100 ms.
		SettingsComponent.BACKGROUND_RSS_UPDATE_DELAY_MS = 100;
		serveFeed(10, 10);
		app = new App();
		NotificationManager notifications = (NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE);
		waitUntil("the feed", 10000, () -> shadowOf(notifications).size() > 0);
		app.stop();
		// Cleared so that the second wait sees only the notification of the second run.
		notifications.cancelAll();

		// the feed now starts with item 11, and the parser reads its first ten
		serveFeed(11, 11);
		app = new App();
		waitUntil("the new item", 10000, () -> shadowOf(notifications).size() > 0);
		// Worked: the first run stored items 10 to 1; the second reads items 11 down to 2, stores
		// 11 as new and, to stay at ten, drops item 1, the oldest. The quote keeps "Item 1" from
		// matching Item 10 or Item 11.
		String rss = app.ok("ShowRss");
		assertTrue(rss, rss.contains("Item 10\""));
		assertFalse(rss, rss.contains("Item 1\""));
	}

	/** A feed of count items, newest first from item newest; item i was published on day i. */
	private void serveFeed(int newest, int count) throws Exception {
		// Locale.US keeps the day and month names in English, as pubDate text needs.
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		StringBuilder feed = new StringBuilder("<rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\"><channel>");
		for (int i = newest; i > newest - count; i--) {
			feed.append("<item><title>Item ").append(i).append("</title><link>https://feed.example/news/").append(i)
					.append("</link><description>News</description><content:encoded>News</content:encoded><pubDate>")
					.append(format.format(new Date(86400000L * i))).append("</pubDate></item>");
		}
		Files.write(folder.resolve("feed.xml"), feed.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void uploadWaitsForANetworkKeepsRefusedDataAndSendsItAll() throws Exception {
		// Sets uploads to run every minute, through a settings pack applied before the App that
		// uploads is built.
		serveSettings("5", "UPLOAD_RATE_MINUTES=1@1");
		syncedWith("5");
		app.stop();

		// the module's first run comes 2 minutes after start, with no network
		app = new App();
		// Wi-Fi is off when the first run comes, so the module logs that it is setting up a
		// broadcast receiver to wait for a network.
		Device.wifi(false);
		Device.fix(LocationManager.GPS_PROVIDER, 46.0569, 14.5058, 5f);
		App.incomingCall(1100);
		waitUntil("the first run", 150000, () -> app.ok("Log").contains("setting up broadcast receiver"));

		server.setUploadStatus(500);
		Device.wifi(true);
		// The connectivity broadcast starts the upload at once, and the server refuses it with
		// 500.
		Device.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitUntil("the refused upload", 10000, () -> app.ok("Log").contains("Response code 500"));
		// Refused data stays: the device still counts as new, and its signal record is still
		// there.
		assertTrue(new JSONObject(app.ok("UserDevice")).getBoolean("new_installation"));
		assertEquals(1, new JSONObject(app.ok("DisplayTowers")).getInt("recordsSignal"));

		// the connection restored the schedule: the next run sends it all
		server.setUploadStatus(200);
		// Waits up to 150 s for the next scheduled run, which the server now accepts.
		waitUntil("the upload", 150000, () -> new JSONObject(app.ok("DisplayTowers")).getInt("recordsSignal") == 0);
		List<String> features = server.getUploads("upload_phone_features");
		assertEquals(1, features.size());
		assertTrue(new JSONObject(features.get(0)).getBoolean("new_installation"));
		assertFalse(new JSONObject(app.ok("UserDevice")).getBoolean("new_installation"));
		JSONObject measurements = new JSONObject(server.getUploads("upload_phone_measurements_new").get(0));
		assertEquals("1234", measurements.getJSONArray("signalstrengthdata").getJSONObject(0).getString("tower_id"));
		waitUntil("the calls", 10000, () -> server.getUploads("upload_phone_call_measurements").size() == 1);
		DataProvider db = App.database();
		// Calls are uploaded on their own; once sent they are marked, so none is left for upload.
		waitUntil("the calls marked", 10000, () -> !new CallDataHelper().hasDataForUpload(db));
		db.close();
	}
}
