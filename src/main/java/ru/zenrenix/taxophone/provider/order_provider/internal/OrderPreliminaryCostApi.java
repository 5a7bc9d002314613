/*
 * Turns an OrderPreliminaryCostRequest into a JSON tree, adds requirement attribute values through
 * OrderRemoteApi, and posts it with ApiClient. On code 0 the "data" object is parsed into
 * OrderPreliminaryInfo. Once the body is built, every failure in reading the response ends as
 * PreliminaryCostException, while exceptions from the network call itself reach the caller
 * unchanged. Three exception types are declared for callers to tell the cases apart.
 */
package ru.zenrenix.taxophone.provider.order_provider.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import app.wiring.ApiClient;

import auth.AuthManager;

import errors.ApiErrorCodes;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.List;

import app.rx.schedulers.DebugLogger;

import order.OrderManager;

import app.order3.Order2;

import retrofit2.Response;

import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryCostRequest;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

/**
 * Builds the preliminary cost request, posts it, and stores a successful result in OrderManager.
 */
public class OrderPreliminaryCostApi
{
	/**
	 * Changes the request before serialising it: the estimated source time is requested only for a
	 * new order (currentOrder null) that has a departure. For example, repricing an existing order
	 * sets it to false even when a departure exists.
	 */
	public static OrderPreliminaryInfo calculatePreliminaryCost(@NonNull final OrderPreliminaryCostRequest request,
                                                                @Nullable final Order2 currentOrder) throws IOException
    {
        final String token = AuthManager.getInstance().getAccessToken();

        final boolean needTime = currentOrder == null && request.isDepartureExists();
        request.setNeedEstimatedSourceTime(needTime);

        JsonObject body = null;
        try
        {
            // The request goes through a JSON string so the resulting tree can have requirement
            // values added to it before sending.
            body = (JsonObject) JsonParser.parseString(new Gson().toJson(request));
            if (body != null)
            {
                // An existing order supplies its own requirements. Otherwise the requirements for
                // the current crew selection are used.
                final List<Requirement> requirements = currentOrder != null ?
                    OrderRemoteApi.collectOrderRequirements(currentOrder)
                    : OrderRemoteApi.getRequirementsForCrew();
                body = OrderRemoteApi.addRequirementsToJson(body,
                    requirements, "attribute_values", null,
                    false, false);
            }
        }
        catch (final JsonParseException | IllegalStateException error)
        {
            DebugLogger.getInstance().logException(error);
        }

        // The body is null when parsing the serialised request failed, or when building it
        // produced no object.
        if (body == null)
        {
            DebugLogger.getInstance().debugWithTag(OrderPreliminaryCostApi.class, "расчет предварительной стоимости", "невозможно произвести расчет стоимости, нет необходимых параметров");
            throw new PreliminaryCostException();
        }

        // No HTTP status check is made here. Retrofit's body() is null for an unsuccessful
        // response, so such a response ends in PreliminaryCostException below.
        final Response<JsonObject> response = ApiClient.getInstance().calculatePreliminaryCost(token, body);
        if (response != null)
        {
            try
            {
                final JsonObject jsonObject = response.body();
                if (jsonObject == null) throw new PreliminaryCostException();

                final int code = jsonObject.get("code").getAsInt();
                if (code == 0)
                {
                    final JsonObject data = jsonObject.get("data").getAsJsonObject();
                    // Final, static and transient fields of OrderPreliminaryInfo are skipped, so
                    // JSON values for those fields are not applied.
                    final OrderPreliminaryInfo info = new GsonBuilder().excludeFieldsWithModifiers(
                        Modifier.FINAL | Modifier.STATIC | Modifier.TRANSIENT).create().fromJson(data,
                                                                                                 OrderPreliminaryInfo.class);
                    // Stored in OrderManager before returning, so other readers see the latest
                    // estimate.
                    OrderManager.getInstance().setPreliminaryInfo(info);
                    return info;
                }
                else if (ApiErrorCodes.isErrorCode(code))
                {
                    // The catch below also catches this and only logs it, so the caller still
                    // receives PreliminaryCostException. A non-zero code that ApiErrorCodes does
                    // not recognise falls through to the same throw.
                    throw new ApiErrorCodes();
                }
            }
            catch (final Exception error)
            {
                DebugLogger.getInstance().logException(error);
            }
        }

        throw new PreliminaryCostException();
    }

	/**
	 * The failure type calculatePreliminaryCost throws when the body cannot be built or the
	 * response cannot be used. It extends IOException, so callers that catch IOException also
	 * catch it.
	 */
	public static class PreliminaryCostException extends IOException
	{

	}

	public static class PreliminaryCostUnavailableException extends IOException
	{

	}

    /** The cost of the pending change was calculated already, so no new request is needed. */
    public static class CostAlreadyCalculatedException extends IllegalStateException
    {
        public CostAlreadyCalculatedException()
        {
            super("cost already calculated");
        }
    }
}
