/*
 * Formats order-history values for display and sorts history items by finish time. Finish times
 * and parsed dates use the fixed pattern yyyyMMddHHmmss in the US locale. formatDate uses the
 * system locale, and formatDateTime uses the current locale.
 */
package app.orderhistory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import app.util.DeviceUtils;

import app.order3.Order;

import language.LanguageManager;

import app.rx.schedulers.DebugLogger;

import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

public class OrderFormatter {
    private SimpleDateFormat createFormat() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
    }

    /**
     * Sorts newest first by comparing rhs to lhs. A null item or an unparsable finish time makes
     * the pair compare as equal.
     */
    private static int compareFinishTimes(SimpleDateFormat format, OrdersHistoryItem lhs, OrdersHistoryItem rhs) {
        if (lhs != null && rhs != null) {
            try {
                Date lhsDate = format.parse(lhs.getFinishTime());
                Date rhsDate = format.parse(rhs.getFinishTime());
                if (lhsDate != null && rhsDate != null) {
                    return rhsDate.compareTo(lhsDate);
                }
            } catch (ParseException ignored) {
                // игнорируем
            }
        }
        return 0;
    }

    public String formatDate(Date value, String fmt) {
        Locale sysLocale = LanguageManager.getInstance().getSystemLocale();
        // Gives an empty string when the system locale or the value is null. It also gives one
        // when format throws, after logging the exception.
        if (sysLocale != null && value != null) {
            SimpleDateFormat dateFormat = new SimpleDateFormat(fmt, sysLocale);
            try {
                return dateFormat.format(value);
            } catch (Exception e) {
                DebugLogger.getInstance().logException(e);
                return "";
            }
        }
        return "";
    }

    public Comparator<OrdersHistoryItem> finishTimeComparator() {
        // Each comparator gets its own SimpleDateFormat and reuses it for every comparison.
        // SimpleDateFormat keeps mutable state, so one comparator should sort on only one thread
        // at a time.
        SimpleDateFormat format = createFormat();
        return (lhs, rhs) -> compareFinishTimes(format, lhs, rhs);
    }

    public String formatOrderNumber(Order order) {
        return order != null ? String.format("№ %d", order.getId()) : "";
    }

    public String formatItemNumber(OrdersHistoryItem order) {
        return order != null ? String.format("№ %d", order.getOrderId()) : "";
    }

    public Date parseDate(String input) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        try {
            return format.parse(input);
        } catch (ParseException e) {
            DebugLogger.getInstance().logException(e);
            // Input that fails to parse is logged and replaced by the current time.
            return new Date();
        }
    }

    public String formatDateTime(Date value) {
        // Left-to-right layouts get dots as date separators, and others get slashes.
        return value != null ? new SimpleDateFormat(DeviceUtils.isLtr() ? "HH:mm dd.MM.yyyy" : "HH:mm dd/MM/yyyy",
                LanguageManager.getInstance().getCurrentLocale()).format(value) : "";
    }

}
