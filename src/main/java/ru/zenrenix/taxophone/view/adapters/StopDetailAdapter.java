/*
 * Shows a stop's schedule as rows, each with a day title and time text. StopTime values come from
 * forDayNumber for days 1 to 7, Monday to Sunday, with labels taken from string resources. They
 * can also come from ofCustom for a free-form day label, which gets index 8. setStopTimes stores
 * the list, getItemCount treats null as empty, and each holder writes the day and time into two
 * text views, skipping null entries. StopTime equality and hashing depend only on the day label,
 * ignoring case, so a set keeps one entry per day.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Objects;

import base.BaseRecyclerAdapter;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

public class StopDetailAdapter extends BaseRecyclerAdapter<StopDetailAdapter.StopDetailViewHolder> {

    private List<StopTime> stopTimes = null;

    @Override
    public void onBindViewHolder(@NonNull StopDetailViewHolder holder, int position) {
        if (stopTimes != null) {
            holder.bind(stopTimes.get(position));
        }
    }

    @NonNull
    @Override
    public StopDetailViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View root = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.list_item_stop_detail, parent, false);
        return new StopDetailViewHolder(root);
    }

    public void setStopTimes(List<StopTime> stopTimes) {
        this.stopTimes = stopTimes;
    }

    @Override
    public int getItemCount() {
        return stopTimes != null ? stopTimes.size() : 0;
    }

    public static class StopTime {

        /**
         * Index given to custom days, one past Sunday's 7, so a custom entry never shares an index
         * with a weekday.
         */
        public static final int CUSTOM_DAY_NUMBER = 8;

        private final String day;
        private String time;
        private final int dayIndex;

        /**
         * Instances come only from forDayNumber and ofCustom. Trimming means " Mon " and "Mon"
         * become the same label.
         */
        private StopTime(@Nullable String day, @Nullable String time, int dayIndex) {
            this.day = day != null ? day.trim() : null;
            this.time = time != null ? time.trim() : null;
            this.dayIndex = dayIndex;
        }

        /**
         * For example, forDayNumber(3, " 10:00 ") gives the Wednesday label with time "10:00".
         * Numbers outside 1 to 7, including 0 and 8, return null instead of a StopTime, so callers
         * must check the result.
         */
        public static StopTime forDayNumber(int dayNumber, @Nullable String time) {
            final Context context = TaxophoneApplication.getApplication();
            switch (dayNumber) {
                case 1:
                    return new StopTime(context.getString(R.string.stop_detail_monday), time, dayNumber);
                case 2:
                    return new StopTime(context.getString(R.string.stop_detail_tuesday), time, dayNumber);

                case 3:
                    return new StopTime(context.getString(R.string.stop_detail_wednesday), time, dayNumber);

                case 4:
                    return new StopTime(context.getString(R.string.stop_detail_thursday), time, dayNumber);

                case 5:
                    return new StopTime(context.getString(R.string.stop_detail_friday), time, dayNumber);

                case 6:
                    return new StopTime(context.getString(R.string.stop_detail_saturday), time, dayNumber);

                case 7:
                    return new StopTime(context.getString(R.string.stop_detail_sunday), time, dayNumber);

                default:
                    return null;
            }
        }

        public static StopTime ofCustom(String day, @Nullable String time) {
            return new StopTime(day, time, CUSTOM_DAY_NUMBER);
        }

        public String getDay() {
            return day;
        }

        public int getDayIndex() {
            return dayIndex;
        }

        public String getTime() {
            return time;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            StopTime stopTime = (StopTime) o;
            // Only the day label is compared, ignoring case. Time and dayIndex are left out, so a
            // custom day labelled like a weekday equals that weekday.
            return day.equalsIgnoreCase(stopTime.day);
        }

        /**
         * Unlike the constructor, this stores the value without trimming. Time is the only mutable
         * field and is left out of equals and hashCode, so changing it does not move the object
         * within a hash set.
         */
        public void setTime(String time) {
            this.time = time;
        }

        @Override
        public int hashCode() {
            // Each character is folded the way equalsIgnoreCase compares it, so "Mon" and "mon"
            // hash alike.
            if (day == null) return Objects.hash(getDay());
            int h = 0;
            for (int i = 0; i < day.length(); i++) {
                h = 31 * h + Character.toLowerCase(Character.toUpperCase(day.charAt(i)));
            }
            return h;
        }

        @Override
        public String toString() {
            return "StopTimeViwModel{" +
                    "day='" + day + '\'' +
                    ", time='" + time + '\'' +
                    '}';
        }
    }

    static class StopDetailViewHolder extends RecyclerView.ViewHolder {

        private final TextView titleView;
        private final TextView contentView;

        public StopDetailViewHolder(@NonNull View root) {
            super(root);
            titleView = root.findViewById(R.id.stop_detail_title);
            contentView = root.findViewById(R.id.stop_detail_content);
        }

        void bind(@Nullable StopTime stopTime) {
            if (stopTime != null) {
                titleView.setText(stopTime.getDay());
                contentView.setText(stopTime.getTime());
            }
        }
    }
}
