/*
 * Lets the user switch between an immediate and a scheduled order, pick the scheduled date and
 * time within computed bounds, and enter a flight number. In UNCREATED_ORDER mode reads and writes
 * go to OrderManager's draft; in CREATED_ORDER mode the date and flight number go to updatedOrder.
 * onReadyToShow is the entry point: loadOrderTime either shows the picker at once or first fetches
 * time zone data on an IO thread behind a progress bar, and success or error both end in
 * showPicker. Picker changes pass through onDateChanged and setCurrentPickerDate, which clamp to
 * PickerBounds, store the date and notify the PreOrderListener. setWorkMode and setUpdatedOrder
 * must be called before onReadyToShow, and pending loads are disposed on detach.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import static ru.zenrenix.taxophone.view.view.main_menu.MenuCommentView.WorkMode.CREATED_ORDER;
import static ru.zenrenix.taxophone.view.view.main_menu.MenuCommentView.WorkMode.UNCREATED_ORDER;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;

import order.OrderManager;

import app.order3.Order;
import app.order3.Order2;
import app.order3.OrderDraft;

import app.time.TimeManager;

import app.timezone.DriverTrack;

import app.util.DateUtils2;
import app.util.DisplayUtils;

import app.rx.schedulers.DebugLogger;

import app.analytics.Analytics;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class MenuSelectPreOrderView extends BaseMenuView implements SingleDateAndTimePicker.OnDateChangedListener {
    private ProgressBar progressBar;
    private ViewGroup rootView;
    private TextView titleView;
    private TextView warningView;
    private SingleDateAndTimePicker datePicker;
    private SwitchCompat requirementsSwitch;
    private View divider;

    private LinearLayout flightNumberLayout;
    private EditText flightNumberInput;

    /**
     * pickerHeight is measured once in initPickerState and used by showPickerSection as the
     * expanded height; until then it is 0. flightNumberHeight is read from the layout params just
     * before updateFlightNumberLayout overwrites them, and animateFlightNumber expands to it.
     */
    private int pickerHeight, flightNumberHeight;

    /**
     * Defaults to UNCREATED_ORDER, which is the mode in effect when the constructor runs
     * setupLayout.
     */
    private MenuCommentView.WorkMode workMode = MenuCommentView.WorkMode.UNCREATED_ORDER;
    /**
     * Read and written only in CREATED_ORDER mode.
     */
    private Order2 updatedOrder;

    private PreOrderListener listener;

    /**
     * Holds the time zone loads; clearing it on detach disposes them so their callbacks no longer
     * touch the views.
     */
    private final CompositeDisposable subscriptions = new CompositeDisposable();

    public MenuSelectPreOrderView(final Context context) {
        super(context);
        initViews();
    }

    public MenuSelectPreOrderView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Collapses the picker to height 0 and hides the divider; the warning is hidden only when the
     * warning feature is enabled, mirroring showPickerSection.
     */
    private void hidePickerSection(final boolean anim) {
        final OrderManager orderManager = OrderManager.getInstance();
        if (orderManager.isPreOrderWarningEnabled()) {
            warningView.setVisibility(GONE);
        }
        AnimationUtils.animateHeight(rootView, datePicker, 0, anim);
        divider.setVisibility(GONE);
    }

    /**
     * Bounds are recomputed from the current time on each call. Removing the listener before
     * adding it keeps one registration even though showPicker can run several times.
     * initPickerState is posted so it runs later on the UI thread, after the current pass.
     */
    private void configurePicker() {
        final OrderManager orderManager = OrderManager.getInstance();
        datePicker.setSelectorColor(ContextCompat.getColor(getContext(), R.color.accent));
        datePicker.setStepSizeMinutes(5);
        datePicker.setDisplayDays(true);
        datePicker.setVisibleItemCount(5);
        datePicker.setMinDate(PickerBounds.getMinDate().getTime());
        datePicker.setMaxDate(PickerBounds.getMaxDate(true).getTime());
        datePicker.removeOnDateChangedListener(this);
        datePicker.addOnDateChangedListener(this);
        datePicker.post(() -> initPickerState(orderManager));
    }

    /**
     * Checked means a scheduled order. The switch is hidden in CREATED_ORDER mode. The checked
     * state is set before the listener is attached, so on the first call it does not trigger
     * onSwitchChanged.
     */
    private void configureSwitch() {
        final OrderManager orderManager = OrderManager.getInstance();
        final OrderDraft orderDraft = orderManager.getOrderDraft();
        requirementsSwitch.setChecked(!orderDraft.isNowOrder());
        requirementsSwitch.setVisibility(workMode == UNCREATED_ORDER ? VISIBLE : GONE);
        requirementsSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onSwitchChanged(buttonView, isChecked));
    }

    /**
     * Collapses the flight number row with animation, clears the draft's flight number and
     * notifies the listener.
     */
    private void clearFlightNumber() {
        AnimationUtils.animateHeight(rootView, flightNumberLayout, 0, true);
        setFlightNumberText(null);
        if (listener != null) {
            listener.onPreOrderChanged();
        }
    }

    /**
     * The minimum starts from the normalized current time. If the draft's service class gives an
     * offset that differs from what getHourOfCalendar returns, the difference is added. The
     * pre-order minimum delay is added last. Example: values 180 and 240 give a delta of 60, and
     * with a 30-minute delay the minimum is now plus 90 minutes.
     */
    public static class PickerBounds {
        public static Calendar getMinDate() {
            final OrderManager orderManager = OrderManager.getInstance();
            final OrderDraft orderDraft = orderManager.getOrderDraft();

            final DriverTrack tmzInfo = orderDraft.getServiceClass();
            final Date orderDate = TimeManager.getInstance().normalizeCalendar(Calendar.getInstance()).getTime();
            final Calendar date = Calendar.getInstance();
            date.setTime(orderDate);
            final int offset = TimeManager.getInstance().getHourOfCalendar(date);
            int delta = 0;
            // Shift into the order's time zone when it differs from the current one
            if (tmzInfo != null) {
                final int driverOffset = tmzInfo.getOffsetMinutes();
                if (driverOffset != offset) {
                    delta = driverOffset - offset;
                    date.add(Calendar.MINUTE, delta);
                }
            }
            date.add(Calendar.MINUTE, orderManager.getPreOrderMinDelayMinutes());
            DateLogger.logMinDate(date, delta);
            return date;
        }

        /**
         * Starts from a fresh minimum. With toEndOfDay, 23:59:60 rolls over in a lenient Calendar
         * to 00:00:00 of the next day, and then the day limit is added. Example: a minimum of
         * 14:30 on day D with a 7-day limit gives 00:00 on D+8. Every caller in this view passes
         * true.
         */
        public static Calendar getMaxDate(boolean toEndOfDay) {
            final Calendar date = getMinDate();
            if (toEndOfDay) {
                date.set(Calendar.HOUR_OF_DAY, 23);
                date.set(Calendar.MINUTE, 59);
                date.set(Calendar.SECOND, 60);
            }
            date.add(Calendar.DAY_OF_MONTH, OrderManager.getInstance().getPreOrderDaysLimit());
            DateLogger.logMaxDate(date);
            return date;
        }
    }

    /**
     * Debug messages are tagged with LOG_CLASS and record each computed bound and each date read
     * or stored.
     */
    static class DateLogger {
        static void logSetOrderDate(final Date orderDate) {
            DebugLogger.getInstance().debugTagged(LOG_CLASS, String.format("Set order date: %s", orderDate));
        }

        static void logOrderDate(final Calendar orderDate) {
            DebugLogger.getInstance().debugTagged(LOG_CLASS, String.format("Get order date: %s", orderDate.getTime()));
        }

        static void logMaxDate(Calendar date) {
            DebugLogger.getInstance().debugTagged(LOG_CLASS, String.format("Max date: %s", date.getTime()));
        }

        static void logMinDate(final Calendar date, final int driverOffset) {
            DebugLogger.getInstance().debugTagged(LOG_CLASS, String.format(Locale.US,
                    "Min date: %1$s offset: %2$d mins", date.getTime(), driverOffset));
        }
    }

    /**
     * measure(0, 0) uses UNSPECIFIED specs to get the picker's own height. Only the first
     * measurement is kept. For an immediate order in UNCREATED_ORDER mode the picker is collapsed
     * without animation and ends VISIBLE at height 0. Otherwise it is expanded. In both cases the
     * stored date is then pushed into the picker.
     */
    private void initPickerState(final OrderManager orderManager) {
        datePicker.measure(0, 0);
        if (pickerHeight == 0) {
            pickerHeight = datePicker.getMeasuredHeight();
        }
        final OrderDraft orderDraft = orderManager.getOrderDraft();
        if (orderDraft.isNowOrder() && workMode == UNCREATED_ORDER) {
            datePicker.setVisibility(GONE);
            hidePickerSection(false);
            datePicker.setVisibility(VISIBLE);
        } else {
            showPickerSection();
        }
        postPickerDate();
    }

    public static final Class<?> LOG_CLASS = SingleDateAndTimePicker.class;

    /**
     * Turning the switch on schedules the order and logs an analytics event. Turning it off makes
     * the order immediate. The listener is notified either way.
     */
    private void onSwitchChanged(final CompoundButton buttonView, final boolean isChecked) {
        final OrderDraft draft = OrderManager.getInstance().getOrderDraft();
        if (isChecked) {
            setPreOrdersAllowed(draft);
            Analytics.getInstance().logEvent("on_pre_order_check", new Bundle());
        } else {
            setPreOrdersNotAllowed(draft);
        }
        if (listener != null) {
            listener.onPreOrderChanged();
        }
    }

    /**
     * The loaded value is not used. Forcing the switch on after showPicker can fire
     * onSwitchChanged if the switch was unchecked, which makes the draft a pre-order. The switch
     * and divider stay hidden for a created order.
     */
    private void onUpdatedOrderTimeZoneLoaded(DriverTrack timeZoneInfo) throws Exception {
        showPicker();
        requirementsSwitch.setChecked(true);
        requirementsSwitch.setVisibility(GONE);
        divider.setVisibility(GONE);
    }

    /**
     * In CREATED_ORDER mode the lookup falls through updatedOrder, then the current order, then
     * the draft. The result is null when none exists or the mode is neither value.
     */
    private String getFlightNumberText() {
        if (workMode == UNCREATED_ORDER) {
            final OrderDraft orderDraft = OrderManager.getInstance().getOrderDraft();
            if (orderDraft != null) {
                return orderDraft.getFlightNumber();
            }
        } else if (workMode == CREATED_ORDER) {
            if (updatedOrder != null) {
                return updatedOrder.getFlightNumber();
            } else {
                final Order orderDraft = OrderManager.getInstance().getCurrentOrder();
                if (orderDraft != null) {
                    return orderDraft.getFlightNumber();
                }
                final OrderDraft draft = OrderManager.getInstance().getOrderDraft();
                if (draft != null) {
                    return draft.getFlightNumber();
                }
            }
        }
        return null;
    }

    private TextWatcher getFlightNumberTextWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s,
                                          final int start,
                                          final int count,
                                          final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s,
                                      final int start,
                                      final int before,
                                      final int count) {
            }

            // In UNCREATED_ORDER mode the trimmed, upper-cased text is stored in the draft, where
            // an empty field stays an empty string, and the listener is notified. In CREATED_ORDER
            // mode an empty field becomes null on updatedOrder and no notification is sent.
            @Override
            public void afterTextChanged(final Editable s) {
                if (workMode == UNCREATED_ORDER) {
                    final String flightNumber = s.toString().trim().toUpperCase();
                    setFlightNumberText(flightNumber);
                    if (listener != null) {
                        listener.onPreOrderChanged();
                    }
                } else if (workMode == CREATED_ORDER) {
                    if (updatedOrder != null) {
                        final String flightNumber = s.toString().trim().toUpperCase();
                        updatedOrder.setFlightNumber(flightNumber.isEmpty() ? null :
                                flightNumber);
                    }
                }
            }
        };
    }

    /**
     * Any mode other than UNCREATED_ORDER, including null, takes the created-order path, which
     * falls back to the draft path when it has no date.
     */
    private Calendar getPreOrderDate() {
        if (workMode == UNCREATED_ORDER) {
            return getPreOrderDateForUncreatedOrder();
        } else {
            return getPreOrderDateForCreatedOrder();
        }
    }

    /**
     * The order's own source time is used only when updatedOrder says it is not an immediate
     * order. It is shifted by the order offset minus the device offset; for example, 240 minus 180
     * adds 60 minutes. When the time-is-now flag is null or true, or a NullPointerException occurs
     * inside, the draft-based date is returned instead.
     */
    private Calendar getPreOrderDateForCreatedOrder() {
        try {
            final TimeManager timeManager = TimeManager.getInstance();
            final Calendar time = timeManager.normalizeCalendar(timeManager.getCalendarForPreOrder(isCreatedOrder()));
            if (updatedOrder != null && updatedOrder.getSourceTimeIsNow() != null) {
                if (!updatedOrder.getSourceTimeIsNow()) {
                    time.setTime(updatedOrder.getSourceTimeDate());

                    // Adjust by the difference between the order's and the device's time zone offsets
                    final DriverTrack orderTz = updatedOrder.getTariff();
                    final DriverTrack deviceTz =
                            DriverTrack.LOCAL;
                    if (orderTz != null && deviceTz != null) {
                        final int tzDelta = orderTz.getOffsetMinutes() - deviceTz.getOffsetMinutes();
                        time.add(Calendar.MINUTE, tzDelta);
                    }

                    return time;
                }
            }
        } catch (NullPointerException ignore) {

        }
        return getPreOrderDateForUncreatedOrder();
    }

    /**
     * The default pre-order time from TimeManager is replaced by the draft's scheduled date only
     * when the draft is a pre-order and has that date.
     */
    private Calendar getPreOrderDateForUncreatedOrder() {
        final TimeManager timeManager = TimeManager.getInstance();
        final Calendar time = timeManager.normalizeCalendar(timeManager.getCalendarForPreOrder(isCreatedOrder()));
        final OrderManager orderManager = OrderManager.getInstance();
        final OrderDraft draft = orderManager.getOrderDraft();
        if (draft != null && !draft.isNowOrder()) {
            final Date date = draft.getScheduledDate();
            if (date != null) {
                time.setTime(date);
            }
        }
        DateLogger.logOrderDate(time);
        return time;
    }

    private void onDraftTimeZoneLoaded(DriverTrack timeZoneInfo) throws Exception {
        showPicker();
    }

    /**
     * Checking the switch here fires onSwitchChanged, which schedules the draft and expands the
     * picker.
     */
    private void ensureSwitchChecked() {
        if (!requirementsSwitch.isChecked()) {
            requirementsSwitch.setChecked(true);
        }
    }

    /**
     * setCurrentPickerDate clamps the stored date to the bounds and writes the clamped value back.
     */
    private void applyPreOrderDate() {
        setCurrentPickerDate(getPreOrderDate());
    }

    private void loadOrderTime() {
        if (workMode == UNCREATED_ORDER) {
            loadUncreatedOrderTime();
        } else if (workMode == CREATED_ORDER) {
            loadCreatedOrderTime();
        }
    }

    /**
     * Time zone data is fetched only when updatedOrder has no tariff. The result arrives on the
     * main thread, and an error also ends in showPicker, so the progress bar is replaced in both
     * cases.
     */
    private void loadCreatedOrderTime() {
        if (updatedOrder != null && updatedOrder.getTariff() == null) {
            showLoading();
            final Disposable timeZoneInfoDisposable = TimeManager.getInstance()
                    .sendOrderTimeToRouter()
                    .toMaybe()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onUpdatedOrderTimeZoneLoaded, this::onLoadError);
            subscriptions.add(timeZoneInfoDisposable);
        } else {
            showPicker();
        }
    }

    /**
     * Same flow for the draft, triggered when it has no service class.
     */
    private void loadUncreatedOrderTime() {
        final OrderDraft draft = OrderManager.getInstance().getOrderDraft();
        if (draft != null && draft.getServiceClass() == null) {
            showLoading();
            final Disposable timeZoneInfoDisposable = TimeManager.getInstance()
                    .sendInitialOrderTime()
                    .toMaybe()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onDraftTimeZoneLoaded, this::onLoadError);
            subscriptions.add(timeZoneInfoDisposable);
        } else {
            showPicker();
        }
    }

    /**
     * Runs from both constructors, so setupLayout sees the default UNCREATED_ORDER mode here.
     */
    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_requirements_pre_order, this, true);
        bindViews();
        setupLayout();
    }

    private void bindFlightNumber() {
        // The text is set before the watcher is attached, so loading the stored value does not
        // write it back.
        flightNumberInput.setText(getFlightNumberText());
        flightNumberInput.addTextChangedListener(getFlightNumberTextWatcher());
    }

    /**
     * Shows the flight number row at wrap-content height when a flight number applies and at 0
     * otherwise. The previous height is saved first for animateFlightNumber.
     */
    private void updateFlightNumberLayout() {
        final ViewGroup.LayoutParams layoutParams = flightNumberLayout.getLayoutParams();
        flightNumberHeight = layoutParams.height;
        layoutParams.height = isPreOrderAvailable() ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;
        flightNumberLayout.setLayoutParams(layoutParams);
    }

    public void setupLayout() {
        if (DisplayUtils.isSmallScreen() && isPreOrderAvailable()) {
            applyStyles();
        }
        updateFlightNumberLayout();
        bindFlightNumber();
        setFlightNumberTitle();
    }

    private void setFlightNumberTitle() {
        final TextView title = findViewById(R.id.flight_number_title);
        title.setText(R.string.menu_select_flight_number_title);
    }

    private void bindViews() {
        titleView = findViewById(R.id.view_title);
        progressBar = findViewById(R.id.time_zone_load_progress);
        rootView = findViewById(R.id.requirements_pre_order_root);
        datePicker = findViewById(R.id.requirements_datetime);
        requirementsSwitch = findViewById(R.id.requirements_switch);
        requirementsSwitch.setText(R.string.requirements_views_pre_order_title);
        flightNumberInput = findViewById(R.id.flight_number);
        divider = findViewById(R.id.divider);
        warningView = findViewById(R.id.requirements_warning);
        flightNumberLayout = findViewById(R.id.flight_number_layout);
    }

    private boolean isCreatedOrder() {
        return workMode != null && workMode == CREATED_ORDER;
    }

    /**
     * Decides whether the flight number row applies. It needs the flight number feature and a
     * scheduled draft or current pre-order, and it returns false when the mode is null or there is
     * no order.
     */
    private boolean isPreOrderAvailable() {
        final OrderManager orderManager = OrderManager.getInstance();
        if (workMode == UNCREATED_ORDER) {
            final OrderDraft orderDraft = orderManager.getOrderDraft();
            return orderManager.isFlightNumberEnabled() && orderDraft != null && !orderDraft.isNowOrder();
        } else if (workMode == CREATED_ORDER) {
            final Order order = OrderManager.getInstance().getCurrentOrder();
            if (order != null) {
                return orderManager.isFlightNumberEnabled() && order.isPreorder();
            }
        }
        return false;
    }

    @Override
    public void setActive(final boolean active) {

    }

    /**
     * CREATED_ORDER mode reapplies the flight number layout here because the constructor laid it
     * out for the default mode.
     */
    @Override
    public void onReadyToShow() {
        loadOrderTime();
        updateTimeLabel();
        if (workMode == CREATED_ORDER) {
            updateFlightNumberLayout();
            flightNumberLayout.setVisibility(isPreOrderAvailable() ? VISIBLE : GONE);
        }
    }

    /**
     * The time title shows when the feature flag is on and always for a created order.
     */
    private void updateTimeLabel() {
        TextView timeLabel = titleView;
        boolean showTimeLabel = OrderManager.getInstance().isPreOrderTimeTitleEnabled() || isCreatedOrder();
        if (showTimeLabel) {
            timeLabel.setText(R.string.requirements_views_pre_order_time);
            timeLabel.setVisibility(VISIBLE);
        } else {
            timeLabel.setText(null);
            timeLabel.setVisibility(GONE);
        }
    }

    @Override
    public void onHide() {

    }

    private void animateFlightNumber() {
        if (isPreOrderAvailable()) {
            AnimationUtils.animateHeight(rootView, flightNumberLayout, flightNumberHeight, true);
        }
    }

    /**
     * Reached after a successful load, after a failed load, or directly when no load is needed. It
     * reconfigures the picker and switch each time.
     */
    private void showPicker() {
        progressBar.setVisibility(GONE);
        datePicker.setVisibility(VISIBLE);
        datePicker.setEnabled(true);
        configurePicker();
        configureSwitch();
        showWarning();
        datePicker.invalidate();
    }

    private void onLoadError(Throwable throwable) {
        showPicker();
        DebugLogger.getInstance().logException(throwable);
    }

    /**
     * Reverses the shift in getPreOrderDateForCreatedOrder by adding the device offset minus the
     * order offset; for example, 180 minus 240 subtracts 60 minutes. The time is stored, and the
     * listener notified, only when the order has a tariff and the formatted string is not empty.
     */
    private void setCreatedOrderDateTime(final Date pickerDate) {
        if (updatedOrder != null && pickerDate != null) {
            final DriverTrack orderTz = updatedOrder.getTariff();
            final DriverTrack deviceTz = DriverTrack.LOCAL;
            final Calendar cal = Calendar.getInstance();
            cal.setTime(pickerDate);
            Date departureTime = pickerDate;
            // Convert the picked time back from the device offset to the order's offset
            if (orderTz != null && deviceTz != null) {
                final int tzDelta = deviceTz.getOffsetMinutes() - orderTz.getOffsetMinutes();
                cal.add(Calendar.MINUTE, tzDelta);
                departureTime = cal.getTime();
            }
            if (orderTz != null) {
                final String formattedDate = DateUtils2.formatDate(departureTime,
                        deviceTz != null ? deviceTz : DriverTrack.LOCAL);
                if (!formattedDate.isEmpty()) {
                    updatedOrder.setSourceTime(formattedDate);
                    if (listener != null) {
                        listener.onPreOrderChanged();
                    }
                }
            }
        }
    }

    /**
     * The bounds are recomputed from the current time on every change.
     */
    @Override
    public void onDateChanged(final String date, final Date pickerDate) {
        final Calendar min = PickerBounds.getMinDate();
        final Calendar max = PickerBounds.getMaxDate(true);
        // Dates within min and max are stored; others are clamped to the nearer bound, and stored,
        // by setCurrentPickerDate.
        if (pickerDate.compareTo(min.getTime()) >= 0 && pickerDate.compareTo(max.getTime()) <= 0) {
            setDepartureTime(pickerDate);
        } else {
            final Calendar picked = Calendar.getInstance();
            picked.setTime(pickerDate);
            setCurrentPickerDate(picked);
        }
    }

    /**
     * A date before the minimum is replaced by the minimum, and one after the maximum by the
     * maximum; the chosen value is both shown and stored. A null date or an unbound picker does
     * nothing.
     */
    private void setCurrentPickerDate(final Calendar date) {
        if (datePicker != null) {
            if (date != null) {
                final Calendar min = PickerBounds.getMinDate();
                final Calendar max = PickerBounds.getMaxDate(true);
                if (date.compareTo(min) < 0) {
                    datePicker.selectDate(min);
                    setDepartureTime(min.getTime());
                } else if (date.compareTo(max) > 0) {
                    datePicker.selectDate(max);
                    setDepartureTime(max.getTime());
                } else {
                    datePicker.selectDate(date);
                    setDepartureTime(date.getTime());
                }
            }
        }
    }

    /**
     * A null mode stores nothing.
     */
    private void setDepartureTime(final Date date) {
        if (workMode == UNCREATED_ORDER) {
            setUncreatedOrderDateTime(date);
        } else if (workMode == CREATED_ORDER) {
            setCreatedOrderDateTime(date);
        }
    }

    /**
     * Always writes to the draft, whatever the mode.
     */
    private void setFlightNumberText(final String flightNumber) {
        final OrderManager orderManager = OrderManager.getInstance();
        final OrderDraft orderDraft = orderManager.getOrderDraft();
        if (orderDraft != null) {
            orderDraft.setFlightNumber(flightNumber);
        }
    }

    /**
     * The scheduled date is reset to the default pre-order time. The posted picker update later
     * clamps it and writes it back, and saveOrderDraft runs before that update executes.
     */
    private void setPreOrdersAllowed(final OrderDraft draft) {
        draft.setNowOrder(false);
        draft.setScheduledDate(TimeManager.getInstance().normalizeCalendar(TimeManager.getInstance().getCalendarForPreOrder(isCreatedOrder())).getTime());
        postPickerDate();
        showPickerSection();
        OrderManager.getInstance().saveOrderDraft(draft);

        if (isPreOrderAvailable()) {
            animateFlightNumber();
        }
    }

    /**
     * setText(null) fires the watcher, which stores an empty string. clearFlightNumber and the
     * explicit setFlightNumber(null) then replace it with null before the draft is saved.
     */
    private void setPreOrdersNotAllowed(final OrderDraft draft) {
        draft.setNowOrder(true);
        draft.setScheduledDate(TimeManager.getInstance().normalizeCalendar(TimeManager.getInstance().getCalendarForPreOrder(isCreatedOrder())).getTime());
        hidePickerSection(true);
        flightNumberInput.setText(null);
        clearFlightNumber();
        draft.setFlightNumber(null);
        OrderManager.getInstance().saveOrderDraft(draft);
    }

    private void setUncreatedOrderDateTime(final Date date) {
        final OrderManager orderManager = OrderManager.getInstance();
        final OrderDraft orderDraft = orderManager.getOrderDraft();
        if (orderDraft != null) {
            orderDraft.setScheduledDate(date);
            DateLogger.logSetOrderDate(date);
            if (listener != null) {
                listener.onPreOrderChanged();
            }
        }
    }

    /**
     * INVISIBLE keeps the picker's space in the layout while the progress bar shows.
     */
    private void showLoading() {
        datePicker.setVisibility(INVISIBLE);
        datePicker.setEnabled(false);
        progressBar.setVisibility(VISIBLE);
    }

    private void postPickerDate() {
        datePicker.post(this::applyPreOrderDate);
    }

    /**
     * If pickerHeight has not been measured yet, this expands to 0.
     */
    private void showPickerSection() {
        final OrderManager orderManager = OrderManager.getInstance();
        if (orderManager.isPreOrderWarningEnabled()) {
            warningView.setVisibility(VISIBLE);
        }
        AnimationUtils.animateHeight(rootView, datePicker, pickerHeight, true);
        divider.setVisibility(VISIBLE);
    }

    /**
     * Applied only on small screens when a pre-order is available, as called from setupLayout.
     */
    private void applyStyles() {
        final int pickerPadding = 0;
        datePicker.setPadding(pickerPadding, pickerPadding, pickerPadding, pickerPadding);

        final int textSize = (int) getResources().getDimension(R.dimen.primary_text_size);
        datePicker.setTextSize(textSize);

        final int smallPadding = (int) getResources().getDimension(R.dimen.smallest_margin);
        final int bigPadding = (int) getResources().getDimension(R.dimen.medium_margin);
        requirementsSwitch.setPadding(bigPadding, smallPadding, bigPadding, smallPadding);
    }

    /**
     * Only sets the text; the warning's visibility is handled by showPickerSection and
     * hidePickerSection.
     */
    private void showWarning() {
        if (warningView != null) {
            warningView.setText(R.string.requirements_views_pre_order_warning_text);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Shows the current time until postPickerDate replaces it with the stored, clamped date.
        datePicker.selectDate(Calendar.getInstance());
    }

    @Override
    protected void onDetachedFromWindow() {
        subscriptions.clear();
        super.onDetachedFromWindow();
    }

    /**
     * The check runs 500 ms later on the switch's queue.
     */
    public void scheduleSwitchCheck() {
        requirementsSwitch.postDelayed(this::ensureSwitchChecked, 500L);
    }

    public void setUpdatedOrder(Order2 updatedOrder) {
        this.updatedOrder = updatedOrder;
    }

    public void setWorkMode(final MenuCommentView.WorkMode workMode) {
        this.workMode = workMode;
    }

    public Order2 getUpdatedOrder() {
        return updatedOrder;
    }

    public void setListener(final PreOrderListener listener) {
        this.listener = listener;
    }

    public interface PreOrderListener {
        void onPreOrderChanged();
    }
}
