/*
 * Wraps a remote payment service for the client app. Each public method reads the session's client
 * id, calls the api.payment.PaymentApi singleton synchronously, and turns the Retrofit JsonObject
 * response into a model: a refill, tips, a card payment or a payment record. Request bodies come
 * from private helpers that read the current order and driver from OrderManager and the currency
 * from PaymentSettings. Responses are unwrapped with Gson, mostly from a "data" object plus an
 * optional "meta" object. Parse errors are logged, and most methods then throw IOException, while
 * createCardPayment and submitFingerprint return placeholder objects instead. Card payments can be
 * followed by polling: watchPaymentStatus records the payment id against the current order, waits,
 * then calls pollPaymentStatus, which blocks and repeats the request until the status leaves
 * pending.
 */
package aggregator;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import order.OrderManager;
import app.order3.Order;
import app.rx.schedulers.DebugLogger;
import app.session.SessionManager;
import app.util.DisplayUtils;

import clientinfo.ClientInfoRepository;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.concurrent.TimeUnit;

import language.LanguageManager;

import app.timezone.DriverTrack;

import payment2.PaymentSelection;
import payment2.PaymentSettings;

import retrofit2.Response;

import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardPayment;
import ru.zenrenix.taxophone.provider.payment_provider.models.CashlessTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.Meta;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentRecord;
import ru.zenrenix.taxophone.provider.payment_provider.models.Refill;
import ru.zenrenix.taxophone.provider.payment_provider.models.Tips;
import ru.zenrenix.taxophone.provider.payment_provider.models.TipsTransaction;

import io.reactivex.Single;

/**
 * Holds no instance state; every member is static and gets session, order and client data from
 * singleton managers.
 */
public class PaymentApi {

    /**
     * Posts a balance payment for sum and returns the resulting refill. The request path uses the
     * session client id, while the body's receiver_id uses the numeric id of the current
     * ClientInfo, so a missing client profile fails at once with an IOException.
     */
    public static CashlessTransaction payFromBalance(String caller, double sum) throws IOException {
        String clientId = SessionManager.getInstance().getClientId();
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();

        if (clientInfo == null) {
            throw new IOException("client info not exists");
        }

        Response<JsonObject> response = api.payment.PaymentApi.getInstance().balanceRefill(caller, clientId, buildBalancePaymentBody(sum, clientInfo.getClientId()));
        if (response != null && response.isSuccessful()) {
            JsonObject data = response.body();
            if (data != null) {
                try {
                    JsonObject dataObject = data.getAsJsonObject("data");
                    // Listing FINAL, TRANSIENT and STATIC replaces Gson's default exclusions, so
                    // final fields on the model are skipped as well as transient and static ones.
                    Gson gson = new GsonBuilder().excludeFieldsWithModifiers(
                            Modifier.FINAL,
                            Modifier.TRANSIENT,
                            Modifier.STATIC).create();
                    Type refillType = new TypeToken<Refill>() {
                    }.getType();
                    Refill refill = gson.fromJson(dataObject, refillType);
                    return new CashlessTransaction(refill);
                } catch (JsonParseException | IllegalStateException e) {
                    // The parse error is logged and swallowed here, so the method ends at the
                    // generic IOException below, just as it does for an unsuccessful or empty
                    // response.
                    DebugLogger.getInstance().logException(e);
                }
            }
        }
        throw new IOException();
    }

    /**
     * Fetches the state of a balance refill for the session client and merges the response's
     * optional meta block into the parsed Refill.
     */
    public static CashlessTransaction getCashlessTransaction(String caller) throws IOException {
        String clientId = SessionManager.getInstance().getClientId();
        Response<JsonObject> response = api.payment.PaymentApi.getInstance().balanceRefillCheck(clientId, caller);

        if (response != null && response.isSuccessful()) {
            JsonObject data = response.body();
            if (data != null) {
                try {
                    JsonObject dataObject = data.getAsJsonObject("data");

                    Gson gson = new GsonBuilder().excludeFieldsWithModifiers(
                            Modifier.FINAL,
                            Modifier.TRANSIENT,
                            Modifier.STATIC).create();

                    Type refillType = new TypeToken<Refill>() {
                    }.getType();
                    Refill refill = gson.fromJson(dataObject, refillType);

                    // A missing "meta" member gives null here, and Gson returns null for a null
                    // element, so the null check below leaves the refill's meta as parsed.
                    JsonObject metaObject = data.getAsJsonObject("meta");

                    Type metaType = new TypeToken<Meta>() {
                    }.getType();
                    Meta meta = gson.fromJson(metaObject, metaType);
                    if (meta != null)
                        refill.setMeta(meta);

                    return new CashlessTransaction(refill);
                } catch (JsonParseException | IllegalStateException e) {
                    DebugLogger.getInstance().logException(e);
                }
            }
        }
        throw new IOException();
    }

    /**
     * Blocks the calling thread. While the returned status is pending, it sleeps 10 seconds and
     * calls itself again with the id from the response, so a payment that stays pending for one
     * minute causes about six extra requests and nested calls. A failed status ends in
     * IOException, and any other status is returned.
     */
    public static CardPayment pollPaymentStatus(String paymentId) throws IOException {
        String clientId = SessionManager.getInstance().getClientId();
        Response<JsonObject> response = api.payment.PaymentApi.getInstance().getPayment(clientId, paymentId);

        if(response != null && response.isSuccessful()) {
            JsonObject jsonObject = response.body();
            try {
                CardPayment cardPayment = parsePaymentStatus(jsonObject);

                if (cardPayment.isPending()) {
                    // Платеж еще обрабатывается: повторяем запрос через 10 секунд
                    Thread.sleep(10000);
                    return pollPaymentStatus(cardPayment.getId());
                } else if (cardPayment.isFailed()) {
                    throw new IOException();
                } else {
                    return cardPayment;
                }
            } catch (JsonParseException | IllegalStateException e) {
                DebugLogger.getInstance().logException(e);
            } catch (InterruptedException e) {
                // Restoring the interrupt flag lets callers further up still see the interruption,
                // and InterruptedIOException keeps it within the declared IOException.
                Thread.currentThread().interrupt();
                throw new InterruptedIOException();
            }
        }
        throw new IOException();
    }

    /**
     * Builds a lazy chain that runs on subscription. First handlePaymentStatus records or clears
     * the cached payment id for the current order; then, after 3 seconds, pollUntilFinal blocks in
     * pollPaymentStatus if the payment is not finished. RxJava's delay moves the second step to
     * its computation scheduler by default, and checked exceptions from either step arrive as
     * onError.
     */
    public static Single<CardPayment> watchPaymentStatus(CardPayment cardPayment) {
        return Single.just(cardPayment)
                .map(PaymentApi::handlePaymentStatus)
                .delay(3000, TimeUnit.MILLISECONDS)
                .map(PaymentApi::pollUntilFinal);
    }

    /**
     * Reads a tips transaction by payment id. The parsing mirrors getCashlessTransaction, with
     * Tips in place of Refill.
     */
    public static TipsTransaction getTipsTransaction(String paymentId) throws IOException {
        String userId = SessionManager.getInstance().getClientId();
        Response<JsonObject> response = api.payment.PaymentApi.getInstance().checkTipsTransaction(paymentId, userId);

        if (response != null && response.isSuccessful()) {
            JsonObject data = response.body();
            if (data != null) {
                try {
                    JsonObject dataObject = data.getAsJsonObject("data");

                    Gson gson = new GsonBuilder().excludeFieldsWithModifiers(
                            Modifier.FINAL,
                            Modifier.TRANSIENT,
                            Modifier.STATIC).create();

                    Type tipsType = new TypeToken<Tips>() {
                    }.getType();
                    Tips tips = gson.fromJson(dataObject, tipsType);

                    JsonObject metaObject = data.getAsJsonObject("meta");

                    Type metaType = new TypeToken<Meta>() {
                    }.getType();
                    Meta meta = gson.fromJson(metaObject, metaType);
                    if (meta != null)
                        tips.setMeta(meta);

                    return new TipsTransaction(tips);
                } catch (JsonParseException | IllegalStateException e) {
                    DebugLogger.getInstance().logException(e);
                }
            }
        }
        throw new IOException();
    }

    /**
     * Sends the code as {"meta":{"confirm_code":code}} and returns the payment status from the
     * response as it is, without polling.
     */
    public static CardPayment confirmPayment(String paymentId, String code) throws IOException {
        String clientId = SessionManager.getInstance().getClientId();
        Response<JsonObject> response = api.payment.PaymentApi.getInstance().confirmPayment(clientId, paymentId, buildConfirmBody(code));

        if(response != null && response.isSuccessful()) {
             JsonObject jsonObject = response.body();
            try {
                return parsePaymentStatus(jsonObject);
            } catch (JsonParseException | IllegalStateException e) {
                DebugLogger.getInstance().logException(e);
            }
        }
        throw new IOException();
    }

    /**
     * Creates tips for the current order. The body takes the order id and driver phone from
     * OrderManager at call time, so the order in question has to be current when this runs.
     */
    public static TipsTransaction createTips(String paymentId, double sum) throws IOException {
        String userId = SessionManager.getInstance().getClientId();
        Response<JsonObject> response = api.payment.PaymentApi.getInstance().createTipsTransaction(paymentId, userId, buildTipsBody(sum));

        if (response != null && response.isSuccessful()) {
            JsonObject data = response.body();
            if (data != null) {
                try {
                    JsonObject dataObject = data.getAsJsonObject("data");

                    Gson gson = new GsonBuilder().excludeFieldsWithModifiers(
                            Modifier.FINAL,
                            Modifier.TRANSIENT,
                            Modifier.STATIC).create();

                    Type tipsType = new TypeToken<Tips>() {
                    }.getType();
                    Tips tips = gson.fromJson(dataObject, tipsType);

                    JsonObject metaObject = data.getAsJsonObject("meta");

                    Type metaType = new TypeToken<Meta>() {
                    }.getType();
                    Meta meta = gson.fromJson(metaObject, metaType);
                    if (meta != null)
                        tips.setMeta(meta);

                    return new TipsTransaction(tips);
                } catch (JsonParseException | IllegalStateException e) {
                    DebugLogger.getInstance().logException(e);
                }
            }
        }
        throw new IOException();
    }

    /**
     * Unlike most calls here, this never throws IOException on a bad response: any failure yields
     * an empty PaymentRecord. The record is parsed from the whole response body, not from a "data"
     * member.
     */
    public static PaymentRecord submitFingerprint(String userAgent) {
        String userId = SessionManager.getInstance().getClientId();
        Response<JsonObject> response = api.payment.PaymentApi.getInstance().getDevices(userId, buildFingerprintBody(userAgent));

        if (response != null && response.isSuccessful()) {
            JsonObject data = response.body();
            if (data != null) {
                try {
                    Gson gson = new GsonBuilder().excludeFieldsWithModifiers(
                            Modifier.FINAL,
                            Modifier.TRANSIENT,
                            Modifier.STATIC).create();

                    Type paymentRecordType = new TypeToken<PaymentRecord>() {
                    }.getType();

                    return gson.fromJson(data, paymentRecordType);

                } catch (JsonParseException | IllegalStateException e) {
                    DebugLogger.getInstance().logException(e);
                }
            }
        }
        return new PaymentRecord();
    }

    // Получение текущего ID пользователя для платежей
    private static String resolveUserId() {
        // Проверка: активный заказ, и нужно ли передавать ID пассажира
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();

        // For an order placed as a family member, the payment gate owner id of the current client
        // is used. With no client profile, or for any other order, this falls back to the session
        // client id.
        if (currentOrder != null && currentOrder.isFamilyMember()) {
            // Используем ID пассажира, если флаг установлен
            ClientInfo currentClient = ClientInfoRepository.getInstance().getCurrentClient();
            if (currentClient != null) {
                return currentClient.getPaymentGateOwnerId();
            }
        }

        return SessionManager.getInstance().getClientId();
    }

    // Получение текущего языка
    private static String getLanguageTag() {
        // Gives the BCP 47 tag of the current locale, for example "ru-RU", for the fingerprint's
        // language field.
        return LanguageManager.getInstance().getCurrentLocale().toLanguageTag();
    }

    // Получить платеж по заказу
    public static CardPayment getOrderPayment(String clientId, Order order, boolean needException) throws IOException, IllegalArgumentException {
        // Проверяем наличие данных
        if (clientId == null || clientId.isEmpty()) {
            // Argument checks run before any request, so empty input fails with
            // IllegalArgumentException rather than IOException.
            throw new IllegalArgumentException("app id empty error");
        }

        if (order == null) {
            throw new IllegalArgumentException("order null empty error");
        }
        // Выполняем запрос
        Response<JsonObject> response = api.payment.PaymentApi.getInstance().getPaymentByOrder(clientId, String.valueOf(order.getId()));

        if(response != null) {
            if (response.isSuccessful()) {
                JsonObject jsonObject = response.body();
                try {
                    return parsePaymentStatus(jsonObject);
                } catch (JsonParseException | IllegalStateException e) {
                    DebugLogger.getInstance().logException(e);
                }
            }
            else if (!needException) {
                // Reached only when needException is false. A 404 whose status message reads "Not
                // Found", in any letter case, means the order has no payment and returns the
                // createNotExist placeholder; every other error still ends in IOException.
                int responseCode = response.code();
                String responseMsg = response.message();

                if (responseCode == 404 && responseMsg.equalsIgnoreCase("Not Found")) {
                    return CardPayment.createNotExist();
                }
            }
        }
        throw new IOException();
    }

    /**
     * Falls back to 0 when no order is current, so the payment-id cache calls in
     * handlePaymentStatus then use key 0.
     */
    private static long getOrderId() {
       Order mCurOrder = OrderManager.getInstance().getCurrentOrder();
       return mCurOrder != null ? mCurOrder.getId() : 0L;
    }

    /**
     * Same lookup as getOrderPayment, but with the session client id and no argument checks. Here
     * the status message is trimmed before the comparison, so " Not Found " also counts as
     * missing.
     */
    public static CardPayment getOrderPaymentStatus(Order order, boolean needException) throws IOException {
        String clientId = SessionManager.getInstance().getClientId();
        Response<JsonObject> response = api.payment.PaymentApi.getInstance().getPaymentByOrder(clientId, String.valueOf(order.getId()));

        if(response != null) {
            if (response.isSuccessful()) {
                JsonObject jsonObject = response.body();
                try {
                    return parsePaymentStatus(jsonObject);
                } catch (JsonParseException | IllegalStateException e) {
                    DebugLogger.getInstance().logException(e);
                }
            }
            else if (!needException) {
                int responseCode = response.code();
                String responseMsg = response.message().trim();

                if (responseCode == 404 && responseMsg.equalsIgnoreCase("Not Found")) {
                    return CardPayment.createNotExist();
                }
            }
        }
        throw new IOException();
    }

    /**
     * Only unfinished payments touch the cache. A pending one stores its id under the current
     * order id, and a failed one clears that id and the card-payment-in-progress flag. Finished
     * payments pass through unchanged.
     */
    private static CardPayment handlePaymentStatus(CardPayment cardPayment) throws Exception {
        if (!cardPayment.isFinished()) {
            if (!cardPayment.isFailed()) {
                PaymentSelection.setCachedPaymentId(getOrderId(), cardPayment.getId());
            } else {
                PaymentSelection.clearCachedPaymentId(getOrderId());
                PaymentSelection.clearCardPaymentInProgress(getOrderId());
            }
        }
        return cardPayment;
    }

    /**
     * Finished payments are returned unchanged. Others go to the blocking poll loop, which returns
     * only on a status that is not pending.
     */
    private static CardPayment pollUntilFinal(CardPayment cardPayment) throws Exception {
        if (!cardPayment.isFinished()) {
            return pollPaymentStatus(cardPayment.getId());
        } else {
            return cardPayment;
        }
    }

    // Тело запроса для подтверждения платежа
    private static JsonObject buildConfirmBody(String code) {

        JsonObject body = new JsonObject();

        JsonObject meta = new JsonObject();
        meta.addProperty("confirm_code", code);

        body.add("meta", meta);

        return body;
    }

    /**
     * Describes the device for the payment service. Time zone offset and screen size are sent as
     * strings, colour depth as the fixed number 24 and java_enabled as false; for example, a
     * 1080x2340 screen gives "screen_width":"1080" and "screen_height":"2340".
     */
    private static JsonObject buildFingerprintBody(String userAgent) {

        JsonObject rootBody = new JsonObject();

        JsonObject data = new JsonObject();
        JsonObject fingerprint = new JsonObject();

        fingerprint.addProperty("user_agent", userAgent);
        fingerprint.addProperty("tz", String.valueOf(DriverTrack.TimeZoneInfo.getTimeZoneOffset()));
        fingerprint.addProperty("color_depth", 24);
        fingerprint.addProperty("screen_height", String.valueOf(DisplayUtils.getScreenHeight()));
        fingerprint.addProperty("screen_width", String.valueOf(DisplayUtils.getScreenWidth()));
        fingerprint.addProperty("language", getLanguageTag());
        fingerprint.addProperty("java_enabled", Boolean.FALSE);
        fingerprint.addProperty("accept_header", "text/html");

        data.add("info", fingerprint);
        // The result is nested as {"data":{"info":{...}}}.
        rootBody.add("data", data);

        return rootBody;
    }

    // Тело запроса для оплаты заказа
    private static JsonObject buildOrderPaymentBody(double amount, String receiverId) {
        // Reads the current order when the body is built. With no current order, order_id is added
        // as JSON null, because addProperty stores a null String as JsonNull.
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();

        JsonObject rootBody = new JsonObject();

        JsonObject data = new JsonObject();
        JsonObject attrs = new JsonObject();

        // Получаем данные заказа и информацию о водителе
        String orderId = currentOrder != null ? String.valueOf(currentOrder.getId()) : null;
        String accountId = OrderManager.getInstance().getDriverPhone();

        // Amounts are sent as Double.toString text: 250.5 becomes "250.5" and 250 becomes "250.0",
        // while values of ten million or more switch to forms such as "1.0E7".
        attrs.addProperty("amount", Double.toString(amount));
        attrs.addProperty("currency", PaymentSettings.getPaymentCurrency());
        attrs.addProperty("description", "");
        attrs.addProperty("order_id", orderId);
        attrs.addProperty("account_id", accountId);

        // initiator_id is sent only for a non-empty receiverId. createCardPayment and payByCardId
        // pass null, so only payByCardWithAppId includes it, with the session client id as its
        // value.
        if (receiverId != null && !receiverId.isEmpty()) {
            attrs.addProperty("initiator_id", receiverId);
        }
        data.addProperty("type", "order_payments");
        data.add("attributes", attrs);
        rootBody.add("data", data);

        return rootBody;
    }

    // Тело запроса для пополнения баланса
    private static JsonObject buildBalancePaymentBody(double amount, int userId) {
        JsonObject rootBody = new JsonObject();

        JsonObject data = new JsonObject();
        JsonObject attrs = new JsonObject();

        attrs.addProperty("amount", Double.toString(amount));
        attrs.addProperty("currency", PaymentSettings.getPaymentCurrency());
        attrs.addProperty("description", "");
        // The receiver is the int id of the current ClientInfo written as text, so 42 becomes
        // "42".
        attrs.addProperty("receiver_id", Integer.toString(userId));

        data.addProperty("type", "balance_payments");
        data.add("attributes", attrs);
        rootBody.add("data", data);

        return rootBody;
    }

    // Тело запроса для чаевых по заказу
    private static JsonObject buildTipsBody(double sum) {

        JsonObject rootBody = new JsonObject();

        JsonObject data = new JsonObject();
        JsonObject attrs = new JsonObject();

        Order order = OrderManager.getInstance().getCurrentOrder();

        // With no current order, order_id becomes JSON null, while account_id still comes from
        // OrderManager's driver phone.
        String orderId = order != null ? String.valueOf(order.getId()) : null;
        String accountId = OrderManager.getInstance().getDriverPhone();

        attrs.addProperty("amount", Double.toString(sum));
        attrs.addProperty("currency", PaymentSettings.getPaymentCurrency());
        attrs.addProperty("description", "");
        attrs.addProperty("order_id", orderId);
        attrs.addProperty("account_id", accountId);

        data.addProperty("type", "tips_by_order");
        data.add("attributes", attrs);
        rootBody.add("data", data);

        return rootBody;
    }

    /**
     * Checks a new order payment for resolveUserId's client. Any failure, including a parse error,
     * returns the createNotExist placeholder instead of throwing.
     */
    public static CardPayment createCardPayment(String caller, double amount) {
        String clientId = resolveUserId();
        Response<JsonObject> response = api.payment.PaymentApi.getInstance().orderCreationVerification(caller, clientId, buildOrderPaymentBody(amount, null));

        if (response != null && response.isSuccessful()) {
            JsonObject jsonObject = response.body();
            try {
                return parsePaymentStatus(jsonObject);
            } catch (JsonParseException | IllegalStateException e) {
                DebugLogger.getInstance().logException(e);
            }
        }

        return CardPayment.createNotExist();
    }

    // Разбираем статус платежа
    private static CardPayment parsePaymentStatus(JsonObject jsonObject) throws JsonParseException, IllegalStateException {
        // A new Gson with PaymentStatusTypeAdapter is built on each call, so all CardPayment
        // parsing in this class goes through that adapter. A null body yields null, because Gson
        // returns null for a null element.
        return new GsonBuilder()
                .registerTypeAdapter(CardPayment.class, new PaymentStatusTypeAdapter())
                .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                .create()
                .fromJson(jsonObject, CardPayment.class);
    }

    /**
     * Pays for the current order, passing the payment id as the first argument to payForOrder and
     * the session client id as the second. Empty ids fail with IllegalArgumentException before any
     * request; a bad response or a parse error fails with IOException.
     */
    public static CardPayment payByCardId(String paymentId, double amount) throws IOException {
        String cliendId = SessionManager.getInstance().getClientId();

        if (cliendId == null || cliendId.isEmpty()) {
            throw new IllegalArgumentException("app id empty error");
        } else if (paymentId == null || paymentId.isEmpty()) {
            throw new IllegalArgumentException("card id empty error");
        } else {
            Response<JsonObject> response = api.payment.PaymentApi.getInstance().payForOrder(paymentId, cliendId, buildOrderPaymentBody(amount, null));

            if (response != null && response.isSuccessful()) {
                JsonObject jsonObject = response.body();
                try {
                    return parsePaymentStatus(jsonObject);
                } catch (JsonParseException | IllegalStateException e) {
                    DebugLogger.getInstance().logException(e);
                }
            }
        }
        throw new IOException();
    }

    /**
     * Checks the session user, app id and card id in that order. It then passes card id and app id
     * to payForOrder and puts the session user id in the body as initiator_id.
     */
    public static CardPayment payByCardWithAppId(String appId, String cardId, double amount) throws IOException, IllegalArgumentException {
        String userId = SessionManager.getInstance().getClientId();

        if (userId == null || userId.isEmpty()) {
            throw new IllegalArgumentException("card id empty error");
        } else if (appId == null || appId.isEmpty()) {
            throw new IllegalArgumentException("app id empty error");
        } else if (cardId == null || cardId.isEmpty()) {
            throw new IllegalArgumentException("card id empty error");
        } else {
            Response<JsonObject> response = api.payment.PaymentApi.getInstance().payForOrder(cardId, appId, buildOrderPaymentBody(amount, userId));

            if (response != null && response.isSuccessful()) {
                JsonObject jsonObject = response.body();
                try {
                    return parsePaymentStatus(jsonObject);
                } catch (JsonParseException | IllegalStateException e) {
                    DebugLogger.getInstance().logException(e);
                }
            }
        }
        throw new IOException();
    }
}
