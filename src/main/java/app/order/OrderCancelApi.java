/*
 * Fetches order-cancellation data from the server through ApiClient and unwraps the JSON envelope.
 * Each method makes a blocking call and needs a non-null, successful response whose body has code
 * 0; it then reads the data object. Every other outcome ends in an IOException, while absent or
 * wrongly typed fields surface as Gson runtime exceptions instead.
 */
package app.order;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

import app.wiring.ApiClient;
import catalog.Option;

public class OrderCancelApi {

    public static double getCancelOrderPenaltySum(String orderId, String vtm, String city) throws JsonParseException, IllegalStateException, IOException, NullPointerException {
        Response<JsonObject> response = ApiClient.getApi().getCancelOrderPenaltySum(orderId, vtm, city);
        if (response != null && response.isSuccessful()) {
            JsonObject jsonObject = response.body();
            if (jsonObject == null)
                throw new IOException();

            // A body without a code member makes get return null, giving the NullPointerException
            // the signature lists.
            int resultCode = jsonObject.get("code").getAsInt();
            if (resultCode == 0) {
                JsonObject dataObject = jsonObject.get("data").getAsJsonObject();
                return dataObject.get("cancel_order_penalty_sum").getAsDouble();
            }
        }
        // Reached for a null or unsuccessful response and for any non-zero code.
        throw new IOException();
    }

    public static List<Option> getOrderCancelReasons(String city) throws JsonParseException, IllegalStateException, IOException {
        List<Option> resultList;
        Response<JsonObject> response = ApiClient.getApi().getOrderCancelReasons(city);
        if (response != null && response.isSuccessful()) {
            JsonObject jsonObject = response.body();
            if (jsonObject == null)
                throw new IOException();

            int resultCode = jsonObject.get("code").getAsInt();
            if (resultCode == 0) {
                JsonObject dataObject = jsonObject.get("data").getAsJsonObject();
                JsonArray jsonArray = dataObject.get("order_cancel_reasons").getAsJsonArray();

                // Fields of Option declared final, transient or static are left unfilled by this
                // parser.
                Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create();
                // The anonymous TypeToken keeps the ArrayList<Option> element type, so Gson builds
                // Option objects rather than generic maps.
                final Type listType = new TypeToken<ArrayList<Option>>() {
                }.getType();
                resultList = gson.fromJson(jsonArray, listType);
                return resultList;
            }
        }
        throw new IOException();
    }
}
