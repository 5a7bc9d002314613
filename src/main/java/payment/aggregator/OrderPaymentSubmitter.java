/*
 * Builds a JSON body that reports how an order's fare is split between bonus, cash, cashless and
 * bank-card sums, then sends it with the user's access token. buildPaymentBody reads the current
 * order, payment options and payment amount from the shared managers at call time. Several keys
 * are written more than once, and addProperty replaces an existing key, so the order of the blocks
 * decides the sums that are sent. Any outcome other than a successful response carrying code 0
 * ends in an IOException.
 */
package payment.aggregator;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import order.OrderManager;
import app.order3.Order;
import app.rx.schedulers.DebugLogger;
import app.wiring.ApiClient;

import auth.AuthManager;

import java.io.IOException;

import app.order.payment.PaymentManager;

import retrofit2.Response;

import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;

public class OrderPaymentSubmitter {

    /**
     * On a non-final request, clientUseBonus decides whether sums are sent at all. Example: total
     * 500 and bonus 500 make clientUseBonus true, so cash_sum and bank_card_sum are left out.
     */
    private static JsonObject buildPaymentBody(double bonusSum, double cashSum, double cashlessSum, double cashBySberPaySum, boolean isFinal, boolean isManuallyChange) {
        JsonObject jsonObject = new JsonObject();
        PaymentManager paymentManager = PaymentManager.getInstance();
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();
        PaymentOptions paymentOptions = paymentManager.getPaymentOptions();
        double totalSum = paymentManager.getPaymentAmount();

        jsonObject.addProperty("order_id", currentOrder == null ? 0 : currentOrder.getId());
        jsonObject.addProperty("cashless", paymentOptions.isCashlessMode() || cashlessSum > 0 || (paymentOptions.isCashlessPayment() && bonusSum == totalSum));
        // Sums are compared with exact double equality, so a bonus of 499.99 against a total of
        // 500 does not count as paying in full by bonus.
        boolean clientUseBonus = (bonusSum == totalSum && totalSum > 0) || (paymentOptions.isUseBonus() && bonusSum == 0) ||
                paymentOptions.isCashOnly();
        jsonObject.addProperty("client_use_bonus", clientUseBonus);

        jsonObject.addProperty("client_use_bank_card",
                paymentOptions.isQrPayment() ||
                        (paymentOptions.isCardMode() && cashBySberPaySum > 0) ||
                        (((cashBySberPaySum > 0) || (bonusSum == totalSum)) && paymentOptions.isClientUseBankCard() && paymentOptions.hasNoPaySystem()) ||
                        (!isFinal && cashSum > 0 && paymentOptions.isClientUseBankCard() && paymentOptions.hasNoPaySystem()) ||
                        paymentOptions.isCardPayment());
        // Any card-type pay system (card, the isGpayPaymentType type, QR or a valid card
        // selection) takes this branch.
        if (paymentOptions.isCardPayment() || paymentOptions.isGpayPaymentType() || paymentOptions.isQrPayment() || paymentOptions.isCardSelectionValid()) {
            if (!isFinal) {
                if (!clientUseBonus) {
                    // Example: cash 300 and cashBySberPaySum 200 give cash_sum 300.
                    jsonObject.addProperty("cash_sum", Math.max(cashSum, cashBySberPaySum));
                    jsonObject.addProperty("bank_card_sum", 0.0);
                }
            } else {
                // This 0.0 is replaced at the end of the method when cashSum is positive.
                jsonObject.addProperty("cash_sum", 0.0);
                jsonObject.addProperty("bank_card_sum", cashBySberPaySum);
            }
        } else {
            // On the final request a mixed cash and bank card payment is split between both sums
            if (isFinal && paymentOptions.getTotalSum() > cashBySberPaySum && paymentOptions.isClientUseBankCard() && cashSum > 0) {
                jsonObject.addProperty("cash_sum", cashSum);
                jsonObject.addProperty("bank_card_sum", cashBySberPaySum);
            } else {
                if (!clientUseBonus) {
                    // When part of the total is cashless and the bonus is not exactly the rest,
                    // cash becomes the remainder. Example: total 1000, cashless 400 and bonus 0
                    // give cash 600; with bonus 600, cashSum is used instead.
                    double cash = cashlessSum > 0 && paymentOptions.getTotalSum() != cashlessSum && bonusSum != paymentOptions.getTotalSum() - cashlessSum ?
                            paymentOptions.getTotalSum() - cashlessSum : cashSum;
                    jsonObject.addProperty("cash_sum", cash);
                    jsonObject.addProperty("bank_card_sum", 0.0);
                }
            }
        }

        // The first matching branch picks the pay system. The isGpayPaymentType branch needs a
        // manual change or no cashless order; otherwise the later branches are tried.
        JsonObject autoPayment = new JsonObject();
        if (paymentOptions.isGpayPaymentType() && (isManuallyChange || !paymentManager.hasCashlessOrder())) {
            autoPayment.addProperty("pay_system", "gpay");
            autoPayment.addProperty("card_id", "");
        } else if (paymentOptions.isCardSelectionValid()) {
            autoPayment.addProperty("pay_system", "sber_pay");
            String cardId = paymentOptions.getSelectedCardId();
            // The card id is sent only when it is non-empty and isCardAvailable is false.
            if (cardId != null && !cardId.isEmpty() && !paymentManager.isCardAvailable()) {
                autoPayment.addProperty("card_id", cardId);
            }
        } else if (paymentOptions.isCardPayment()) {
            autoPayment.addProperty("pay_system", "card");
            String cardId = paymentOptions.getSelectedCardId();
            if (cardId != null && !cardId.isEmpty() && paymentManager.isPayable()) {
                autoPayment.addProperty("card_id", cardId);
            }
        } else if (paymentOptions.isQrPayment()) {
            autoPayment.addProperty("pay_system", "qr");
            autoPayment.addProperty("card_id", "");
        } else {
            //  clean card_id and set empty pay_system
            autoPayment.addProperty("pay_system", "");
            autoPayment.addProperty("card_id", "");
        }
        jsonObject.add("auto_payment", autoPayment);

        // The final request always carries cashless_sum and bonus_sum, even at zero.
        if (isFinal) {
            jsonObject.addProperty("cashless_sum", cashlessSum);
            if (cashSum > 0) {
                jsonObject.addProperty("cash_sum", cashSum);
            }
            jsonObject.addProperty("bonus_sum", bonusSum);
        } else {
            if (!clientUseBonus) {
                jsonObject.addProperty("cashless_sum", cashlessSum);
                if (!paymentOptions.isCashOnly()) {
                    jsonObject.addProperty("bonus_sum", bonusSum);
                }
            } else if (bonusSum > 0) {
                // With the bonus flag set, bonus_sum is sent only if positive.
                jsonObject.addProperty("bonus_sum", bonusSum);
            }
        }

        jsonObject.addProperty("is_final", isFinal);

        return jsonObject;
    }

    public static void submitPayment(double bonusSum, double cashSum, double cashlessSum, double cashBySberPaySum, boolean isFinal, boolean isManuallyChange) throws IOException {
        String accessToken = AuthManager.getInstance().getAccessToken();

        JsonObject body = buildPaymentBody(bonusSum, cashSum, cashlessSum, cashBySberPaySum, isFinal, isManuallyChange);

        Response<JsonObject> response = ApiClient.getInstance().updateOrderPayment(accessToken, body);

        if (response != null && response.isSuccessful()) {
            try {
                JsonObject jsonObject = response.body();
                if (jsonObject != null) {
                    // A non-zero code becomes the IOException message, so code 5 gives "5". The
                    // catch below does not handle that IOException, so it leaves the method.
                    int code = jsonObject.get("code").getAsInt();
                    if (code != 0) {
                        throw new IOException(String.valueOf(code));
                    }
                    return;
                } else {
                    throw new IOException();
                }
            } catch (JsonParseException | IllegalStateException e) {
                DebugLogger.getInstance().logException(e);
            }
        }
        throw new IOException();
    }


}
