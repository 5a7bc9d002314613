/*
 * Wraps a parsed JSON object with a timestamp and reads typed fields without throwing. Each getter
 * catches the null and Gson errors from a missing or mistyped key and returns a default: false, 0,
 * null, or an empty or partial list. getWorkStatus builds on getInt to map the code to WorkStatus.
 */
package json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.ArrayList;

import validation.ValidationStatus;

public class JsonDataObject extends ValidationStatus {

    public enum WorkStatus {

        Unknown(-1),
        Ok(0),
        TemorarilyUnavailable(1),
        ServiceClosed(2),
        ServiceClosedForNonpayment(3),
        ServiceAbandonedApplication(4),
        Count(5);

        private final int code;

        WorkStatus(int index) {
            this.code = index;
        }

        /**
         * Linear search over all constants. A code with no match, such as 7, yields Ok, and code 5
         * yields Count.
         */
        public static WorkStatus fromCode(int code) {
            for (WorkStatus v : values()) {
                if (code == v.code) {
                    return v;
                }
            }
            return Ok;
        }

    }

    private JsonObject data;
    private long timestamp;

    public JsonDataObject(long timestamp, JsonObject data) {
        this.timestamp = timestamp;
        this.data = data;
    }

    /**
     * A missing key makes data.get return null, and the caught NullPointerException becomes false,
     * as does a JSON null value.
     */
    public boolean getBoolean(String key) {
        try {
            return data.get(key).getAsBoolean();
        } catch (NullPointerException | JsonParseException | IllegalStateException | UnsupportedOperationException ex) {
            return false;
        }
    }

    public double getDouble(String key) {
        try {
            return data.get(key).getAsDouble();
        } catch (NullPointerException | JsonParseException | IllegalStateException | NumberFormatException | UnsupportedOperationException ex) {
            return 0.0;
        }
    }

    /**
     * Numeric strings such as "42" parse to 42. "4.5" or "abc" raise NumberFormatException and
     * give 0, which is also what a missing key returns.
     */
    public int getInt(String key) {
        try {
            return data.get(key).getAsInt();
        } catch (NullPointerException | JsonParseException | IllegalStateException | NumberFormatException | UnsupportedOperationException ex) {
            return 0;
        }
    }

    public JsonObject getJsonObject() {
        return data;
    }

    public long getLong(String key) {
        try {
            return data.get(key).getAsLong();
        } catch (NullPointerException | JsonParseException | IllegalStateException | NumberFormatException | UnsupportedOperationException ex) {
            return 0;
        }
    }

    /**
     * Returns null rather than an empty object when the key is missing or its value is not an
     * object.
     */
    public JsonObject getNestedJsonObject(String key) {
        try {
            return data.get(key).getAsJsonObject();
        } catch (NullPointerException | JsonParseException | IllegalStateException ex) {
            return null;
        }
    }

    /**
     * A missing key or non-array value gives an empty list. An element whose conversion throws a
     * caught exception ends the loop, keeping earlier entries.
     */
    public ArrayList<String> getStringList(String key) {
        ArrayList<String> result = new ArrayList<>();
        try {
            JsonArray json = data.get(key).getAsJsonArray();
            for (JsonElement elem : json) {
                result.add(elem.getAsString());
            }
        } catch (NullPointerException | JsonParseException | IllegalStateException ignored) {
        }
        return result;
    }

    /**
     * Collects the "src" field of each array element. A missing "src", one that is not a plain value
     * or an element that is not an object ends the loop, keeping earlier entries.
     */
    public ArrayList<String> getSourceList(String key) {
        ArrayList<String> result = new ArrayList<>();
        try {
            JsonArray json = data.get(key).getAsJsonArray();
            for (JsonElement elem : json) {
                JsonObject sourceEntry = elem.getAsJsonObject();
                result.add(sourceEntry.get("src").getAsString());
            }
        } catch (NullPointerException | JsonParseException | IllegalStateException | UnsupportedOperationException ignored) {
        }
        return result;
    }

    /**
     * Numbers come back as their text, so 5 yields "5"; a missing key or JSON null gives null.
     */
    public String getString(String key) {
        try {
            return data.get(key).getAsString();
        } catch (NullPointerException | JsonParseException | IllegalStateException | UnsupportedOperationException ex) {
            return null;
        }
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * A missing work_status reads as 0 through getInt and so maps to Ok.
     */
    public WorkStatus getWorkStatus() {
        int code = getInt("work_status");
        return WorkStatus.fromCode(code);
    }

}
