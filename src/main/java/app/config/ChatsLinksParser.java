/*
 * Turns cached configuration into usable values: a JSON object into ChatsLinks, a contact holder
 * into a single phone number, and a holder into its tariffs string.
 */
package app.config;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import contacts.ContactInfo;
import contacts.ContactInfoHolder;
import ru.zenrenix.taxophone.provider.taxi_company_provider.models.ChatsLinks;

import app.util.PhoneUtils;

public class ChatsLinksParser {
    /**
     * A null input gives null; otherwise Gson maps the object's fields onto a new ChatsLinks.
     */
    public ChatsLinks parseChatsLinks(JsonObject jsonObject) {
        if (jsonObject != null && jsonObject.isJsonObject()) {
            Gson gson = new Gson();

            return gson.fromJson(jsonObject, ChatsLinks.class);
        }

        return null;
    }

    /**
     * Only the first number from the split is used; a default that is null or empty is returned as
     * null, so callers never receive an empty string.
     */
    public String resolvePhone(ContactInfoHolder config, String defaultValue) {
        if (config == null) {
            if (defaultValue == null || defaultValue.isEmpty()) return null;

            return defaultValue;
        }

        // A holder without info falls back to the default.
        if (config.getInfo() != null && !TextUtils.isEmpty(config.getInfo().getPhone())) {
            String[] phones = PhoneUtils.splitPhoneNumbers(config.getInfo().getPhone());

            if (phones.length > 0) {
                return phones [0];
            }
        }

        if (defaultValue == null || defaultValue.isEmpty()) return null;

        return defaultValue;
    }

    /**
     * Null when the holder or its info is missing.
     */
    public String extractValue(ContactInfoHolder config) {
        if (config == null) return null;

        ContactInfo contactInfo = config.getInfo();

        if (contactInfo == null) return null;

        return contactInfo.getTariffs();
    }
}
