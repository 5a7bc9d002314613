/*
 * Sends client payments to a payment aggregator API: balance refills, order tips, creation of
 * order-payment transactions, and their deletion or binding to an order. The public builders
 * gather amount, service name, login, client name, card id, gateway key, client id and order id
 * from the app's singleton managers into GpayRequest or PaymentDetails objects. The private
 * payload builders validate these and wrap the fields in a {"data": {"type", "attributes"}}
 * object. Each network method sends one request and parses the "data" member with a Gson instance
 * that skips transient, final and static fields. A response it cannot turn into a result ends in
 * an IOException. Payload validation runs before the call, so an IllegalArgumentException from it
 * means nothing was sent.
 */
package payment.aggregator;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import api.payment.PaymentApi;
import auth.AuthManager;
import clientinfo.ClientInfoRepository;
import app.crew5.AssignedCrew;
import app.crew.CrewManager;
import app.rx.schedulers.DebugLogger;
import app.order3.Order;
import order.OrderManager;
import app.order.payment.PaymentManager;
import app.events.VirtualServiceManager;
import app.session.SessionManager;

import java.io.IOException;
import java.lang.reflect.Modifier;

import retrofit2.Response;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.CashlessTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransactionResponse;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentCancelRequest;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentDetails;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.payment_provider.models.Refill;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayRequest;

public class PaymentRequests {

    /**
     * Payment-system value sent by the standard gateway requests and payment details.
     */
    private static final String GATEWAY_TYPE = "gpay";
    /**
     * Lower-cased before sending, so the server receives the all-lower-case form.
     */
    private static final String SBERPAY_TYPE = "SberPay";
    /**
     * Floor for the amount of buildSberPayCostRequest, so a crew cost of 0 is sent as 1.0.
     */
    private static final double MIN_SBERPAY_AMOUNT = 1.0;

    /**
     * Posts a balance refill for the session's client and returns it as a CashlessTransaction.
     * buildBalancePayload validates first and throws IllegalArgumentException before any request.
     * A failed or empty response, a missing "data" member or a parse error all end in the
     * message-less IOException.
     */
    public static @NonNull CashlessTransaction payBalance(@NonNull PaymentDetails paymentDetails) throws IOException {
        String clientId = SessionManager.getInstance().getClientId();

        Response<JsonObject> response = PaymentApi.getInstance().balanceRefillGpay(clientId, buildBalancePayload(paymentDetails));

        if (response != null && response.isSuccessful()) {
            JsonObject jsonObject = response.body();
            if (jsonObject != null) {
                try {
                    // getAsJsonObject returns null for a missing member and throws
                    // ClassCastException when "data" is not an object. Gson turns a null element
                    // into a null Refill, which falls through to the IOException.
                    JsonObject dataJson = jsonObject.getAsJsonObject("data");

                    // Transient, final and static fields of the model are neither read nor written
                    // by this Gson instance.
                    Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.TRANSIENT, Modifier.FINAL, Modifier.STATIC).create();
                    Refill refill = gson.fromJson(dataJson, new TypeToken<Refill>() {
                    }.getType());

                    if (refill != null) {
                        return new CashlessTransaction(refill);
                    }
                } catch (JsonParseException | IllegalStateException | ClassCastException e) {
                    DebugLogger.getInstance().logException(e);
                }
            }
        }

        throw new IOException();
    }

    /**
     * Tips payment for an order; an explicit payToken is sent in place of the token held in
     * paymentDetails.
     */
    public static @NonNull CashlessTransaction payTips(@NonNull PaymentDetails paymentDetails, @Nullable String payToken) throws IOException, IllegalArgumentException {
        String clientId = SessionManager.getInstance().getClientId();

        Response<JsonObject> response = PaymentApi.getInstance().createGpayTipsTransaction(clientId, buildTipsPayload(paymentDetails, payToken));

        if (response != null && response.isSuccessful()) {
            JsonObject jsonObject = response.body();
            if (jsonObject != null) {
                try {
                    // Gson parse and illegal-state errors are logged here and end in the
                    // IOException below.
                    JsonObject dataJson = jsonObject.getAsJsonObject("data");

                    Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.TRANSIENT, Modifier.FINAL, Modifier.STATIC).create();
                    Refill refill = gson.fromJson(dataJson, new TypeToken<Refill>() {
                    }.getType());
                    return new CashlessTransaction(refill);
                } catch (JsonParseException | IllegalStateException e) {
                    DebugLogger.getInstance().logException(e);
                }
            }
        }

        throw new IOException();
    }

    /**
     * Returns null when no transaction is stored; otherwise the order id is -1. cancelPayment
     * ignores the order id, so it accepts this request. cancelOrderPayment rejects it in
     * buildOrderIdPayload before any call.
     */
    public static @Nullable PaymentCancelRequest makeGpayTransactionRequest() {
        GpayTransaction gpayTransaction = PaymentManager.getInstance().getPaymentOptions().getGpayTransaction();
        if (gpayTransaction == null) {
            return null;
        }
        return new PaymentCancelRequest(-1L, gpayTransaction.getId(), SessionManager.getInstance().getClientId());
    }

    /**
     * Amount is the current crew cost. The gateway key is upper-cased, and the order id is 0 when
     * there is no current order.
     */
    public static @NonNull GpayRequest buildGpayCostRequest() {
        return new GpayRequest(
                getCrewCostAmount(),
                VirtualServiceManager.getInstance().getSelectedServiceName(),
                AuthManager.getInstance().getLogin(),
                ClientInfoRepository.getInstance().getCurrentClientName(),
                PaymentManager.getInstance().getPaymentOptions().getPaymentCardId(),
                GATEWAY_TYPE,
                PaymentManager.getInstance().getPaymentGatewayKey().toUpperCase(),
                SessionManager.getInstance().getClientId(),
                getOrderId());
    }

    /**
     * Differs from buildGpayCostRequest only in the amount, which comes from getPaymentAmount.
     */
    public static @NonNull GpayRequest buildGpayOptionsRequest() {
        return new GpayRequest(
                getPaymentAmount(),
                VirtualServiceManager.getInstance().getSelectedServiceName(),
                AuthManager.getInstance().getLogin(),
                ClientInfoRepository.getInstance().getCurrentClientName(),
                PaymentManager.getInstance().getPaymentOptions().getPaymentCardId(),
                GATEWAY_TYPE,
                PaymentManager.getInstance().getPaymentGatewayKey().toUpperCase(),
                SessionManager.getInstance().getClientId(),
                getOrderId());
    }

    /**
     * Returns null when there is no current order or no stored transaction.
     */
    public static PaymentCancelRequest createGpayTransactionForOrder() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order == null) return null;
        GpayTransaction gpayTransaction = PaymentManager.getInstance().getPaymentOptions().getGpayTransaction();
        if (gpayTransaction == null) return null;
        return new PaymentCancelRequest(order.getId(),
                gpayTransaction.getId(),
                SessionManager.getInstance().getClientId());

    }

    /**
     * With includeToken true an empty pay token is rejected; with false the request may carry
     * none. A missing "data" member causes a NullPointerException, which is logged. That case,
     * like any failed response, ends in the IOException that carries a message.
     */
    public static @NonNull GpayTransaction fetchGpayTransaction(@Nullable GpayRequest request, boolean includeToken) throws IOException, IllegalArgumentException {
        if (request == null) {
            throw new IllegalArgumentException("request params error");
        }

        Response<JsonObject> response = PaymentApi.getInstance().createGpayTransaction(request.getClientId(), buildOrderPaymentsPayload(request, includeToken));

        if (response != null && response.isSuccessful()) {
            JsonObject jsonObject = response.body();
            if (jsonObject != null) {
                try {
                    JsonObject dataJson = jsonObject.get("data").getAsJsonObject();
                    Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.TRANSIENT, Modifier.FINAL, Modifier.STATIC).create();
                    GpayTransactionResponse gpayTransactionResponse = gson.fromJson(dataJson, new TypeToken<GpayTransactionResponse>() {
                    }.getType());
                    return new GpayTransaction(gpayTransactionResponse);
                } catch (JsonParseException | IllegalStateException | NullPointerException e) {
                    DebugLogger.getInstance().logException(e);
                }
            }
        }

        throw new IOException("payment_aggregator response error");
    }

    /**
     * Details without crew or order id. paymentSum and cardInfo are passed through as given.
     */
    public static @NonNull PaymentDetails buildGpayPayment(
            @Nullable PaymentOptions.GpayCardInfo cardInfo,
            @Nullable String payToken,
            double paymentSum) {
        return new PaymentDetails(
                getCrewCostAmount(),
                VirtualServiceManager.getInstance().getSelectedServiceName(),
                AuthManager.getInstance().getLogin(),
                ClientInfoRepository.getInstance().getCurrentClientName(),
                payToken,
                GATEWAY_TYPE,
                PaymentManager.getInstance().getPaymentGatewayKey().toUpperCase(),
                SessionManager.getInstance().getClientId(),
                null,
                ClientInfoRepository.getInstance().getCurrentClient(),
                paymentSum,
                cardInfo,
                null
        );
    }

    /**
     * Example: with no crew type selected the crew cost is 0, which MIN_SBERPAY_AMOUNT raises to
     * 1.0.
     */
    public static @NonNull GpayRequest buildSberPayCostRequest() {
        return new GpayRequest(
                Math.max(MIN_SBERPAY_AMOUNT, getCrewCostAmount()),
                VirtualServiceManager.getInstance().getSelectedServiceName(),
                AuthManager.getInstance().getLogin(),
                ClientInfoRepository.getInstance().getCurrentClientName(),
                PaymentManager.getInstance().getPaymentOptions().getPaymentCardId(),
                SBERPAY_TYPE.toLowerCase(),
                PaymentManager.getInstance().getPaymentGatewayKey().toUpperCase(),
                SessionManager.getInstance().getClientId(),
                getOrderId());
    }

    /**
     * Same fields as buildSberPayCostRequest, but the amount comes from the payment options and
     * has no minimum floor.
     */
    public static @NonNull GpayRequest buildSberPayOptionsRequest() {
        return new GpayRequest(
                getPaymentAmount(),
                VirtualServiceManager.getInstance().getSelectedServiceName(),
                AuthManager.getInstance().getLogin(),
                ClientInfoRepository.getInstance().getCurrentClientName(),
                PaymentManager.getInstance().getPaymentOptions().getPaymentCardId(),
                SBERPAY_TYPE.toLowerCase(),
                PaymentManager.getInstance().getPaymentGatewayKey().toUpperCase(),
                SessionManager.getInstance().getClientId(),
                getOrderId());
    }

    /**
     * Like buildGpayPayment, but carries the assigned crew and the given order id.
     */
    public static @NonNull PaymentDetails buildGpayPaymentWithOrder(
            @Nullable PaymentOptions.GpayCardInfo cardInfo,
            @Nullable String payToken,
            double paymentSum,
            @Nullable AssignedCrew currentCrew,
            long orderId) {
        return new PaymentDetails(
                getCrewCostAmount(),
                VirtualServiceManager.getInstance().getSelectedServiceName(),
                AuthManager.getInstance().getLogin(),
                ClientInfoRepository.getInstance().getCurrentClientName(),
                payToken,
                GATEWAY_TYPE,
                PaymentManager.getInstance().getPaymentGatewayKey().toUpperCase(),
                SessionManager.getInstance().getClientId(),
                currentCrew,
                ClientInfoRepository.getInstance().getCurrentClient(),
                paymentSum,
                cardInfo,
                orderId
        );
    }

    /**
     * Deletes by client id and transaction id; the request's order id is not used.
     */
    public static boolean cancelPayment(@NonNull PaymentCancelRequest request) throws IOException, IllegalArgumentException {
        if (request == null) {
            throw new IllegalArgumentException("request params error");
        }
        Response<JsonObject> response = PaymentApi.getInstance().deleteGpayTransaction(request.getClientId(), request.getTransactionId());

        // The server confirms with 204 No Content
        if (response != null && response.isSuccessful() && response.raw().code() == 204) {
            // Returns true only when the 204 response has no body; a 204 with a body gives false.
            // Any other status, a failed response or a null response throws IOException.
            return response.body() == null;
        }

        throw new IOException("payment_aggregator response error");
    }


    /**
     * Picks the first positive amount: cash sum, then card sum, then total. Example: cash 0, card
     * 250 and total 400 give 250. Without payment options the amount is 0.
     */
    private static double getPaymentAmount() {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        if (paymentOptions != null) {
            double cashSum = paymentOptions.getCashSum();
            double cardSum = paymentOptions.getCardSum();
            double totalSum = paymentOptions.getTotalSum();

            return cashSum > 0 ? cashSum : (cardSum > 0 ? cardSum : totalSum);
        } else return 0;
    }

    private static long getOrderId() {
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();
        if (currentOrder == null) return 0;
        return currentOrder.getId();
    }

    /**
     * Uses the preliminary cost of the current crew type when it is non-zero, otherwise the type's
     * minimum cost. Returns 0 when no crew type is selected.
     */
    private static double getCrewCostAmount() {
        CrewType currentCrewType = CrewManager.getInstance().getCurrentCrewType();
        if (currentCrewType == null) return 0;
        OrderPreliminaryInfo preliminaryInfo = OrderManager.getInstance().getPreliminaryInfoValue();
        if (preliminaryInfo != null) {
            OrderPreliminaryInfo.Cost cost = preliminaryInfo.findCost(currentCrewType);
            if (cost.getCost() != 0) {
                return cost.getCost();
            }
        }
        return currentCrewType.getMinCost();
    }

    /**
     * Checks taxi id, pay token and payment system in that order, and reports only the first one
     * missing. A non-null payToken satisfies the token check even when paymentDetails holds none.
     */
    private static @NonNull JsonObject buildTipsPayload(@Nullable PaymentDetails paymentDetails, @Nullable String payToken) throws IllegalArgumentException {
        String errors = null;
        if (TextUtils.isEmpty(paymentDetails.getTaxiId())) {
            errors = "empty vtm key";
        } else if (TextUtils.isEmpty(paymentDetails.getPayToken()) && payToken == null) {
            errors = "empty pay token";
        } else if (TextUtils.isEmpty(paymentDetails.getPaymentSystem())) {
            errors = "empty payment system";
        }

        if (errors != null) {
            throw new IllegalArgumentException(errors);
        }

        JsonObject root = new JsonObject();
        JsonObject data = new JsonObject();
        JsonObject attr = new JsonObject();

        attr.addProperty("owner_type", "client");
        attr.addProperty("taxi_id", paymentDetails.getTaxiId());
        attr.addProperty("phone", paymentDetails.getPhone());
        attr.addProperty("email", paymentDetails.getEmail());
        attr.addProperty("payment_systems", paymentDetails.getPaymentSystem());
        attr.addProperty("pay_token", payToken != null ? payToken : paymentDetails.getPayToken());
        // String.valueOf on a double always writes a decimal part, so an amount of 150 is sent as
        // "150.0".
        attr.addProperty("amount", String.valueOf(paymentDetails.getAmount()));
        attr.addProperty("currency", paymentDetails.getCurrency());
        attr.addProperty("account_id", paymentDetails.getOrderNumber());
        attr.addProperty("order_id", String.valueOf(paymentDetails.getOrderId()));

        PaymentOptions.GpayCardInfo cardInfo = paymentDetails.getGpayCardInfo();
        // The info block is added only when both the card network and the card details are
        // present.
        if (cardInfo != null && cardInfo.cardDetails != null && cardInfo.cardNetwork != null) {
            JsonObject info = new JsonObject();
            info.addProperty("cardNetwork", cardInfo.cardNetwork);
            info.addProperty("cardDetails", cardInfo.cardDetails);
            attr.add("info", info);
        }

        data.addProperty("type", "tips_by_order");
        data.add("attributes", attr);
        root.add("data", data);

        return root;
    }

    /**
     * Validates like buildTipsPayload, except that the pay token is required only when
     * includeToken is true. Card info comes from the shared payment options, not from gpayRequest.
     */
    private static @NonNull JsonObject buildOrderPaymentsPayload(@Nullable GpayRequest gpayRequest, boolean includeToken) throws IllegalArgumentException {
        String errors = null;
        if (TextUtils.isEmpty(gpayRequest.getTaxiId())) {
            errors = "empty vtm key";
        } else if (TextUtils.isEmpty(gpayRequest.getPayToken()) && includeToken) {
            errors = "empty pay token";
        } else if (TextUtils.isEmpty(gpayRequest.getPaymentSystem())) {
            errors = "empty payment system";
        }

        if (errors != null) {
            throw new IllegalArgumentException(errors);
        }

        JsonObject root = new JsonObject();
        JsonObject data = new JsonObject();
        JsonObject attr = new JsonObject();

        attr.addProperty("owner_type", "client");
        attr.addProperty("taxi_id", gpayRequest.getTaxiId());
        attr.addProperty("phone", gpayRequest.getPhone());
        attr.addProperty("email", gpayRequest.getEmail());
        attr.addProperty("payment_systems", gpayRequest.getPaymentSystem());
        attr.addProperty("pay_token", gpayRequest.getPayToken());
        attr.addProperty("amount", String.valueOf(gpayRequest.getAmount()));
        attr.addProperty("currency", gpayRequest.getCurrency());
        // order_id is left out when the request carries none.
        if (gpayRequest.getOrderId() != null) {
            attr.addProperty("order_id", String.valueOf(gpayRequest.getOrderId()));
        }

        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();

        if (options.getGpayCardInfo() != null && options.getGpayCardInfo().cardDetails != null && options.getGpayCardInfo().cardNetwork != null) {
            JsonObject info = new JsonObject();
            info.addProperty("cardNetwork", options.getGpayCardInfo().cardNetwork);
            info.addProperty("cardDetails", options.getGpayCardInfo().cardDetails);
            attr.add("info", info);
        }

        data.addProperty("type", "order_payments");
        data.add("attributes", attr);
        root.add("data", data);

        return root;
    }

    /**
     * Body that binds a transaction to an order. Ids of 0 or below are rejected before any request
     * is made.
     */
    private static @NonNull JsonObject buildOrderIdPayload(long orderId) throws IllegalArgumentException {
        if (orderId <= 0) {
            throw new IllegalArgumentException("order id incorrect");
        }

        JsonObject root = new JsonObject();
        JsonObject data = new JsonObject();
        JsonObject attr = new JsonObject();

        attr.addProperty("order_id", Long.toString(orderId));
        data.addProperty("type", "order_payments");
        data.add("attributes", attr);
        root.add("data", data);

        return root;
    }

    /**
     * Adds a fourth check: a client type of -1 counts as missing client info. Otherwise the client
     * type is sent as receiver_id.
     */
    private static @NonNull JsonObject buildBalancePayload(@Nullable PaymentDetails details) throws IllegalArgumentException {
        String errors = null;
        if (TextUtils.isEmpty(details.getTaxiId())) {
            errors = "empty vtm key";
        } else if (TextUtils.isEmpty(details.getPayToken())) {
            errors = "empty pay token";
        } else if (TextUtils.isEmpty(details.getPaymentSystem())) {
            errors = "empty payment system";
        } else if (details.getClientType() == -1) {
            errors = "client info not exists";
        }

        if (errors != null) {
            throw new IllegalArgumentException(errors);
        }

        JsonObject root = new JsonObject();
        JsonObject data = new JsonObject();
        JsonObject attr = new JsonObject();

        attr.addProperty("owner_type", "client");
        attr.addProperty("taxi_id", details.getTaxiId());
        attr.addProperty("phone", details.getPhone());
        attr.addProperty("email", details.getEmail());
        attr.addProperty("payment_systems", details.getPaymentSystem());
        attr.addProperty("pay_token", details.getPayToken());
        attr.addProperty("amount", String.valueOf(details.getAmount()));
        attr.addProperty("currency", details.getCurrency());
        attr.addProperty("receiver_id", String.valueOf(details.getClientType()));

        PaymentOptions.GpayCardInfo cardInfo = details.getGpayCardInfo();
        if (cardInfo != null && cardInfo.cardDetails != null && cardInfo.cardNetwork != null) {
            JsonObject info = new JsonObject();
            info.addProperty("cardNetwork", cardInfo.cardNetwork);
            info.addProperty("cardDetails", cardInfo.cardDetails);
            attr.add("info", info);
        }

        data.addProperty("type", "balance_payments");
        data.add("attributes", attr);
        root.add("data", data);

        return root;
    }

    /**
     * Updates the transaction with the order id payload. An order id of 0 or below throws
     * IllegalArgumentException from buildOrderIdPayload before the call. Success follows the same
     * 204 and empty-body rule as cancelPayment.
     */
    public static boolean cancelOrderPayment(@NonNull PaymentCancelRequest request) throws IOException, IllegalArgumentException {
        if (request == null) {
            throw new IllegalArgumentException("request params error");
        }
        Response<JsonObject> response = PaymentApi.getInstance().updateGpayTransaction(request.getClientId(), request.getTransactionId(), buildOrderIdPayload(request.getOrderId()));

        // The server confirms with 204 No Content
        if (response != null && response.isSuccessful() && response.raw().code() == 204) {
            return response.body() == null;
        }

        throw new IOException("payment_aggregator response error");
    }


}
