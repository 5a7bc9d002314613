/*
 * Models one order as Gson reads it: its id, source time text, state string, duration in minutes
 * and assigned crew. It also holds a list of positions that has no annotations and is filled
 * through setEntries. The state string drives both the localized status text and the aborted,
 * completed and closed checks, each matched against a fixed list of state names. Equality and hash
 * use only the order id.
 */
package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import order_map.GeoPosition;

import app.crew5.AssignedCrew;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * Заказ спецтранспорта
 */
public class JaldaToOrder {
    @SerializedName(value = "order_id")
    @Expose
    private long orderId;

    @SerializedName(value = "source_time_iso8601")
    @Expose
    private String sourceTime;

    @SerializedName(value = "state")
    @Expose
    private String state;

    /**
     * Stays -1 when the JSON has no duration. hasDuration treats this and 0 alike as no duration.
     */
    @SerializedName(value = "duration_minutes")
    @Expose
    private int durationMinutes = -1;

    @SerializedName(value = "crew_info")
    @Expose
    private AssignedCrew crewInfo;

    private List<GeoPosition> entries;

    /**
     * Looks the text up through the application singleton's resources, so that instance must
     * already exist.
     */
    public static String getStatusText(String state) {
        Resources res = TaxophoneApplication.instance().getResources();
        int status;
        // A null state gets its own new-order message, which is a different resource from the text
        // used for the named new states.
        if (state == null) {
            status = R.string.sp_trans_new_order_status_msg;
        } else {
            switch (state) {
                case "crew_assigned":
                    status = R.string.special_transport_work_status_assigned;
                    break;

                case "crew_at_place":
                    status = R.string.special_transport_work_status_at_place;
                    break;

                case "client_inside":
                    status = R.string.special_transport_work_status_client_inside;
                    break;

                case "calc_completed":
                case "pay_type_defined":
                case "finished":
                    status = R.string.special_transport_work_status_client_finished;
                    break;

                case "aborted":
                case "driver_refused":
                    status = R.string.special_transport_work_status_client_aborted;
                    break;

                case "new":
                case "in_queue":
                case "waiting_confirm":
                // Any unrecognized state, such as a misspelled one, lands here and shows the same
                // text as new.
                default:
                    status = R.string.special_transport_work_status_new;
                    break;
            }
        }

        return res.getString(status);
    }

    private static List<String> getAbortedStates() {
        // Each call builds a fresh list through an anonymous subclass and wraps it read-only, so
        // every status check allocates.
        final List<String> states = new ArrayList<String>() {{
            add("aborted");
            add("driver_refused");
        }};

        return Collections.unmodifiableList(states);
    }

    /**
     * The closed list covers both the completed and the aborted states.
     */
    private static List<String> getClosedStates() {
        final List<String> states = new ArrayList<String>() {{
            add("calc_completed");
            add("pay_type_defined");
            add("finished");
            add("aborted");
            add("driver_refused");
        }};

        return Collections.unmodifiableList(states);
    }

    private static List<String> getCompletedStates() {
        final List<String> states = new ArrayList<String>() {{
            add("calc_completed");
            add("pay_type_defined");
            add("finished");
        }};

        return Collections.unmodifiableList(states);
    }

    public AssignedCrew getCrewInfo() {
        return crewInfo;
    }

    public int getDurationMinutes() {
        return durationMinutes;
    }

    public long getOrderId() {
        return orderId;
    }

    public String getSourceTime() {
        return sourceTime;
    }

    public String getState() {
        return state;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        JaldaToOrder that = (JaldaToOrder) o;

        return orderId == that.orderId;
    }

    public GeoPosition[] getEntries() {
        // Copies into a new array on every call. A null list returns null and an empty list
        // returns an empty array.
        return entries == null ? null : entries.toArray(new GeoPosition[0]);
    }

    public boolean hasDuration() {
        return durationMinutes > 0;
    }

    @Override
    public int hashCode() {
        // From API level N the long hash mixes the high and low halves; earlier levels keep only
        // the low 32 bits. Equal ids hash equally either way, so id 5 gives 5 on both paths.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? Long.hashCode(orderId) : (int) orderId;
    }

    public boolean isAborted() {
        // A null or empty state is never aborted, completed or closed.
        return !TextUtils.isEmpty(state) && getAbortedStates().contains(state);
    }

    public boolean isClosed() {
        return !TextUtils.isEmpty(state) && getClosedStates().contains(state);
    }

    public boolean isCompleted() {
        return !TextUtils.isEmpty(state) && getCompletedStates().contains(state);
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setEntries(List<GeoPosition> entries) {
        this.entries = entries;
    }

    /** The order is over one way or the other, so its panel can be closed. */
    public boolean isClosable() {
        return isCompleted() || isAborted() || isClosed();
    }
}
