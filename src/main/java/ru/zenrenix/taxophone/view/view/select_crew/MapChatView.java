/*
 * Shows a map screen used from chat: a top bar with a title and a back button, a finish button, a
 * pin and a current-location button, all set up once in the constructor. Taps on these controls go
 * to MapChatListener. The work mode decides on onReadyToShow whether the finish button and the pin
 * are shown, and the display state is only stored for the host to read.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import order_map.ThemeColor;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.view.AccelerationView;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

import ui.widgets.OverScrollView;

@SuppressWarnings("FieldCanBeLocal")
public class MapChatView extends OverScrollView {

    /**
     * CHAT shows the finish button and the pin; DRIVER_LOCATION hides both.
     */
    public enum WorkMode {

        CHAT, DRIVER_LOCATION

    }

    public interface MapChatListener {

        void onTopBarClosed();
        void onFinishRequested();
        void onLocateRequested();
    }

    TopBarView topBar;
    private Button finishButton;
    private View locationButton;
    private PinView pin;

    private MapChatListener listener;
    private AccelerationView.DisplayState displayState;
    private WorkMode workMode;

    public MapChatView(Context context) {
        super(context);
        setup();
    }

    /**
     * Every setting is applied before onReadyToShow, which is called last to display the
     * configured bar.
     */
    private void setupTopBar() {
        topBar.setShouldShowTitle(true);
        topBar.setTitle(getResources().getString(R.string.chat_msg_map_header));
        topBar.setBackButtonFlags(true, false);
        topBar.setBackgroundType(ThemeColor.WHITE);
        topBar.setBackBackgroundType(ThemeColor.WHITE);
        topBar.applyTitleStyle();
        topBar.setCloseByTouching(true);
        topBar.setClickListener(this::onTopBarClicked);
        topBar.onReadyToShow();
    }

    /**
     * findViews must run first, because each later setup step uses the fields it fills.
     */
    private void setup() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_map_chat_view, this, true);
        findViews();
        setupTopBar();
        setupFinishButton();
        setupLocationButton();
        setupPin();
    }

    private void setupFinishButton() {
        finishButton.setText(R.string.fragment_referral_code_checked_button);
        finishButton.setOnClickListener(this::onFinishClicked);
    }

    private void setupLocationButton() {
        locationButton.setOnClickListener(this::onLocationClicked);
        // The pointer icon is tinted with the map buttons colour and set on the button's image
        // view.
        Drawable drawable = BitmapUtils.getTintedDrawable(R.drawable.icon_pointer_active, R.color.map_buttons_color);

        ((ImageView) findViewById(R.id.current_location_button_image)).setImageDrawable(drawable);
    }

    private void setupPin() {
        pin.setPoint(0);
        pin.hideAddress(false);
    }

    private void findViews() {
        topBar = findViewById(R.id.top_bar_view);
        finishButton = findViewById(R.id.geocoding_finish);
        locationButton = findViewById(R.id.current_location_button_clickable);
        pin = findViewById(R.id.pre_screen_position_pin);
    }

    /**
     * A tap anywhere on the top bar is reported to the host as the bar being closed.
     */
    private void onTopBarClicked(View view) {
        if (listener != null) {
            listener.onTopBarClosed();
        }
    }

    private void onFinishClicked(View view) {
        if (listener != null) {
            listener.onFinishRequested();
        }
    }

    private void onLocationClicked(View view) {
        if (listener != null) {
            listener.onLocateRequested();
        }
    }

    @Override
    public void onReadyToShow() {
        boolean visible;

        if (workMode == WorkMode.CHAT || workMode == null) {
            visible = true;
        } else if (workMode == WorkMode.DRIVER_LOCATION) {
            visible = false;
        } else {
            return;
        }

        finishButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        pin.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Can only turn the button on. A null location, or a latitude or longitude exactly equal to 0,
     * leaves the button as it was.
     */
    public void enableLocationButton(Location location) {
        if (location == null || location.getLongitude() == 0 || location.getLatitude() == 0) {
            return;
        }

        locationButton.setClickable(true);
        locationButton.setFocusable(true);
    }

    /**
     * Toggles clickable and focusable only; the view's enabled state is not changed.
     */
    public void setLocationButtonEnabled(boolean isEnabled) {
        locationButton.setClickable(isEnabled);
        locationButton.setFocusable(isEnabled);
    }

    public AccelerationView.DisplayState getDisplayState() {
        return displayState;
    }

    public WorkMode getWorkMode() {
        return workMode;
    }

    public void setDisplayState(AccelerationView.DisplayState displayState) {
        this.displayState = displayState;
    }

    public void setFinishButtonEnabled(boolean isEnabled) {
        finishButton.setEnabled(isEnabled);
    }

    public void setListener(MapChatListener chatListener) {
        listener = chatListener;
    }

    /**
     * Calls onReadyToShow again after changing the title, the same way setupTopBar ends.
     */
    public void setTopBarTitle(int res) {
        topBar.setTitle(getResources().getString(res));
        topBar.onReadyToShow();
    }

    public void setWorkMode(WorkMode workMode) {
        this.workMode = workMode;
    }
}
