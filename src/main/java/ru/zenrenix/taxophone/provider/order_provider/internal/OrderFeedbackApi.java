/*
 * Sends order feedback (rating, text, and selected requirement attributes) and order photos, and
 * fetches a stored photo URL, all through ApiClient with the current access token. Each public
 * method builds a JSON body with a private helper, makes the call synchronously, and accepts the
 * result only when the response is HTTP-successful and the body's "code" is 0. Every other outcome
 * ends in an IOException, so the boolean methods either return true or throw. The calls block
 * until the response arrives, hence the @WorkerThread annotations.
 */
package ru.zenrenix.taxophone.provider.order_provider.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import app.wiring.ApiClient;

import auth.AuthManager;

import app.crew5.AssignedCrew;

import java.io.IOException;
import java.util.List;

import app.rx.schedulers.DebugLogger;

import order.OrderManager;

import app.order3.Order;

import retrofit2.Response;

import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

public class OrderFeedbackApi
{

    /**
     * Keeps only the non-null requirements that have a logical value and are selected for
     * feedback. Each becomes {"id": …, "bool_value": true}. When nothing qualifies the result is
     * null rather than an empty array. For example, three requirements with just one selected
     * logical value give a one-element array.
     */
    @Nullable
    private static JsonArray buildAttributeValues(@Nullable final List<Requirement> requirements)
    {
        if (requirements == null || requirements.isEmpty()) return null;

        final JsonArray result = new JsonArray();
        for (final Requirement requirement : requirements)
        {
            if (requirement == null) continue;
            final Requirement.Value value = requirement.getValue();
            if (value == null || !value.isLogicalValue()) continue;
            if (!requirement.isSelectedFeedback()) continue;

            final JsonObject item = new JsonObject();
            item.addProperty("id", requirement.getRequirementId());
            // Always true at this point, because unselected requirements were skipped above.
            item.addProperty("bool_value", requirement.isSelectedFeedback());

            result.add(item);
        }
        return result.isEmpty() ? null : result;
    }

    /**
     * Reads the order from OrderManager's current order. With no current order, order_id is 0 and
     * the kind comes from a newly constructed AssignedCrew. "usual" is used only when an order
     * exists but has no active bid.
     */
    private static JsonObject buildRatingBody(final int rating, @NonNull final String message)
    {
        final JsonObject body = new JsonObject();
        body.addProperty("rating", rating);
        final Order order = OrderManager.getInstance().getCurrentOrder();
        body.addProperty("order_id", order != null ? order.getId() : 0L);
        body.addProperty("text", message);
        final AssignedCrew crew = order != null ? order.getActiveBid() : new AssignedCrew();
        body.addProperty("favourite_kind", crew != null ? crew.getFavouriteKind() : "usual");
        return body;
    }

    /**
     * Unlike buildRatingBody, the caller supplies the order id and favourite kind here instead of
     * taking them from OrderManager.
     */
    private static JsonObject buildFeedbackBody(@Nullable final List<Requirement> requirements,
                                                final int rating, @NonNull final String message,
                                                final long orderId, @NonNull final String favouriteKind)
    {
        final JsonObject body = new JsonObject();
        body.addProperty("rating", rating);
        body.addProperty("order_id", orderId);
        body.addProperty("text", message);
        body.addProperty("favourite_kind", favouriteKind);

        // A null list leaves out "attribute_values" entirely. A list with no qualifying entries
        // makes buildAttributeValues return null, which Gson's JsonObject.add stores as JsonNull.
        if (requirements != null)
        {
            final JsonArray skills = OrderFeedbackApi.buildAttributeValues(requirements);
            body.add("attribute_values", skills);
        }
        return body;
    }

    private static JsonObject buildPhotoBody(final int photoIndex, @NonNull final String photo,
                                             final long orderId)
    {
        final JsonObject body = new JsonObject();
        body.addProperty("number", photoIndex);
        body.addProperty("order_id", orderId);
        body.addProperty("photo", photo);
        return body;
    }

    /**
     * Sends the body from buildRatingBody. The IOExceptions raised inside the try for an empty
     * body or a non-zero code escape the catch, which handles only Gson parse and state errors. A
     * non-zero code becomes the exception message, for example "3".
     */
    @WorkerThread
    public static boolean sendRating(final int rating, @NonNull final String message) throws IOException
    {
        final String token = AuthManager.getInstance().getAccessToken();
        final JsonObject body = OrderFeedbackApi.buildRatingBody(rating, message);
        final Response<JsonObject> response = ApiClient.getInstance().sendOrderFeedback(token, body);
        if (response != null && response.isSuccessful())
        {
            try
            {
                final JsonObject jsonObject = response.body();
                if (jsonObject == null) throw new IOException();

                final int code = jsonObject.get("code").getAsInt();
                // A non-zero code is treated as failure even when the HTTP status was successful.
                if (code != 0) throw new IOException(String.valueOf(code));

                return true;
            }
            catch (final JsonParseException | IllegalStateException error)
            {
                DebugLogger.getInstance().logException(error);
            }
        }
        // Reached for a null or unsuccessful response, and after a logged parse error.
        throw new IOException();
    }

    /**
     * Same request and result handling as sendRating, but with the order id and favourite kind
     * supplied by the caller and with requirement attributes added.
     */
    @WorkerThread
    public static boolean sendFeedback(@Nullable final List<Requirement> requirements,
                                       final int rating, @NonNull final String message,
                                       final long orderId, @NonNull final String favouriteKind)
        throws IOException
    {
        final String token = AuthManager.getInstance().getAccessToken();
        final JsonObject body = OrderFeedbackApi.buildFeedbackBody(requirements, rating, message,
            orderId, favouriteKind);
        final Response<JsonObject> response = ApiClient.getInstance().sendOrderFeedback(token, body);
        if (response != null && response.isSuccessful())
        {
            try
            {
                final JsonObject jsonObject = response.body();
                if (jsonObject == null) throw new IOException();

                final int code = jsonObject.get("code").getAsInt();
                if (code != 0) throw new IOException(String.valueOf(code));

                return true;
            }
            catch (final JsonParseException | IllegalStateException error)
            {
                DebugLogger.getInstance().logException(error);
            }
        }
        throw new IOException();
    }

    /**
     * Sends one photo string, unchanged, under "photo" together with its index and order id. The
     * final failure message names the index, for example "photo index 2", so the failing upload
     * can be told apart.
     */
    @WorkerThread
    public static boolean sendPhoto(final int photoIndex, @NonNull final String photo,
                                    final long orderId)
        throws IOException
    {
        final String token = AuthManager.getInstance().getAccessToken();
        final JsonObject body = OrderFeedbackApi.buildPhotoBody(photoIndex, photo, orderId);
        final Response<JsonObject> response = ApiClient.getInstance().sendOrderPhoto(token, body);
        if (response != null && response.isSuccessful())
        {
            try
            {
                final JsonObject jsonObject = response.body();
                if (jsonObject == null) throw new IOException();

                final int code = jsonObject.get("code").getAsInt();
                if (code != 0) throw new IOException(String.valueOf(code));

                return true;
            }
            catch (final JsonParseException | IllegalStateException error)
            {
                DebugLogger.getInstance().logException(error);
            }
        }
        // String.format uses the default locale for %d.
        throw new IOException(String.format("photo index %d", photoIndex));
    }

    /**
     * Returns the "photo" string from the response's "data" object. It returns null when "data" is
     * absent or "photo" is missing or JSON null. A "data" that is not an object, including an
     * explicit JSON null, makes getAsJsonObject throw IllegalStateException; that is logged and
     * then reported as an IOException.
     */
    @WorkerThread
    public static String fetchPhotoUrl(final long orderId, final int photoIndex)
        throws IOException
    {
        final String token = AuthManager.getInstance().getAccessToken();
        final Response<JsonObject> response = ApiClient.getInstance().getOrderPhoto(token, orderId, photoIndex);
        if (response != null && response.isSuccessful())
        {
            try
            {
                final JsonObject jsonObject = response.body();
                if (jsonObject == null) throw new IOException();

                final int code = jsonObject.get("code").getAsInt();
                if (code != 0) throw new IOException(String.valueOf(code));

                final JsonElement data = jsonObject.get("data");
                if (data != null)
                {
                    final JsonObject photoObject = data.getAsJsonObject();
                    if (photoObject != null)
                    {
                        final JsonElement photoElement = photoObject.get("photo");
                        if (photoElement != null && !photoElement.isJsonNull())
                        {
                            return photoElement.getAsString();
                        }
                    }
                }
                return null;
            }
            catch (final JsonParseException | IllegalStateException error)
            {
                DebugLogger.getInstance().logException(error);
            }
        }
        throw new IOException();
    }

}
