/*
 * Builds a scroll panel for a special transport order: work type, a duration typed in hours,
 * required attributes, departure time and comment. Values are read from and written back to the
 * OrderManager singleton and its order draft, while the view keeps only widget references and two
 * flags. onReadyToShow copies that shared state into the widgets, and it also runs after an order
 * draft load, which starts on attach or after a date is picked. Typed durations pass through a
 * text watcher that reformats the field and stores the parsed hours on the selected work type, and
 * picker callbacks store the departure time on the draft. Taps that need another screen are
 * reported to a JaldaToListener as OrderScreenState values.
 */
package app.menu;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import app.dialogs.DateTimePickerDialog;
import order.OrderManager;
import app.time.TimeManager;
import app.timezone.DriverTrack;
import app.util.DateUtils2;
import app.util.DeviceUtils;
import app.rx.schedulers.DebugLogger;
import app.order3.OrderDraft;

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;


import order_map.OrderScreenState;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundleCheck;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectPreOrderView;

import ui.widgets.OverScrollView;

/**
 * Menu panel for a special transport request: work type, duration in hours, required attributes,
 * departure time and comment. State is read from OrderManager and OrderManager and is
 * refreshed in onReadyToShow.
 */
public class JaldaToRequestView extends OverScrollView
        implements SingleDateAndTimePicker.OnDateChangedListener, DateTimePickerDialog.DateTimePickerListener {

    /**
     * Holds the draft load and the pre-order time load. It is cleared on detach so their callbacks
     * stop reaching the view, and it can be reused when the view is attached again.
     */
    private final CompositeDisposable subscriptions = new CompositeDisposable();
    private View dateTimeClickArea;
    private View attrsClickArea;
    private Group durationGroup;
    private EditText durationInput;
    private TextView durationLabel;
    private TextWatcher durationWatcher;
    private TextView workTypeHint;
    private TextView dateTimeView;
    private TextView titleView;
    /**
     * Inflated on its own rather than found by id, so refreshAttrs can put it into attrsList as a
     * placeholder row when no attribute is shown.
     */
    private TextView attrsHint;
    private TextView commentHint;
    private TextView commentText;
    private View commentClickArea;
    private ImageView commentIcon;
    /**
     * False while setDurationText writes the field. The watcher still reformats that text, but it
     * does not store a duration or clear item fields.
     */
    private boolean listenForInput = true;
    private ImageView workTypeIcon;
    private ImageView attrsIcon;
    private ProgressBar loadProgress;
    private ImageView attrsIconView;
    /**
     * Set by showLoading and hideLoading, and passed to the date picker dialog when it opens.
     */
    private boolean loaded;
    private LinearLayout attrsList;
    private Group attrsGroup;
    private TextView dateTimeLabel;
    private JaldaToListener listener;

    public JaldaToRequestView(Context context) {
        super(context);

        initViews();
    }

    /**
     * Syncs the work type row and the duration field with OrderManager's selected service and
     * bundle check. With no service, both are reset to an empty, disabled state.
     */
    private void refreshWorkDuration() {
        WorkType workType = OrderManager.getInstance().getService();
        OrderBundleCheck bundleCheck = OrderManager.getInstance().getBundleCheck();

        if (workType != null) {
            workTypeHint.setText(workType.getTypeName());
            workTypeHint.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));

            int duration;
            // A stored duration of 0 counts as unset, so the default is copied into the work type.
            // With a default of 4, the type ends with duration 4 and the field shows 4 formatted
            // by formatDuration.
            if (workType.getDuration() != 0) {
                duration = workType.getDuration();
            } else {
                workType.setDuration(workType.getDefaultDuration());
                duration = workType.getDefaultDuration();
            }
            setDurationText(duration);

            // The bundle check may be null before a draft load, and null counts as false for both
            // flags.
            boolean hasAttrs = bundleCheck != null && !bundleCheck.getGroups().isEmpty();
            boolean canChooseBrigade = bundleCheck != null && bundleCheck.isManualSelectAllowed();
            boolean canChangeDuration = workType.isCanChangeDuration();

            durationInput.setEnabled(canChangeDuration);

            // The group stays visible when the duration can't be edited, as long as the bundle
            // check has groups or allows manual selection. It is hidden only when all three flags
            // are false.
            if (canChangeDuration || hasAttrs || canChooseBrigade) {
                durationGroup.setVisibility(VISIBLE);
            } else {
                durationGroup.setVisibility(GONE);
            }

            attrsClickArea.setEnabled(true);
        } else {
            durationGroup.setVisibility(GONE);
            attrsClickArea.setEnabled(false);
            durationInput.setEnabled(false);
            workTypeHint.setText(R.string.special_transport_request_type_hint);
            workTypeHint.setTextColor(ContextCompat.getColor(getContext(), R.color.disabled_marker_color));

            // The watcher is detached while the field is cleared, so the empty text does not reach
            // afterTextChanged and clear OrderManager's item fields. It is re-added only if it was
            // attached here.
            if (durationWatcher != null) {
                durationInput.removeTextChangedListener(durationWatcher);
            }

            durationInput.setText("");

            if (durationWatcher != null) {
                durationInput.addTextChangedListener(durationWatcher);
            }
        }
    }

    // Keeps the cursor right after the number, before the unit suffix
    private void moveCursorToSpace() {
        if (durationInput.getText() != null) {
            String valueStr = durationInput.getText().toString();
            if (!TextUtils.isEmpty(valueStr)) {
                // The selection moves to the first space in the formatted text. For "12" followed
                // by a space and a suffix, the cursor lands at index 2.
                int spaceIndex = valueStr.indexOf(" ");
                durationInput.setSelection(spaceIndex);
            }
        }
    }

    /**
     * Puts the same accent chevron drawable on four icons. In right-to-left layouts each icon is
     * rotated 180 degrees so it points the other way.
     */
    private void updateArrowIcons() {
        Drawable chevronDrawable = BitmapUtils.getAccentDrawable(R.drawable.ic_arrow_default_v);
        workTypeIcon.setImageDrawable(chevronDrawable);
        attrsIconView.setImageDrawable(chevronDrawable);
        commentIcon.setImageDrawable(chevronDrawable);
        attrsIcon.setImageDrawable(chevronDrawable);

        if (DeviceUtils.isRtl()) {
            workTypeIcon.setRotation(180);
            attrsIconView.setRotation(180);
            commentIcon.setRotation(180);
            attrsIcon.setRotation(180);
        }
    }

    /**
     * Parses the field back into the selected work type's duration. Non-digit characters are
     * dropped, so "12" plus a suffix stores 12, while empty text or text with no digits stores 0.
     * getValidationMessageId reports a 0 as no duration chosen.
     */
    private void applyDurationInput() {
        WorkType serviceType = OrderManager.getInstance().getService();
        OrderManager.getInstance().setService(serviceType);
        int duration;
        String durationStr = durationInput.getText().toString();
        if (!TextUtils.isEmpty(durationStr)) {
            String durationStrNumbersOnly = durationStr.replaceAll("\\D", "");
            if (!TextUtils.isEmpty(durationStrNumbersOnly)) {
                if (serviceType != null) {
                    // If the digits overflow an int, parsing fails and the earlier duration stays.
                    // Either way the method returns without reaching the reset to 0.
                    try {
                        duration = Integer.parseInt(durationStrNumbersOnly);
                        serviceType.setDuration(duration);
                    } catch (NumberFormatException ignored) {

                    }
                }

                return;
            } else {
                if (serviceType == null) {
                    return;
                }
            }
        } else {
            if (serviceType == null) {
                return;
            }
        }

        serviceType.setDuration(0);
    }

    /**
     * Opens the date and time dialog only when the context is an AppCompatActivity, since it needs
     * a support fragment manager; otherwise the tap does nothing. The dialog starts at
     * getPreOrderDate and reports back to this view as its listener.
     */
    private void showDatePicker() {
        if (getContext() instanceof AppCompatActivity) {
            FragmentActivity activity = (AppCompatActivity) getContext();

            DateTimePickerDialog pickerDialog = new DateTimePickerDialog();
            pickerDialog.setPreOrderDate(getPreOrderDate());
            pickerDialog.setLoaded(loaded);
            pickerDialog.setListener(this);
            pickerDialog.show(activity.getSupportFragmentManager(), "DATE_TIME_PICKER_DIALOG_TAG");
        }
    }

    /**
     * Marks the pre-order time as loaded and hides the spinner. It runs on success, on error, and
     * when no load is needed.
     */
    private void hideLoading() {
        loaded = true;
        loadProgress.setVisibility(GONE);
    }

    private void onLoadError(Throwable t) {
        // A failed time load still ends the loading state, so the spinner does not stay on. The
        // error is only logged.
        hideLoading();
        DebugLogger.getInstance().logException(t);
    }

    private void showLoading() {
        loaded = false;
        loadProgress.setVisibility(VISIBLE);
    }

    /**
     * listenForInput is restored after setText returns, because the watcher's callbacks run inside
     * setText.
     */
    private void setDurationText(int duration) {
        listenForInput = false;
        durationInput.setText(formatDuration(String.valueOf(duration)));
        listenForInput = true;
    }

    private void tintProgress() {
        Drawable drawable = loadProgress.getIndeterminateDrawable();
        if (drawable != null) {
            // SRC_IN keeps the spinner drawable's shape and replaces its colour with the accent.
            drawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.accent), PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * With no work type, the attribute section stays visible but greyed out. With a work type, it
     * shows only when the type has requirements, in the secondary accent colour.
     */
    private void updateAttrsHint() {
        WorkType workType = OrderManager.getInstance().getService();
        if (workType == null) {
            attrsHint.setTextColor(ContextCompat.getColor(getContext(), R.color.track_item_disable_text_color));
            attrsGroup.setVisibility(VISIBLE);

        } else {
            List<Requirement> requirements = workType.getRequirements();
            boolean hasAttrs = requirements != null && !requirements.isEmpty();

            attrsGroup.setVisibility(hasAttrs ? VISIBLE : GONE);
            attrsHint.setTextColor(ContextCompat.getColor(getContext(), hasAttrs
                    ? R.color.secondary_accent_color
                    : R.color.track_item_disable_text_color));
        }
    }

    /**
     * Rebuilds the attribute rows from the selected work type's requirements. A requirement gets a
     * row only if it and its value are non-null and the value asks to be shown, and a false
     * boolean is skipped. So three requirements, where one is a false boolean and one need not be
     * shown, give one row.
     */
    private void refreshAttrs() {
        WorkType workType = OrderManager.getInstance().getService();
        List<Requirement> requirements = workType != null
                ? workType.getRequirements()
                : null;

        boolean hasAttrs = workType != null
                && requirements != null
                && !requirements.isEmpty();

        if (hasAttrs) {
            attrsList.removeAllViews();

            boolean requirementAdded = false;
            for (Requirement requirement : requirements) {
                if (requirement != null && requirement.getValue() != null
                        && requirement.getValue().isNeedToShowAttr()) {

                    RequirementAttrView v;
                    if (requirement.getValue().getValueType() == Requirement.ValueType.BOOL) {
                        if (!requirement.getValue().getBooleanValue()) {
                            continue;
                        }

                        v = new RequirementAttrView(getContext());
                    } else {
                        v = new RequirementAttrView(getContext());
                    }

                    v.setRequirement(requirement);
                    attrsList.addView(v);
                    requirementAdded = true;
                }
            }

            // If every requirement was filtered out, the list is cleared and the hint row is
            // shown, as when there are no requirements.
            if (!requirementAdded) {
                attrsList.removeAllViews();
                attrsList.addView(attrsHint);
                attrsHint.setText(R.string.special_transport_request_attrs_hint);
            }
        } else {
            attrsList.removeAllViews();
            attrsList.addView(attrsHint);
            attrsHint.setText(R.string.special_transport_request_attrs_hint);
        }
    }

    /**
     * Inflates the hint without a parent so attrsList can take it later. Returns null if the
     * layout's root is not a TextView.
     */
    private TextView inflateAttrsHint(LayoutInflater inflater) {
        View attrsHint = inflater.inflate(R.layout.layout_attr_hint, null);
        return attrsHint instanceof TextView
                ? (TextView) attrsHint
                : null;
    }

    /**
     * Keeps only digits, strips leading zeros, and fills the hours string resource with the
     * result. "007" becomes "7", while "", "abc" or "000" give an empty string, which clears the
     * field.
     */
    private String formatDuration(CharSequence text) {
        if (!TextUtils.isEmpty(text)) {
            String hoursStr = text.toString().replaceAll("\\D", "").replaceFirst("^0*", "");
            if (!TextUtils.isEmpty(hoursStr)) {
                return String.format(getContext().getString(R.string.special_transport_request_hours_abbr), hoursStr);
            }
        }

        return "";
    }

    /**
     * The layout must be inflated before bindViews looks children up by id, and the hint must
     * exist before setupAttrsHint sets its text. setupDuration creates the watcher before it
     * attaches it.
     */
    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        inflater.inflate(R.layout.layout_menu_special_transport_request_view, this, true);
        attrsHint = inflateAttrsHint(inflater);

        bindViews();
        tintProgress();
        setupWorkTypeHint();
        setupAttrsHint();
        setupTitle();
        refreshPreOrderLabel();
        setupDateTimeClick();
        setupDuration();
        setupComment();

        updateArrowIcons();
        setupDurationLabel();
    }

    /**
     * Shows the comment from OrderManager, cut to two lines after layout. A null or empty comment
     * hides the text view.
     */
    private void updateComment() {
        String comment = OrderManager.getInstance().getComment();
        commentText.setText(comment);

        if (!TextUtils.isEmpty(comment)) {
            commentText.setVisibility(VISIBLE);
            ellipsizeLines(commentText, 2);
        } else {
            commentText.setVisibility(GONE);
        }
    }

    private void setupComment() {
        // Any ellipsis character is stripped from the hint string before it is shown.
        String clickableMessage = getResources().getString(R.string.finish_order_comment_hint);
        if (clickableMessage.contains("\u2026")) {
            clickableMessage = clickableMessage.replaceAll("\u2026", "");
        }

        commentHint.setText(clickableMessage);

        commentClickArea.setOnClickListener(this::onCommentClicked);

        commentIcon.setVisibility(VISIBLE);
        commentClickArea.setVisibility(VISIBLE);
        commentHint.setVisibility(VISIBLE);
    }

    private void setupDuration() {
        durationLabel.setText(R.string.special_transport_request_work_duration);

        durationInput.setOnClickListener(this::onDurationClicked);
        durationInput.setOnFocusChangeListener(this::onDurationFocusChanged);
        // The hint shows 1 formatted in hours, the same way typed values are shown.
        durationInput.setHint(formatDuration("1"));

        createDurationWatcher();
        durationInput.addTextChangedListener(durationWatcher);
    }

    private void setupDurationLabel() {
        durationLabel.setOnClickListener(this::onDurationLabelClicked);
    }


    /**
     * Returns the draft's scheduled date converted through the draft's service class, but only
     * when the draft's active flag is false, which setDepartureTime sets. Otherwise returns null.
     */
    private Date getBundleTime() {
        OrderDraft orderDraft = OrderManager.getInstance().getOrderDraft();
        if (orderDraft != null && !orderDraft.isActive()) {
            return TimeManager.getInstance()
                .calendarInZone(
                    orderDraft.getScheduledDate(),
                    orderDraft.getServiceClass())
                    .getTime();
        }

        return null;
    }

    /**
     * Starts from the normalized pre-order calendar and swaps in the draft's scheduled date when
     * the draft is inactive and has one. The result is then converted through the draft's service
     * class.
     */
    private Calendar getPreOrderDate() {
        OrderDraft orderDraft = OrderManager.getInstance().getOrderDraft();
        Calendar calendar = TimeManager.getInstance().normalizeCalendar(
                TimeManager.getInstance().getCalendarForPreOrder(false));

        if (orderDraft != null && !orderDraft.isActive()) {
            Date currentDateTimeOrDepartureTime = orderDraft.getScheduledDate();

            if (currentDateTimeOrDepartureTime != null) {
                calendar.setTime(currentDateTimeOrDepartureTime);
            }
        }

        // Without a draft there is no service class, and the calendar is converted without one.
        DriverTrack serviceClass = orderDraft != null
                ? orderDraft.getServiceClass()
                : null;

        return TimeManager.getInstance().calendarInZone(calendar.getTime(), serviceClass);
    }

    /**
     * The same watcher instance is later removed and re-added by refreshWorkDuration and by
     * itself, so removal only works on this stored object.
     */
    private void createDurationWatcher() {
        durationWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Reformats the typed value with the hours suffix without re-triggering itself
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Removing itself before setText stops the reformatted text from calling
                // onTextChanged again, which would recurse on every change.
                durationInput.removeTextChangedListener(durationWatcher);
                durationInput.setText(formatDuration(s));
                durationInput.addTextChangedListener(durationWatcher);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only user edits are stored: the parsed hours go to the work type, and
                // OrderManager's item fields are cleared after each such edit.
                if (listenForInput) {
                    applyDurationInput();

                    OrderManager.getInstance().clearItemFields();
                }

                // Runs on every change, including ones made in code, so the cursor sits before the
                // suffix after each reformat.
                moveCursorToSpace();
            }
        };
    }

    /**
     * Adds a global layout listener, since the line count is known only after layout, and the
     * listener removes itself on its first call. With more lines than allowed, the text is cut at
     * the end of the last allowed line less maxLineCount characters, then "..." is added. With 2
     * lines ending at index 80, the first 78 characters are kept.
     */
    private void ellipsizeLines(TextView textView, final int maxLineCount) {
        textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                if (textView.getLineCount() > maxLineCount) {
                    int lineEndIndex = textView.getLayout().getLineEnd(maxLineCount - 1);
                    String newText = textView.getText().subSequence(0, lineEndIndex - maxLineCount) + "...";
                    textView.setText(newText);
                }
            }
        });
    }

    private void setupDateTimeClick() {
        dateTimeClickArea.setOnClickListener(this::onDateTimeClicked);
    }

    private void setupTitle() {
        titleView.setText(R.string.special_transport_request_title);
    }

    /**
     * attrsIcon is bound to the date time row's icon, while attrsIconView is bound to the
     * attributes row's icon.
     */
    private void bindViews() {
        titleView = findViewById(R.id.view_title);
        workTypeHint = findViewById(R.id.work_type_hint);
        dateTimeView = findViewById(R.id.date_time);
        durationInput = findViewById(R.id.duration);
        durationLabel = findViewById(R.id.duration_label);
        loadProgress = findViewById(R.id.load_progressbar);
        attrsList = findViewById(R.id.attrs_list);
        commentHint = findViewById(R.id.comment_hint);
        commentText = findViewById(R.id.comment);
        durationGroup = findViewById(R.id.duration_group);
        attrsClickArea = findViewById(R.id.work_attrs_hint_clickable);
        attrsGroup = findViewById(R.id.attrs_group);
        dateTimeLabel = findViewById(R.id.date_time_label);
        dateTimeClickArea = findViewById(R.id.date_time_clickable_area);
        commentClickArea = findViewById(R.id.comment_hint_clickable);
        commentIcon = findViewById(R.id.comment_hint_icon);
        workTypeIcon = findViewById(R.id.work_type_hint_select_icon);
        attrsIconView = findViewById(R.id.work_attrs_hint_select_icon);
        attrsIcon = findViewById(R.id.date_time_hint_select_icon);
    }

    private void setupAttrsHint() {
        attrsHint.setText(R.string.special_transport_request_attrs_hint);
        attrsClickArea.setOnClickListener(this::onAttrsHintClicked);
    }

    private void setupWorkTypeHint() {
        workTypeHint.setText(R.string.special_transport_request_type_hint);
        // Tapping the work type row hides the keyboard and asks the listener for the work type
        // screen.
        findViewById(R.id.work_type_hint_clickable)
                .setOnClickListener(this::onWorkTypeClicked);
    }

    private void onCommentClicked(View v) {
        if (listener != null) {
            listener.onStateChanged(OrderScreenState.SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT);
        }
    }

    private void onDurationClicked(View v) {
        // Clearing and then requesting focus makes onDurationFocusChanged fire even when the field
        // already has focus. With selectAll as well, typing replaces the whole value.
        if (durationInput.getText() != null) {
            durationInput.clearFocus();
            durationInput.requestFocus();
            durationInput.selectAll();
        }
    }

    private void onDurationFocusChanged(View v, boolean hasFocus) {
        if (hasFocus && durationInput.getText() != null) {
            durationInput.selectAll();
        }
    }

    private void onDurationLabelClicked(View v) {
        // A tap on the label moves focus to the field and toggles the keyboard.
        durationInput.requestFocus();
        toggleKeyboard();
    }

    private void onDateTimeClicked(View v) {
        hideKeyboard(durationInput);
        showDatePicker();
    }

    /**
     * Stores the date on the draft and clears its active flag, so getBundleTime and
     * getPreOrderDate use the stored date afterwards. Nothing happens without a draft or with a
     * null date.
     */
    private void setDepartureTime(Date date) {
        OrderDraft currentOrder = OrderManager.getInstance().getOrderDraft();

        if (currentOrder != null && date != null) {
            currentOrder.setScheduledDate(date);
            currentOrder.setActive(false);
            dateTimeView.setText(DateUtils2.formatTime(date));
        }
    }

    private void onAttrsHintClicked(View v) {
        // Without a listener the tap does nothing, not even hiding the keyboard. The attributes
        // screen opens only for a work type that has requirements.
        if (listener != null) {
            hideKeyboard(workTypeHint);

            WorkType workType = OrderManager.getInstance().getService();
            if (workType != null
                    && workType.getRequirements() != null
                    && !workType.getRequirements().isEmpty()) {
                listener.onStateChanged(OrderScreenState.SELECTING_WORK_ATTRS);
            }
        }
    }

    private void onWorkTypeClicked(View v) {
        if (listener != null) {
            hideKeyboard(workTypeHint);
            listener.onStateChanged(OrderScreenState.SELECTING_WORK_TYPE);
        }
    }

    /**
     * A finished draft load re-runs onReadyToShow so every row shows the new state. The loaded
     * bundle itself is not read here.
     */
    private void onBundleChecked(OrderBundleCheck checkedBundle) throws Exception {
        onReadyToShow();
    }

    private void onPreOrderLoaded(DriverTrack driverTrack) throws Exception {
        hideLoading();
    }

    /**
     * Loads the order draft off the main thread, but only when a work type is selected. Results
     * come back on the main thread and errors are only logged. It is called on attach and after a
     * date is picked.
     */
    private void subscribeToRequest() {
        if (OrderManager.getInstance().getService() != null) {
            Disposable loadDataDisposable = OrderManager.getInstance().loadOrderDraft()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    this::onBundleChecked,
                    DebugLogger.getInstance()::logException);

            subscriptions.add(loadDataDisposable);
        }
    }

    /**
     * Only a draft without a service class starts a time load, and the spinner stays on until that
     * load succeeds or fails. With no draft, or a service class already set, loading ends at once.
     */
    private void loadPreOrderTime() {
        OrderDraft orderDraft = OrderManager.getInstance().getOrderDraft();
        if (orderDraft != null && orderDraft.getServiceClass() == null) {
            showLoading();

            Disposable disposable = TimeManager.getInstance().sendInitialOrderTime()
                    .toMaybe()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onPreOrderLoaded, this::onLoadError);

            subscriptions.add(disposable);
        } else {
            hideLoading();
        }
    }

    @Override
    protected void onReadyToShow() {
        // The time load starts before the rows refresh, so the spinner shows while they update.
        loadPreOrderTime();

        refreshWorkDuration();
        updateAttrsHint();
        refreshAttrs();
        updateComment();

        refreshPreOrderLabel();

        hideKeyboard(this);
    }

    @Override
    public void onDateSelected(Date date) {
        // A picked date is stored on the draft, the draft is loaded again, and OrderManager's item
        // fields are cleared.
        setDepartureTime(date);
        subscribeToRequest();

        OrderManager.getInstance().clearItemFields();
    }

    /**
     * Returns the string resource for the first missing value, checking work type before duration,
     * or -1 when both are set.
     */
    public int getValidationMessageId() {
        WorkType workType = OrderManager.getInstance().getService();

        if (workType == null) {
            return R.string.special_transport_request_type_not_selected;
        }

        if (workType.getDuration() == 0) {
            return R.string.special_transport_request_duration_not_selected;
        }

        return -1;
    }

    @Override
    public void onCleared() {

    }

    /**
     * Runs only while OrderManager reports active. It uses the draft's scheduled time from
     * getBundleTime if there is one, else the picker's minimum date.
     */
    public void refreshPreOrderLabel() {
        if (OrderManager.getInstance().isActive()) {
            dateTimeLabel.setText(R.string.special_transport_request_time_label);
            Date pickerTime = getBundleTime();
            pickerTime = pickerTime != null
                ? pickerTime
                : MenuSelectPreOrderView.PickerBounds.getMinDate().getTime();

            setDepartureTime(pickerTime);
            // The text is set again here so the time still shows when there is no draft and
            // setDepartureTime does nothing.
            dateTimeView.setText(DateUtils2.formatTime(pickerTime));
        }
    }

    @Override
    public void onDateChanged(String displayed, Date date) {
        // Bounds are read on each change. A date outside them leaves the last accepted time on the
        // draft.
        Date minimumDate = MenuSelectPreOrderView.PickerBounds.getMinDate().getTime();
        Date maximumDate = MenuSelectPreOrderView.PickerBounds.getMaxDate(false).getTime();
        // Only a date within the minimum and maximum, inclusive, is accepted.
        if (date.compareTo(minimumDate) >= 0 && date.compareTo(maximumDate) <= 0) {
            setDepartureTime(date);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        subscribeToRequest();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Pending loads are dropped before super runs, so their callbacks don't update a detached
        // view. A later attach subscribes again.
        subscriptions.clear();

        super.onDetachedFromWindow();
    }

    public void setListener(JaldaToListener listener) {
        this.listener = listener;
    }

    /**
     * Hides the keyboard and dismisses the menu when the menu is shown. It
     * returns true only in that case.
     */
    public boolean handleBack() {
        // Without a listener the back press is never handled here, even when the menu is visible.
        if (listener != null) {
            if (isShown()) {
                hideKeyboard(durationInput);
                listener.onDismiss();
                return true;
            }
        }

        return false;
    }


    /**
     * Receives the screen changes asked for by taps on the work type, attributes and comment rows,
     * and the dismissal from handleBack.
     */
    public interface JaldaToListener {
        void onStateChanged(OrderScreenState newState);

        void onDismiss();
    }
}
