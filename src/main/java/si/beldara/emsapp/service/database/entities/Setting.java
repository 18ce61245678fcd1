/*
 * Carries one stored setting between the database and its callers: a fixed key, plus a text value
 * and timestamp that can both be replaced.
 */
package si.beldara.emsapp.service.database.entities;

/**
 * One row of the Setting table: a setting's key, its value as text and the time it was set.
 */
public class Setting {

    /**
     * Final: the key names the row, so an update changes only the value and the timestamp.
     */
    private final String key;
    private String value;
    private long timestamp;

    public Setting(String key, String value, long timestamp) {
        this.key = key;
        this.value = value;
        this.timestamp = timestamp;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
