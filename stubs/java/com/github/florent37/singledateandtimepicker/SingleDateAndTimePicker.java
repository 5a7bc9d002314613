// Stand-in for com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker (the
// florent37 date-time picker is not served by the registries here). Built from Android's own
// NumberPicker: a day wheel, an hour wheel and a minute wheel, behind a selector band.
package com.github.florent37.singledateandtimepicker;

import android.content.Context;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class SingleDateAndTimePicker extends FrameLayout {
    /** Days shown either side of today when no bound is set. */
    private static final int DAYS_PADDING = 364;

    private final NumberPicker daysPicker;
    private final NumberPicker hoursPicker;
    private final NumberPicker minutesPicker;
    private final View selector;
    private final List<OnDateChangedListener> listeners = new ArrayList<>();

    private Date minDate;
    private Date maxDate;
    /** Midnight of the first day on the day wheel. */
    private Calendar firstDay;
    private int stepMinutes = 1;
    private int visibleItemCount = 3;
    private float textSizePx;

    public SingleDateAndTimePicker(Context context) {
        this(context, null);
    }

    public SingleDateAndTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        textSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
                getResources().getDisplayMetrics());
        selector = new View(context);
        addView(selector, new LayoutParams(LayoutParams.MATCH_PARENT, rowHeight(), Gravity.CENTER_VERTICAL));
        LinearLayout wheels = new LinearLayout(context);
        wheels.setGravity(Gravity.CENTER);
        addView(wheels, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        daysPicker = addWheel(wheels, 2);
        hoursPicker = addWheel(wheels, 1);
        minutesPicker = addWheel(wheels, 1);
        hoursPicker.setMinValue(0);
        hoursPicker.setMaxValue(23);
        hoursPicker.setFormatter(value -> String.format(Locale.getDefault(), "%02d", value));
        updateDays();
        updateMinutes();
        selectDate(Calendar.getInstance());
    }

    private NumberPicker addWheel(LinearLayout wheels, float weight) {
        NumberPicker wheel = new NumberPicker(getContext());
        wheel.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        wheel.setOnValueChangedListener((picker, oldValue, newValue) -> onWheelChanged());
        wheels.addView(wheel, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, weight));
        return wheel;
    }

    private int rowHeight() {
        return Math.round(textSizePx * 2);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        daysPicker.setEnabled(enabled);
        hoursPicker.setEnabled(enabled);
        minutesPicker.setEnabled(enabled);
    }

    public void setSelectorColor(int selectorColor) {
        selector.setBackgroundColor(selectorColor);
    }

    public void setStepSizeMinutes(int minutesStep) {
        Date date = getDate();
        stepMinutes = Math.max(1, Math.min(60, minutesStep));
        updateMinutes();
        selectDate(calendarOf(date));
    }

    public void setDisplayDays(boolean displayDays) {
        daysPicker.setVisibility(displayDays ? VISIBLE : GONE);
    }

    /** Android's wheels always show three rows; the count sets the room the picker takes. */
    public void setVisibleItemCount(int visibleItemCount) {
        this.visibleItemCount = visibleItemCount;
        setMinimumHeight(visibleItemCount * rowHeight());
    }

    public void setTextSize(int textSize) {
        textSizePx = textSize;
        // NumberPicker.setTextSize exists only from API 29, so below that the wheels keep their
        // own text size and only the selector band and minimum height change. The real picker
        // draws its own wheels and resizes their text on any API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            daysPicker.setTextSize(textSize);
            hoursPicker.setTextSize(textSize);
            minutesPicker.setTextSize(textSize);
        }
        selector.getLayoutParams().height = rowHeight();
        setVisibleItemCount(visibleItemCount);
    }

    public void setMinDate(Date minDate) {
        Date date = getDate();
        this.minDate = minDate;
        updateDays();
        selectDate(calendarOf(date));
    }

    public void setMaxDate(Date maxDate) {
        Date date = getDate();
        this.maxDate = maxDate;
        updateDays();
        selectDate(calendarOf(date));
    }

    public void addOnDateChangedListener(OnDateChangedListener listener) {
        listeners.add(listener);
    }

    public void removeOnDateChangedListener(OnDateChangedListener listener) {
        listeners.remove(listener);
    }

    /** Turns the wheels to the date, minutes rounded down to the step; listeners are not told. */
    public void selectDate(Calendar calendar) {
        Calendar day = midnight(calendar.getTime());
        long days = TimeUnit.MILLISECONDS.toDays(day.getTimeInMillis() - firstDay.getTimeInMillis()
                + TimeUnit.HOURS.toMillis(12));
        daysPicker.setValue((int) Math.max(daysPicker.getMinValue(), Math.min(daysPicker.getMaxValue(), days)));
        hoursPicker.setValue(calendar.get(Calendar.HOUR_OF_DAY));
        minutesPicker.setValue(Math.min(minutesPicker.getMaxValue(), calendar.get(Calendar.MINUTE) / stepMinutes));
    }

    public Date getDate() {
        Calendar calendar = (Calendar) firstDay.clone();
        calendar.add(Calendar.DAY_OF_MONTH, daysPicker.getValue());
        calendar.set(Calendar.HOUR_OF_DAY, hoursPicker.getValue());
        calendar.set(Calendar.MINUTE, minutesPicker.getValue() * stepMinutes);
        return calendar.getTime();
    }

    /** A turn of a wheel: dates outside the bounds go back to the nearest bound, then listeners hear. */
    private void onWheelChanged() {
        Date date = getDate();
        if (minDate != null && date.before(minDate)) {
            date = minDate;
        } else if (maxDate != null && date.after(maxDate)) {
            date = maxDate;
        }
        selectDate(calendarOf(date));
        String displayed = DateFormat.format(DateFormat.is24HourFormat(getContext())
                ? "EEE d MMM H:mm" : "EEE d MMM h:mm a", date).toString();
        for (OnDateChangedListener listener : new ArrayList<>(listeners)) {
            listener.onDateChanged(displayed, date);
        }
    }

    private void updateDays() {
        Calendar today = midnight(new Date());
        firstDay = minDate != null ? midnight(minDate) : shifted(today, -DAYS_PADDING);
        Calendar lastDay = maxDate != null ? midnight(maxDate) : shifted(today, DAYS_PADDING);
        List<String> labels = new ArrayList<>();
        for (Calendar day = (Calendar) firstDay.clone(); !day.after(lastDay); day.add(Calendar.DAY_OF_MONTH, 1)) {
            labels.add(DateFormat.format("EEE d MMM", day).toString());
        }
        if (labels.isEmpty()) {
            labels.add(DateFormat.format("EEE d MMM", firstDay).toString());
        }
        setValues(daysPicker, labels.toArray(new String[0]));
        daysPicker.setWrapSelectorWheel(false);
    }

    private void updateMinutes() {
        String[] labels = new String[(59 / stepMinutes) + 1];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = String.format(Locale.getDefault(), "%02d", i * stepMinutes);
        }
        setValues(minutesPicker, labels);
    }

    private static void setValues(NumberPicker picker, String[] labels) {
        picker.setDisplayedValues(null);
        picker.setMinValue(0);
        picker.setMaxValue(labels.length - 1);
        picker.setDisplayedValues(labels);
    }

    private static Calendar calendarOf(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    private static Calendar midnight(Date date) {
        Calendar calendar = calendarOf(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    private static Calendar shifted(Calendar day, int days) {
        Calendar calendar = (Calendar) day.clone();
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar;
    }

    public interface OnDateChangedListener {
        void onDateChanged(String displayed, Date date);
    }
}
