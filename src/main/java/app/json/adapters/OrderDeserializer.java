/*
 * Builds a FreightOrder from a JSON object using the same logging and null-on-failure pattern as
 * the bundle deserializer. Unlike a bundle, both start and finish times are required here, so a
 * missing or null one discards the order. The numeric bundle type id is resolved to a WorkType
 * from OrderManager's filtered service list. Address and requirement parsing are delegated to the
 * shared helpers.
 */
package app.json.adapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import app.rx.schedulers.DebugLogger;

import freight.FreightOrder;

import order.OrderManager;

import ru.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;

import java.lang.reflect.Type;
import java.util.List;

public class OrderDeserializer implements JsonDeserializer<FreightOrder> {

    @Override
    public FreightOrder deserialize(JsonElement element, Type objectType, JsonDeserializationContext deserContext)
            throws JsonParseException {
        FreightOrder instance = new FreightOrder();
        JsonObject jsonObject = element.getAsJsonObject();
        if (jsonObject != null) {
            try {
                // The id is read as a long here, whereas the bundle deserializer reads its id as
                // an int.
                instance.setId(jsonObject.get("id").getAsLong());
                // An id with no matching service gives a null work type, and the order is still
                // built rather than rejected.
                WorkType workType = findWorkType(jsonObject.get("order_bundle_type_id").getAsInt());
                instance.setWorkType(workType);
                instance.setStartTime(jsonObject.get("start_time_iso8601").getAsString());
                instance.setFinishTime(jsonObject.get("finish_time_iso8601").getAsString());
                instance.setDuration(jsonObject.get("duration").getAsInt());
                instance.setComment(jsonObject.get("comment").getAsString());
                instance.setAddresses(OrderBundleDeserializer.parseAddresses(jsonObject.get("addresses")));
                instance.setRequirements(JaldaToDeserializer.parseRequirements(jsonObject.get("requirements")));
            } catch (JsonParseException | NullPointerException | UnsupportedOperationException e) {
                DebugLogger.getInstance().logException(e);
                return null;
            }
        }
        return instance;
    }

    /**
     * Scans OrderManager's filtered services in order and returns the first one with this type id,
     * skipping null entries. It returns null when the list is null or empty or nothing matches, so
     * the result depends on that list being loaded before deserialization runs.
     */
    private WorkType findWorkType(int id) {
        List<WorkType> workTypes = OrderManager.getInstance().getFilteredServices();
        if (workTypes != null && !workTypes.isEmpty()) {
            for (WorkType workType : workTypes) {
                if (workType != null && workType.getTypeId() == id) {
                    return workType;
                }
            }
        }
        return null;
    }
}
