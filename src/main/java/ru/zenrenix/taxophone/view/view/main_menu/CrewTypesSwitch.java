/*
 * A row of three buttons for picking a crew type: auto, bus or special. A tap goes through a
 * select method that checks the click lock, the listener and the type's show flag. It then stores
 * the new selection, calls the listener, redraws through onReadyToShow and frees clicks again 750
 * ms later. Callers must set the listener, the show flags and usually an initial selection before
 * onReadyToShow runs, because visibility and button styling are read from those fields only there;
 * the setters redraw nothing.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import ui.widgets.OverScrollView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.BitmapUtils;

public class CrewTypesSwitch extends OverScrollView {

    public enum SelectionType {
        AUTO,
        BUS,
        SPECIAL
    }

    private ImageButton specButton;
    private ImageButton busButton;
    private ImageButton autoButton;

    /**
     * Stays null until setSelection is called or a tap is accepted; while it is null,
     * updateButtonStates leaves every button's styling as it is.
     */
    private SelectionType selection;

    /**
     * Each show flag controls both the button's visibility and whether its select method accepts a
     * tap. All three default to false, so every button is GONE and ignores taps until its setter
     * is called.
     */
    private boolean showUsual;
    private boolean showBus;
    private boolean showSpec;

    /**
     * Every select method returns early while this is null, so taps on visible buttons do nothing
     * before setListener.
     */
    private SelectionListener listener;

    public CrewTypesSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Visibility is applied before styling, and each accepted selection calls this again to
     * redraw.
     */
    @Override
    public void onReadyToShow() {
        updateVisibility();
        updateButtonStates();
    }

    /**
     * Acts as a debounce lock. Each accepted selection clears it, and scheduleUnlock sets it again
     * after 750 ms, so a second tap inside that window is dropped even if it is on another button.
     */
    private boolean clickAllowed = true;

    private void selectAuto() {
        if (!clickAllowed || listener == null || !showUsual) {
            return;
        }
        // Picking the type that is already selected does nothing: clicks are not locked and the
        // listener is not called. For example, with AUTO selected, tapping auto again produces no
        // callback.
        if (selection != SelectionType.AUTO) {
            // The lock is taken and the selection stored before the listener runs; the redraw
            // comes after the callback.
            clickAllowed = false;
            selection = SelectionType.AUTO;
            listener.onAutoSelected();
            onReadyToShow();
            scheduleUnlock();
        }
    }

    /**
     * Also reached through the public selectBus, so a selection made in code is bound by the same
     * lock, listener and showBus checks as a tap.
     */
    private void selectBusMode() {
        if (!clickAllowed || listener == null || !showBus) {
            return;
        }
        if (selection != SelectionType.BUS) {
            clickAllowed = false;
            selection = SelectionType.BUS;
            listener.onBusSelected();
            onReadyToShow();
            scheduleUnlock();
        }
    }

    private void selectSpecial() {
        if (!clickAllowed || listener == null || !showSpec) {
            return;
        }
        if (selection != SelectionType.SPECIAL) {
            clickAllowed = false;
            selection = SelectionType.SPECIAL;
            listener.onSpecialSelected();
            onReadyToShow();
            scheduleUnlock();
        }
    }

    /**
     * The layout is inflated into this view itself, and findButtons must run before
     * bindClickListeners because the listeners are attached to the buttons it finds.
     */
    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_crew_types_switch, this, true);
        findButtons();
        bindClickListeners();
    }

    private void bindClickListeners() {
        autoButton.setOnClickListener(this::onAutoClick);
        busButton.setOnClickListener(this::onBusClick);
        specButton.setOnClickListener(this::onSpecClick);
    }

    private void findButtons() {
        autoButton = findViewById(R.id.crew_types_switch_auto);
        busButton = findViewById(R.id.crew_types_switch_bus);
        specButton = findViewById(R.id.crew_types_switch_spec);
    }

    private void onAutoClick(View view) {
        selectAuto();
    }

    private void onBusClick(View view) {
        selectBusMode();
    }

    private void onSpecClick(View view) {
        selectSpecial();
    }

    // Включение флага возможности клика
    private void enableClicks() {
        clickAllowed = true;
    }

    // Задержка включения возможности клика
    private void scheduleUnlock() {
        // The no-argument Handler posts to the looper of the calling thread; 750 ms is the length
        // of the lock window.
        new Handler().postDelayed(this::enableClicks, 750);
    }

    // Обновляет фоны кнопок, в зависимости от выбранного типа
    private void updateButtonStates() {
        if (selection == null)
            return;
        // Exactly one button gets the selection background and the accent-tinted icon. The other
        // two have their background removed (resource 0) and get white-tinted icons.
        switch (selection) {
            case AUTO:
                autoButton.setBackgroundResource(R.drawable.crew_types_switch_select_back);
                busButton.setBackgroundResource(0);
                specButton.setBackgroundResource(0);
                autoButton.setImageDrawable(BitmapUtils.getAccentTintedDrawable(R.drawable.ic_crew_types_switch_auto));
                busButton.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_crew_types_switch_bus, R.color.white));
                specButton.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_crew_types_switch_spec, R.color.white));
                break;
            case BUS:
                busButton.setBackgroundResource(R.drawable.crew_types_switch_select_back);
                autoButton.setBackgroundResource(0);
                specButton.setBackgroundResource(0);
                autoButton.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_crew_types_switch_auto, R.color.white));
                busButton.setImageDrawable(BitmapUtils.getAccentTintedDrawable(R.drawable.ic_crew_types_switch_bus));
                specButton.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_crew_types_switch_spec, R.color.white));
                break;
            case SPECIAL:
                specButton.setBackgroundResource(R.drawable.crew_types_switch_select_back);
                autoButton.setBackgroundResource(0);
                busButton.setBackgroundResource(0);
                autoButton.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_crew_types_switch_auto, R.color.white));
                busButton.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_crew_types_switch_bus, R.color.white));
                specButton.setImageDrawable(BitmapUtils.getAccentTintedDrawable(R.drawable.ic_crew_types_switch_spec));
                break;
        }
    }

    private void updateVisibility() {
        // GONE rather than INVISIBLE, so a hidden button leaves no gap in the row.
        autoButton.setVisibility(showUsual ? View.VISIBLE : View.GONE);
        busButton.setVisibility(showBus ? View.VISIBLE : View.GONE);
        specButton.setVisibility(showSpec ? View.VISIBLE : View.GONE);
    }

    public void selectBus() {
        selectBusMode();
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    /**
     * Only stores the value: there is no callback and no lock, and the buttons change at the next
     * onReadyToShow.
     */
    public void setSelection(SelectionType type) {
        this.selection = type;
    }


    public void setShowBus(boolean showBus) {
        this.showBus = showBus;
    }

    public void setShowSpec(boolean showSpec) {
        this.showSpec = showSpec;
    }

    public void setShowUsual(boolean showUsual) {
        this.showUsual = showUsual;
    }

    /**
     * Each callback fires only when a select method actually changes the selection.
     */
    public interface SelectionListener {

        void onSpecialSelected();

        void onBusSelected();

        void onAutoSelected();
    }
}
