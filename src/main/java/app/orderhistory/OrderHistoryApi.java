package app.orderhistory;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import app.wiring.ApiClient;

import auth.AuthManager;

import retrofit2.Response;

import ru.zenrenix.taxophone.provider.order_provider.internal.OrderStateLoader2;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

import app.rx.schedulers.DebugLogger;

public class OrderHistoryApi {

    /**
     * Получить из апи сериализованную строку истории заказов в виде списка заказов
     *
     * @return список {@link OrdersHistoryItem}
     * @throws JsonParseException    Если неправильно сериализовалось
     * @throws IllegalStateException если ответ имеет неожиданную структуру
     * @throws IOException           неудача запроса. Не смогли загрузить или не вышло распарсить
     */
    public static List<OrdersHistoryItem> fetchOrdersHistory(String language, boolean activeOrders, String orderStates, int ordersCount) throws JsonParseException, IllegalStateException, IOException {

        // The call fails with IOException before any network request when there is no access
        // token.
        if (!AuthManager.getInstance().hasAccessToken()) {
            throw new IOException("Для выполнения запроса необходима авторизация");
        }

        Response<JsonObject> response = ApiClient.getInstance().getOrdersHistory(language, activeOrders, orderStates, ordersCount);
        if (response == null || !response.isSuccessful() || response.body() == null) {
            throw new IOException();
        }

        JsonObject jsonResponse = response.body();
        // A missing "code", "data" or "orders" member throws a NullPointerException, not one of
        // the declared exceptions. A non-object or non-array value throws IllegalStateException.
        if (jsonResponse.get("code").getAsInt() == 0) {
            // Получаем массив заказов
            JsonArray historyData = jsonResponse.get("data").getAsJsonObject().get("orders").getAsJsonArray();

            // Final, transient and static fields are skipped during deserialization. Gson excludes
            // only transient and static by default, so this also leaves final fields at their
            // constructed values.
            Gson gson = new GsonBuilder()
                    .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                    .create();
            Type listType = new TypeToken<ArrayList<OrdersHistoryItem>>() {
            }.getType();
            // Returns null for a JSON null array; a non-zero code throws IOException instead.
            return gson.fromJson(historyData, listType);
        } else {
            throw new IOException();
        }
    }

    /**
     * Формирует json-объект для отправки на сервер для идентификации заказа
     *
     * @param orderHistoryItem заказ из истории, который необходимо идентифицировать
     * @return json-объект с параметрами заказа
     */
    private static JsonObject buildOrderParams(OrdersHistoryItem orderHistoryItem) {
        try {
            JsonObject paramsObj = new JsonObject();
            if (orderHistoryItem == null) return paramsObj;
            // Adds order_id only when the id is positive. A null item or a zero id gives an empty
            // object.
            if (orderHistoryItem.getOrderId() > 0) {
                paramsObj.addProperty("order_id", orderHistoryItem.getOrderId());
            }
            return paramsObj;
        } catch (JsonSyntaxException e) {
            DebugLogger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * Удаляет заказ из истории на сервере. Получает ответ об успешности удаления
     *
     * @param orderHistoryItem удаляемый заказ
     * @throws IOException неудачная попытка удаления
     */
    public static void deleteOrderFromHistory(String language, OrdersHistoryItem orderHistoryItem) throws IOException {
        // Params are built before the language check, and an empty or null params object is still
        // sent.
        JsonObject params = buildOrderParams(orderHistoryItem);
        if (language == null || language.isEmpty()) {
            DebugLogger.getInstance().debugTagged(OrderStateLoader2.class, "Не удается выполнить удаление заказа из истории, отсутсвуют необходимые параметры");
            throw new IOException("Ошибка удаления заказа из истории. Проверьте параметры запроса");
        }

        // Отправляем запрос
        Response<JsonObject> response = ApiClient.getInstance().deleteHistoryOrder(language, params);

        // The HTTP status is not checked; a body with code 0 counts as success. Any other outcome
        // ends in the IOException below.
        if (response != null && response.body() != null) {
            JsonObject jsonResponse = response.body();

            try {
                // 0 - успешное удаление
                if (jsonResponse.get("code").getAsInt() == 0) {
                    return;
                }
            } catch (JsonParseException | IllegalStateException e) {
                DebugLogger.getInstance().logException(e);
            }
        } else {
            DebugLogger.getInstance().debugTagged(OrderStateLoader2.class, "Не удается выполнить удаление заказа из истории, response или response.body = null");
        }

        throw new IOException("Ошибка удаления заказа из истории. Проверьте параметры запроса");
    }
}
