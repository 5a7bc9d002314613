/*
 * Fetches the server's current state of an order and turns it into an OrderForStateResponse,
 * offered as RxJava streams: a 10-second poll of the current order, and one-shot Singles keyed by
 * order id, by phone, or through a reduced direct query. Every stream ends in one of two blocking
 * request methods. Each reads the access token and order flags from the AuthManager and
 * OrderManager singletons, calls ApiClient.getOrderState, and turns a non-zero reply code or an
 * empty reply into an exception. The full path also writes back into OrderManager: it stores the
 * round-trip time through setLastUpdateTime, and the time of the crew track's last point through
 * setOrderTimeText, which the next poll sends as its order time.
 */
package ru.zenrenix.taxophone.provider.order_provider.internal;

import android.text.TextUtils;

import app.crew5.CrewTrack;
import app.crew5.KeyPoint;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import order.OrderManager;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.util.DateUtils2;

import auth.AuthManager;

import retrofit2.Response;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;

import app.events.VirtualServiceManager;
import app.rx.schedulers.DebugLogger;
import app.wiring.ApiClient;
import app.order3.Order;
import tracking.StoredOrderIds;
import errors.ApiErrorCodes;
import rxrepository.RxRepository;
import io.reactivex.Flowable;
import io.reactivex.Single;

/**
 * Загрузчик состояния заказа
 */

public class OrderStateLoader2 {

    /**
     * Poll variant: sends the key as an order key, together with the order time text stored in
     * OrderManager, with the last flag set.
     */
    private static OrderForStateResponse fetchStateRetrying(String orderKey, Long aLong) throws Exception {
        return requestOrderState(orderKey, false, true, true);
    }

    /**
     * One-shot lookup by numeric id: the id is sent as decimal text, no order time is sent, and
     * the last flag is set as in the poll.
     */
    private static OrderForStateResponse fetchStateByOrderId(long orderId) throws Exception {
        return requestOrderState(String.valueOf(orderId), false, false, true);
    }

    /**
     * Phone lookup: the byPhone flag marks the key as a phone, and the order-time flag and the
     * last flag are both off.
     */
    private static OrderForStateResponse fetchStateByPhone(String phone) throws Exception {
        return requestOrderState(phone, true, false, false);
    }

    /**
     * Goes to the reduced request, which sends the address-check flag and no other order-manager
     * flag.
     */
    private static OrderForStateResponse fetchStateDirect(String phone) throws Exception {
        return requestOrderStateDirect(phone);
    }

    /**
     * Returns the parsed state only when the HTTP reply succeeded, has a body and its "code" is 0.
     * Otherwise it throws ApiErrorCodes for codes that class recognises, or an IOException whose
     * message is a number: -1001 for a missing token, -1000 for a failed or empty reply, or else
     * the server code. The token is checked up front only when the key is non-empty.
     */
    private static OrderForStateResponse requestOrderState(String key, boolean byPhone, boolean withOrderTime, boolean runRetryChain) throws IOException {
        if (!TextUtils.isEmpty(key)) {
            AuthManager authManager = AuthManager.getInstance();
            String accessToken = authManager.getAccessToken();
            if (accessToken == null) {
                DebugLogger.getInstance().debugTagged(OrderStateLoader2.class, "Не удается выполнить удаление заказа из истории, отсутсвуют необходимые параметры");
                throw new IOException(String.valueOf(-1001));
            }
        }

        // orderTime stays null unless withOrderTime is set. updateLastKnownDate writes the value
        // read here, so each poll sends the time of the crew's last track point from the previous
        // reply.
        String orderTime = null;
        if (withOrderTime) {
            OrderManager orderManager = OrderManager.getInstance();
            orderTime = orderManager.getOrderTimeText();
        }

        String accessToken = AuthManager.getInstance().getAccessToken();

        // The timing covers the flag reads and the ApiClient call. The difference in ms is stored
        // as the last update time, which RouteQueueUtils.mergeRouteInfo later spreads over the
        // crew's route points.
        long startTime = System.currentTimeMillis();

        OrderManager orderManager = OrderManager.getInstance();

        boolean addressCheckRequired = orderManager.isAddressCheckRequired();
        Order currentOrder = orderManager.getCurrentOrder();
        // canUpdate is false when there is no current order or its state is null. Otherwise it is
        // true for the three listed states, and for any other state it takes whatever
        // isOrderUpdatable reports.
        boolean canUpdate = currentOrder != null && currentOrder.getState() != null && (
                currentOrder.getState().equals("in_queue") ||
                currentOrder.getState().equals("crew_assigned") ||
                currentOrder.getState().equals("moving_to_source_address") ||
                orderManager.isOrderUpdatable()
        );
        // The payment state is requested only while OrderManager reports that the order's payment
        // is not OK.
        boolean needPaymentState = !orderManager.isOrderPaymentOk();
        // The brackets are stripped from the text form of the stored ids, so text like "[12, 34,
        // 56]" becomes "12, 34, 56".
        String joinedOrders = StoredOrderIds.getAll().toString().replaceAll("[\\[\\]]", "");
        if (!joinedOrders.isEmpty()) {
            // Only ids equal to the key are removed. The other ids keep their order and text.
            // One leading and one trailing comma are trimmed afterwards.
            List<String> keptOrders = new ArrayList<>();
            // Example: with key "34", "12, 34, 56" splits into "12", " 34" and " 56". " 34" trims
            // to the key and is dropped, which gives "12, 56" with the space before 56 kept.
            for (String orderId : joinedOrders.split(",")) {
                if (!orderId.trim().equals(key)) {
                    keptOrders.add(orderId);
                }
            }
            joinedOrders = TextUtils.join(",", keptOrders);
            joinedOrders = joinedOrders.startsWith(",") ? joinedOrders.substring(1) : joinedOrders;
            joinedOrders = joinedOrders.endsWith(",") ? joinedOrders.substring(0, joinedOrders.length() - 1) : joinedOrders;
        }
        // When no other id remains, null is sent instead of an empty string.
        joinedOrders = joinedOrders.isEmpty() ? null : joinedOrders;
        String service = VirtualServiceManager.getInstance().getSelectedServiceName();
        // Besides the key and the state flags, the other stored ids and the selected service name
        // go with the request.
        Response<JsonObject> response = ApiClient.getInstance().getOrderState(accessToken, key, byPhone, orderTime, addressCheckRequired, canUpdate, runRetryChain, needPaymentState, joinedOrders, service);

        long endTime = System.currentTimeMillis();

        long responseTime = endTime - startTime;
        // This is stored before the reply is checked, so an error reply still updates it.
        orderManager.setLastUpdateTime(responseTime);

        if (response != null && response.isSuccessful() && response.body() != null) {
            // This runs on any successful HTTP reply that has a body, before the "code" is
            // checked, so a reply carrying a server error code also reaches it.
            RxRepository.getInstance().onSuccessfulResponse();
            JsonObject jsonResponse = response.body();

            int responseCode = jsonResponse.get("code").getAsInt();
            if (responseCode == 0) {
                JsonElement data = jsonResponse.get("data");
                JsonObject jsonObject = data.getAsJsonObject();
                // This Gson skips fields declared final, transient or static, so only the plain
                // instance fields of OrderForStateResponse are filled.
                Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create();
                OrderForStateResponse orderForStateResponse = gson.fromJson(jsonObject, OrderForStateResponse.class);
                // Changes only OrderManager's order time text; the same response object is
                // returned.
                orderForStateResponse = updateLastKnownDate(orderForStateResponse);
                return orderForStateResponse;
            } else {
                DebugLogger.getInstance().debugTagged(OrderStateLoader2.class, String.format(Locale.US,
                        "Не удается выполнить метод проверки статуса заказа, код ошибки %d", responseCode));
                // Codes that ApiErrorCodes recognises come out as that exception type; any other
                // non-zero code comes out as an IOException carrying the number.
                if (ApiErrorCodes.appliesTo(responseCode)) {
                    throw new ApiErrorCodes();
                } else {
                    throw new IOException(String.valueOf(responseCode));
                }
            }

        } else {
            DebugLogger.getInstance().debugTagged(OrderStateLoader2.class, "Не удается выполнить удаление заказа из истории, response или response.body = null");
            throw new IOException(String.valueOf(-1000));
        }
    }

    /**
     * Reduced variant: it sends only the key, the token and the address-check flag, with every
     * other flag false or null. It records neither the round-trip time nor the crew track time.
     * Every failure is an IOException, and only the server-code case carries a message.
     */
    private static OrderForStateResponse requestOrderStateDirect(String key) throws IOException {
        if (!TextUtils.isEmpty(key)) {
            AuthManager authManager = AuthManager.getInstance();
            String accessToken = authManager.getAccessToken();
            if (accessToken == null) {
                DebugLogger.getInstance().debugTagged(OrderStateLoader2.class, "Не удается выполнить удаление заказа из истории, отсутсвуют необходимые параметры");
                throw new IOException();
            }
        }

        String accessToken = AuthManager.getInstance().getAccessToken();
        OrderManager orderManager = OrderManager.getInstance();

        boolean addressCheckRequired = orderManager.isAddressCheckRequired();

        Response<JsonObject> response = ApiClient.getInstance().getOrderState(accessToken, key, false, null, addressCheckRequired, false, false, false, null, null);

        if (response != null && response.isSuccessful() && response.body() != null) {
            RxRepository.getInstance().onSuccessfulResponse();
            JsonObject jsonResponse = response.body();

            int responseCode = jsonResponse.get("code").getAsInt();
            if (responseCode == 0) {
                JsonElement data = jsonResponse.get("data");
                JsonObject jsonObject = data.getAsJsonObject();
                Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create();
                return gson.fromJson(jsonObject, OrderForStateResponse.class);
            } else {
                DebugLogger.getInstance().debugTagged(OrderStateLoader2.class, String.format(Locale.US,
                        "Не удается выполнить метод проверки статуса заказа, код ошибки %d", responseCode));
                throw new IOException(String.valueOf(responseCode));
            }

        } else {
            DebugLogger.getInstance().debugTagged(OrderStateLoader2.class, "Не удается выполнить удаление заказа из истории, response или response.body = null");
            throw new IOException();
        }
    }

    // опрос состояния текущего заказа каждые 10 секунд
    public static Flowable<OrderForStateResponse> pollOrderState() {
        OrderManager orderManager = OrderManager.getInstance();
        Order currentOrder = orderManager.getCurrentOrder();
        // The key is fixed once, when pollOrderState is called, not on each tick: it is "0" if
        // there is no current order at that moment.
        String orderKey = String.valueOf(currentOrder != null ? currentOrder.getId() : 0L);
        // The interval emits once at once and then every 10000 ms, on RxJava's computation
        // scheduler by default, so each blocking request runs there unless the caller reschedules.
        // An exception thrown inside map ends the stream with onError.
        return Flowable.interval(0L, 10000L, TimeUnit.MILLISECONDS)
                .map((aLong) -> {
                    return fetchStateRetrying(orderKey, aLong);
                });
    }

    /**
     * The request runs on subscription, not when the Single is built, and each subscription sends
     * a new request. A thrown exception becomes onError.
     */
    public static Single<OrderForStateResponse> stateObservableByOrderId(long orderId) {
        return Single.fromCallable(() -> fetchStateByOrderId(orderId));
    }

    public static Single<OrderForStateResponse> stateObservableByPhone(String phone) {
        return Single.fromCallable(() -> fetchStateByPhone(phone));
    }

    public static Single<OrderForStateResponse> stateObservableDirect(String phone) {
        return Single.fromCallable(() -> fetchStateDirect(phone));
    }

    // время заказа обновляется по времени последней точки трека экипажа
    private static OrderForStateResponse updateLastKnownDate(OrderForStateResponse orderForStateResponse) {
        // A missing track, an empty point list or a null last point each return the response
        // untouched and leave the stored order time as it was.
        CrewTrack crewTrack = orderForStateResponse.getCrewTrack();
        if (crewTrack == null) {
            return orderForStateResponse;
        }

        List<KeyPoint> keyPoints = crewTrack.getKeyPoints();
        if (keyPoints == null || keyPoints.isEmpty()) {
            return orderForStateResponse;
        }

        KeyPoint lastKeyPoint = keyPoints.get(keyPoints.size() - 1);
        if (lastKeyPoint == null) {
            return orderForStateResponse;
        }

        Date lastKnownDate = lastKeyPoint.getDate();

        // Only the last point's date is used; its formatted text is what requestOrderState sends
        // on the next poll.
        OrderManager.getInstance().setOrderTimeText(DateUtils2.format(lastKnownDate));
        return orderForStateResponse;
    }

}
