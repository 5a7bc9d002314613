/*
 * Wraps PaymentApi's card endpoints: listing a client's or an owner's cards, binding a new card,
 * finishing its authorization, deleting it and switching family access. Request bodies are JSON
 * trees of the form {"data":{"type":...,"attributes":...}}, and the "data" member is taken from
 * each response and parsed into BankCard objects by Gson with CardDeserializer. Identity comes
 * from the SessionManager, VirtualServiceManager and AuthManager singletons, and both list methods
 * record their outcome in PaymentManager's driver flag. When bindCard returns a CardForGate
 * carrying an authorization, that gate is passed to authorizeCard together with the confirmation
 * code.
 */
package payment;

import androidx.core.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import app.events.VirtualServiceManager;

import app.order.payment.PaymentManager;

import app.session.SessionManager;

import api.payment.PaymentApi;

import auth.AuthManager;

import language.LanguageManager;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.rx.schedulers.DebugLogger;

import retrofit2.Response;

import ru.zenrenix.taxophone.provider.payment_provider.models.BankCard;
import ru.zenrenix.taxophone.provider.payment_provider.models.BankCardInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;

public class CardApi {
    /**
     * True only on a 2xx response.
     */
    public static boolean deleteCard(String cardId) {
        String clientId = SessionManager.getInstance().getClientId();
        Response<JsonObject> response = PaymentApi.getInstance().deleteCard(clientId, cardId);
        return response != null && response.isSuccessful();
    }

    public static BankCard authorizeCard(CardForGate gate, String confirmCode) throws IOException {
        String authorizationId = gate.getAuthorizationId();
        // The authorization id is used both as the path argument and, through buildAuthorizeBody,
        // as data.id, so the gate must already hold the id that applyAuthorization set during
        // bindCard.
        Response<JsonObject> response = PaymentApi.getInstance().finishAuthorizeCard(authorizationId, buildAuthorizeBody(gate, confirmCode));
        if (response == null || !response.isSuccessful()) {
            throw new IOException();
        }

        JsonObject body = response.body();
        try {
            if (body == null) {
                // This IOException is not among the caught types, so it propagates unlogged; only
                // JSON shape errors go through DebugLogger before being rethrown.
                throw new IOException();
            }
            JsonObject data = body.get("data").getAsJsonObject();
            return parseCard(data);
        } catch (JsonParseException | IllegalStateException e) {
            DebugLogger.getInstance().logException(e);
            throw new IOException();
        }
    }

    private static String stripSuffix(String language) {
        if (language == null || language.isEmpty()) {
            return language;
        }
        // Keeps only the part before the first hyphen: "en-US" becomes "en" and "ru" stays "ru".
        int index = language.indexOf("-");
        return index != -1 ? language.substring(0, index) : language;
    }

    public static List<BankCard> fetchCards(boolean returnEmptyOnError, boolean ignoreAware) throws IOException {
        String clientId = SessionManager.getInstance().getClientId();
        String serviceKey = VirtualServiceManager.getInstance().getSelectedServiceName();
        String phone = AuthManager.getInstance().getPhone();
        // Strips every non-digit, so "+1 (555) 010-2030" becomes "15550102030"; attachPhone later
        // writes the unmodified phone, not these digits, into each card.
        String phoneDigits = phone.replaceAll("[^0-9]", "");
        boolean forDriver = PaymentManager.getInstance().isPaymentCapable();
        Response<JsonObject> response = PaymentApi.getInstance().getCards(clientId, serviceKey, phoneDigits, null, forDriver, ignoreAware);
        if (response != null && response.isSuccessful()) {
            JsonObject body = response.body();
            try {
                if (body == null) {
                    // This IOException escapes the try because the catch handles only JSON errors,
                    // which is why the driver flag is set to false here rather than by the shared
                    // failure path below.
                    if (!returnEmptyOnError) {
                        PaymentManager.getInstance().setDriverFlag(false);
                        throw new IOException("card load error");
                    }
                    PaymentManager.getInstance().setDriverFlag(true);
                    return new ArrayList<>();
                }

                JsonArray dataArray = body.get("data").getAsJsonArray();
                if (!dataArray.isEmpty()) {
                    // The modifier values 16, 128 and 8 are Modifier.FINAL, TRANSIENT and STATIC,
                    // so Gson skips those fields; CardDeserializer parses each array element.
                    Gson gson = new GsonBuilder()
                            .registerTypeAdapter(BankCard.class, new CardDeserializer())
                            .excludeFieldsWithModifiers(16, 128, 8)
                            .create();
                    Type listType = new TypeToken<ArrayList<BankCard>>() {}.getType();
                    List<BankCard> cards = gson.fromJson(dataArray, listType);
                    PaymentManager.getInstance().setDriverFlag(true);
                    return attachPhone(cards, phone);
                }

                PaymentManager.getInstance().setDriverFlag(true);
                return new ArrayList<>();
            } catch (JsonParseException | IllegalStateException e) {
                // After the error is logged, control falls through to the failure path below, the
                // same path a missing or unsuccessful response takes.
                DebugLogger.getInstance().logException(e);
            }
        }

        // With returnEmptyOnError true, both an empty account and a failed load return an empty
        // list; only the driver flag, true or false, tells them apart.
        PaymentManager.getInstance().setDriverFlag(false);
        if (!returnEmptyOnError) {
            throw new IOException("card load error");
        }
        return new ArrayList<>();
    }

    // Re-polls every 10 seconds until more than expectedCount cards arrive or the time runs out.
    public static Pair<List<BankCard>, Boolean> waitForCards(int expectedCount, long timeoutMillis) throws IOException {
        List<BankCard> cards = fetchCards(false, false);
        // The timeout is checked before the count, so a call with no time left returns false even
        // if its fetch found more than expectedCount cards. With expectedCount 2 and a timeout of
        // 25000, fetches run at 25000, 15000, 5000 and -5000: four fetches over about 30 seconds.
        if (timeoutMillis <= 0) {
            return Pair.create(cards, false);
        }

        if (cards.size() > expectedCount) {
            return Pair.create(cards, true);
        }

        try {
            Thread.sleep(10000L);
        } catch (InterruptedException ignored) {
            // Restores the interrupt status for callers and stops polling, returning the cards
            // fetched so far marked as not found.
            Thread.currentThread().interrupt();
            return Pair.create(cards, false);
        }

        // Any failed load makes fetchCards(false, false) throw, which ends the whole wait with
        // that IOException.
        return waitForCards(expectedCount, timeoutMillis - 10000L);
    }

    public static List<BankCard> fetchCardsForOwner(boolean returnEmptyOnError, String ownerId, boolean ignoreAware) throws IOException, IllegalArgumentException {
        // All three inputs are checked before any request is made, and they fail with
        // IllegalArgumentException rather than IOException.
        if (ownerId == null || ownerId.isEmpty()) {
            throw new IllegalArgumentException("owner id cannot be empty");
        }

        String serviceKey = VirtualServiceManager.getInstance().getSelectedServiceName();
        if (serviceKey == null || serviceKey.isEmpty()) {
            throw new IllegalArgumentException("vtm key cannot be empty");
        }

        String phone = AuthManager.getInstance().getPhone();
        if (phone == null || phone.isEmpty()) {
            throw new IllegalArgumentException("user phone cannot be empty");
        }

        boolean forDriver = PaymentManager.getInstance().isPaymentCapable();
        // Unlike fetchCards, the phone is trimmed and passed through encryptValue, ownerId takes
        // the place of the session client id, and the fourth argument is false instead of null.
        String encryptedPhone = AuthManager.getInstance().encryptValue(phone.trim());
        Response<JsonObject> response = PaymentApi.getInstance().getCards(ownerId, serviceKey, encryptedPhone, false, forDriver, ignoreAware);
        if (response != null && response.isSuccessful()) {
            JsonObject body = response.body();
            try {
                if (body == null) {
                    if (!returnEmptyOnError) {
                        PaymentManager.getInstance().setDriverFlag(false);
                        throw new IOException("card load error");
                    }
                    PaymentManager.getInstance().setDriverFlag(true);
                    return new ArrayList<>();
                }

                JsonArray dataArray = body.get("data").getAsJsonArray();
                if (!dataArray.isEmpty()) {
                    Gson gson = new GsonBuilder()
                            .registerTypeAdapter(BankCard.class, new CardDeserializer())
                            .excludeFieldsWithModifiers(16, 128, 8)
                            .create();
                    Type listType = new TypeToken<ArrayList<BankCard>>() {}.getType();
                    List<BankCard> cards = gson.fromJson(dataArray, listType);
                    PaymentManager.getInstance().setDriverFlag(true);
                    List<BankCard> filtered = new ArrayList<>();
                    for (BankCard card : cards) {
                        // Cards whose isSberPay() is true are dropped, and Gson's list is refilled
                        // in place so that the same instance goes to attachPhone.
                        if (!card.isSberPay()) {
                            filtered.add(card);
                        }
                    }
                    cards.clear();
                    cards.addAll(filtered);
                    return attachPhone(cards, phone);
                }

                PaymentManager.getInstance().setDriverFlag(true);
                return new ArrayList<>();
            } catch (JsonParseException | IllegalStateException e) {
                DebugLogger.getInstance().logException(e);
            }
        }

        PaymentManager.getInstance().setDriverFlag(false);
        if (!returnEmptyOnError) {
            throw new IOException("card load error");
        }
        return new ArrayList<>();
    }

    /**
     * Produces {"data":{"type":"authorizations","id":<authorization
     * id>,"attributes":{"confirm_code":<code>}}}.
     */
    private static JsonObject buildAuthorizeBody(CardForGate gate, String confirmCode) {
        JsonObject data = new JsonObject();
        JsonObject attributes = new JsonObject();
        attributes.addProperty("confirm_code", confirmCode);

        JsonObject root = new JsonObject();
        data.addProperty("type", "authorizations");
        data.addProperty("id", gate.getAuthorizationId());
        data.add("attributes", attributes);
        root.add("data", data);
        return root;
    }

    private static JsonObject buildBindBody(CardForGate gate, boolean app2app, String sberDeeplink, String locale) throws IOException {
        // The gate is serialized with the same field exclusions used for parsing, then the text is
        // parsed back into a tree so that properties can be added beside the gate's own fields.
        Gson gson = new GsonBuilder().excludeFieldsWithModifiers(16, 128, 8).create();
        JsonElement payload;
        try {
            payload = JsonParser.parseString(gson.toJson(gate));
            // In app2app mode three properties are added, including app_deeplink, which is set to
            // the id that bindCard has already checked is not empty.
            if (app2app) {
                JsonObject attrs = payload.getAsJsonObject();
                if (attrs != null) {
                    attrs.addProperty("app2app", true);
                    attrs.addProperty("app_os_type", "android");
                    attrs.addProperty("app_deeplink", sberDeeplink);
                }
            }

            if (locale != null && !locale.isEmpty()) {
                // A locale tag such as "de-AT" is sent as language "de".
                payload.getAsJsonObject().addProperty("language", stripSuffix(locale).trim());
            }
        } catch (JsonParseException e) {
            DebugLogger.getInstance().logException(e);
            throw new IOException();
        }

        JsonObject root = new JsonObject();
        JsonObject data = new JsonObject();
        data.addProperty("type", "cards");
        data.add("attributes", payload);
        root.add("data", data);
        return root;
    }

    private static JsonObject buildFamilyUpdateBody(boolean familyAvailable) {
        JsonObject attributes = new JsonObject();
        attributes.addProperty("family_available", familyAvailable);

        JsonObject data = new JsonObject();
        data.addProperty("type", "card_update");
        data.add("attributes", attributes);

        JsonObject root = new JsonObject();
        root.add("data", data);
        return root;
    }

    private static BankCard parseCard(JsonObject data) {
        return new GsonBuilder()
                .registerTypeAdapter(BankCard.class, new CardDeserializer())
                .excludeFieldsWithModifiers(16, 128, 8)
                .create()
                .fromJson(data, BankCard.class);
    }

    private static CardForGate applyAuthorization(JsonObject data, CardForGate gate) throws JsonParseException, IllegalStateException {
        // Mutates and returns the gate that was passed in; authorization_path is read only for
        // "web_form" and "app2app", so for other types the gate keeps its previous path.
        gate.setAuthorizationId(data.get("id").getAsString());
        JsonObject attributes = data.get("attributes").getAsJsonObject();
        String authorizationType = attributes.get("confirmation").getAsString();
        gate.setAuthorizationType(authorizationType);
        if (authorizationType.equals("web_form") || authorizationType.equals("app2app")) {
            gate.setAuthorizationPath(attributes.get("authorization_path").getAsString());
        }
        return gate;
    }

    /**
     * Mutates the given cards in place and returns the same list.
     */
    private static List<BankCard> attachPhone(List<BankCard> cards, String phone) {
        for (BankCard card : cards) {
            card.setComment(phone);
        }
        return cards;
    }

    public static BankCardInfo bindCard(CardForGate gate, boolean app2app, String idSber) throws IOException, IllegalArgumentException {
        // The deeplink id is required only when app2app is true; otherwise buildBindBody never
        // reads it.
        if (app2app && (idSber == null || idSber.isEmpty())) {
            throw new IllegalArgumentException("sber deeplink id cannot be empty");
        }

        Locale localeInfo = LanguageManager.getInstance().getCurrentLocale();
        // A null locale becomes a null tag, and buildBindBody then leaves out the language
        // property.
        String localeTag = localeInfo != null ? localeInfo.toLanguageTag() : null;
        Response<JsonObject> response = PaymentApi.getInstance().startAuthorizeCard(buildBindBody(gate, app2app, idSber, localeTag));
        if (response != null && response.isSuccessful()) {
            JsonObject body = response.body();
            try {
                if (body == null) {
                    throw new IOException();
                }

                JsonObject data = body.get("data").getAsJsonObject();
                String type = data.get("type").getAsString();
                // A "authorizations" type means a confirmation step is still needed, so the
                // updated gate is returned for authorizeCard; any other type is parsed as an
                // already bound card. Both return types are therefore BankCardInfo.
                return type.equals("authorizations") ? applyAuthorization(data, gate) : parseCard(data);
            } catch (JsonParseException | IllegalStateException e) {
                DebugLogger.getInstance().logException(e);
            }
        }

        // Reached both on a missing or unsuccessful response and after a logged JSON error.
        throw new IOException();
    }

    public static boolean updateFamilyAvailable(String cardId, boolean familyAvailable) throws IOException {
        String clientId = SessionManager.getInstance().getClientId();
        JsonObject body = buildFamilyUpdateBody(familyAvailable);
        Response<JsonObject> response = PaymentApi.getInstance().updateCardForFamily(cardId, clientId, body);
        // Only status 204 counts as success; a 200 throws just like a failure, so this method
        // never returns false.
        if (response != null && response.isSuccessful() && response.code() == 204) {
            return true;
        }
        throw new IOException("card update error");
    }
}
