/*
 * Holds one process-wide instance, created lazily, that carries a city/VTM value map and a boolean
 * flag for other code to read and set.
 */
package app.location;

import java.util.HashMap;
import java.util.Map;

public class LocationStore {

    private static LocationStore instance;

    private Map<String, Object> values;

    private boolean flag;

    public static LocationStore getInstance() {
        if (instance == null) {
            synchronized (LocationStore.class) {
                if (instance == null) {
                    instance = new LocationStore();
                }
            }
        }
        return instance;
    }

    /**
     * Drops the shared instance, so the next getInstance builds a new one with no values and the
     * flag false.
     */
    public void clearInstance() {
        instance = null;
    }

    /**
     * Returns the stored values, or a fresh map with blank defaults that is not kept.
     */
    public Map<String, Object> getValues() {
        Map<String, Object> values = this.values;
        if (values == null) {
            values = new HashMap<>();
            values.put("city", " ");
            values.put("VTM", " ");
        }
        return values;
    }

    public boolean isFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    /**
     * Builds a new map on each call rather than editing the old one, so maps handed out earlier
     * keep their values.
     */
    public void setCityAndVtm(String city, String vtm) {
        values = new HashMap<>();
        values.put("city", city);
        values.put("VTM", vtm);
    }
}
