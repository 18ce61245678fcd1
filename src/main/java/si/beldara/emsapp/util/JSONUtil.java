/*
 * Turns cell, version, feed and call-aggregate objects into JSON text with fixed key names using
 * org.json, and parses text back into a JSONObject. Each serializer builds a fresh JSONArray or
 * JSONObject, puts one key per getter value and returns its toString().
 */
package si.beldara.emsapp.util;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import si.beldara.emsapp.service.database.entities.CallDataAggregate;
import si.beldara.emsapp.service.model.FeedItem;
import si.beldara.emsapp.service.modules.CellData;

public class JSONUtil {

    /**
     * Array order follows list order, and an empty list gives "[]". A null list is not checked, so
     * the loop throws NullPointerException.
     */
    public static String CellDataListToJSON(List<CellData> celldatalist) throws JSONException {
        JSONArray result = new JSONArray();

        for (CellData celldata : celldatalist) {
            JSONObject jsObject = new JSONObject();
            jsObject.put("CID", celldata.getCid());
            jsObject.put("LAC", celldata.getLac());
            jsObject.put("PSC", celldata.getPsc());
            jsObject.put("NetworkProvider", celldata.getNetworkProvider());
            jsObject.put("NetworkProviderMccMnc", celldata.getNetworkProviderMccMnc());
            jsObject.put("CountryMcc", celldata.getCountryMcc());
            jsObject.put("CountryMccNumeric", celldata.getCountryMCCNumeric());
            jsObject.put("NetworkMncNumeric", celldata.getNetworkMNCNumeric());
            jsObject.put("NetworkType", celldata.getNetworkType());
            // The key IsConnected takes its value from isActive().
            jsObject.put("IsConnected", celldata.isActive());
            jsObject.put("dBm", celldata.getdBm());

            result.put(jsObject);
        }

        return result.toString();
    }

    /**
     * Gives an object with two string keys. A null argument is left out, because org.json's put
     * drops a key whose value is null.
     */
    public static String ApicationVersionToJSON(String appVersion, String appDateOfBuild) throws JSONException {
        JSONObject result = new JSONObject();

        result.put("AppVersion", appVersion);
        result.put("AppDateOfBuild", appDateOfBuild);

        return result.toString();
    }

    /**
     * Unlike CellDataListToJSON, a null or empty list returns "[]" here instead of failing.
     */
    public static String RssItemListToJSON(List<FeedItem> feeds) throws JSONException {
        JSONArray result = new JSONArray();

        if (feeds != null && feeds.size() > 0) {
            for (FeedItem feed : feeds) {
                JSONObject jsObject = new JSONObject();
                // Any getter that returns null leaves its key out of that item's object, rather
                // than writing a JSON null.
                jsObject.put("Title", feed.getTitle());
                jsObject.put("Link", feed.getLink());
                jsObject.put("Description", feed.getDescription());
                jsObject.put("Content", feed.getContent());
                jsObject.put("PubDate", feed.getPubDate());

                result.put(jsObject);
            }
        }

        return result.toString();
    }

    /**
     * The ten duration fields become a single flat object, not an array. A null aggregate throws
     * NullPointerException.
     */
    public static String CallDataAggregateToJSON(CallDataAggregate aggregate) throws JSONException {
        JSONObject result = new JSONObject();

        result.put("TotalTime", aggregate.getTotalTime());
        result.put("PhoneLow", aggregate.getPhoneLow());
        result.put("PhoneMedium", aggregate.getPhoneMedium());
        result.put("PhoneHigh", aggregate.getPhoneHigh());
        result.put("HeadsetLow", aggregate.getHeadsetLow());
        result.put("HeadsetMedium", aggregate.getHeadsetMedium());
        result.put("HeadsetHigh", aggregate.getHeadsetHigh());
        result.put("SpeakerLow", aggregate.getSpeakerLow());
        result.put("SpeakerMedium", aggregate.getSpeakerMedium());
        result.put("SpeakerHigh", aggregate.getSpeakerHigh());

        return result.toString();
    }


    /**
     * Returns null when the source is not a JSON object or parsing throws, after printing the
     * stack trace, so callers must check for null.
     */
    public static JSONObject stringToJSON(String source) {
        JSONObject result = null;

        try {
            result = new JSONObject(source);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

}
