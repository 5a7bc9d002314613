/*
 * A scrollable panel that lets the user pick a start and a finish time for a special-transport
 * crew slot. The owner sets the slot with setTransportItem, since most handlers do nothing without
 * it. onReadyToShow loads the slot's times, or falls back to the order draft's scheduled date plus
 * the service duration, then shows and colors them. Tapping a row records the edited bound in
 * timeBound and opens a date-time picker, and onDateSelected reads timeBound back to validate and
 * store the pick. Picks stay in startTime and endTime until saveTimesToTransport writes them into
 * the slot.
 */
package app.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import app.dialogs.DateTimePickerDialog;

import order.OrderManager;

import app.order3.OrderDraft;

import app.time.TimeManager;

import app.util.DateUtils2;


import order_map.OrderScreenState;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CrewSlot;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import ru.zenrenix.taxophone.utils.BitmapUtils;

import ui.dialog.AppDialogFragment;

import ui.widgets.OverScrollView;

import java.util.Calendar;
import java.util.Date;

public class PreOrderSelector extends OverScrollView implements DateTimePickerDialog.DateTimePickerListener {

    private CrewSlot transport;
    private TextView titleView;
    private TextView startTimeView;
    private TextView endTimeView;
    private Date startTime;
    private Date endTime;

    /**
     * Which bound the open picker edits; it must be set before showDateTimePicker, because
     * onDateSelected, isDefaultTime and isWithinWorkHours all branch on it.
     */
    private TimeBound timeBound;
    private enum TimeBound { START, FINISH }

    // Shifts the date into the time zone of the current order draft, if there is one
    private Date applyTimeZone(Date date) {
        OrderDraft orderDraft = OrderManager.getInstance().getOrderDraft();
        return (orderDraft != null)
            ? TimeManager.getInstance().calendarInZone(date, orderDraft.getServiceClass()).getTime()
            : date;
    }

    /**
     * Picked dates are trimmed to the minute before the range and default checks and before being
     * stored.
     */
    private Date normalizeDate(Date date) {
        return TimeManager.getInstance().getDateWithoutSeconds(date);
    }

    /**
     * Inflates the layout into this view itself, so findViewById can reach the rows; the
     * constructor runs it, which sets the view fields before any later method uses them.
     */
    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_special_transport_set_time, this, true);

        titleView = findViewById(R.id.view_title);
        startTimeView = findViewById(R.id.start_time_value);
        endTimeView = findViewById(R.id.end_time_value);

        setIcons();
        setLabels();
        bindClickListeners();
    }

    private void bindClickListeners() {
        findViewById(R.id.start_time_clickable).setOnClickListener(this::onStartTimeClick);
        findViewById(R.id.end_time_clickable).setOnClickListener(this::onEndTimeClick);
    }

    private void setLabels() {
        TextView startLabel = findViewById(R.id.start_time_label);
        startLabel.setText(R.string.sp_trans_time_group_start_time);

        TextView endLabel = findViewById(R.id.end_time_label);
        endLabel.setText(R.string.sp_trans_time_group_finish_time);
    }

    private void setIcons() {
        // One tinted drawable instance is shared by both row icons.
        Drawable tinted = BitmapUtils.getTintedDrawable(R.drawable.ic_options_more, R.color.accent);

        ImageView startIcon = findViewById(R.id.start_time_icon);
        startIcon.setImageDrawable(tinted);

        ImageView endIcon = findViewById(R.id.end_time_icon);
        endIcon.setImageDrawable(tinted);
    }

    public PreOrderSelector(Context context) {
        super(context);
        initViews();
    }

    /**
     * Compares against the work start or the work finish, chosen by timeBound, using exact
     * millisecond equality; it returns false when there is no slot or no bound.
     */
    private boolean isDefaultTime(Date time) {
        if (transport != null) {
            if (timeBound == TimeBound.START) {
                return time.compareTo(getWorkStartDate()) == 0;
            } else if (timeBound == TimeBound.FINISH) {
                return time.compareTo(getWorkFinishDate()) == 0;
            }
        }
        return false;
    }

    /**
     * A start must fall in [work start, work finish) and a finish in (work start, work finish].
     * With a 10:00 booking and a 3-hour service, a start of 12:59 passes and 13:00 fails, while a
     * finish of 10:00 fails and 13:00 passes. Without a service both bounds equal the start, so
     * every pick is rejected. Neither bound is compared with the other chosen time.
     */
    private boolean isWithinWorkHours(Date time) {
        if (transport != null) {
            if (timeBound == TimeBound.START) {
                return time.compareTo(getWorkStartDate()) >= 0
                        && time.compareTo(getWorkFinishDate()) < 0;
            } else if (timeBound == TimeBound.FINISH) {
                return time.compareTo(getWorkFinishDate()) <= 0
                        && time.compareTo(getWorkStartDate()) > 0;
            }
        }
        return false;
    }

    /**
     * The bound is set before the picker opens so that the picker's callback knows which time it
     * is editing.
     */
    private void onStartTimeClick(View view) {
        if (transport != null) {
            timeBound = TimeBound.START;
            Calendar start = getStartCalendar();
            showDateTimePicker(start);
        }
    }

    private void onEndTimeClick(View view) {
        if (transport != null) {
            timeBound = TimeBound.FINISH;
            Calendar finish = getFinishCalendar();
            showDateTimePicker(finish);
        }
    }

    private void applyTextColor(TextView view, int color) {
        view.setTextColor(ContextCompat.getColor(getContext(), color));
    }

    private void updateTimeTexts() {
        startTimeView.setText(DateUtils2.formatDateTime(applyTimeZone(startTime)));
        endTimeView.setText(DateUtils2.formatDateTime(applyTimeZone(endTime)));
    }

    private void setEndTime(Date time) {
        this.endTime = time;
    }

    private void setStartTime(Date time) {
        this.startTime = time;
    }

    /**
     * A finish time already stored on the slot wins; otherwise the default work finish is used.
     */
    private void loadEndTimeFromTransport() {
        endTime = (transport.finishTime == null)
            ? getWorkFinishDate()
            : transport.finishTime;
    }

    private void loadStartTimeFromTransport() {
        startTime = (transport.startTime == null)
            ? getWorkStartDate()
            : transport.startTime;
    }

    /**
     * Reloads from the slot, which replaces any picks that were not yet saved with
     * saveTimesToTransport.
     */
    private void refreshTimes() {
        if (transport != null) {
            loadStartTimeFromTransport();
            loadEndTimeFromTransport();
            updateTimeTexts();
        }
    }

    @Override
    protected void onReadyToShow() {
        updateTitle();
        refreshTimes();

        // timeBound is switched to START and then to FINISH so that isDefaultTime compares each
        // time against its own default; it is left at FINISH afterwards. Times equal to their
        // default get the secondary accent color.
        timeBound = TimeBound.START;
        applyTextColor(startTimeView, isDefaultTime(startTime)
                ? R.color.secondary_accent_color
                : R.color.toolbar_title_text_color);

        timeBound = TimeBound.FINISH;
        applyTextColor(endTimeView, isDefaultTime(endTime)
                ? R.color.secondary_accent_color
                : R.color.toolbar_title_text_color);
    }

    /**
     * Null dates and calls made without a slot are ignored. An in-range pick is stored, marks the
     * order ready, and recolors and redraws the row. An out-of-range pick keeps the old value,
     * paints the row in the accent color and shows the hint dialog.
     */
    @Override
    public void onDateSelected(Date date) {
        if (transport != null && date != null) {
            date = normalizeDate(date);

            if (timeBound == TimeBound.START) {
                if (isWithinWorkHours(date)) {
                    setStartTime(date);
                    OrderManager.getInstance().setReady(true);
                    applyTextColor(startTimeView, isDefaultTime(date)
                            ? R.color.secondary_accent_color
                            : R.color.toolbar_title_text_color);
                    updateTimeTexts();
                } else {
                    applyTextColor(startTimeView, R.color.secondary_accent_color);
                    showIncorrectTimeDialog();
                }
            } else if (timeBound == TimeBound.FINISH) {
                if (isWithinWorkHours(date)) {
                    setEndTime(date);
                    OrderManager.getInstance().setReady(true);
                    applyTextColor(endTimeView, isDefaultTime(date)
                            ? R.color.secondary_accent_color
                            : R.color.toolbar_title_text_color);
                    updateTimeTexts();
                } else {
                    applyTextColor(endTimeView, R.color.secondary_accent_color);
                    showIncorrectTimeDialog();
                }
            }
        }
    }

    /**
     * Clearing the picker leaves both times unchanged.
     */
    @Override
    public void onCleared() {
    }

    /**
     * Opens only when the context is an AppCompatActivity; otherwise a tap has no effect. The
     * title follows timeBound, and the calendar seeds the initial value.
     */
    private void showDateTimePicker(Calendar calendar) {
        if (getContext() instanceof AppCompatActivity) {
            FragmentActivity activity = (AppCompatActivity) getContext();

            DateTimePickerDialog dateTimePicker = new DateTimePickerDialog();

            if (timeBound == TimeBound.START) {
                dateTimePicker.setTitleRes(R.string.sp_trans_time_group_start_time);
            } else if (timeBound == TimeBound.FINISH) {
                dateTimePicker.setTitleRes(R.string.sp_trans_time_group_finish_time);
            }

            dateTimePicker.setListener(this);
            dateTimePicker.setCalendar(calendar);
            dateTimePicker.setShowTime(true);
            dateTimePicker.show(activity.getSupportFragmentManager(), "DATE_TIME_PICKER_DIALOG_TAG");
        }
    }

    /**
     * Guarded by the same activity check; the only button dismisses the dialog without a callback.
     */
    private void showIncorrectTimeDialog() {
        if (getContext() instanceof AppCompatActivity) {
            new AppDialogFragment.Builder((AppCompatActivity) getContext())
                    .setTitleRes(R.string.dialog_confirmation_title)
                    .setMessageRes(R.string.sp_trans_incorrect_time_hint)
                    .setFirstButton(R.string.sp_trans_incorrect_time_hint_btn_msg, null)
                    .setCancelable(true)
                    .show(AppDialogFragment.Builder.randomTag());
        }
    }

    /**
     * If the slot still has no start, it is filled with the default work start.
     */
    private void setTransportEndTime(Date time) {
        transport.finishTime = time;

        if (transport.startTime == null) {
            transport.startTime = getWorkStartDate();
        }
    }

    private void setTransportStartTime(Date time) {
        transport.startTime = time;

        if (transport.finishTime == null) {
            transport.finishTime = getWorkFinishDate();
        }
    }

    private void updateTitle() {
        if (transport != null) {
            titleView.setText(transport.crewType.getName());
        }
    }

    /**
     * Uses the slot's finish in the draft's zone. Otherwise it uses the scheduled date plus the
     * service duration in hours. It falls back to the current time when the draft or the service
     * is missing.
     */
    private Calendar getFinishCalendar() {
        if (transport != null) {
            Calendar finish = Calendar.getInstance();
            Date finishTime = transport.finishTime;

            if (finishTime != null) {
                finish.setTime(applyTimeZone(finishTime));
            } else {
                OrderDraft orderDraft = OrderManager.getInstance().getOrderDraft();
                WorkType service = OrderManager.getInstance().getService();

                if (orderDraft != null && service != null) {
                    finish.setTime(applyTimeZone(orderDraft.getScheduledDate()));
                    finish.add(Calendar.HOUR, service.getDuration());
                }
            }
            return finish;
        }
        return Calendar.getInstance();
    }

    /**
     * Uses the slot's start in the draft's zone, else the scheduled date, else the current time.
     */
    private Calendar getStartCalendar() {
        if (transport != null) {
            Calendar start = Calendar.getInstance();
            Date startTime = transport.startTime;

            if (startTime != null) {
                start.setTime(applyTimeZone(startTime));
            } else {
                OrderDraft orderDraft = OrderManager.getInstance().getOrderDraft();

                if (orderDraft != null) {
                    start.setTime(applyTimeZone(orderDraft.getScheduledDate()));
                }
            }
            return start;
        }
        return Calendar.getInstance();
    }

    /**
     * The default finish is the work start plus the service duration in hours, e.g. a 10:00
     * booking with a duration of 3 gives 13:00. Without a service it equals the start.
     */
    private Date getWorkFinishDate() {
        final WorkType service = OrderManager.getInstance().getService();

        if (service != null) {
            Date startDate = getWorkStartDate();
            Calendar finishTime = Calendar.getInstance();
            finishTime.setTime(startDate);
            finishTime.add(Calendar.HOUR, service.getDuration());
            return finishTime.getTime();
        } else {
            return getWorkStartDate();
        }
    }

    /**
     * Without a draft this returns the current time, so each call yields a new value.
     */
    private Date getWorkStartDate() {
        final OrderDraft orderDraft = OrderManager.getInstance().getOrderDraft();

        if (orderDraft != null) {
            return orderDraft.getScheduledDate();
        } else {
            return new Date();
        }
    }

    /**
     * The start is written first, and it may fill a missing slot finish with the default; the next
     * line then overwrites that finish with endTime.
     */
    public void saveTimesToTransport() {
        setTransportStartTime(startTime);
        setTransportEndTime(endTime);
    }

    /**
     * Receives the state change requested by selectAvailableTransport.
     */
    protected SelectionListener listener;

    public interface SelectionListener {
        void onSelected(OrderScreenState newState);
    }

    /**
     * Forwards the request only when a listener is set and the view is visible, and reports
     * whether it was forwarded.
     */
    public boolean selectAvailableTransport() {
        if (listener != null && isShown()) {
            listener.onSelected(OrderScreenState.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
            return true;
        } else return false;
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    /**
     * The slot is kept by reference, so saveTimesToTransport changes the caller's object in place.
     */
    public void setTransportItem(CrewSlot transportItem) {
        this.transport = transportItem;
    }
}
