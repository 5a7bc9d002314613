/*
 * Asks the server to assign a crew to an order through ApiClient.setCrew. The no-argument setCrew
 * builds the request from OrderManager's draft, driver info and current order plus the access
 * token, while the overload copies the order and crew ids from a chosen DeletableOrder. Both go
 * through sendSetCrewRequest and return true only when the parsed ApiStatus reports success.
 */
package ru.zenrenix.taxophone.provider.order_provider.internal;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import order.OrderManager;

import app.order3.Order;

import app.order5.DeletableOrder;

import app.response.ApiStatus;

import app.wiring.ApiClient;

import app.rx.schedulers.DebugLogger;

import auth.AuthManager;

import app.crew5.AssignedCrew;

import retrofit2.Response;

import ru.zenrenix.taxophone.provider.order_provider.models.change_crew_in_existing_order_models.SetCrewRequest;

public class SetCrewInteractor {

    /**
     * The request is turned into a Gson JSON string and parsed back into a JsonObject, the body
     * form that ApiClient.setCrew takes; a missing response or body is logged and gives null.
     */
    private JsonObject sendSetCrewRequest(SetCrewRequest request) {
        final Gson gson = new Gson();
        String json = gson.toJson(request);
        JsonObject jsonObject = (JsonObject) new JsonParser().parse(json);

        Response<JsonObject> response = ApiClient.getInstance().setCrew(request.authToken, jsonObject);

        if (response != null && response.body() != null) {
            return response.body();
        }
        DebugLogger.getInstance().debugTagged(SetCrewInteractor.class, "Не удается выполнить запрос set_crew, response или response.body null");
        return null;
    }

    private SetCrewRequest buildSetCrewRequest() {
        SetCrewRequest request = new SetCrewRequest();
        // An any-crew draft sends crew id 0; otherwise the assigned driver's crew id is used, and
        // with no driver info the request cannot be built.
        if (OrderManager.getInstance().getOrderDraft() != null && OrderManager.getInstance().getOrderDraft().isAnyCrew()) {
            request.crewId = 0;
        } else {
            AssignedCrew assignedCrew = OrderManager.getInstance().getDriverInfo();
            if (assignedCrew != null) {
                request.crewId = assignedCrew.getCrewId();
            } else {
                return null;
            }
        }

        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            // Any missing piece (driver info, current order or token) returns null, which setCrew
            // reports as false; the long order id is narrowed to int by this cast.
            request.orderId = (int) order.getId();
        } else {
            return null;
        }

        if (AuthManager.getInstance().getAccessToken() != null) {
            request.authToken = AuthManager.getInstance().getAccessToken();
        } else {
            return null;
        }

        return request;
    }

    private ApiStatus parseSetCrewResponse(JsonObject response) {
        Gson gson = new Gson();
        return gson.fromJson(response, ApiStatus.class);
    }

    public boolean setCrew() {
        SetCrewRequest request = buildSetCrewRequest();
        if (request != null) {
            JsonObject response = sendSetCrewRequest(request);
            // Gson returns null for a null JsonElement, so a failed request ends as a null status
            // and the check below gives false.
            ApiStatus apiStatus = parseSetCrewResponse(response);
            return apiStatus != null && apiStatus.isSuccess();
        } else {
            DebugLogger.getInstance().debugTagged(SetCrewInteractor.class, "Не удается выполнить запрос set_crew, недостаточно параметров");
            return false;
        }
    }

    /**
     * Sends set_crew for the chosen order and crew (an accepted auction offer); true only when the
     * server reports success.
     */
    public boolean setCrew(DeletableOrder chosen) {
        SetCrewRequest request = new SetCrewRequest();
        request.orderId = (int) chosen.orderId;
        request.crewId = (int) chosen.crewId;
        request.authToken = AuthManager.getInstance().getAccessToken();
        JsonObject response = sendSetCrewRequest(request);
        // This overload does not check the token or the ids, and the long ids are narrowed to int;
        // a null response short-circuits to false before parsing.
        return response != null && parseSetCrewResponse(response).isSuccess();
    }
}
