/*
 * Downloads an RSS feed on a background task and stores the items whose titles are not already
 * among the latest stored rows. It then trims the feed table back toward a row limit and posts a
 * notification counting the new items. listFeedItems reads the stored items back, newest
 * publication date first, up to the same limit. The limit set in the constructor bounds the read,
 * the duplicate check and the trim, and one database provider serves both the caller's read and
 * the background task. Read failures are printed, and the reader returns whatever it collected so
 * far.
 */
package si.beldara.emsapp.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import si.beldara.emsapp.MainActivity;
import si.beldara.emsapp.R;
import si.beldara.emsapp.service.database.DataProvider;
import si.beldara.emsapp.service.feed.FeedParser;
import si.beldara.emsapp.service.model.FeedItem;
import si.beldara.emsapp.util.Logger;
import si.beldara.emsapp.util.Utilities;

public class FeedComponent {

    public static final String MODULE_NAME = "Acme Measurement Service: " + FeedComponent.class.getSimpleName();
    /**
     * Fixed ID, so each new-items notification replaces the previous one instead of stacking.
     */
    private static final int NOTIFICATION_ID = 154788459;
    private final ConnectivityManager connectivityManager;
    /**
     * Maximum number of rows read back, checked for duplicates and kept after trimming.
     */
    private int limit;
    private Context context;
    private DataProvider dbProvider;

    public FeedComponent(Context context, DataProvider dbProvider, int limit) {
        this.context = context;
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.dbProvider = dbProvider;
        this.limit = limit;
    }

    /**
     * Returns at once. The download, inserts and trim run on AsyncTask's background thread, and
     * the notification is posted afterwards on the main thread.
     */
    public void updateFeeds() {
        new UpdateFeedTask().execute("");
    }

    public List<FeedItem> listFeedItems() {
        return listDb(this.dbProvider, limit);
    }

    /**
     * Maps title to _id over the newest limit rows by _id. Rows arrive highest _id first and the
     * first occurrence is kept, so a title stored twice maps to its newest row. The map's size
     * counts distinct titles and is at most limit.
     */
    private HashMap<String, Integer> readDbIds(DataProvider dbProvider, int limit) {
        HashMap<String, Integer> titles = new HashMap<String, Integer>();
        try {
            List<ContentValues> results = dbProvider.getRawData(DataProvider.Table.FEED_ITEM_TABLE, new String[]{"_id", "title"}, "_id DESC", limit);
            for (ContentValues result : results) {
                int id = result.getAsInteger("_id");
                String title = result.getAsString("title");

                if (!titles.containsKey(title)) {
                    titles.put(title, id);
                }
            }

            return titles;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return titles;
    }

    private List<FeedItem> listDb(DataProvider dbProvider, int limit) {
        List<FeedItem> feedItems = new ArrayList<FeedItem>();
        try {
            // Ordered by publication date, not by _id, so this order can differ from the insertion
            // order readDbIds relies on.
            List<ContentValues> results = dbProvider.getRawData(DataProvider.Table.FEED_ITEM_TABLE, new String[]{"_id", "title", "link", "description", "content", "pubDate"}, "pubDate DESC", limit);
            for (ContentValues result : results) {
                int id = result.getAsInteger("_id");
                String title = result.getAsString("title");
                String link = result.getAsString("link");
                String description = result.getAsString("description");
                String content = result.getAsString("content");
                // pubDate holds epoch milliseconds, as insert() stores them via getTime().
                long pubDate = result.getAsLong("pubDate");

                FeedItem item = new FeedItem();
                item.setId(id);
                item.setTitle(title);
                item.setLink(link);
                item.setDescription(description);
                item.setContent(content);
                item.setPubDate(new Date(pubDate));
                feedItems.add(item);
            }

            return feedItems;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return feedItems;
    }

    /**
     * Returns null when the server check fails or the URL is malformed, which doInBackground
     * treats as nothing to store. A list from the parser is passed on as is.
     */
    private List<FeedItem> downloadRss() {
        FeedParser parser = null;
        List<FeedItem> items = null;
        try {
            URL rssUrl = new URL(SettingsComponent.FEED_URL);

            boolean serverOK = Utilities.isRemoteServerReachable(false, this.connectivityManager, rssUrl.getHost());

            if (serverOK) {
                parser = new FeedParser(SettingsComponent.FEED_URL);
                items = parser.parse();
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return items;
    }

    /**
     * A null item is ignored. An SQLException is printed and the item is dropped. Returns whether
     * the item was stored, which the caller counts as new.
     */
    private boolean insert(DataProvider provider, FeedItem item) {
        if (item != null) {
            try {
                ContentValues values = new ContentValues();
                values.put("title", item.getTitle());
                values.put("link", item.getLink());
                values.put("description", item.getDescription());
                values.put("content", item.getContent());
                // An item without a date throws a NullPointerException here. That is not an
                // SQLException, so it reaches doInBackground's catch and ends the rest of the
                // update.
                values.put("pubDate", item.getPubDate().getTime());
                provider.insertData(DataProvider.Table.FEED_ITEM_TABLE, values);
                return true;
            } catch (SQLException e) {
                System.out.println(e);
            }
        }
        return false;
    }

    class UpdateFeedTask extends AsyncTask<String, Void, String> {

        /**
         * Written in doInBackground and read in onPostExecute. AsyncTask runs the two in that
         * order, so the count seen is final.
         */
        private int newFeedsNumber;

        public UpdateFeedTask() {

        }

        @Override
        protected void onPostExecute(String result) {
            // Also runs after doInBackground caught an exception, so items inserted before the
            // failure are still announced. The returned message is not used.
            if (this.newFeedsNumber > 0) {
                notifyNewFeeds();
            }
        }

        private void notifyNewFeeds() {
            NotificationManager notificationMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationMgr == null) {
                Logger.warn(MODULE_NAME, "Notification manager is not present on device");
            } else {

                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

                // The text is the localized message followed by a space and the count.
                builder.setContentTitle(context.getText(R.string.notification_title_new_feeds)).setContentText(context.getText(R.string.notification_text_new_feeds) + " " + this.newFeedsNumber).setAutoCancel(true);

                builder.setSmallIcon(R.drawable.feeds);

                Intent intent = new Intent(context, MainActivity.class);
                // Tapping opens MainActivity, and setAutoCancel removes the notification on tap.
                PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);

                builder.setContentIntent(pIntent);

                notificationMgr.notify(NOTIFICATION_ID, builder.build());
            }
        }

        @Override
        protected String doInBackground(String... urls) {
            try {
                List<FeedItem> newFeeds = downloadRss();

                this.newFeedsNumber = 0;
                if (newFeeds != null) {
                    HashMap<String, Integer> oldFeedsMatrix = readDbIds(dbProvider, limit);

                    // The feed lists its newest item first. Stored oldest first, the items' _id
                    // order follows their age, and the trim below removes the oldest ones.
                    Collections.reverse(newFeeds);
                    for (FeedItem newFeedItem : newFeeds) {
                        // Duplicates are detected by title alone and only against the newest limit
                        // rows. An item whose title appears only in older rows is inserted again.
                        if (!oldFeedsMatrix.containsKey(newFeedItem.getTitle())) {
                            if (insert(dbProvider, newFeedItem)) {
                                this.newFeedsNumber++;
                            }
                        }
                    }

                    // Example: limit 20, 18 distinct stored titles and 5 new inserts make 23, so
                    // deleteOldData is asked for 3 rows. Nothing is deleted when no item was
                    // inserted, even if the table already holds more than limit.
                    if (oldFeedsMatrix.size() + this.newFeedsNumber > limit) {

                        if (this.newFeedsNumber > 0) {
                            int number = (oldFeedsMatrix.size() + this.newFeedsNumber) - limit;
                            dbProvider.deleteOldData(DataProvider.Table.FEED_ITEM_TABLE, number);
                        }
                    }
                }
                // The empty string signals success; otherwise the exception's message is returned.
                return "";
            } catch (Exception e) {
                return e.getMessage();
            }
        }

    }
}
