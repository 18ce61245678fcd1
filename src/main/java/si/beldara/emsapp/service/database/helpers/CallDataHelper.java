/*
 * Reads call measurement rows through DataProvider and sums their durations into a
 * CallDataAggregate, split by audio route and signal band. getLastCallAggregate takes the rows of
 * the most recent call id found by getLastCallId. getAggregate takes the rows timestamped since
 * midnight a given number of days back. Both pass their rows to calculateDataAggregate.
 * setUploaded and hasDataForUpload manage the upload column, whose default of 0 marks a row as
 * still pending.
 */
package si.beldara.emsapp.service.database.helpers;

import android.content.ContentValues;

import java.util.Calendar;
import java.util.List;

import org.json.JSONException;

import si.beldara.emsapp.service.SettingsComponent;
import si.beldara.emsapp.service.database.DataProvider;
import si.beldara.emsapp.service.database.UserExposureTable;
import si.beldara.emsapp.service.database.entities.CallDataAggregate;
import si.beldara.emsapp.service.modules.CellData;

/**
 * Helper for access to call data database table
 */
public class CallDataHelper {

    /**
     * Aggregate call data and determine categories
     * @param dbProvider Database access provider
     * @return instance of data aggregate
     * @throws JSONException
     */
    public CallDataAggregate getLastCallAggregate(DataProvider dbProvider) throws JSONException {
        CallDataAggregate aggregate = new CallDataAggregate();

        // get last call id
        int call_id = getLastCallId(dbProvider);

        // get all data for last call
        if (call_id > 0) {
            // The call id is bound as a string argument to the call_id filter; only the six
            // columns used for bucketing are fetched.
            List<ContentValues> data = dbProvider.getSelectionRowRawData(DataProvider.Table.CALL_TABLE
                    , new String[]{UserExposureTable.COLUMN_SIGNAL_STRENGTH,
                            UserExposureTable.COLUMN_TOWER_TYPE,
                            UserExposureTable.COLUMN_SPEAKER,
                            UserExposureTable.COLUMN_BLUETOOTH,
                            UserExposureTable.COLUMN_PHONE,
                            UserExposureTable.COLUMN_DURATION}
                    , UserExposureTable.COLUMN_CALL_ID + " = ?"
                    , new String[]{call_id + ""});

            // Reached only for a positive id; when getLastCallId returns 0 because the table is
            // empty, the all-zero aggregate created above is returned instead.
            aggregate = calculateDataAggregate(data);
        }

        return aggregate;
    }

    /**
     * Aggregate call data and determine categories
     * @param dbProvider Database access provider
     * @param lastDays Number of last days to include in query
     * @return instance of data aggregate for given time interval
     * @throws JSONException
     */
    public CallDataAggregate getAggregate(DataProvider dbProvider, int lastDays) throws JSONException {
        CallDataAggregate aggregate = new CallDataAggregate();

        // determine timestamp at start of the day lastDays ago
        Calendar calendar = Calendar.getInstance();
        // Subtracting the days and then zeroing the time gives midnight at the start of that day:
        // lastDays 0 means since today's midnight, and lastDays 7 covers today plus the seven
        // preceding calendar days.
        calendar.add(Calendar.DAY_OF_YEAR, -lastDays);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // The cutoff is in epoch milliseconds, so it only matches correctly against rows whose
        // timestamp column uses the same unit.
        long week_time = calendar.getTime().getTime();
        String week_time_str = week_time + "";

        // get all call data since that timestamp
        List<ContentValues> data = dbProvider.getSelectionRowRawData(DataProvider.Table.CALL_TABLE
                , new String[]{UserExposureTable.COLUMN_SIGNAL_STRENGTH,
                        UserExposureTable.COLUMN_TOWER_TYPE,
                        UserExposureTable.COLUMN_SPEAKER,
                        UserExposureTable.COLUMN_BLUETOOTH,
                        UserExposureTable.COLUMN_PHONE,
                        UserExposureTable.COLUMN_DURATION}
                , UserExposureTable.COLUMN_TIMESTAMP + " >= ?"
                , new String[]{week_time_str});

        aggregate = calculateDataAggregate(data);

        return aggregate;
    }

    private CallDataAggregate calculateDataAggregate(List<ContentValues> data) {

        CallDataAggregate aggregate = new CallDataAggregate();

        // aggregate data by dBm
        int total_call_time = 0;

        int phone_call_low = 0;
        int phone_call_medium = 0;
        int phone_call_high = 0;

        int headset_call_low = 0;
        int headset_call_medium = 0;
        int headset_call_high = 0;

        int speaker_call_low = 0;
        int speaker_call_medium = 0;
        int speaker_call_high = 0;

        // An empty list skips the loop, so all ten values in the result are set to 0.
        if (!data.isEmpty()) {
            for (ContentValues row : data) {

                // determine if it was 2g or another network
                String towerType = row.getAsString(UserExposureTable.COLUMN_TOWER_TYPE);
                // Any tower type other than the 2G name, including an empty string, is judged
                // against the 3G thresholds.
                boolean isNetwork2g = !towerType.isEmpty() && towerType.equalsIgnoreCase(CellData.TowerType.TYPE_2G.toString());

                // Each row's duration is added to the total and to exactly one route/band bucket
                // below, so the nine buckets always sum to the total.
                int call_time = row.getAsInteger(UserExposureTable.COLUMN_DURATION);

                total_call_time = total_call_time + call_time;

                int signal = row.getAsInteger(UserExposureTable.COLUMN_SIGNAL_STRENGTH);

                // signal strength categories
                boolean phone_signalHigh = false;
                boolean phone_signalMedium = false;
                if (isNetwork2g) {
                    // using 2G
                    phone_signalHigh = signal < SettingsComponent.PHONECALL_HIGH_SIGNAL_LEVEL_2G_DBM;
                    // Bands are split by the signal value. A reading below the high threshold
                    // counts as high. A reading from the high threshold up to just below the
                    // medium threshold counts as medium. Anything at or above the medium threshold
                    // falls into low.
                    phone_signalMedium = SettingsComponent.PHONECALL_HIGH_SIGNAL_LEVEL_2G_DBM <= signal && signal < SettingsComponent.PHONECALL_MEDIUM_SIGNAL_LEVEL_2G_DBM;
                } else {
                    // using 3G
                    phone_signalHigh = signal < SettingsComponent.PHONECALL_HIGH_SIGNAL_LEVEL_3G_DBM;
                    phone_signalMedium = SettingsComponent.PHONECALL_HIGH_SIGNAL_LEVEL_3G_DBM <= signal && signal < SettingsComponent.PHONECALL_MEDIUM_SIGNAL_LEVEL_3G_DBM;
                }

                // exposure route categories
                boolean isBluetooth = row.getAsInteger(UserExposureTable.COLUMN_BLUETOOTH) != 0;
                boolean isSpeaker = row.getAsInteger(UserExposureTable.COLUMN_SPEAKER) != 0;


                // Bluetooth takes precedence over speaker, so a row flagged for both adds its
                // duration to the headset buckets. For example, rows of 30 (bluetooth and speaker)
                // and 20 (speaker only), both in the high band, give total 50, headsetHigh 30 and
                // speakerHigh 20.
                if (isBluetooth) {
                    // headset call
                    if (phone_signalHigh) {
                        headset_call_high = headset_call_high + call_time;
                    } else if (phone_signalMedium) {
                        headset_call_medium = headset_call_medium + call_time;
                    } else {
                        headset_call_low = headset_call_low + call_time;
                    }
                } else if (isSpeaker) {
                    // speaker call
                    if (phone_signalHigh) {
                        speaker_call_high = speaker_call_high + call_time;
                    } else if (phone_signalMedium) {
                        speaker_call_medium = speaker_call_medium + call_time;
                    } else {
                        speaker_call_low = speaker_call_low + call_time;
                    }
                } else {
                    // phone call

                    if (phone_signalHigh) {
                        phone_call_high = phone_call_high + call_time;
                    } else if (phone_signalMedium) {
                        phone_call_medium = phone_call_medium + call_time;
                    } else {
                        phone_call_low = phone_call_low + call_time;
                    }
                }
            }
        }

        aggregate.setTotalTime(total_call_time);

        aggregate.setPhoneLow(phone_call_low);
        aggregate.setPhoneMedium(phone_call_medium);
        aggregate.setPhoneHigh(phone_call_high);

        aggregate.setSpeakerLow(speaker_call_low);
        aggregate.setSpeakerMedium(speaker_call_medium);
        aggregate.setSpeakerHigh(speaker_call_high);

        aggregate.setHeadsetLow(headset_call_low);
        aggregate.setHeadsetMedium(headset_call_medium);
        aggregate.setHeadsetHigh(headset_call_high);

        return aggregate;
    }

    /**
     * Get last call Id from database
     * @return last call id
     */
    public int getLastCallId(DataProvider dbProvider) {
        // 0 is returned when no row exists, and callers treat that as meaning there is no call.
        int id = 0;
        // get last call id
        ContentValues lastCallId = dbProvider.getLastRowRawData(DataProvider.Table.CALL_TABLE, UserExposureTable.COLUMN_CALL_ID);

        // Covers both an empty table and a provider that returns null or an empty ContentValues.
        if (lastCallId != null && lastCallId.size() > 0) {
            id = lastCallId.getAsInteger(UserExposureTable.COLUMN_CALL_ID);
        }
        return id;
    }

    /**
     * Set data as uploaded
     * @param ids Id records to update
     */
    public void setUploaded(DataProvider dbProvider, long[] ids) {

        ContentValues values = new ContentValues();
        // 1 marks a row as uploaded; hasDataForUpload looks for rows still at 0.
        values.put(UserExposureTable.COLUMN_UPLOAD, 1);

        for (long id : ids) {
            // One update is issued per id; an empty array changes nothing.
            dbProvider.updateData(DataProvider.Table.CALL_TABLE, id, values);
        }
    }

    /**
     * Check if call data is available for upload
     * @return true if data exists for upload
     */
    public boolean hasDataForUpload(DataProvider dbProvider) {
        // True as soon as any call row still has upload equal to 0, which includes every row
        // inserted without an explicit upload value.
        return dbProvider.isRowExists(DataProvider.Table.CALL_TABLE, UserExposureTable.COLUMN_UPLOAD, "0");
    }
}
