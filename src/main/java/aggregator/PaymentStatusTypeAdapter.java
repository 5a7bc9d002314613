/*
 * Turns a payment reply of the gate into a CardPayment. The reply must carry a "data" object;
 * "data.attributes" and the top-level "meta" are optional, and a missing one gives null for every
 * field read from it. Each value goes through string(), so absent keys and JSON nulls both become
 * null. The payment url comes from meta's confirmation path when present and falls back to the
 * attributes' payment url.
 */
package aggregator;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import ru.zenrenix.taxophone.provider.payment_provider.models.CardPayment;

/**
 * Reads a payment of the gate, {"data": {"id", "attributes": {...}}, "meta": {...}}, into a
 * CardPayment; the confirmation page in meta wins over the payment url of the attributes.
 */
class PaymentStatusTypeAdapter implements JsonDeserializer<CardPayment> {

    @Override
    public CardPayment deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject root = json.getAsJsonObject();
        // Only a missing or non-object "data" stops parsing; every other absent part just leaves
        // fields null.
        if (!root.has("data") || !root.get("data").isJsonObject()) {
            throw new JsonParseException("payment data is missing");
        }
        JsonObject data = root.getAsJsonObject("data");
        // An absent or non-object "attributes" becomes an empty object, so the status, amount and
        // card fields below all come out null.
        JsonObject attributes = data.has("attributes") && data.get("attributes").isJsonObject()
                ? data.getAsJsonObject("attributes") : new JsonObject();
        CardPayment payment = new CardPayment();
        payment.setId(string(data, "id"));
        payment.setStatus(string(attributes, "status"));
        payment.setAmount(string(attributes, "amount"));
        payment.setCurrency(string(attributes, "currency"));
        payment.setCommission(string(attributes, "commission"));
        payment.setOrderId(string(attributes, "order_id"));
        payment.setCardToken(string(attributes, "card_token"));
        payment.setReceiptUrl(string(attributes, "receipt_url"));
        payment.setCardId(string(attributes, "card_id"));
        payment.setClientId(string(attributes, "client_id"));
        payment.setCardType(string(attributes, "card_type"));
        payment.setCardNumber(string(attributes, "card_number"));
        payment.setCardMask(string(attributes, "card_mask"));
        // Same fallback for "meta": without it the confirmation type is null and the url falls
        // back to "payment_url".
        JsonObject meta = root.has("meta") && root.get("meta").isJsonObject() ? root.getAsJsonObject("meta") : new JsonObject();
        payment.setConfirmationType(string(meta, "confirmation"));
        String confirmationPath = string(meta, "confirmation_path");
        // Example: meta {"confirmation_path": "p"} gives "p" even when attributes carry a payment
        // url; without that key the attributes' "payment_url" is used, or null.
        payment.setPaymentUrl(confirmationPath != null ? confirmationPath : string(attributes, "payment_url"));
        return payment;
    }

    /**
     * Returns null for a missing key or a JSON null; a number comes back as its text, so an amount
     * of 150.5 is read as "150.5".
     */
    private static String string(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }
}
