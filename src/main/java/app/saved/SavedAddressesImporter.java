/*
 * Parses a JSON array of saved addresses, builds a HistoryAddress from each element through
 * AddressHistoryItem, and starts one save per element on the io scheduler, observed on the main
 * thread. importFromJson returns without waiting for the saves; save failures and elements that
 * fail to convert are logged and skipped.
 */
package app.saved;

import app.model.HistoryAddress;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import suggest.AddressHistoryItem;

import app.rx.schedulers.DebugLogger;

import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;

public class SavedAddressesImporter {
    public static void importFromJson(String json){
        // Null means the text was JSON null, malformed or not an array, so nothing is imported.
        JsonArray jsonArray = parseJsonArray(json);
        if (jsonArray == null)
            return;
        for (int i = 0; i < jsonArray.size(); i++) {
            JsonObject addressJson = jsonArray.get(i).getAsJsonObject();
            AddressHistoryItem addressHistoryItem = null;
            try {
                addressHistoryItem = new AddressHistoryItem(addressJson);
            } catch (Exception e) {
                DebugLogger.getInstance().logException(e);
            }

            if (addressHistoryItem != null) {
                HistoryAddress address = new HistoryAddress(addressHistoryItem);
                // Each save is its own subscription, so one failure does not stop the others.
                SavedAddressesProvider.getInstance().saveAddress(address)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(() -> onSuccess(), e -> onError(e));
            }
        }
    }

    private static JsonArray parseJsonArray(String json) {
        JsonParser parser = new JsonParser();
        try {
            // The text is parsed twice; a non-array value fails the cast, which the catch logs
            // before returning null.
            if (parser.parse(json).isJsonNull())
                return null;
            return (JsonArray) parser.parse(json);
        } catch (Exception e) {
            DebugLogger.getInstance().logException(e);
        }

        return null;
    }

    private static void onSuccess() throws Exception {

    }

    private static void onError(Throwable e) throws Exception {
        DebugLogger.getInstance().logException(e);
    }

    public static String getOptionalString(String key, JsonObject source) {
        // Returns null for a missing key rather than throwing.
        if (source.has(key))
            return source.get(key).getAsString();
        return null;
    }
}
