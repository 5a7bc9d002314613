/*
 * Builds an OrderBundle from a JSON object by reading its id, bundle type id, optional start time,
 * duration, addresses, comment, state and requirements. Requirements are parsed by
 * JaldaToDeserializer.parseRequirements. The two static helpers parse addresses and state, and
 * OrderDeserializer reuses the address helper. A failure inside the main read is logged through
 * DebugLogger and gives a null bundle instead of an exception.
 */
package app.json.adapters;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import app.address2.AddressItem;
import app.rx.schedulers.DebugLogger;

import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;

public class OrderBundleDeserializer implements JsonDeserializer<OrderBundle> {

    @Override
    public OrderBundle deserialize(JsonElement element, Type objectType, JsonDeserializationContext deserContext)
            throws JsonParseException {
        // Any missing required field makes get() return null, which throws NullPointerException
        // below and makes the whole bundle null; only start time may be absent or null.
        OrderBundle instance = new OrderBundle();
        // This call sits outside the try block, so an element that is not a JSON object throws
        // straight to the caller instead of being logged.
        JsonObject jsonObject = element.getAsJsonObject();
        if (jsonObject != null) {
            try {
                instance.setId(jsonObject.get("id").getAsInt());
                instance.setWorkTypeId(jsonObject.get("order_bundle_type_id").getAsInt());
                // Both absence and an explicit JSON null are checked here, because getAsString on
                // a JsonNull throws UnsupportedOperationException and would discard the whole
                // bundle.
                if (jsonObject.get("start_time_iso8601") != null && !jsonObject.get("start_time_iso8601").isJsonNull()) {
                    instance.setStartTime(jsonObject.get("start_time_iso8601").getAsString());
                }
                instance.setDuration(jsonObject.get("duration").getAsInt());
                instance.setAddresses(parseAddresses(jsonObject.get("addresses")));
                instance.setComment(jsonObject.get("comment").getAsString());
                // An unrecognised state string yields a null state, but the bundle is still
                // returned.
                instance.setState(parseState(jsonObject.get("state")));
                instance.setRequirements(JaldaToDeserializer.parseRequirements(jsonObject.get("requirements")));
            } catch (JsonParseException | NullPointerException | UnsupportedOperationException e) {
                DebugLogger.getInstance().logException(e);
                return null;
            }
        }
        return instance;
    }

    /**
     * Reads only the first element of the array, so the list holds at most one item; a null
     * element, an empty array or any parse failure gives an empty list, never null. For example,
     * [{"address":"A","lat":1.5,"lon":2.5},{...}] gives one item with address A at 1.5, 2.5. The
     * item is added only after all three fields are read, so a half-read item is never returned.
     */
    public static List<AddressItem> parseAddresses(JsonElement object) {
        List<AddressItem> addressItems = new ArrayList<>();
        if (object != null) {
            try {
                // A value that is not an array makes this throw IllegalStateException, which the
                // catch below turns into an empty list.
                JsonArray array = object.getAsJsonArray();
                if (array != null && array.size() > 0) {
                    JsonElement current = array.get(0);
                    if (current != null) {
                        JsonObject itemObject = current.getAsJsonObject();
                        AddressItem addressItem = new AddressItem();
                        addressItem.setAddress(itemObject.get("address").getAsString());
                        addressItem.setLatitude(itemObject.get("lat").getAsDouble());
                        addressItem.setLongitude(itemObject.get("lon").getAsDouble());
                        addressItems.add(addressItem);
                    }
                }
            } catch (JsonParseException | NullPointerException | IllegalStateException e) {
                DebugLogger.getInstance().logException(e);
            }
        }
        return addressItems;
    }

    /**
     * Matching is exact and case-sensitive, so "New" or any other string gives null, as does a
     * null element. A JsonNull element throws UnsupportedOperationException from getAsString, and
     * that exception reaches the caller.
     */
    public static OrderBundle.State parseState(JsonElement object) {
        OrderBundle.State result = null;
        if (object != null) {
            String state = object.getAsString();
            if (state != null && !state.isEmpty()) {
                switch (state) {
                    case "new":
                        result = OrderBundle.State.NEW;
                        break;
                    case "confirmed":
                        result = OrderBundle.State.CONFIRMED;
                        break;
                    case "completed":
                        result = OrderBundle.State.COMPLETED;
                        break;
                    default:
                        break;
                }
            }
        }
        return result;
    }
}
