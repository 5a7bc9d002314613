/*
 * Pairs a Stop with its time, read from JSON under "stop" and "time"; the time is kept as an
 * unparsed string.
 */
package transit;

import com.google.gson.annotations.SerializedName;

public class StopTime {

    @SerializedName("stop")
    private final Stop stop;

    @SerializedName("time")
    private final String time;

    public StopTime(Stop stop, String time) {
        this.stop = stop;
        this.time = time;
    }

    public Stop getStop() {
        return stop;
    }

    public String getTime() {
        return time;
    }
}
