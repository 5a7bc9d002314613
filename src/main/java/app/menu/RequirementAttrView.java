/*
 * Renders one requirement as a single line of text: the name alone, or the name, a dash and a
 * value formatted according to the value's type. The caller stores the requirement with
 * setRequirement, and the text is built only when onReadyToShow runs. Number formatting relies on
 * two static DecimalFormats shared by all instances.
 */
package app.menu;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.Date;

import app.time.TimeManager;
import app.util.FormatUtils;
import app.util.FractionFormatter;
import app.util.MathUtils;
import app.util.StringUtils;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ui.widgets.OverScrollView;

/**
 * Shows a single requirement with its value
 */
public class RequirementAttrView extends OverScrollView {

    /**
     * Shared by every instance; the NUM decimal path clones decimalFormat before changing its
     * fraction digits, so the shared copy keeps its settings.
     */
    private static final DecimalFormat integerFormat;
    private static final DecimalFormat decimalFormat;

    static {
        integerFormat = FormatUtils.getIntegerFormat();
        decimalFormat = FormatUtils.getDecimalFormat();
    }

    private TextView valueView;
    private Requirement requirement;

    public RequirementAttrView(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        View view = inflater.inflate(R.layout.layout_menu_special_transport_attr_view, this, true);
        valueView = view.findViewById(R.id.work_attrs_name);
    }

    /**
     * The text is left as it was when the requirement or its value is missing, when a BOOL is
     * false, or when a date is zero or less; nothing here clears it.
     */
    @Override
    protected void onReadyToShow() {
        if (requirement != null) {
            Requirement.Value valueObject = requirement.getValue();
            if (valueObject != null) {
                Requirement.ValueType valueType = valueObject.getValueType();
                switch (valueType) {
                    case BOOL: {
                        if (valueObject.getBooleanValue()) {
                            valueView.setText(requirement.getName());
                        }
                        break;
                    }
                    case STR:
                    case ENUM: {
                        // An empty string is shown as a dash, so a name "Color" with an empty
                        // value gives "Color - —".
                        String value = (TextUtils.isEmpty(valueObject.getStringValue())) ? "—" : valueObject.getStringValue();
                        valueView.setText(String.format("%1$s - %2$s", requirement.getName(), value));
                        break;
                    }
                    case NUM: {
                        if (!valueObject.isDecimalValue()) {
                            long value = valueObject.getNumberValue();
                            valueView.setText(String.format("%1$s - %2$s", requirement.getName(), integerFormat.format(value)));
                        } else {
                            double decimalValue = valueObject.getDecimalValue();
                            String value = String.valueOf(decimalValue);
                            if (TextUtils.isEmpty(value)) return;

                            // Counts the fraction digits of the value cast to float; zero sends
                            // the value to the whole-number branch below.
                            int precision = MathUtils.getFractionDigits(((float) decimalValue));
                            if (precision > 0) {
                                DecimalFormat localFormat = (DecimalFormat) decimalFormat.clone();
                                localFormat.setMinimumFractionDigits(precision);
                                FractionFormatter fractionFormatter = new FractionFormatter(localFormat, precision);

                                String result = fractionFormatter.format(value, decimalValue);

                                // If the formatted text has no separator, indexOf returns -1 and
                                // substring(0) is the whole string, so currentPrecision becomes
                                // its full length and no padding is added.
                                int delta = result.indexOf(decimalFormat.getDecimalFormatSymbols().getDecimalSeparator());
                                String decimalResult = result.substring(delta + 1);
                                int currentPrecision = decimalResult.length();

                                // Pads trailing zeros until precision digits are shown: a result
                                // ending in the separator receives precision zeros, and with a
                                // comma separator "1,5" at precision 2 has currentPrecision 1 and
                                // becomes "1,50".
                                if (result.endsWith(MathUtils.getDecimalSeparator())) {
                                    String updated = result + StringUtils.repeat("0", precision);
                                    valueView.setText(String.format("%1$s - %2$s", requirement.getName(), updated));
                                } else if (currentPrecision < precision) {
                                    String updated = result + StringUtils.repeat("0", precision - currentPrecision);
                                    valueView.setText(String.format("%1$s - %2$s", requirement.getName(), updated));
                                } else {
                                    // Formats a second time instead of reusing result; both calls
                                    // receive the same arguments.
                                    valueView.setText(String.format("%1$s - %2$s", requirement.getName(), fractionFormatter.format(value, decimalValue)));
                                }

                            } else {
                                // The cast truncates toward zero.
                                int intValue = (int) decimalValue;
                                valueView.setText(String.format("%1$s - %2$s", requirement.getName(), integerFormat.format(intValue)));
                            }
                        }
                        break;
                    }
                    case NUM_LIST: {
                        // Whole values such as 3.0 are shown as "3"; others, such as 2.5, go
                        // through a FractionFormatter built on the shared decimalFormat without
                        // cloning it.
                        double decimalValue = valueObject.getDecimalValue();
                        int preValue = (int) decimalValue;
                        if (decimalValue - preValue == 0) {
                            valueView.setText(String.format("%1$s - %2$s", requirement.getName(), integerFormat.format(preValue)));
                        } else {
                            String value = String.valueOf(decimalValue);
                            if (TextUtils.isEmpty(value)) return;

                            int precision = MathUtils.getFractionDigits(((float) decimalValue));
                            FractionFormatter fractionFormatter = new FractionFormatter(decimalFormat, precision);

                            valueView.setText(String.format("%1$s - %2$s", requirement.getName(), fractionFormatter.format(value, decimalValue)));
                        }
                        break;
                    }
                    case DATE:
                    case DATE_TIME: {
                        // Seconds are shown for DATE_TIME only when the value asks for them; DATE
                        // shows the day alone.
                        long timestamp = valueObject.getNumberValue();
                        if (timestamp > 0) {
                            Date date = new Date(timestamp);
                            String value = valueType == Requirement.ValueType.DATE
                                    ? TimeManager.getInstance().formatWith(date, "dd.MM.yyyy")
                                    : TimeManager.getInstance().formatWith(
                                    date, (valueObject.isUseSecondsForDateTime()) ? "dd.MM.yyyy HH:mm:ss" : "dd.MM.yyyy HH:mm");

                            valueView.setText(String.format("%1$s - %2$s", requirement.getName(), value));
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Only stores the requirement; onReadyToShow must run afterwards to update the text.
     */
    public void setRequirement(Requirement requirement) {
        this.requirement = requirement;
    }
}
