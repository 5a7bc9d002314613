/*
 * Fetches the client's order states from the server and cuts the reply down to the orders the app
 * should show now. requestOrdersState checks the access token and selected service, parses the
 * "orders" array and runs it through a fixed chain of filters. Most filters remove items in place
 * through iterators and return the same list, so the order of the chain decides what later steps
 * see. Along the way the filters change stored order ids, clear cached data of finished orders and
 * log analytics events through the OrderManager, PaymentManager and Analytics singletons, since
 * the class keeps no fields. observeOrders repeats the request every ten seconds.
 */
package ru.zenrenix.taxophone.provider.order_provider.internal;

import android.os.Bundle;
import android.text.TextUtils;

import app.analytics.Analytics;

import app.events.VirtualServiceManager;

import order.OrderManager;

import app.order.payment.PaymentManager;

import app.order4.TripSummary;

import app.rx.schedulers.DebugLogger;

import app.wiring.ApiClient;

import auth.AuthManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Flowable;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;


import tracking.StoredOrderIds;

import metrics.ReferralCode;

import errors.ApiErrorCodes;

import retrofit2.Response;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.AutoPaymentForState;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

import rxrepository.RxRepository;

public class OrderStateLoader {

    /**
     * Drops each stored id whose order the server reports as "finished", also passing the id to
     * saveOrderIds and clearing its order log. It then drops stored ids missing from the reply;
     * orderIds itself is a snapshot and is not changed here.
     */
    private void removeFinishedOrders(List<OrderForStateResponse> orders, Set<String> orderIds) {
        for (OrderForStateResponse order : orders) {
            String orderId = String.valueOf(order.getOrderId());
            if (orderIds.contains(orderId) && "finished".equals(order.getState())) {
                StoredOrderIds.remove(Long.valueOf(orderId));
                PaymentManager.getInstance().saveOrderIds(orderId);
                OrderManager.getInstance().clearOrderLogById(order.getOrderId());
            }
        }

        // Ids are collected as strings so they match the string form of the stored set.
        List<String> tempOrderId = new ArrayList<>();
        for (OrderForStateResponse order : orders) {
            tempOrderId.add(String.valueOf(order.getOrderId()));
        }

        //чистит идентификаторы заказов, которых нет в ответе сервера
        for (String orderId : orderIds) {
            // For example, stored ids {5, 7} with a reply holding orders 5 and 9 remove 7 from
            // storage.
            if (!tempOrderId.contains(orderId)) {
                StoredOrderIds.remove(Long.valueOf(orderId));
                PaymentManager.getInstance().saveOrderIds(orderId);
            }
        }
    }

    //очищает сохраненные данные завершенного заказа
    private void applyOrderState(OrderForStateResponse order) {

        // The service key is read once so every key-scoped clear below uses the same value.
        String vtmKey = VirtualServiceManager.getInstance().getSelectedServiceName();

        Analytics.getInstance().flushTipEvents();

        Analytics.getInstance().logPaymentMethodAdded();
        if (order.getBill() != null) {
            Analytics.getInstance().setBalance(order.getBill().getSum());
        }

        OrderManager.getInstance().clearOrderLog(order.getOrderId());

        PaymentManager.getInstance().clearOrderWithBonus(order.getOrderId());

        PaymentManager.getInstance().clearBonusOptionMax(order.getOrderId());
        PaymentManager.getInstance().clearBonusOrderFinished(order.getOrderId());
        PaymentManager.getInstance().clearGpayTransaction(String.valueOf(order.getOrderId()));
        PaymentManager.getInstance().clearDeviceInfo(String.valueOf(order.getOrderId()));

        OrderManager.getInstance().clearOrderLogById(order.getOrderId());
        OrderManager.getInstance()
                .clearOrderLink(order.getOrderId(), vtmKey);
        OrderManager.getInstance().clearOrderDriverText(order.getOrderId(), vtmKey);
        OrderManager.getInstance().clearOrderDetailsFor(order.getOrderId(), vtmKey);
        OrderManager.getInstance().clearOrderTag(order.getOrderId(), vtmKey);
        OrderManager.getInstance().clearOrderNotes(order.getOrderId(), vtmKey);
        OrderManager.getInstance().clearOrderCacheFor(order.getOrderId(), vtmKey);
        OrderManager.getInstance().clearOrderEmail(order.getOrderId(), vtmKey);
        OrderManager.getInstance().clearOrderFlagFor(order.getOrderId(), vtmKey);

        // After the cached per-order data is cleared, the order is recorded through setOrderSave,
        // its timestamp is updated and its id is handed to the payment manager's card, tariff and
        // order-id setters.
        OrderManager.getInstance().setOrderSave(String.valueOf(order.getOrderId()), vtmKey);
        OrderManager.getInstance().updateOrderTimestampFor(order.getOrderId(), vtmKey);

        PaymentManager.getInstance().saveCardToken(order.getOrderId(), vtmKey);

        PaymentManager.getInstance().saveCardIdForClient(order.getOrderId(), vtmKey);
        PaymentManager.getInstance().setTariffId(order.getOrderId());
        PaymentManager.getInstance().setOrderId(order.getOrderId());

        PaymentManager.getInstance().saveOrderIds(String.valueOf(order.getOrderId()));
        OrderManager.getInstance().clearOrderPhoneNumber(String.valueOf(order.getOrderId()));

        // Finish analytics are sent last, after all local cleanup.
        sendOrderEvents(order);
    }

    /**
     * An item counts as empty when it is null or carries neither an employee id nor an employee
     * name.
     */
    private boolean isEmptyResponse(OrderForStateResponse response) {
        return response == null || (response.getEmployeeId() == null && response.getEmployeeName() == null);
    }

    /**
     * The tick count is ignored; the wider throws clause lets this run inside the Rx map lambda,
     * where any exception ends the stream.
     */
    private List fetchOrders(String vtmKey, Long count) throws Exception {
        return requestOrdersState(vtmKey);
    }

    private void sendOrderEvents(OrderForStateResponse orderForStateResponse) {

        if (orderForStateResponse != null) {

            TripSummary billForState = orderForStateResponse.getBill();

            if (billForState != null) {
                Bundle mCurrentBundle = new Bundle();
                mCurrentBundle.putDouble("cost", billForState.getSum());
                ReferralCode referralCode = AuthManager.getInstance().getProfile();
                // Without a profile or a code, the literal string "null" is logged.
                mCurrentBundle.putString("referral_code", referralCode != null && referralCode.hasCode() ? referralCode.getCode() : "null");
                Analytics.getInstance().logCustomEvent("on_order_finish", mCurrentBundle);
            }

            AutoPaymentForState autoPaymentForState = orderForStateResponse.getAutoPayment();

            if (autoPaymentForState != null && autoPaymentForState.getPaySystem() == OrdersHistoryItem.PaySystem.QR) {
                Analytics.getInstance().logCustomEvent("on_pay_by_qr", new Bundle());
            }

        }
    }

    //удалить из найденных прерванные
    private List<OrderForStateResponse> removeAbortedOrders(List<OrderForStateResponse> result) {
        ListIterator<OrderForStateResponse> it = result.listIterator();
        while (it.hasNext()) {
            // Removes each order whose state is exactly "aborted".
            if (it.next().getState().equals("aborted")) {
                it.remove();
            }
        }
        return result;
    }

    //фильтруем по ВТМ-у
    private List<OrderForStateResponse> filterByVtmKey(List<OrderForStateResponse> result) {
        String vtmKey = VirtualServiceManager.getInstance().getSelectedServiceName();
        if (TextUtils.isEmpty(vtmKey)) return result;
        ListIterator<OrderForStateResponse> it = result.listIterator();
        while (it.hasNext()) {
            OrderForStateResponse next = it.next();
            // Orders without a key are stamped with the selected one and kept. For example, with
            // selected key A, orders keyed "", A and B leave the first two, and both now carry A.
            if (TextUtils.isEmpty(next.getVtmKey())) {
                next.setVtmKey(vtmKey);
            }
            if (!vtmKey.equals(next.getVtmKey())) {
                it.remove();
            }
        }
        return result;
    }

    private List<OrderForStateResponse> filterEmptyResponses(List<OrderForStateResponse> responses) {
        // When no order is reserved, every item that is not empty per isEmptyResponse is removed,
        // so only null or employee-less items remain; when one is reserved the list is left as is.
        if (!OrderManager.getInstance().isOrderReserved()) {
            ListIterator<OrderForStateResponse> listIterator = responses.listIterator();

            while (listIterator.hasNext()) {
                OrderForStateResponse next = listIterator.next();
                if (!isEmptyResponse(next)) {
                    listIterator.remove();
                }
            }
        }

        return responses;
    }

    private List<OrderForStateResponse> removeHiddenOrders(List<OrderForStateResponse> result) {
        //убираем из списка заказы, сохраненные как скрытые
        Set<String> hiddenIds = OrderManager.getInstance().getSavedOrderIds();

        // Ids come from OrderManager.getSavedOrderIds as strings; a null or empty set leaves the
        // list unchanged.
        if (hiddenIds != null && !hiddenIds.isEmpty()) {
            for (ListIterator<OrderForStateResponse> it = result.listIterator(); it.hasNext(); ) {
                OrderForStateResponse order = it.next();

                if (order != null && hiddenIds.contains(String.valueOf(order.getOrderId()))) {
                    it.remove();
                }
            }
        }
        return result;
    }

    //оставляет только заказы таксофона, если не разрешено несколько заказов
    private List<OrderForStateResponse> filterByVisibility(List<OrderForStateResponse> result) {
        for (ListIterator<OrderForStateResponse> it = result.listIterator(); it.hasNext(); ) {
            OrderForStateResponse order = it.next();

            // In multi-order mode every order stays; otherwise only orders flagged as taxophone
            // orders remain.
            if (!OrderManager.getInstance().isMultiOrderMode() && !order.isTaxophoneOrder()) {
                it.remove();
            }
        }

        return result;
    }

    //завершенные заказы очищаются и убираются из списка
    private List<OrderForStateResponse> handleStateChanges(List<OrderForStateResponse> result) {
        for (ListIterator<OrderForStateResponse> it = result.listIterator(); it.hasNext(); ) {
            OrderForStateResponse order = it.next();

            // выставлено время окончания
            if (!TextUtils.isEmpty(order.getFinishTimeIso8601()) && !OrderManager.getInstance().isOrderCompleteState(order))
            {
                // An order with a finish time that OrderManager does not yet treat as complete has
                // its local data cleared and its events logged, then leaves the list. Orders
                // without a finish time, or already complete, stay.
                applyOrderState(order);
                it.remove();
            }
        }
        return result;
    }

    private List<OrderForStateResponse> removeStoredOrders(List<OrderForStateResponse> result)
            throws IndexOutOfBoundsException {

        // The stored ids are copied before removeFinishedOrders edits storage, so the loop below
        // still drops those orders from the list. For example, stored {5} with reply orders 5
        // (finished) and 9 removes 5 from storage and leaves only 9.
        Set<String> orderIds = new HashSet<>(StoredOrderIds.getAll());

        removeFinishedOrders(result, orderIds);

        for (ListIterator<OrderForStateResponse> it = result.listIterator(); it.hasNext(); ) {

            OrderForStateResponse order = it.next();

            // если ID заказа есть в сохраненном наборе, убираем его из списка
            if (orderIds.contains(String.valueOf(order.getOrderId()))) {
                it.remove();
            }
        }
        return result;
    }

    /**
     * Возвращает список заказов и их состояний, которые должны отображаться в таксофоне
     * на данный момент.
     *
     * @param vtmKey    параметр запроса состояния заказов
     * @return Список заказов
     * @throws IllegalArgumentException если токен авторизации или выбранный ВТМ пустой или нулл
     * @throws IOException              при ошибке запроса или разбора ответа
     */
    public List<OrderForStateResponse> requestOrdersState(final String vtmKey) throws IOException {
        String authToken = AuthManager.getInstance().getAccessToken();
        String selectedServiceName = VirtualServiceManager.getInstance().getSelectedServiceName();

        // Both checks run before any network call and throw an unchecked IllegalArgumentException,
        // not IOException. Only the selected service name is checked here, not the vtmKey argument
        // itself.
        if (authToken == null || authToken.isEmpty()) {
            throw new IllegalArgumentException("auth token cannot be null");
        }

        if (selectedServiceName == null || selectedServiceName.isEmpty()) {
            throw new IllegalArgumentException("VtmKey cannot be null");
        }
        // Запрос состояния заказов
        Response<JsonObject> response = ApiClient.getInstance().getOrdersState(authToken,
                !OrderManager.getInstance().isOrderPaymentOk(), vtmKey, selectedServiceName);

        //здесь разбирается полученный массив
        if (response != null && response.isSuccessful() && response.body() != null) {
            // Success is signalled as soon as the HTTP call succeeds with a body, before the
            // server code is read, so a non-zero code still counts here.
            RxRepository.getInstance().notifySuccess();
            JsonObject jo = response.body();
            try {
                int code = jo.get("code").getAsInt();

                if (code == 0) {
                    JsonArray ordersJsonArr = jo.get("data").getAsJsonObject().get("orders").getAsJsonArray();
                    // Final, transient and static fields of the model are ignored when parsing.
                    Gson ordersGson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT,
                            Modifier.STATIC).create();
                    Type typeToken = new TypeToken<ArrayList<OrderForStateResponse>>() {
                    }.getType();

                    List<OrderForStateResponse> result = (List<OrderForStateResponse>) ordersGson.fromJson(ordersJsonArr, typeToken);
                    // The order of these steps matters. Key stamping runs first, so later steps
                    // see filled keys. Stored orders are removed before handleStateChanges, so an
                    // order still in the stored set never reaches applyOrderState.
                    // handleStateChanges runs before removeAbortedOrders, so an aborted order with
                    // a finish time still gets its cleanup.
                    result = filterByVtmKey(result);
                    result = removeStoredOrders(result);
                    result = filterByVisibility(result);
                    result = handleStateChanges(result);
                    result = removeAbortedOrders(result);
                    result = filterEmptyResponses(result);

                    if (result.isEmpty()) {
                        // The all-orders cache is cleared only when nothing survives these
                        // filters; a reply whose orders are merely hidden below does not clear it.
                        OrderManager.getInstance().clearOrderCacheAll();
                    }

                    // removeHiddenOrders edits in place, so visibleOrders and result are the same
                    // list until it is replaced below.
                    List<OrderForStateResponse> visibleOrders = removeHiddenOrders(result);
                    if (!OrderManager.getInstance().isMultiOrderMode()) //оставляем единственный заказ с наименьшим ID
                    {
                        if (visibleOrders.size() > 1) {
                            OrderForStateResponse filteredOrder = null;
                            for (OrderForStateResponse order : visibleOrders) {
                                // The strict less-than keeps the first of equal ids; for example,
                                // ids 12, 7 and 30 leave only order 7.
                                if (filteredOrder == null || order.getOrderId() < filteredOrder.getOrderId()) {
                                    filteredOrder = order;
                                }
                            }

                            visibleOrders = new ArrayList<>();
                            visibleOrders.add(filteredOrder);
                        }
                    }
                    return visibleOrders;
                } else
                if (ApiErrorCodes.matches(code))
                {
                    throw new ApiErrorCodes();
                }
            } catch (JsonParseException | IllegalStateException | IndexOutOfBoundsException e)
            //ошибка разбора логируется, затем выбрасывается IOException
            {
                // A parse failure is logged and then falls through to the message-less IOException
                // at the end, as does any non-zero code not matched above.
                DebugLogger.getInstance().logException(e);
            }
        }

        throw new IOException();
    }

    /**
     * Возвращает список заказов и их состояний, которые должны отображаться в таксофоне
     * на данный момент. Список обновляется с регулярным интервалом.
     *
     * @param vtmKey параметр запроса состояния заказов
     * @return Список заказов
     */
    public Flowable<List<OrderForStateResponse>> observeOrders(final String vtmKey) {
        // The first tick fires at once, then every 10000 ms on RxJava's default computation
        // scheduler. Each tick performs the blocking request, and an exception from it terminates
        // the Flowable.
        return Flowable.interval(0L, 10000L, TimeUnit.MILLISECONDS)
                .map(count -> fetchOrders(vtmKey, count));
    }
}
