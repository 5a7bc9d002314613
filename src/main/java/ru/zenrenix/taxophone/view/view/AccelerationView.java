/*
 * Shows the current order's acceleration options, lets the user pick or adjust one, and then
 * applies it or accepts the order. After the constructor inflates the layout, a caller runs
 * ensureLoaded or isNumericAttr to fetch the requirements for the order's crew type, cache copies
 * of them and choose an AttrType. onReadyToShow then binds one of three UIs: a recycler of boolean
 * options, a minus/plus number field, or a single list value that opens AttributeListDialog. Edits
 * go into currentRequirement, a copy of the first fetched requirement, and are written by id into
 * the cached copies, while the shared accelerationPending flag switches the footer button to an
 * apply label. Earlier choices are restored from a JSON array parsed from the order share link
 * each time the view is attached or reloaded.
 */
package ru.zenrenix.taxophone.view.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.method.KeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import order.OrderManager;
import app.order3.Order;
import app.order.payment.PaymentManager;
import app.crew.CrewManager;
import app.requirements.RequirementsManager;
import app.rx.schedulers.DebugLogger;
import app.dialogs.AttributeListDialog;
import app.util.DeviceUtils;
import app.util.DisplayUtils;
import app.util.FormatUtils;
import app.util.FractionFormatter;
import app.util.MathUtils;
import app.util.StringUtils;

import clientinfo.ClientInfoRepository;

import attributes.SingleAttrView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ui.widgets.DecimalTextWatcher;
import ui.widgets.DigitsOnlyFilter;
import ui.widgets.DigitsPatternFilter;
import ui.widgets.OverScrollView;

import io.reactivex.disposables.Disposable;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.view.adapters.NumberStepper;
import ru.zenrenix.taxophone.view.adapters.RequirementsAdapter;
import app.attribute.view.NumberAttributeView;

public class AccelerationView extends OverScrollView implements AttributeListDialog.Listener {

    /**
     * Optional because findViewById returns null when the inflated layout lacks the id;
     * showTabTitle still dereferences it directly.
     */
    @Nullable
    private TextView titleView;

    /**
     * Footer button: it shows either the apply label or the price, and its click either starts the
     * acceleration or requests acceptance.
     */
    private FooterButtonView accelerateButton;

    /**
     * Holds the boolean options; bindNumberAttrView and bindListAttr hide it in favour of
     * attrsContainer.
     */
    @Nullable
    private RecyclerView accelerationsRecycler;

    private RequirementsAdapter accelerationsAdapter;

    /**
     * Requirements fetched for the order's crew type by getAccelerationsList; null until
     * loadAccelerations runs.
     */
    private List<Requirement> accelerationsList;

    /**
     * Only stored and returned here; nothing in this view reacts to it.
     */
    private DisplayState displayState = DisplayState.HIDDEN;

    /**
     * Only disposed, in dismissDialog, before the attribute dialog opens.
     */
    private Disposable loadingTask;

    /**
     * Gates setAcceleration and showAttributeDialog, and drives the alpha and enabled state set in
     * setCanAccelerate.
     */
    private boolean canAccelerate = true;

    @Nullable
    private AccelerationListener accelerationListener;

    /**
     * Array parsed from the order share link; each entry carries an "id" plus "bool_value" or
     * "num_value" and is read by restoreValuesFromJson.
     */
    private JsonArray acceleratingJson;

    /**
     * Makes ensureLoaded run its loading steps once, until reloadAccelerations clears it.
     */
    private boolean loaded;

    /**
     * Set only when onAccelerationStarted reaches a listener; cleared only by
     * clearAcceleratingFlag.
     */
    private boolean accelerating;

    private boolean listeningOrderState;

    /**
     * Set only by bindListAttr; setCanAccelerate fades and disables it when it is present.
     */
    private View singleAttrView;

    /**
     * Container that receives the single number or list view built at bind time.
     */
    private FrameLayout attrsContainer;

    /**
     * True once the user changes a value and false after attach, detach or resetAcceleratedState;
     * while true the button shows the apply label and a click starts the acceleration.
     */
    private boolean accelerationPending;

    /**
     * Value last committed or picked; -1 means none yet, which getLastAccelerationValue reports as
     * 1. commitIfValid compares against it to skip repeats.
     */
    private double lastAcceleration = -1;

    /**
     * Stays null when a multi-item list holds a non-acceleration entry; bindByType then binds
     * nothing.
     */
    private AttrType attrType;

    private TextView attrNameView;
    private TextView listValueView;

    /**
     * The three number controls exist only after bindNumberAttrView, so every use checks them for
     * null.
     */
    private EditText numberEditText;
    private View minusButton;
    private View plusButton;

    /**
     * A copy of the first fetched requirement, not the cached instance, so its edits reach the
     * cache only through applyValueToRequirement.
     */
    private Requirement currentRequirement;

    /**
     * Set just before the watcher replaces an empty field with "0" and cleared at the start of
     * each afterTextChanged run.
     */
    private boolean updatingText;

    /**
     * Marks the nested onTextChanged call caused by writing localized digits back into the field,
     * so that call does not localize again.
     */
    private boolean formattingText;

    /**
     * Shared formatters; showValueText changes decimalFormat's minimum fraction digits in place,
     * and that setting persists for later calls.
     */
    private final DecimalFormat integerFormat = FormatUtils.getIntegerFormat();

    private final DecimalFormat decimalFormat = FormatUtils.getDecimalFormat();

    /**
     * Optional leading non-digits, then the first run of digits as group 1; "x12y3" captures "12",
     * and a name with no digits does not match.
     */
    private final Pattern numberPattern = Pattern.compile("^(?:\\D+)?(\\d+).*$");

    /**
     * Inflates and wires the layout only; requirements are loaded later by ensureLoaded or
     * isNumericAttr.
     */
    public AccelerationView(Context context) {
        super(context);

        inflate();
    }

    /**
     * Sends currentRequirement's value to the cache unless it is negative, NaN or equal to
     * lastAcceleration, or the type is BOOLEAN or unset.
     */
    private void commitIfValid() {
        Requirement.Value value = currentRequirement.getValue();

        // Nothing is set yet, for example before the first edit.
        if (value == null) return;

        // For a whole NUMBER value the comparison truncates lastAcceleration, so with -1 stored
        // any value of 0 or more is treated as new.
        if (attrType == AttrType.NUMBER) {
            if (value.isDecimalValue()) {
                double valueDouble = value.getDecimalValue();

                if (valueDouble == lastAcceleration) {
                    return;
                }

                // The negated comparison also rejects NaN, which a plain "valueDouble < 0" would
                // let through.
                if (!(valueDouble >= 0)) {
                    return;
                }
            } else {
                long valueLong = value.getNumberValue();
                if (valueLong == (long) lastAcceleration) {
                    return;
                }
                if (valueLong < 0) {
                    return;
                }
            }
        } else if (attrType != AttrType.NUM_LIST) {
            return;
        } else {
            // For NUM_LIST the decimal value is read whatever the number kind is.
            double valueDouble = value.getDecimalValue();
            // The fraction part picks the comparison: 3.0 gives 0 and is compared exactly, while
            // 2.5 gives 0.5 and both sides are truncated, so 2.5 matches a lastAcceleration of 2.0
            // and is not committed.
            double resValue = valueDouble - (int) valueDouble;

            if (resValue == 0) {
                if (valueDouble == lastAcceleration) {
                    return;
                }

                if (!(valueDouble >= 0)) {
                    return;
                }
            } else {
                if ((long) valueDouble == (long) lastAcceleration) {
                    return;
                }
                if (!(valueDouble >= 0)) {
                    return;
                }
            }
        }

        // Reached only for a non-negative value that differs from the last one.
        applyValueToRequirement();
    }

    /**
     * Writes the requirement's value into the field; onStepClick calls it only for whole values,
     * so in that path only the integer branch runs.
     */
    private void fillTextFromValue(Requirement requirement, EditText editText, String decimalSeparator) {
        Requirement.Value value = requirement.getValue();

        if (value == null) return;

        String text;
        if (value.isDecimalValue()) {
            // Goes through float, so the text is Java's shortest float form with a "." separator,
            // such as "2.5".
            text = String.valueOf((float)value.getDecimalValue());
            if (!TextUtils.isEmpty(text) && (!text.contains(decimalSeparator))) {
                // Only when the locale separator is not "." is the dot swapped and zero padding
                // added.
                if (!decimalSeparator.equalsIgnoreCase(".")) {
                    text = text.replaceAll("[.]", decimalSeparator);
                    int indx = text.indexOf(decimalSeparator);
                    int count = text.substring(indx + 1).length();

                    int lenAllowedFraction = value.getTypeNumFracLen();

                    if (count < value.getTypeNumFracLen()) {
                        // Padding is the fraction length minus the separator index: "2,5" with
                        // fraction length 2 has index 1 and gains one zero, giving "2,50".
                        int length = lenAllowedFraction - indx;
                        String zeroPadding = StringUtils.repeat("0", length);
                        text = text + zeroPadding;
                    }
                }
            }
        } else {
            // Whole values are written as plain digits with no grouping.
            text = String.valueOf(value.getNumberValue());
        }

        editText.setText(text);
    }

    /**
     * Renders the value for display, through the integer format, FractionFormatter or plain
     * digits, localizing digits in right-to-left layouts.
     */
    @SuppressLint("SetTextI18n")
    private void showValueText(TextView valueTextView, Requirement requirement) {
        Requirement.Value value = requirement.getValue();

        if (value == null || valueTextView == null) return;

        String text;
        if(value.isDecimalValue()){
            // The inner check and the long values below read currentRequirement rather than the
            // argument, so currentRequirement must be set when the argument holds a decimal value.
            if(currentRequirement.getValue().isDecimalValue()){
                float valueFloat = (float) value.getDecimalValue();

                String valueString = String.valueOf(valueFloat);
                int fdigit = MathUtils.countFractionDigits(valueFloat);

                if (fdigit > 0) {
                    // The digit count passed to FractionFormatter takes over from this shared
                    // format's fixed minimum.
                    decimalFormat.setMinimumFractionDigits(0);

                    FractionFormatter fractionFormatter = new FractionFormatter(decimalFormat, fdigit);
                    text = fractionFormatter.format(valueString, valueFloat);

                    // In right-to-left layouts trailing zeros are stripped before the digits are
                    // localized.
                    if (!DeviceUtils.isLtr()) {
                        text = MathUtils.stripZeros(text);
                        text = MathUtils.localizeNumber(text);
                    }
                } else {
                    if (!DeviceUtils.isLtr()) {
                        text = integerFormat.format((int)valueFloat);
                        text = MathUtils.localizeNumber(text);
                        text = MathUtils.localizeNumber(text);
                    } else {
                        text = integerFormat.format((int)valueFloat);
                    }
                }
            } else {
                // Reached when the argument is decimal but currentRequirement is not; the whole
                // value of currentRequirement is shown.
                if (!DeviceUtils.isLtr()) {
                    long valueLong = currentRequirement.getValue().getNumberValue();
                    text = String.valueOf(valueLong);
                    text = MathUtils.localizeNumber(text);
                } else {
                    long valueLong = currentRequirement.getValue().getNumberValue();
                    text = String.valueOf(valueLong);
                }
            }
        }else{
            long valueLong = value.getNumberValue();
            if (!DeviceUtils.isLtr()) {
                text = String.valueOf(valueLong);
                text = MathUtils.localizeNumber(text);
            } else {
                text = String.valueOf(valueLong);
            }
        }

        valueTextView.setText(text);
    }

    /**
     * Filters keystrokes and, only in left-to-right layouts, adds a DecimalTextWatcher bounded by
     * the value's min, max and fraction length; whole values get fraction length 0.
     */
    private void setupNumberInput(EditText editText, String decimalSeparator, String groupingSeparator) {
        TextWatcher textWatcher;

        if (currentRequirement.getValue().isDecimalValue()) {
            // Setting the filter array replaces any filters already on the field rather than
            // adding to them.
            editText.setFilters(new InputFilter[]{new DigitsOnlyFilter()});
            if (DeviceUtils.isLtr()) {
                textWatcher = new DecimalTextWatcher(editText, groupingSeparator, decimalSeparator,
                        currentRequirement.getValue().getTypeNumFracLen(),
                        currentRequirement.getValue().getTypeNumMaxValue(),
                        currentRequirement.getValue().getTypeNumMinValue());
                editText.addTextChangedListener(textWatcher);
            }
        } else {
            // A minus sign is accepted only when the value allows negatives; the grouping
            // separator is always accepted.
            String allowedChars;
            if (currentRequirement.getValue().negativeValuesAllowed()) {
                allowedChars = "-" + groupingSeparator;
            } else {
                allowedChars = groupingSeparator;
            }

            DigitsPatternFilter digitsPatternFilter = new DigitsPatternFilter();
            digitsPatternFilter.setAllowedChars(allowedChars);
            editText.setFilters(new InputFilter[]{digitsPatternFilter});

            if (DeviceUtils.isLtr()) {
                textWatcher = new DecimalTextWatcher(editText, groupingSeparator, decimalSeparator,
                        0,
                        currentRequirement.getValue().getTypeNumMaxValue(),
                        currentRequirement.getValue().getTypeNumMinValue());
                editText.addTextChangedListener(textWatcher);
            }
        }
    }

    /**
     * Redraws the name and list value of the single list attribute from currentRequirement.
     */
    private void refreshAttrViews() {
        if (currentRequirement == null) return;

        if (attrNameView != null) {
            attrNameView.setText(currentRequirement.getName());
        }

        if (listValueView != null) {
            Requirement.Value value = currentRequirement.getValue();

            if (value != null) {
                double valueDouble;
                int intValue;

                // A decimal value of exactly 0 falls back to the whole-number value, so a decimal
                // value that is 0 shows whatever that field holds.
                if (value.getDecimalValue() != 0) {
                    valueDouble = value.getDecimalValue();
                    intValue = (int) valueDouble;
                } else {
                    valueDouble = value.getNumberValue();
                    intValue = (int) valueDouble;
                }

                double frac = valueDouble - intValue;

                // 3.0 prints through the integer format as "3"; 2.5 goes through FractionFormatter
                // with one counted fraction digit.
                if (frac == 0) {
                    String text = integerFormat.format(intValue);
                    listValueView.setText(text);
                } else {
                    String text = String.valueOf(valueDouble);

                    if (!text.isEmpty()) {
                        int fdigit = MathUtils.countFractionDigits((float) valueDouble);

                        FractionFormatter fractionFormatter = new FractionFormatter(decimalFormat, fdigit);
                        text = fractionFormatter.format(text, valueDouble);
                        listValueView.setText(text);
                    }
                }
            }
        }
    }

    /**
     * Wires the minus/plus buttons, touch handling, width, input filter and initial text to
     * currentRequirement.
     */
    private void bindNumberAttr() {
        if (attrNameView != null) {
            attrNameView.setText(currentRequirement.getName());
        }

        // The name is set before this guard; everything below needs all three controls and the
        // requirement.
        if (minusButton == null || numberEditText == null || plusButton == null || currentRequirement == null) {
            return;
        }

        // Separators come from MathUtils for the current locale and are passed to both the step
        // buttons and the input setup.
        String decimalSeparator = MathUtils.getDecimalSeparator();
        String groupingSeparator = MathUtils.getGroupingSeparator();

        setupStepButton(minusButton, numberEditText, NumberStepper.Direction.SUB, currentRequirement, decimalSeparator);
        setupStepButton(plusButton, numberEditText, NumberStepper.Direction.ADD, currentRequirement, decimalSeparator);
        setNumberFieldTouchHandlers(numberEditText);
        setNumberFieldMaxWidth(numberEditText);
        setupNumberInput(numberEditText, decimalSeparator, groupingSeparator);
        showValueText(numberEditText, currentRequirement);
        // Added after the initial text is shown, so that first setText does not run the
        // parse-and-commit logic.
        setNumberFieldTextWatcher(numberEditText);
    }

    /**
     * Caches copies of the fetched requirements, skipping null entries; with nothing to copy the
     * existing cache is left as it is.
     */
    private void saveRequirements() {
        if (accelerationsList == null || accelerationsList.isEmpty()) return;

        List<Requirement> copies = new ArrayList<>();

        for (Requirement r : accelerationsList) {
            if (r == null) continue;
            copies.add(new Requirement(r));
        }

        // Every entry was null, so the earlier cache is not overwritten with an empty list.
        if (copies.isEmpty()) return;

        RequirementsManager.getInstance().cacheRequirements(copies);
    }

    private void showTabTitle() {
        titleView.setText(R.string.acceleration_view_tab_title);
    }

    /**
     * Opens the value picker only when the context is an AppCompatActivity, a requirement is bound
     * and accelerating is allowed; this view receives the choice in onValueSelected.
     */
    private void showAttributeDialog() {
        if (getContext() instanceof AppCompatActivity && currentRequirement != null && canAccelerate) {
            dismissDialog();
            // AppCompatActivity is a FragmentActivity, which supplies the support fragment manager
            // used to show the dialog.
            FragmentActivity fragmentActivity = (AppCompatActivity) getContext();

            AttributeListDialog dialog = new AttributeListDialog();
            dialog.setRequirement(currentRequirement);
            dialog.setListener(this);
            dialog.show(fragmentActivity.getSupportFragmentManager(), "ATTRIBUTE_LIST_DIALOG_TAG");
        }
    }

    /**
     * Locks the controls in every case, but marks the order as pre-ordering and notifies only when
     * a listener is set.
     */
    private void onAccelerationStarted() {
        setCanAccelerate(false);

        if (accelerationListener != null) {
            accelerating = true;

            OrderManager.getInstance().setPreOrdering(true);
            accelerationListener.onAccelerated();
        }
    }

    /**
     * Copies currentRequirement's value into the cached requirement with the same id; NUMBER also
     * records it as lastAcceleration, NUM_LIST does not.
     */
    private void applyValueToRequirement() {
        Requirement.Value value = currentRequirement.getValue();
        List<Requirement> requirements = RequirementsManager.getInstance().getCachedRequirements(false);

        if (requirements != null && !requirements.isEmpty() && value != null) {
            for (Requirement r : requirements) {
                // Requirements are matched by id because currentRequirement and the cached entries
                // are separate copies.
                if (r == null || r.getRequirementId() != currentRequirement.getRequirementId()) continue;

                if (attrType == AttrType.NUMBER) {
                    if (value.isDecimalValue()) {
                        double doubleValue = value.getDecimalValue();
                        r.getValue().setCurrentValue(doubleValue);
                        lastAcceleration = doubleValue;
                    } else {
                        long longValue = value.getNumberValue();
                        r.getValue().setCurrentValue(longValue);
                        lastAcceleration = longValue;
                    }
                } else if (attrType == AttrType.NUM_LIST) {
                    // NUM_LIST copies the stored current value object as it is, without choosing
                    // between decimal and whole.
                    r.getValue().setCurrentValue(value.getCurrentValue());
                }
            }
        }
    }

    /**
     * Tells the listener which tab arrows to enable from where the recycler can still scroll.
     */
    private void setupScrollListener() {
        accelerationsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                boolean canScrollDown = recyclerView.canScrollVertically(1);
                boolean canScrollUp = recyclerView.canScrollVertically(-1);
                
                if (accelerationListener != null) {
                    // A list that cannot scroll gives (true, false); at the top of a long list it
                    // gives (true, false), and at the bottom (false, true).
                    boolean needPanel = canScrollDown || canScrollUp;
                    accelerationListener.setPanelState(needPanel ? canScrollDown : true, canScrollUp);
                }
            }
        });
    }

    /**
     * Only the loading task is disposed here; no dialog instance is tracked by this view.
     */
    private void dismissDialog() {
        if (loadingTask != null && !loadingTask.isDisposed()) {
            loadingTask.dispose();
        }
    }

    /**
     * Normalizes typed text for parsing: whitespace is removed, commas become dots and one
     * trailing dot is dropped, so "1 234," becomes "1234".
     */
    private String parseNumberText(Editable s) {
        String text = s.toString().trim().replaceAll("[\\s]", "")
                .replaceAll("[,]", ".");

        // After the replacement no comma is left, so only a trailing dot on text longer than one
        // character is cut, and a lone "." stays.
        if (text.length() > 1 && text.endsWith(".") || text.endsWith(",")) {
            text = text.substring(0, text.length() - 1);
        }

        return text;
    }

    /**
     * A null type, from a mixed list or an unknown value type, leaves the layout as inflated.
     */
    private void bindByType() {
        if (attrType == null) return;

        switch (attrType) {
            case BOOLEAN:
                bindBooleanAttrs();
                break;
            case NUMBER:
                bindNumberAttrView();
                break;
            case NUM_LIST:
                bindListAttr();
                break;
        }
    }

    /**
     * Shows every cached requirement as a row; a tap passes the row position to setAcceleration.
     */
    private void bindBooleanAttrs() {
        attrsContainer.setVisibility(GONE);

        Context context = getContext();
        accelerationsRecycler.setLayoutManager(new LinearLayoutManager(context));

        accelerationsAdapter = new RequirementsAdapter();
        accelerationsAdapter.setItemClickListener(this::setAcceleration);
        // The adapter gets the cached copies, so a change setAcceleration makes to the same list
        // shows on the next notify.
        List<Requirement> cachedRequirements = RequirementsManager.getInstance().getCachedRequirements(false);
        accelerationsAdapter.setRequirements(cachedRequirements);
        accelerationsAdapter.notifyDataSetChanged();
        accelerationsRecycler.setAdapter(accelerationsAdapter);
        accelerationsRecycler.setVisibility(VISIBLE);
    }

    /**
     * Sets the initial label; updatePriceButton later swaps in a price or the apply text.
     */
    private void setupButtons() {
        accelerateButton.setText(R.string.user_photo_select_dialog_negative);
        accelerateButton.setOnClickListener(this::onAccelerateClick);
    }

    /**
     * Uses a fresh copy only to check that an attribute exists; the views are filled from
     * currentRequirement by refreshAttrViews.
     */
    private void bindListAttr() {
        Requirement singleAccelerationAttr = getSingleAccelerationAttr();

        if (singleAccelerationAttr != null) {
            accelerationsRecycler.setVisibility(GONE);
            // A new SingleAttrView is built on each bind, and attachAttrView detaches it from any
            // earlier parent.
            singleAttrView = new SingleAttrView(getContext());
            attrNameView = singleAttrView.findViewById(R.id.attr_name);
            listValueView = singleAttrView.findViewById(R.id.attr_value);
            attachAttrView(attrsContainer, singleAttrView);
            refreshAttrViews();

            singleAttrView.setOnClickListener(this::onAttrClick);
            attrsContainer.setVisibility(VISIBLE);
        } else {
            attrsContainer.setVisibility(GONE);
        }
    }

    /**
     * Builds a number view for currentRequirement and binds its controls; with no requirement the
     * container is hidden.
     */
    private void bindNumberAttrView() {
        if (currentRequirement != null) {
            accelerationsRecycler.setVisibility(GONE);

            NumberAttributeView accelerationAttrNumberView = new NumberAttributeView(getContext());

            accelerationAttrNumberView.setAttrName(currentRequirement.getName());
            accelerationAttrNumberView.onReadyToShow();

            // The key listener accepts only digits 0 to 9, so the soft keyboard offers no
            // separator or sign keys.
            KeyListener keyListener = DigitsKeyListener.getInstance("0123456789");

            accelerationAttrNumberView.getEditText().setKeyListener(keyListener);

            attachAttrView(attrsContainer, accelerationAttrNumberView);

            attrNameView = accelerationAttrNumberView.findViewById(R.id.attr_name);
            minusButton = accelerationAttrNumberView.findViewById(R.id.value_minus);
            numberEditText = accelerationAttrNumberView.findViewById(R.id.number_value);
            plusButton = accelerationAttrNumberView.findViewById(R.id.value_plus);

            bindNumberAttr();

            attrsContainer.setVisibility(VISIBLE);
        }
        else {
            attrsContainer.setVisibility(GONE);
        }
    }

    /**
     * Takes the step for a boolean option from the first digits in its name, falling back to 1.
     */
    private double parseStepFromName(Requirement requirement) {
        if (requirement != null) {
            String name = requirement.getName();

            if (name != null && !name.isEmpty()) {
                Matcher matcher = numberPattern.matcher(name.toLowerCase());

                // "speed 50 now" matches with group 1 "50" and returns 50.0.
                if (matcher.matches() && matcher.groupCount() != 0) {
                    String group = matcher.group(1);

                    if (group != null && !group.isEmpty()) {
                        try {
                            return Double.parseDouble(group);
                        } catch (NumberFormatException e) {
                            DebugLogger.getInstance().logException(e);
                        }
                    }
                }
            }
        }

        // Also the result for null or empty names, names without digits and digit runs that fail
        // to parse.
        return 1;
    }

    /**
     * Order matters: findViews must follow inflation, and the scroll listener, button and title
     * setup need the views it finds.
     */
    private void inflate() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_order_accelerations_list, this, true);

        // JSON is read here and again on each attach, so restores see the latest share link.
        loadSavedJson();
        findViews();
        setupScrollListener();
        setupButtons();
        showTabTitle();
    }

    /**
     * Total from the payment options, or 0 when none exist yet.
     */
    private double getCurrentOrderAmnt() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = paymentManager.getPaymentOptions();

        if (paymentOptions != null) {
            return paymentOptions.getTotalSum();
        }

        return 0;
    }

    /**
     * Returns a new copy on every call, so two results are never the same instance.
     */
    private Requirement getSingleAccelerationAttr() {
        if (accelerationsList == null || accelerationsList.isEmpty()) {
            return null;
        }

        return new Requirement(accelerationsList.get(0));
    }

    /**
     * Fetches the list and binds currentRequirement to a copy of its first item.
     */
    private void loadAccelerations() {
        accelerationsList = getAccelerationsList();
        currentRequirement = getSingleAccelerationAttr();
    }

    /**
     * Skips wiring when anything needed is missing, so the button then has no click action.
     */
    private void setupStepButton(View button, EditText valueEditText, NumberStepper.Direction direction, Requirement requirement, String decimalSeparator) {
        if (button == null || valueEditText == null || direction == null || requirement == null || requirement.getValue() == null) {
            return;
        }

        button.setOnClickListener(v -> onStepClick(requirement, direction, valueEditText, decimalSeparator, v));
    }

    /**
     * Parses the order share link as a JSON array into acceleratingJson; an empty link or a parse
     * failure leaves the previous array in place.
     */
    private void loadSavedJson() {
        String orderShareLink = OrderManager.getInstance().getOrderShareLink();
        if (orderShareLink == null || orderShareLink.isEmpty()) {
            return;
        }

        JsonElement jsonElement = null;

        try {
            jsonElement = JsonParser.parseString(orderShareLink);
            // getAsJsonArray throws IllegalStateException for valid JSON that is not an array,
            // which the catch below handles next to parse errors.
            acceleratingJson = jsonElement.getAsJsonArray();
        } catch (JsonParseException | IllegalStateException e) {
            DebugLogger.getInstance().logException(e);
        }
    }

    private void findViews() {
        titleView = findViewById(R.id.view_title);
        attrsContainer = findViewById(R.id.atts_container);
        accelerationsRecycler = findViewById(R.id.accelerations_recycler);
        accelerateButton = findViewById(R.id.accelerate_button);
    }

    /**
     * Several items give BOOLEAN only if every non-null item is an acceleration; a single item is
     * typed by its value type.
     */
    private void determineAttrType() {
        if (accelerationsList == null || accelerationsList.isEmpty()) return;

        // Each acceleration item sets BOOLEAN again; the first other item sets null and ends the
        // loop, so one odd item disables binding.
        if (accelerationsList.size() > 1) {
            for (Requirement r : accelerationsList) {
                if (r == null) continue;

                if (r.isAcceleration()) {
                    attrType = AttrType.BOOLEAN;
                } else {
                    attrType = null;
                    break;
                }
            }
        } else {
            Requirement.Value value = accelerationsList.get(0).getValue();

            // With no value, or a value type not listed below, the previous attrType is kept.
            if (value == null) return;

            if (value.getValueType() == Requirement.ValueType.NUM) {
                attrType = AttrType.NUMBER;
            } else if (value.getValueType() == Requirement.ValueType.NUM_LIST) {
                attrType = AttrType.NUM_LIST;
            } else if (value.getValueType() == Requirement.ValueType.BOOL) {
                attrType = AttrType.BOOLEAN;
            }
        }
    }

    /**
     * Decides whether the price is final: with no crew type it depends on payment readiness,
     * otherwise on the type's final-estimate flag.
     */
    private boolean isTypeAllowed(@Nullable CrewType crewType) {
        if (crewType == null) {
            return OrderManager.getInstance().isPaymentReady();
        } else {
            return crewType.isEstimateFinal();
        }
    }

    /**
     * With a pending change the click locks the controls and starts the acceleration; otherwise it
     * asks the listener to accept the order.
     */
    @SuppressWarnings("unused")
    private void onAccelerateClick(View view) {
        if (accelerationPending) {
            accelerateButton.setEnabled(false);
            setCanAccelerate(false);
            onAccelerationStarted();
        } else if (accelerationListener != null) {
            accelerationListener.onAcceptRequested();
        }
    }

    @SuppressWarnings("unused")
    private void onAttrClick(View view) {
        showAttributeDialog();
    }

    /**
     * Moves the value one increment and clamps it to the requirement's range and to 0 or more.
     */
    @SuppressWarnings("unused")
    private void onStepClick(Requirement requirement, NumberStepper.Direction direction, EditText valueEditText, String decimalSeparator, View v) {
        // Set first so updatePriceButton at the end shows the apply label.
        accelerationPending = true;

        if (requirement.getValue().isDecimalValue()) {
            double curValue = requirement.getValue().getDecimalValue();
            double maxValue = requirement.getValue().getTypeNumMaxValue();
            double minValue = requirement.getValue().getTypeNumMinValue();
            double incrementValue = requirement.getValue().getTypeNumIncrement();
            // Negative results are raised to 0 before the range check: from 1 with increment 2,
            // SUB gives 0, which becomes the minimum if that is above 0.
            float newValue = Math.max(0, (float) (direction == NumberStepper.Direction.ADD ? curValue + incrementValue : curValue - incrementValue));

            // Outside the range, the direction picks the clamp: 4 plus 2 with max 5 stores 5.
            if (newValue <= maxValue && newValue >= minValue) {
                requirement.getValue().setCurrentValue(newValue);
            }
            else if (direction == NumberStepper.Direction.ADD){
                requirement.getValue().setCurrentValue(maxValue);
            }
            else{
                requirement.getValue().setCurrentValue(minValue);
            }

            showValueText(valueEditText, requirement);
        }
        else {
            long curValue = requirement.getValue().getNumberValue();
            long maxValue = (long) requirement.getValue().getTypeNumMaxValue();
            long minValue = (long) requirement.getValue().getTypeNumMinValue();
            long incrementValue = (long) requirement.getValue().getTypeNumIncrement();

            // The whole-number path casts min, max and increment to long, so a fractional
            // increment such as 0.5 becomes 0.
            long newValue = Math.max(0, direction == NumberStepper.Direction.ADD ? curValue + incrementValue : curValue - incrementValue);

            if (newValue <= maxValue && newValue >= minValue) {
                requirement.getValue().setCurrentValue(newValue);
            }
            else if (direction == NumberStepper.Direction.ADD){
                requirement.getValue().setCurrentValue(maxValue);
            }
            else{
                requirement.getValue().setCurrentValue(minValue);
            }

            // Writing the field's text fires the watcher from setNumberFieldTextWatcher, which
            // parses the value back and commits it if it is in range.
            fillTextFromValue(requirement, valueEditText, decimalSeparator);
        }

        updatePriceButton();
    }

    /**
     * Selects the boolean option at pos and clears all other boolean options in the cached list.
     */
    private void setAcceleration(int pos) {
        if (!canAccelerate) {
            return;
        }

        // The apply label is shown before the selection is written.
        accelerationPending = true;
        updatePriceButton();

        List<Requirement> requirements = RequirementsManager.getInstance().getCachedRequirements(false);

        if (requirements != null && (!requirements.isEmpty())) {
            int requirementsListSize = requirements.size();
            // The index counts every entry, nulls and non-boolean ones too, so pos must match the
            // row order of the list given to the adapter.
            for (int i = 0; i < requirementsListSize; i++) {
                Requirement requirement = requirements.get(i);
                if (requirement == null) {
                    continue;
                }

                Requirement.Value value = requirement.getValue();
                if (value == null || value.getValueType() != Requirement.ValueType.BOOL) {
                    continue;
                }

                // This turns the options into a single choice: only the tapped row stays true.
                boolean selected = i == pos;
                value.setCurrentValue(selected);

                if (selected) {
                    // The chosen option's step comes from its name, since boolean options carry no
                    // number.
                    lastAcceleration = parseStepFromName(requirement);
                }
            }
        }

        // The list is set on the adapter again so rows redraw from the values just changed.
        accelerationsAdapter.setRequirements(requirements);
        accelerationsAdapter.notifyDataSetChanged();
    }

    /**
     * The field gets half the screen minus two button widths and four small margins: 1080 - 240 -
     * 64 gives 236 pixels.
     */
    private void setNumberFieldMaxWidth(EditText editText) {
        Context context = getContext();
        int buttonWidth = (int) context.getResources().getDimension(R.dimen.attr_number_control_size);
        int screenWidth = DisplayUtils.getScreenWidth();

        int maxEditWidth = screenWidth / 2 - buttonWidth * 2
                - (int) context.getResources().getDimension(R.dimen.small_margin) * 4;

        editText.setMaxWidth(maxEditWidth);
    }

    /**
     * Keeps currentRequirement in step with typed text and commits in-range values; in
     * right-to-left layouts it also localizes the digits.
     */
    private void setNumberFieldTextWatcher(EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Writing localized text calls onTextChanged again; formattingText lets that
                // nested call clear itself and return.
                if (DeviceUtils.isRtl()) {
                    if (formattingText) {
                        formattingText = false;
                        return;
                    }

                    formattingText = true;
                    String text = s.toString();
                    text = MathUtils.localizeNumber(text);

                    editText.setText(text);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Cleared on each run, so the nested call started by setText("0") below finds it
                // false.
                updatingText = false;
                String text = s.toString();

                // An emptied field is replaced with "0" and the caret is moved to the end.
                if (text.equals("")) {
                    updatingText = true;
                    editText.setText("0");
                    editText.setSelection(editText.getText().length());
                }

                editText.setSelection(editText.getText().length());

                if (currentRequirement == null || currentRequirement.getValue() == null) {
                    return;
                }

                if (updatingText) {
                    return;
                }

                String parsedText;
                // Any non-empty text goes through parseNumberText; empty text counts as 0.
                if (!TextUtils.isEmpty(text)) {
                    parsedText = parseNumberText(s);
                } else {
                    parsedText = "0";
                }

                // The value kind picks decimal or integer parsing of the same normalized text.
                if (currentRequirement.getValue().isDecimalValue()) {
                    currentRequirement.getValue().setCurrentValue(MathUtils.parseDecimal(parsedText));
                } else {
                    currentRequirement.getValue().setCurrentValue(MathUtils.parseInteger(parsedText));
                }

                if (currentRequirement.getValue().isDecimalValue()) {
                    // Out-of-range input stays in the requirement but is not committed.
                    double value = currentRequirement.getValue().getDecimalValue();
                    double maxValue = currentRequirement.getValue().getTypeNumMaxValue();
                    double minValue = currentRequirement.getValue().getTypeNumMinValue();

                    if (value <= maxValue && value >= minValue) {
                        commitIfValid();
                    }
                }
                else {
                    long value = currentRequirement.getValue().getNumberValue();
                    long maxValue = (long) currentRequirement.getValue().getTypeNumMaxValue();
                    long minValue = (long) currentRequirement.getValue().getTypeNumMinValue();

                    if (value <= maxValue && value >= minValue) {
                        commitIfValid();
                    }
                }
            }
        });
    }

    /**
     * Makes a click or focus select the whole value, so typing replaces it.
     */
    private void setNumberFieldTouchHandlers(EditText editText) {
        editText.setOnClickListener(v -> selectAllOnClick(editText, v));
        editText.setOnFocusChangeListener((v, hasFocus) -> selectAllOnFocus(editText, v, hasFocus));
    }

    /**
     * Clearing and requesting focus again makes the focus change fire, so the select-all also
     * works when the field already had focus.
     */
    private static void selectAllOnClick(EditText editText, View view) {
        Editable editable = editText.getText();

        if (editable != null) {
            editText.clearFocus();
            editText.requestFocus();
            editText.selectAll();
        }
    }

    private static void selectAllOnFocus(EditText editText, View buttonMinus, boolean hasFocus) {
        if (hasFocus) {
            Editable editable = editText.getText();

            if (editable != null) {
                editText.selectAll();
            }
        }
    }

    /**
     * Loads data on the first call, then re-derives the type and refreshes the button each time;
     * true only for NUMBER and NUM_LIST.
     */
    public boolean isNumericAttr() {
        // Skipped after ensureLoaded or an earlier call, so a later call reuses the loaded list.
        if (accelerationsList == null && currentRequirement == null) {
            loadAccelerations();
        }

        determineAttrType();
        updatePriceButton();
        return attrType == AttrType.NUM_LIST || attrType == AttrType.NUMBER;
    }

    /**
     * Shows the apply label while a change is pending; otherwise shows the price with any bonus
     * deducted, prefixed with "~" when the estimate is not final.
     */
    public void updatePriceButton() {
        if (accelerationPending) {
            accelerateButton.setTextRes(R.string.accelearation_button_applay_msg, FooterButtonView.TextMode.SINGLE);
            return;
        }

        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = paymentManager.getPaymentOptions();
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        Order order = OrderManager.getInstance().getCurrentOrder();

        // Without payment options, client data or an order the button keeps its current text.
        if (paymentOptions == null || clientInfo == null || order == null) {
            return;
        }

        CrewManager crewManager = CrewManager.getInstance();
        int passengers = order.getPassengers();
        // The crew type is looked up with the passenger count as its id, as getAccelerationsList
        // also does.
        CrewType crewType = crewManager.getCrewTypeById(passengers);
        boolean isDefault = paymentManager.isLastCardDefault();
        double effectiveBonusSum = paymentOptions.getEffectiveBonusSum();
        double maxBonusSum = clientInfo.getMaxBonusSum();
        double currentOrderAmount = Math.max(getCurrentOrderAmnt(), 0);

        String pricePrefix = isTypeAllowed(crewType) ? "" : "~";
        String price = String.format("%1$s%2$s", pricePrefix, paymentManager.formatPriceText(currentOrderAmount));

        // With a bonus, a default card deducts at most the client's maximum bonus: 500 total, 200
        // bonus and max 150 gives 350, while another card gives 300.
        if (effectiveBonusSum > 0) {
            if (isDefault) {
                String moneyValue = String.format("%1$s%2$s", pricePrefix, paymentManager.formatPriceText(Math.max(currentOrderAmount - Math.min(effectiveBonusSum, maxBonusSum), 0)));

                if (OrderManager.getInstance().isOrderScheduled()) {
                    accelerateButton.setPriceText(moneyValue, R.string.user_photo_select_dialog_negative, FooterButtonView.TextMode.DOUBLE_WORD);
                }

            } else {
                String moneyValue = String.format("%1$s%2$s", pricePrefix, paymentManager.formatPriceText(Math.max(currentOrderAmount - effectiveBonusSum, 0)));

                if (OrderManager.getInstance().isOrderScheduled()) {
                    accelerateButton.setPriceText(moneyValue, R.string.user_photo_select_dialog_negative, FooterButtonView.TextMode.DOUBLE_WORD);
                }
            }

            // The undiscounted price is shown next to the bonus price, whether or not the order is
            // scheduled.
            accelerateButton.setWithoutDiscountPrice(price);

            // An order that is not scheduled shows only the label, without the bonus price.
            if (!OrderManager.getInstance().isOrderScheduled()) {
                accelerateButton.setText(getContext().getString(R.string.user_photo_select_dialog_negative));
            }
        } else {
            // Without a bonus the undiscounted price is cleared, and only scheduled orders show a
            // price.
            if (OrderManager.getInstance().isOrderScheduled()) {
                accelerateButton.setPriceText(price, R.string.user_photo_select_dialog_negative, FooterButtonView.TextMode.DOUBLE_WORD);
                accelerateButton.setWithoutDiscountPrice(null);
            } else {
                accelerateButton.setWithoutDiscountPrice(null);
                accelerateButton.setText(getContext().getString(R.string.user_photo_select_dialog_negative));
            }
        }
    }

    /**
     * Applies the value picked in AttributeListDialog to currentRequirement, redraws it, commits
     * it and refreshes the button.
     */
    @Override
    public void onValueSelected(Requirement requirement, int selectedIndex) {
        // Compared with equals, so another copy of the same requirement passes only if Requirement
        // defines equality that way.
        if (requirement == null || !requirement.equals(currentRequirement)) {
            return;
        }

        // The pending flag is set before the list check, so an empty list returns with the flag
        // set and the button not refreshed.
        accelerationPending = true;
        Requirement.Value value = currentRequirement.getValue();
        List<Double> listValues = requirement.getValue().getTypeNumListValues();

        if (listValues == null || listValues.isEmpty()) {
            return;
        }

        // selectedIndex is used without a bounds check against the list.
        value.setCurrentValue(listValues.get(selectedIndex).doubleValue());
        refreshAttrViews();
        commitIfValid();
        updatePriceButton();
    }

    /**
     * A view can have only one parent, so it is removed from any current parent before being added
     * here.
     */
    protected void attachAttrView(ViewGroup container, View attrView) {
        ViewParent parent = attrView.getParent();

        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(attrView);
        }

        container.removeView(attrView);
        container.addView(attrView);
        container.requestLayout();
        container.invalidate();
    }

    /**
     * Binds the UI chosen by the AttrType; scheduled orders also unlock the controls.
     */
    @Override
    public void onReadyToShow() {
        bindByType();

        if (OrderManager.getInstance().isOrderScheduled()) {
            enableAcceleration();
        }
    }

    /**
     * Unlocks the controls and redraws the button's price or label.
     */
    public void enableAcceleration() {
        setCanAccelerate(true);
        updatePriceButton();
    }

    public void clearAcceleratingFlag() {
        accelerating = false;
    }

    /**
     * Uses the crew type matched by the order's passenger count when that count is above 0,
     * otherwise the current crew type.
     */
    public List<Requirement> getAccelerationsList() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        CrewType crewType = null;

        if (order != null) {
            int orderPassengers = order.getPassengers();
            if (orderPassengers > 0) {
                crewType = CrewManager.getInstance().getCrewTypeById(orderPassengers);
            }
        }

        if (crewType == null) {
            crewType = CrewManager.getInstance().getCurrentCrewType();
        }

        return RequirementsManager.getInstance().fetchRequirements(crewType);
    }

    public DisplayState getDisplayState() {
        return displayState;
    }

    /**
     * The -1 that means no value yet, and any value below 1, are reported as 1.
     */
    public double getLastAccelerationValue() {
        return Math.max(lastAcceleration, 1);
    }

    /**
     * Loading runs once until reloadAccelerations; the order matters, since restoreValuesFromJson
     * needs currentRequirement and attrType set by the earlier steps.
     */
    public void ensureLoaded() {
        if (!loaded) {
            loaded = true;

            loadAccelerations();
            saveRequirements();
            determineAttrType();
            restoreValuesFromJson();
        }
    }

    public boolean isAccelerating() {
        return accelerating;
    }

    /**
     * Each attach drops any pending change and re-reads the share link, so restored values replace
     * unsaved edits.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        accelerationPending = false;
        loadSavedJson();
        restoreValuesFromJson();
    }

    /**
     * Hides the keyboard for the number field and drops any pending change before detaching.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (numberEditText != null) {
            hideKeyboard(numberEditText);
        }
        accelerationPending = false;

        super.onDetachedFromWindow();
    }

    public boolean isListeningOrderState() {
        return listeningOrderState;
    }

    public void setAccelerationCompletedListener(AccelerationListener accelerationListener) {
        this.accelerationListener = accelerationListener;
    }

    /**
     * Disabled controls fade to 0.45 alpha; the recycler is only faded, and setAcceleration checks
     * canAccelerate to ignore its taps.
     */
    public void setCanAccelerate(boolean canAccelerate) {
        this.canAccelerate = canAccelerate;

        float alpha = canAccelerate ? 1.0F  : 0.45F;

        if (numberEditText != null) {
            numberEditText.setEnabled(canAccelerate);
            numberEditText.setAlpha(alpha);
        }

        if (minusButton != null) {
            minusButton.setEnabled(canAccelerate);
            minusButton.setClickable(canAccelerate);
            minusButton.setAlpha(alpha);
        }

        if (plusButton != null) {
            plusButton.setEnabled(canAccelerate);
            plusButton.setClickable(canAccelerate);
            plusButton.setAlpha(alpha);
        }

        if (singleAttrView != null) {
            singleAttrView.setEnabled(canAccelerate);
            singleAttrView.setClickable(canAccelerate);
            singleAttrView.setAlpha(alpha);
        }

        if (accelerationsRecycler != null){
            accelerationsRecycler.setAlpha(alpha);
        }
    }

    public void setDisplayState(DisplayState displayState) {
        this.displayState = displayState;
    }

    public void setListenOrderStateUpdate(boolean listenOrderStateUpdate) {
        this.listeningOrderState = listenOrderStateUpdate;
    }

    /**
     * Drops the pending change so the button returns to its price or plain label.
     */
    public void resetAcceleratedState() {
        accelerationPending = false;
        updatePriceButton();
    }

    /**
     * Logs the error and, when a listener is set, shows a fixed message string through it.
     */
    public void onAccelerationFailed(Throwable e) {
        DebugLogger.getInstance().logException(e);

        if (accelerationListener != null) {
            accelerationListener.showMessage(R.string.dialog_about_unable_to_cancel_order_title);
        }
    }

    /**
     * Clears the loaded flag and re-reads the JSON so that ensureLoaded runs every loading step
     * again.
     */
    public void reloadAccelerations() {
        loaded = false;

        loadSavedJson();
        ensureLoaded();
    }

    public void enableAccelerateButton() {
        if (this.accelerateButton != null) {
            this.accelerateButton.setEnabled(true);
        }
    }

    /**
     * Puts saved values from acceleratingJson back into the requirements; unless a numeric value
     * is restored, the number and list fields are set to "0".
     */
    private void restoreValuesFromJson() {
        if (acceleratingJson != null && acceleratingJson.size() > 0 && currentRequirement != null) {
            // Boolean entries are applied to the cached copies by id, not to currentRequirement;
            // each entry's errors are logged and that entry is skipped.
            if (attrType == AttrType.BOOLEAN) {
                for (JsonElement element : acceleratingJson) {
                    if (element == null) {
                        continue;
                    }

                    JsonObject entryJson = element.getAsJsonObject();

                    if (entryJson == null) {
                        continue;
                    }

                    try {
                        long requirementId = entryJson.get("id").getAsLong();
                        // A missing or JSON-null "bool_value" counts as false.
                        boolean boolValue = false;

                        JsonElement boolValueElement = entryJson.get("bool_value");
                        if (boolValueElement != null && !boolValueElement.isJsonNull()) {
                            boolValue = boolValueElement.getAsBoolean();
                        }

                        List<Requirement> requirements = RequirementsManager.getInstance().getCachedRequirements(false);
                        if (requirements == null || requirements.isEmpty()) {
                            continue;
                        }

                        for (Requirement r : requirements) {
                            if (r == null || r.getRequirementId() != requirementId) {
                                continue;
                            }

                            Requirement.Value value = r.getValue();
                            if (value == null) {
                                continue;
                            }

                            value.setCurrentValue(boolValue);
                            break;
                        }
                    } catch (Exception exception) {
                        DebugLogger.getInstance().logException(exception);
                    }
                }
            } else {
                // Numeric types use only the first array entry, which needs both "id" and
                // "num_value".
                JsonElement element = acceleratingJson.get(0);

                if (element != null && element.isJsonObject()) {
                    JsonObject entryJson = element.getAsJsonObject();

                    if (entryJson != null) {
                        try {
                            JsonElement idElement = entryJson.get("id");
                            JsonElement numValueElement = entryJson.get("num_value");

                            if (idElement != null && !idElement.isJsonNull() && numValueElement != null && !numValueElement.isJsonNull()) {
                                long requirementId = idElement.getAsLong();
                                double numValue = numValueElement.getAsDouble();

                                if (currentRequirement.getRequirementId() == requirementId) {
                                    Requirement.Value value = currentRequirement.getValue();
                                    if (value != null) {
                                        // A whole-number requirement gets the saved value
                                        // truncated to long, so 2.9 is stored as 2.
                                        value.setCurrentValue(value.isDecimalValue() ? (Object) numValue : (Object) (long) numValue);

                                        if (attrType == AttrType.NUMBER) {
                                            showValueText(numberEditText, currentRequirement);
                                        } else if (attrType == AttrType.NUM_LIST){
                                            showValueText(listValueView, currentRequirement);
                                        }

                                        // Returning here keeps the restored text from being
                                        // overwritten by the "0" below.
                                        return;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            DebugLogger.getInstance().logException(e);
                        }
                    }
                }
            }
        }

        // Every other path ends here, the BOOLEAN path included; the number field's watchers
        // handle this text like typed input.
        if (numberEditText != null) {
            numberEditText.setText(String.valueOf(0));
        }

        if (listValueView != null) {
            listValueView.setText(String.valueOf(0));
        }
    }

    /**
     * Visibility state that callers store and read through setDisplayState and getDisplayState.
     */
    public enum DisplayState {
        VISIBLE, HIDDEN
    }

    public interface UpdateListener {
        void onUpdate();
    }

    /**
     * Callbacks to the host: tab arrow state, messages, acceptance and the start of an
     * acceleration.
     */
    public interface AccelerationListener {

        /**
         * Called on every recycler scroll with whether the next and previous tabs should be
         * enabled.
         */
        void setPanelState(boolean nextTabEnabled, boolean previousTabEnabled);

        void showMessage(@StringRes int messageStringRed);

        /**
         * Called when the button is clicked with no pending change.
         */
        void onAcceptRequested();

        /**
         * Called when an acceleration starts; the view has already locked its controls and marked
         * the order as pre-ordering.
         */
        void onAccelerated();
    }

    /**
     * Chosen by determineAttrType to decide which UI bindByType builds.
     */
    public enum AttrType{
        BOOLEAN, NUMBER, NUM_LIST
    }
}
