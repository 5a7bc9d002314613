/*
 * Crew info placeholder: the constructor inflates the layout into this view, looks up the status
 * and indicator text views, and then tints both with the placeholder colour through
 * AnimationUtils.
 */
package app.ui.special_transport;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;

import ui.widgets.OverScrollView;

@SuppressLint("ViewConstructor")
public class CrewInfoPlaceholderView extends OverScrollView {

    private TextView statusView;
    private TextView indicatorView;

    public CrewInfoPlaceholderView(Context context) {
        super(context);
        inflateLayout();
    }

    private void inflateLayout() {
        // Passing this view as parent with attach set to true adds the inflated children directly
        // to it.
        LayoutInflater.from(getContext()).inflate(
                R.layout.layout_special_transport_crew_info_placeholder_view,
                this,
                true
        );
        // Binding must come first, because the animation step reads both fields.
        bindViews();
        applyPlaceholderAnimation();
    }

    private void bindViews() {
        statusView = findViewById(R.id.status);
        indicatorView = findViewById(R.id.indicator);
    }

    /**
     * Left empty, so showing this view triggers no update.
     */
    @Override
    protected void onReadyToShow() {

    }

    private void applyPlaceholderAnimation() {
        AnimationUtils.setPlaceholderColor(getContext(),
                AnimationUtils.getPlaceholderTarget(statusView), R.color.placeholder_color);
        AnimationUtils.setPlaceholderColor(getContext(),
                AnimationUtils.getPlaceholderTarget(indicatorView), R.color.placeholder_color);
    }
}
