/*
 * Map marker showing a fixed on-the-way title and a travel time built from durationMinutes. The
 * setter only stores the value, and onReadyToShow formats whatever was set when it runs.
 */
package mapmarkers;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.widget.TextView;

import ui.widgets.OverScrollView;

import ru.zenrenix.taxophone.R;

public class InfoMarkerView extends OverScrollView {
    private int durationMinutes;
    private TextView titleView;
    private TextView subtitleView;

    public InfoMarkerView(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_info_marker_view, this, true);
        this.titleView = findViewById(R.id.info_marker_title);
        this.subtitleView = findViewById(R.id.info_marker_subtitle);
        // Makes the view's own background a fully transparent ARGB colour.
        setBackgroundColor(Color.parseColor("#00000000"));
    }

    @Override
    public void onReadyToShow() {
        this.titleView.setText(R.string.available_crews_status_on_the_way);
        // Whole hours come from integer division: 125 minutes gives 2 hours and 5 remaining
        // minutes for the hours-minutes string. Under 60 minutes, the minutes-only string is used
        // instead.
        int hours = this.durationMinutes / 60;
        if (hours > 0) {
            String timeLabel = getContext().getString(R.string.time_hours_minutes_abbr);
            // Every period is stripped from the formatted text.
            this.subtitleView.setText(String.format(timeLabel, Integer.valueOf(hours), Integer.valueOf(this.durationMinutes - (hours * 60))).replace(".", ""));
            return;
        }
        String minutesLabel = getContext().getString(R.string.time_minutes_abbr);
        this.subtitleView.setText(String.format(minutesLabel, Integer.valueOf(this.durationMinutes)).replace(".", ""));
    }

    public void setDurationMinutes(int durationMinutes) {
        this.durationMinutes = durationMinutes;
    }
}
