/*
 * Holds an order's payment breakdown of fare and cash, card, bonus and cashless sums, along with
 * trip duration and distance. The constructor derives a payment type string once from the sums and
 * the pay system. Getters return the stored values. Two helpers turn distance and duration into
 * display strings through FormatUtils and the application's string resources.
 */
package ru.zenrenix.taxophone.provider.orders_history_provider.models;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

import app.util.FormatUtils;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

public class PaymentOptions2 implements Serializable {

    private final double fare;
    private final double cashSum;
    private final double cardSum;
    private final double bonusSum;
    private final double cashlessSum;
    private final long durationSeconds;
    private final double distance;
    private final boolean roundingApplied;

    private String paymentType;
    private String paymentDescription;

    /**
     * The parameter order differs from the field order: cashless comes before bonus and card. The
     * pay system is not stored; it only feeds the derived payment type.
     */
    public PaymentOptions2(double fare, double cashSum, double cashlessSum, double bonusSum,
                           double cardSum, long durationSeconds, double distance,
                           OrdersHistoryItem.PaySystem paySystem, boolean roundingApplied) {
        this.fare = fare;
        this.bonusSum = bonusSum;
        this.cashlessSum = cashlessSum;
        this.cashSum = cashSum;
        this.cardSum = cardSum;
        this.durationSeconds = durationSeconds;
        this.distance = distance;
        determinePaymentType(paySystem);
        this.roundingApplied = roundingApplied;
    }

    /**
     * Card wins over everything: a positive card sum gives "qr" for the QR pay system and "card"
     * otherwise. Without card, cash plus cashless gives "cashless_n_cash", cashless alone
     * "cashless", else "cash". Example: card 0, cash 50, cashless 100 gives "cashless_n_cash".
     */
    private void determinePaymentType(OrdersHistoryItem.PaySystem paySystem) {
        paymentType = cardSum > 0 ?
                paySystem == OrdersHistoryItem.PaySystem.QR ? "qr" : "card" :
                cashSum > 0 && cashlessSum > 0 ? "cashless_n_cash" :
                        cashlessSum > 0 ? "cashless" : "cash";
    }

    public double getCashSum() {
        return cashSum;
    }

    public double getCardSum() {
        return cardSum;
    }

    public double getBonusSum() {
        return bonusSum;
    }

    public double getCashlessSum() {
        return cashlessSum;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public String getPaymentDescription() {
        return paymentDescription;
    }

    public double getFare() {
        return fare;
    }

    public double getDistance() {
        return distance;
    }

    /**
     * Formats the distance by pattern and then passes it through the distance formatter.
     */
    public String getFormattedTotal() {
        // Distance is first formatted with FormatUtils' pattern, and that text is then passed to
        // formatDistance.
        return FormatUtils.formatDistance(FormatUtils.formatWithPattern(distance));
    }

    public long getDurationSeconds() {
        return durationSeconds;
    }

    /**
     * Splits the seconds into whole hours and the leftover minutes, dropping any seconds under a
     * minute. Example: 3725 s is 1 hour and 62 - 60 = 2 minutes, shown with the hours-and-minutes
     * string. 1500 s has 0 hours, so only the 25 minutes are shown.
     */
    public String getFormattedDuration() {
        long hours = TimeUnit.SECONDS.toHours(durationSeconds);
        long minutes = TimeUnit.SECONDS.toMinutes(durationSeconds) -
                       (TimeUnit.SECONDS.toHours(durationSeconds) * 60);

        if (hours == 0L) {
            return TaxophoneApplication.instance().getString(R.string.time_minutes_abbr,
                                                             minutes);
        } else {
            return TaxophoneApplication.instance().getString(R.string.time_hours_minutes_abbr,
                                                             hours,
                                                             minutes);
        }
    }
}
