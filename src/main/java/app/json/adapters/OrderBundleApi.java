/*
 * Sends order-bundle requests through the shared Retrofit API and maps their JSON envelopes to
 * models or exceptions. Request parameters are built by private helpers from OrderManager's
 * singleton state: the current bundle id, the selected work type's requirements, or an order draft
 * serialized with Gson and reparsed into a tree. Each public method checks the response and body
 * for null, reads the top-level "code", and treats only 0 as success. Other codes become
 * IOException, or ApiErrorCodes where ApiErrorCodes.isErrorCode accepts them. A fresh Gson is
 * built per call, sometimes with a custom deserializer for the element type.
 */
package app.json.adapters;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import order.OrderManager;

import app.order3.OrderDraft;
import app.rx.schedulers.DebugLogger;
import app.wiring.ApiClient;

import auth.AuthManager;

import freight.FreightOrder;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import errors.ApiErrorCodes;

import retrofit2.Response;

import ru.zenrenix.taxophone.provider.order_provider.internal.OrderRemoteApi;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderStateLoader2;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CreateOrderBundleRequest;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CreateOrderBundleResponse;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundleCheck;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundlesResponse;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.ResponseBase;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrderResponse;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;

/**
 * Instance wrappers over the order bundle endpoints. Unlike JaldaToApi, these methods
 * check only that the body is non-null, not the HTTP success status, before reading "code".
 */
public class OrderBundleApi {
    /**
     * Reads the work type currently selected in OrderManager. When none is selected the result is
     * null, and that null is handed on unchanged to toJsonRequirements.
     */
    private List<Requirement> getRequirements() {
        final WorkType orderService = OrderManager.getInstance().getService();
        if (orderService == null) {
            return null;
        } else {
            return orderService.getRequirements();
        }
    }

    /**
     * The cast assumes params is a JSON object; any other element type would throw
     * ClassCastException. The object is changed in place and returned. When the converted array is
     * null, no "requirements" key is added.
     */
    private JsonObject addRequirements(final /* nullable */JsonElement params) {
        if (params != null) {
            final JsonObject requestParams = (JsonObject) params;
            final JsonArray requirements = toJsonRequirements(getRequirements());
            if (requirements != null) {
                requestParams.add("requirements", requirements);
            }
            return requestParams;
        } else {
            return null;
        }
    }

    private JsonArray toJsonRequirements(final /* nullable */List<Requirement> input) {
        return RequirementsJson.toJsonArray(input);
    }

    /**
     * A bundle id of zero or below counts as no bundle selected. Null from here makes
     * removeOrderBundle throw IllegalStateException before any request. Example: id 57 gives
     * {"order_bundle_id":57}.
     */
    private JsonObject buildBundleIdParams() {
        final long orderBundleId = OrderManager.getInstance().getOrderBundleId();
        if (orderBundleId <= 0) {
            return null;
        }
        final JsonObject result = new JsonObject();
        result.addProperty("order_bundle_id", orderBundleId);
        return result;
    }

    /**
     * Wraps the selected order id as {"order_id": id}. A null result is reported by
     * requestDriverConnection as a bare IOException.
     */
    private JsonObject buildOrderIdParams(long selectedOrderId) {
        JsonObject requestParams;
        try {
            requestParams = new JsonObject();
            requestParams.addProperty("order_id", selectedOrderId);
        } catch (JsonSyntaxException e) {
            DebugLogger.getInstance().logException(e);
            return null;
        }
        return requestParams;
    }

    /**
     * Serializes the draft and matched bundle to a string with a default Gson, then reparses it
     * into a mutable tree so the requirements array can be appended. A parse failure is logged and
     * gives null, which createOrderBundle turns into IllegalStateException.
     */
    private JsonObject buildCreateParams(final OrderDraft orderDraft, final OrderBundleCheck orderBundle) {
        CreateOrderBundleRequest requestBody = new CreateOrderBundleRequest(orderDraft, orderBundle);
        String jsonString = new Gson().toJson(requestBody);
        try {
            final JsonElement requestParams = JsonParser.parseString(jsonString);
            if (requestParams != null) {
                return addRequirements(requestParams);
            }
        } catch (JsonParseException ex) {
            DebugLogger.getInstance().logException(ex);
            return null;
        }
        return null;
    }

    /**
     * Returns true only when code is 0 and the whole body, read as ResponseBase, reports success.
     * A nonzero code gives false rather than an exception, while a missing bundle id or a null
     * response still throws.
     */
    public boolean removeOrderBundle(String token, String applicationToken) throws JsonParseException, IllegalStateException, IOException {
        final JsonObject requestParams = buildBundleIdParams();
        if (requestParams == null) {
            throw new IllegalStateException("incorrect bundle id");
        }
        final Response<JsonObject> response = ApiClient
                .getApi()
                .removeOrderBundle(token, applicationToken, requestParams);
        if (response == null || response.body() == null) {
            throw new IOException("request body = null");
        }

        final JsonObject responseBody = response.body();
        final int code = responseBody.get("code").getAsInt();
        boolean result = false;
        if (code == 0) {
            final GsonBuilder builder = new GsonBuilder().excludeFieldsWithModifiers(
                    Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC);
            final Gson gson = builder.create();
            final Type type = ResponseBase.class;
            final ResponseBase result1 = gson.fromJson(responseBody, type);
            result = result1 != null && result1.isResultSuccess();
        }
        return result;
    }

    public void requestDriverConnection(final JaldaToOrder item)
            throws IOException, OrderRemoteApi.OrderApiException {

        // The access token from AuthManager is sent as the session id. A null or empty token is
        // logged and rejected before any request is made.
        final String sessionId = AuthManager.getInstance().getAccessToken();
        if (sessionId == null || sessionId.isEmpty()) {
            DebugLogger.getInstance().debugTagged(OrderStateLoader2.class,
                    "Не удается выполнить запрос соеденения с водителем, отсутсвуют необходимые параметры");
            throw new IOException();
        }
        final JsonObject params = buildOrderIdParams(item.getOrderId());
        if (params == null) {
            DebugLogger.getInstance().debugTagged(OrderStateLoader2.class,
                    "Не удается выполнить запрос соеденения с водителем, response или response.body null");
            throw new IOException();
        }
        Response<JsonObject> response = ApiClient.getApi().connectToDriver(sessionId, params);
        if (response == null || response.body() == null) {
            throw new IOException();
        }
        JsonObject body = response.body();
        // Code 0 returns normally. Any other code throws OrderApiException, which passes through
        // because the catch takes only JsonParseException and IllegalStateException. Those two,
        // raised while reading "code", are logged and end in the bare IOException below.
        try {
            int responseCode = body.get("code").getAsInt();
            if (responseCode != 0) {
                throw new OrderRemoteApi.OrderApiException();
            }
            return;
        } catch (JsonParseException | IllegalStateException e) {
            DebugLogger.getInstance().logException(e);
        }
        throw new IOException();
    }

    /**
     * The draft and its UUID must be non-null, or IllegalStateException is thrown before any
     * request. The UUID is passed to the API as a string next to the token.
     */
    public CreateOrderBundleResponse createOrderBundle(final String token,
                                                       final OrderDraft orderDraft,
                                                       final OrderBundleCheck matchedBundle)
            throws JsonParseException, IllegalStateException, IOException {
        if (orderDraft == null) {
            throw new IllegalStateException("uncreated order cannot be null");
        }
        final UUID orderUuid = orderDraft.getOrderUuid();
        if (orderUuid == null) {
            throw new IllegalStateException("order creation guid cannot be null");
        }
        final JsonObject requestParams = buildCreateParams(orderDraft, matchedBundle);
        if (requestParams == null) {
            throw new IllegalStateException("Error creating request params");
        }
        final Response<JsonObject> response = ApiClient
                .getApi()
                .createOrderBundle(token, orderUuid.toString(), requestParams);
        if (response == null || response.body() == null) {
            throw new IOException("request body = null");
        }
        final JsonObject responseBody = response.body();
        final int code = responseBody.get("code").getAsInt();
        // On success the whole body, not only its "data" member, is mapped to
        // CreateOrderBundleResponse. A JsonSyntaxException is logged and rethrown as IOException.
        if (code == 0) {
            try {
                final Gson gson = new GsonBuilder()
                        .excludeFieldsWithModifiers(
                                Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                        .create();
                return gson.fromJson(responseBody, CreateOrderBundleResponse.class);
            } catch (JsonSyntaxException e) {
                DebugLogger.getInstance().logException(e);
                throw new IOException("response parsing error");
            }
        } else {
            // Codes 123 and 124 get their own IOException messages, so the message tells them
            // apart from each other and from every other nonzero code. For example, code 124
            // yields "special transport unavailable" and code 5 yields "unsuccessful request".
            if (code == 123) {
                throw new IOException("special transport restricted");
            } else if (code == 124) {
                throw new IOException("special transport unavailable");
            } else {
                throw new IOException("unsuccessful request");
            }
        }
    }

    /**
     * OrderBundleDeserializer is registered for each OrderBundle element, and the whole body is
     * mapped to OrderBundlesResponse, from which the list is taken. A null mapping result falls
     * through to the final IOException. A JsonSyntaxException becomes IOException "incorrect
     * response".
     */
    public List<OrderBundle> fetchOrderBundles(final String token,
                                               final String applicationToken)
            throws JsonParseException, IOException {
        final Response<JsonObject> response = ApiClient
                .getApi()
                .fetchOrderBundles(token, applicationToken);
        if (response == null || response.body() == null) {
            throw new IOException("request body = null");
        }
        final JsonObject responseBody = response.body();
        final int code = responseBody.get("code").getAsInt();
        if (code == 0) {
            final GsonBuilder builder = new GsonBuilder()
                    .registerTypeAdapter(OrderBundle.class, new OrderBundleDeserializer())
                    .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC);
            final Gson gson = builder.create();
            try {
                final Type type = OrderBundlesResponse.class;
                final OrderBundlesResponse result = gson.fromJson(responseBody, type);
                if (result != null) {
                    return result.getOrderBundles();
                }
            } catch (JsonSyntaxException e) {
                DebugLogger.getInstance().logException(e);
                throw new IOException("incorrect response");
            }
        } else {
            // Codes that ApiErrorCodes.isErrorCode accepts are thrown as ApiErrorCodes. Any other
            // nonzero code gets the generic IOException.
            if (ApiErrorCodes.isErrorCode(code)) {
                throw new ApiErrorCodes();
            }
            throw new IOException("unsuccessful request");
        }
        throw new IOException("request body = null");
    }

    /**
     * Unlike fetchOrderBundles, this reads data.order_bundles directly as an array and maps each
     * element through OrderDeserializer to FreightOrder. A missing "data" or "order_bundles"
     * member throws NullPointerException. A JsonSyntaxException is logged and the method then ends
     * in the final IOException. Every nonzero code gets the same generic IOException, with no
     * ApiErrorCodes check.
     */
    public List<FreightOrder> fetchBundleSources(int crewTypeId,
                                                 final String token_,
                                                 final String sessionId)
            throws JsonParseException, IOException {
        final Response<JsonObject> response = ApiClient.getApi()
                .fetchBundleSources(crewTypeId, token_, sessionId);
        if (response == null || response.body() == null) {
            throw new IOException("request body = null");
        }
        final JsonObject responseBody = response.body();
        final int code = responseBody.get("code").getAsInt();
        if (code == 0) {
            final JsonObject data = responseBody.get("data").getAsJsonObject();
            final JsonArray sources = data.get("order_bundles").getAsJsonArray();
            final GsonBuilder builder = new GsonBuilder()
                    .registerTypeAdapter(FreightOrder.class, new OrderDeserializer())
                    .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC);
            final Gson gson = builder.create();
            try {
                final Type type = new TypeToken<ArrayList<FreightOrder>>() {}.getType();
                return gson.fromJson(sources, type);
            } catch (JsonSyntaxException e) {
                DebugLogger.getInstance().logException(e);
            }

        } else {
            throw new IOException("unsuccessful request");
        }
        throw new IOException("request body = null");
    }

    /**
     * @param id        ID заявки
     * @param token     Авторизационный токен
     * @param sessionID Идентификатор сессии
     * @return ArrayList<JaldaToOrder> results Частиы заказа
     * @throws IOException        выбрасывается когда response и response.body() null
     */
    public List<JaldaToOrder> fetchBundleOrders(long id, final String token,
                                                         final String sessionID)
            throws JsonParseException, IOException {

        // The whole body is mapped to JaldaToOrderResponse with no custom adapter, and the caller
        // receives whatever getOrders holds. A null mapping or a logged JsonSyntaxException both
        // end in the final IOException.
        final Response<JsonObject> response = ApiClient.getApi()
                .fetchBundleOrders(id, token, sessionID);
        if (response == null || response.body() == null) {
            throw new IOException("request body = null");
        }

        final JsonObject responseBody = response.body();
        final int code = responseBody.get("code").getAsInt();
        if (code == 0) {
            final GsonBuilder builder = new GsonBuilder()
                    .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC);
            final Gson gson = builder.create();
            try {
                final Type type = JaldaToOrderResponse.class;
                final JaldaToOrderResponse results = gson.fromJson(responseBody, type);
                if (results != null) {
                    return results.getOrders();
                }
            } catch (JsonSyntaxException e) {
                DebugLogger.getInstance().logException(e);
            }
        } else {
            // As in fetchOrderBundles, recognised error codes are thrown as ApiErrorCodes before
            // the generic failure.
            if (ApiErrorCodes.isErrorCode(code)) {
                throw new ApiErrorCodes();
            }
            throw new IOException("unsuccessful request");
        }
        throw new IOException("request body = null");
    }
}
