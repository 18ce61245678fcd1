package si.beldara.emsapp.service.database.helpers;

import android.content.ContentValues;
import android.database.SQLException;

import java.util.List;

import si.beldara.emsapp.service.database.DataProvider;
import si.beldara.emsapp.service.database.entities.Setting;

/**
 * Setting helper class for handling the access to the Settings database table.
 */
public class SettingHelper {

    /**
     * Get the setting entity for the specified key value.
     * @param key The setting key value.
     * @return Setting entity.
     */
    public static Setting get(DataProvider provider, String key) {
        // Stays null when the key is not found or any read step throws, including a missing
        // timestamp value.
        Setting setting = null;
        try {
            List<ContentValues> settings = provider.getSelectionRowRawData(DataProvider.Table.SETTING_TABLE,
                    new String[]{"key", "value", "timestamp"},
                    "key = ?",
                    new String[]{key});

            if(!settings.isEmpty()) {
                // If several rows share the key, only the first one returned is used.
                ContentValues values = settings.get(0);

                String keyStored = values.getAsString("key");
                String valueStored = values.getAsString("value");
                long timestamp = values.getAsLong("timestamp");

                setting = new Setting(keyStored, valueStored, timestamp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return setting;
    }

    /**
     * Insert a setting into the settings table.
     * @param setting Setting entity;
     */
    public static void insert(DataProvider provider, Setting setting) {
        // Insert setting entity into database.

        if (setting != null) {
            try {
                ContentValues values = new ContentValues();
                values.put("key", setting.getKey());
                values.put("value", setting.getValue());
                values.put("timestamp", setting.getTimestamp());

                provider.insertData(DataProvider.Table.SETTING_TABLE, values);

            } catch (SQLException e) {
                System.out.println(e);
            }
        }
    }

    /**
     * Update settings value.
     * @param setting Setting entity to be updated.
     * @return True if setting was updated successfully, otherwise false.
     */
    public static boolean update(DataProvider provider, Setting setting) {
        boolean updated = false;

        // Requires a non-null setting. Only an SQLException is caught and turned into false.
        try {
            ContentValues values = new ContentValues();
            values.put("key", setting.getKey());
            values.put("value", setting.getValue());
            values.put("timestamp", setting.getTimestamp());

            // Matches rows by key and writes the same key back. Nothing is inserted when no row
            // matches.
            updated = provider.updateData(DataProvider.Table.SETTING_TABLE, "key", setting.getKey(), values);

        } catch (SQLException e) {
            System.out.println(e);
        }

        return updated;
    }
}
