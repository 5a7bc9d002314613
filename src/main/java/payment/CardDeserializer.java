/*
 * Turns one card resource of the form {"id":...,"attributes":{...}} into a BankCard, and CardApi
 * registers it with Gson for both single cards and card arrays. The id comes from the top level,
 * and number, brand, authorized, payment_system and family_available come from attributes, each
 * read without a presence check.
 */
package payment;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import ru.zenrenix.taxophone.provider.payment_provider.models.BankCard;

class CardDeserializer implements JsonDeserializer<BankCard> {
    @Override
    public BankCard deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject root = json.getAsJsonObject();
        BankCard card = new BankCard();
        card.setId(root.get("id").getAsString());

        JsonObject attributes = root.get("attributes").getAsJsonObject();
        // Every 'X' becomes '*', so "4111XXXXXXXX1111" is stored as "4111********1111".
        card.setNumber(attributes.get("number").getAsString().replace('X', '*'));
        card.setBrand(attributes.get("brand").getAsString());
        card.setAuthorized(attributes.get("authorized").getAsBoolean());
        card.setPaymentSystem(attributes.get("payment_system").getAsString());
        card.setFamilyAvailable(attributes.get("family_available").getAsBoolean());

        // aggregator_type is optional: when it is absent or JSON null, the setter is not called.
        if (attributes.get("aggregator_type") != null && !attributes.get("aggregator_type").isJsonNull()) {
            card.setAggregatorType(attributes.get("aggregator_type").getAsString());
        }

        return card;
    }
}
