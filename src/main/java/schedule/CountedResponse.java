package schedule;

import com.google.gson.annotations.SerializedName;

/**
 * Only the "count" (the routes version) of a cached schedule answer.
 */
public class CountedResponse {

    @SerializedName("count")
    private int count;

    public int getCount() {
        return count;
    }
}
