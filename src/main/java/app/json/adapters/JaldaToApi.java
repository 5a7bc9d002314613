/*
 * Calls two order-bundle endpoints through the shared Retrofit API and turns their JSON envelopes
 * into models. Both methods follow the same path. A null or non-2xx response, a null body, or a
 * nonzero "code" ends in IOException. Only code 0 lets the "data" object be read, using a Gson
 * that skips final, transient and static fields. fetchOrder builds its request from the current
 * order state through OrderBundleHelper, so that state must be set before it is called.
 */
package app.json.adapters;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import app.wiring.ApiClient;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundleCheck;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundleCheckResponse;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;

public class JaldaToApi {
    /**
     * The request body comes from OrderBundleHelper.buildRequestJson. That call throws
     * IllegalStateException before any network call when the current service, draft, scheduled
     * date, points or time zone is missing. A missing "code" or "data" member surfaces as
     * NullPointerException.
     */
    public static OrderBundleCheck fetchOrder(
            final String token,
            final String applicationToken)
            throws JsonParseException, IllegalStateException, IOException {
        final JsonObject requestBody = OrderBundleHelper.buildRequestJson();
        final Response<JsonObject> response = ApiClient
                .getApi()
                .fetchOrder(token, applicationToken, requestBody);
        if (response == null || !response.isSuccessful()) {
            throw new IOException("response == null or unsuccessful");
        }
        final JsonObject responseBody = response.body();
        if (responseBody == null) {
            throw new IOException("response == null");
        }
        final int code = responseBody.get("code").getAsInt();
        if (code == 0) {
            final JsonObject data = responseBody.get("data").getAsJsonObject();
            final GsonBuilder builder = new GsonBuilder().excludeFieldsWithModifiers(
                    Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC);
            final Gson gson = builder.create();
            final Type type = new TypeToken<OrderBundleCheckResponse>() {
            }.getType();
            // The data object is mapped onto OrderBundleCheckResponse and then wrapped, so the
            // caller gets an OrderBundleCheck rather than the raw response model.
            final OrderBundleCheckResponse checkResponse = gson.fromJson(data, type);
            return new OrderBundleCheck(checkResponse);
        }
        throw new IOException("response == null or unsuccessful");
    }

    /**
     * Sends no request body, so unlike fetchOrder it does not depend on the current order draft or
     * service. It only needs the two tokens.
     */
    public static List<WorkType> fetchOrderBundleTypes(
            final String token,
            final String applicationToken) throws JsonParseException, IllegalStateException,
                                                              IOException {
        final Response<JsonObject> response = ApiClient
                .getApi()
                .fetchOrderBundleTypes(token, applicationToken);
        if (response == null || !response.isSuccessful()) {
            throw new IOException("response == null or unsuccessful");
        }
        final JsonObject responseBody = response.body();
        if (responseBody == null) {
            throw new IOException("response == null");
        }
        final int code = responseBody.get("code").getAsInt();
        if (code == 0) {
            final JsonObject data = responseBody.get("data").getAsJsonObject();
            // Each element is read through JaldaToDeserializer. A missing
            // "order_bundle_types" field ends in NullPointerException.
            final JsonArray orderBundleTypes = data.get("order_bundle_types").getAsJsonArray();
            final GsonBuilder builder = new GsonBuilder()
                    .registerTypeAdapter(WorkType.class, new JaldaToDeserializer())
                    .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC);
            final Gson gson = builder.create();
            final List<WorkType> types = gson.fromJson(
                    orderBundleTypes, new TypeToken<ArrayList<WorkType>>() {}.getType());
            return types;
        }
        throw new IOException("response == null or unsuccessful");
    }
}
