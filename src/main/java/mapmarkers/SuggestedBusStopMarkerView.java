/*
 * Map marker for a suggested bus stop that inflates a fixed image layout into itself at
 * construction. onReadyToShow is empty, so nothing changes after that.
 */
package mapmarkers;

import android.content.Context;
import android.view.LayoutInflater;

import ui.widgets.OverScrollView;

import ru.zenrenix.taxophone.R;

public class SuggestedBusStopMarkerView extends OverScrollView {
    public SuggestedBusStopMarkerView(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_suggested_bus_stop_marker_image_view, this, true);
    }

    @Override
    protected void onReadyToShow() {
    }
}
