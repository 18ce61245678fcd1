/*
 * Downloads an RSS-style XML feed from one URL and turns its item elements into FeedItem objects.
 * The constructor checks the URL once. getInputStream opens a connection with short timeouts.
 * parse walks the pull-parser events, fills one current item at a time, and adds it to the list
 * when the item's closing tag arrives. Child tags are read only while an item is open, so
 * channel-level title or link elements are ignored. Parsing stops after ten items.
 */
package si.beldara.emsapp.service.feed;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;
import org.xmlpull.v1.XmlPullParser;

import si.beldara.emsapp.service.model.FeedItem;

public class FeedParser {

	public static final String LOG_TAG = "Inis Feed Parser";
	/**
	 * This is the only pattern tried for pubDate values; a date in any other layout falls back to
	 * the current time.
	 */
	private static final String[] dateFormats = {"EEE, dd MMM yyyy HH:mm:ss zzz"};
	
	/**
	 * Parsed once in the constructor, so a malformed string fails at construction as a
	 * RuntimeException rather than when the feed is fetched.
	 */
	final URL feedUrl;
	/**
	 * Caps the items parse returns; the check runs after each add, so the list never grows past
	 * this count.
	 */
	private static final int maxNewsNumber = 10;

	public FeedParser(String feedUrl){
		try {
			this.feedUrl = new URL(feedUrl);
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
		Log.d(FeedParser.LOG_TAG,"DailyDealsXmlPullFeedParser instantiated for URL:" + feedUrl);
	}

	/**
	 * Connect timeout is 3 s and read timeout 5 s. Any IOException, including a timeout, is
	 * rethrown unchecked. parse catches it and returns null, because no document was ever started.
	 */
	protected InputStream getInputStream() {
		try {
			URLConnection conn = feedUrl.openConnection();
	        conn.setConnectTimeout(3000);
	        conn.setReadTimeout(5000);
			return conn.getInputStream();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}


	final static String ITEM = "item";
	final static String TITLE = "title";
	final static String LINK = "link";
	final static String DESCRIPTION = "description";
	/**
	 * Matched against the bare tag name, so any element named "encoded" inside an item fills the
	 * content.
	 */
	final static String CONTENT_ENCODED = "encoded";
	final static String CATEGORY = "category";
	final static String PUB_DATE = "pubDate";

	/**
	 * Returns null when the stream cannot be opened or parsing fails before START_DOCUMENT, and a
	 * partial list when an error hits midway, so callers cannot rely on a non-null result.
	 */
	public List<FeedItem> parse() {
		FeedItem currentItem = null;
		List<FeedItem> items = null;
		int eventType;
		XmlPullParser parser = Xml.newPullParser();
		InputStream in = null;
		try {
			// auto-detect the encoding from the stream
			in = this.getInputStream();
			parser.setInput(in, null);
			eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT){
				String name = null;
				switch (eventType){
					case XmlPullParser.START_DOCUMENT:
						// START_DOCUMENT is the first event, so the list exists before any END_TAG
						// adds to it.
						items = new ArrayList<FeedItem>();
						break;
					case XmlPullParser.START_TAG:
						name = parser.getName();
						if (name.equalsIgnoreCase(ITEM)){
							currentItem = new FeedItem();
						} else if (name.equalsIgnoreCase(TITLE) && currentItem != null) {
							// nextText consumes up to the matching end tag, so the END_TAG case
							// only ever sees item closings, never field closings.
							final String title = parser.nextText();
							currentItem.setTitle(title);
						} else if (name.equalsIgnoreCase(LINK) && currentItem != null) {
							final String link = parser.nextText();
							currentItem.setLink(link);
						} else if (name.equalsIgnoreCase(DESCRIPTION) && currentItem != null) {
							final String description = parser.nextText();
							currentItem.setDescription(description);
						} else if (name.equalsIgnoreCase(CONTENT_ENCODED) && currentItem != null) {
							final String content = parser.nextText();
							currentItem.setContent(content);
						} else if (name.equalsIgnoreCase(CATEGORY) && currentItem != null) {
							String category = parser.nextText();
							// The first category goes to category1 and each later one overwrites
							// category2, so with three categories the third one wins.
							if(currentItem.getCategory1() == null){
								currentItem.setCategory1(category);
							} else{
								currentItem.setCategory2(category);
							}
						} else if (name.equalsIgnoreCase(PUB_DATE) && currentItem != null) {
							String pubDateString = parser.nextText();
							// This default is kept when the string does not match dateFormats, so
							// a bad date shows as the time of parsing instead of null.
							Date pubDate = new Date();
							try {
								pubDate = DateUtils.parseDate(pubDateString,dateFormats);
							} catch (DateParseException ex) {
								Log.d(FeedParser.LOG_TAG, " FeedParser.parse(): " + ex.getMessage());
							}
							currentItem.setPubDate(pubDate);
						}
						break;
					case XmlPullParser.END_TAG:
						name = parser.getName();
						if (name != null && name.equalsIgnoreCase(ITEM) && currentItem != null){
							items.add(currentItem);
							// The tenth item triggers the early return. Otherwise the item is
							// cleared, so stray fields between items are skipped.
							if(items.size() >= FeedParser.maxNewsNumber){
								return items;
							}else{
							   currentItem = null;
						   }
						}
						break;
				}
				eventType = parser.next();
			}
		} catch (Exception ex) {
			Log.e(FeedParser.LOG_TAG, " FeedParser.parse(): " + ex);
		} finally {
			// also after the tenth item's early return
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		return items;
	}

}
