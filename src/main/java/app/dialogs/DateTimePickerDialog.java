/*
 * Configured through setters before it is shown; onCreateDialog opens a date picker, optionally
 * bounded from now to thirty days ahead. A date pick is delivered at once for date-only use,
 * otherwise pickTime opens a time picker that delivers. deliver moves moments before now up to now
 * and drops results while the host screen is hidden. now() follows the server clock after
 * setLoaded(true), the device clock before.
 */
package app.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Calendar;
import java.util.Date;

import app.time.TimeManager;

import ui.dialog.BaseDialogFragment;

/**
 * Picks a date, and then a time unless only a date is asked for. Past dates are refused unless
 * the lower limit is switched off; the optional clear button reports that the value was removed.
 */
public class DateTimePickerDialog extends BaseDialogFragment {
    /**
     * With the upper limit on, the last selectable day is now plus 30 days; from 10 March that is
     * 9 April.
     */
    private static final int MAX_DAYS_AHEAD = 30;

    public enum PickerType {DATE, DATE_TIME}

    public interface DateTimePickerListener {
        void onDateSelected(Date date);

        void onCleared();
    }

    private DateTimePickerListener listener;
    /**
     * DATE_TIME by default; setShowTime(false) skips the time step as well.
     */
    private PickerType pickerType = PickerType.DATE_TIME;
    private Calendar calendar;
    private int titleRes;
    private boolean showTime = true;
    private boolean clearEnabled;
    private boolean minDateLimited = true;
    private boolean maxDateLimited = true;
    /**
     * False until set, so the limits and the clamping use the device clock.
     */
    private boolean loaded;
    /**
     * True by default, so results are delivered unless the host reports it is hidden.
     */
    private boolean hostShown = true;

    public void setListener(DateTimePickerListener listener) {
        this.listener = listener;
    }

    public void setPickerType(PickerType pickerType) {
        this.pickerType = pickerType;
    }

    /** The date and time the picker starts at; now when not set. */
    public void setCalendar(Calendar calendar) {
        this.calendar = calendar;
    }

    public void setPreOrderDate(Calendar preOrderDate) {
        setCalendar(preOrderDate);
    }

    public void setTitleRes(int titleRes) {
        this.titleRes = titleRes;
    }

    public void setShowTime(boolean showTime) {
        this.showTime = showTime;
    }

    public void setClearEnabled(boolean clearEnabled) {
        this.clearEnabled = clearEnabled;
    }

    public void setMinDateLimited(boolean minDateLimited) {
        this.minDateLimited = minDateLimited;
    }

    public void setMaxDateLimited(boolean maxDateLimited) {
        this.maxDateLimited = maxDateLimited;
    }

    /** Whether the server time is known; the earliest allowed moment then follows it. */
    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    /** Whether the screen that asked is on display; a pick for a hidden screen is dropped. */
    public void setHostShown(boolean hostShown) {
        this.hostShown = hostShown;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Cloned so setting the picked day and time leaves the caller's Calendar unchanged.
        Calendar start = calendar != null ? (Calendar) calendar.clone() : now();
        DatePickerDialog dialog = new DatePickerDialog(requireContext(), (view, year, month, day) -> {
            // Only the day changes; hour and minute stay from the start value, so a date-only pick
            // keeps the start's time of day.
            start.set(year, month, day);
            if (pickerType == PickerType.DATE || !showTime) {
                deliver(start);
            } else {
                pickTime(start);
            }
        }, start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
        if (titleRes != 0) {
            dialog.setTitle(titleRes);
        }
        // Taken from now(), so the lower bound follows the server clock once loaded.
        long min = now().getTimeInMillis();
        if (minDateLimited) {
            // The picker limits whole days, so an earlier time today can still be chosen; deliver
            // moves that up to now.
            dialog.getDatePicker().setMinDate(min);
        }
        if (maxDateLimited) {
            Calendar max = now();
            max.add(Calendar.DAY_OF_YEAR, MAX_DAYS_AHEAD);
            dialog.getDatePicker().setMaxDate(max.getTimeInMillis());
        }
        if (clearEnabled) {
            // Reports only that the value was cleared; no date is sent.
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(ru.zenrenix.taxophone.R.string.date_time_picker_clear), (d, which) -> {
                if (hostShown && listener != null) listener.onCleared();
            });
        }
        return dialog;
    }

    private void pickTime(Calendar date) {
        new TimePickerDialog(requireContext(), (view, hour, minute) -> {
            date.set(Calendar.HOUR_OF_DAY, hour);
            date.set(Calendar.MINUTE, minute);
            // Seconds are zeroed so the moment falls on the minute; milliseconds stay from the
            // start value.
            date.set(Calendar.SECOND, 0);
            deliver(date);
        }, date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE), DateFormat.is24HourFormat(requireContext())).show();
    }

    private void deliver(Calendar date) {
        // At 14:20 a pick of today 09:00 becomes the current moment from now(), seconds included.
        if (minDateLimited && date.before(now())) {
            date = now();
        }
        // While the host is hidden the result is dropped, not kept for later.
        if (hostShown && listener != null) {
            listener.onDateSelected(date.getTime());
        }
    }

    // The server's clock once it is known, the device's before.
    private Calendar now() {
        return loaded ? TimeManager.getInstance().getCalendarForPreOrder(true) : Calendar.getInstance();
    }
}
