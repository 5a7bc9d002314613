/*
 * Formats durations and reads decimal precision from printf-style patterns. It also rounds a fare
 * down to the client's bonus rounding step, capped by the preliminary cost or a given limit.
 * Rounding applies only when a current client and payment options exist and the step is above 1.
 * The caps are 0 unless the current order is scheduled, so an unscheduled order rounds to 0 for
 * non-negative inputs. It also returns the WebView user agent, with a fixed fallback string.
 */
package payment.aggregator;

import android.content.Context;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import clientinfo.ClientInfoRepository;
import app.crew.CrewManager;
import app.rx.schedulers.DebugLogger;
import order.OrderManager;
import app.order.payment.PaymentManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;

public class PaymentHelper {
    /**
     * The whole input must be "%." followed by digits and "f".
     */
    private static final Pattern PRECISION_FORMAT_PATTERN = Pattern.compile("^%\\.(\\d+)f");
    private static final Pattern TRAILING_PRECISION_PATTERN = Pattern.compile(".*?(\\d+)f.*");


    public static @NonNull String formatDuration(double totalMinutes) {
        // Negative input is clamped to 0, and the int cast drops the fraction. Example: 135.7
        // gives 135 minutes, formatted as 2 hours and 15 minutes by the hours-and-minutes
        // resource; 45 uses the minutes-only resource.
        int minutes = (int) (totalMinutes < 0 ? 0 : totalMinutes);
        int hours = minutes / 60;
        int remainingMinutes = minutes % 60;

        if (hours > 0) {
            return String.format(
                    TaxophoneApplication.instance().getString(ru.zenrenix.taxophone.R.string.time_format_time_hours_minutes_abbr),
                    hours,
                    remainingMinutes
            );
        }
        return String.format(
                TaxophoneApplication.instance().getString(ru.zenrenix.taxophone.R.string.time_format_time_minutes_abbr),
                remainingMinutes
        );
    }

    public static int parsePrecision(@Nullable String input) {
        if (null == input || input.isEmpty()) {
            return 0;
        }
        try {
            Matcher matcher = PRECISION_FORMAT_PATTERN.matcher(input);
            // matches() needs a full-string match, so "%.2f" gives 2 while "%.2f rub" gives 0.
            // Digits too long for an int throw NumberFormatException, which is logged, and 0 is
            // returned.
            if (matcher.matches() && matcher.groupCount() == 1) {
                String word = matcher.group(1);
                if (null != word && !word.isEmpty()) {
                    return Integer.parseInt(word);
                }
            }
        } catch (Exception exc) {
            DebugLogger.getInstance().logException(exc);
        }
        return 0;
    }

    private static double getRoundingStep() {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        if (null == clientInfo) {
            return 1.0;
        }
        return clientInfo.getEffectiveBonusSumRounding();
    }

    private static double roundDown(double value) {
        double min = Math.min(getPreliminaryCost(), value);
        double step = getRoundingStep();
        // Caps value at the preliminary cost, then cuts it down to a multiple of the step.
        // Example: cost 347, value 400 and step 10 give 347 - 7 = 340. A step of 0 or less leaves
        // the capped value unchanged.
        return 0 < step ? min - (min % step) : min;
    }

    private static double roundDownWithLimit(double value, double limit) {
        double min = Math.min(getLimitIfAvailable(limit), value);
        double step = getRoundingStep();
        return 0 < step ? min - (min % step) : min;
    }

    private static double getPreliminaryCost() {
        if (OrderManager.getInstance().isOrderScheduled()) {
            OrderPreliminaryInfo preliminaryInfo = OrderManager.getInstance().getPreliminaryInfoValue();
            CrewType type = CrewManager.getInstance().getCurrentCrewType();
            // Without preliminary info or a current crew type, the cost falls back to 0.
            if (preliminaryInfo != null && type != null) {
                OrderPreliminaryInfo.Cost cost = preliminaryInfo.findCost(type);
                return cost.getCost();
            }
        }
        return 0;
    }

    private static double getLimitIfAvailable(double limit) {
        if (OrderManager.getInstance().isOrderScheduled()) {
            return limit;
        }
        return 0;
    }

    public static double roundFare(double cost, double limit) {
        double value = cost;
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        // The default step of 1.0 leaves cost unchanged.
        if (null != clientInfo && null != paymentOptions && 1.0 < clientInfo.getEffectiveBonusSumRounding()) {
            // roundDown caps and rounds limit, not cost. Example: a scheduled order with
            // preliminary cost 347, limit 400, step 10 and cost 500 gives min(340, 500) = 340.
            value = Math.min(roundDown(limit), cost);
        }
        return value;
    }

    public static double roundFareWithLimit(double value, double cost, double limit) {
        double newValue = value;
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        if (null != clientInfo && null != paymentOptions && 1.0 < clientInfo.getEffectiveBonusSumRounding()) {
            // Example: a scheduled order with limit 250, cost 300 and step 50 gives 250 from
            // roundDownWithLimit. A value of 270 then becomes 250, and a value of 200 stays 200.
            newValue = Math.min(roundDownWithLimit(cost, limit), value);
        }
        return newValue;
    }

    public static String getUserAgent(final Context context) {
        final String agentOnError = "Mozilla/5.0 (Linux; Android 13; sdk_gphone_x86_64 Build/TE1A.220922.031; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/103.0.5060.71 Mobile Safari/537.36";
        try {
            // Any Throwable from building the WebView is logged, and the fixed fallback string is
            // returned.
            return new WebView(context).getSettings().getUserAgentString();
        } catch (final Throwable e) {
            DebugLogger.getInstance().logException(e);
            return agentOnError;
        }
    }

    public int getPrecisionDigits() {
        String token = PaymentManager.getInstance().getGatewayToken();
        // The lazy ".*?" keeps every digit before "f" in the group, so "%.12f" gives 12.
        // A null token throws NullPointerException.
        Matcher matcher = TRAILING_PRECISION_PATTERN.matcher(token);
        if (matcher.find()) {
            if (0 < matcher.groupCount()) {
                String digits = matcher.group(1);
                if (null != digits) {
                    try {
                        // Only a positive number is returned. "%.0f" gives 0, like a missing
                        // match, and an int overflow is logged and also gives 0.
                        int precision = Integer.parseInt(digits);
                        if (0 < precision) {
                            return precision;
                        }
                    } catch (NumberFormatException exc) {
                        DebugLogger.getInstance().logException(exc);
                    }
                }
            }
        }
        return 0;
    }
}
