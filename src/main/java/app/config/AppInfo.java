/*
 * Reads two app-wide settings, the "about_app" string and the "chats_links" JSON object, from the
 * AddressCache singleton by key.
 */
package app.config;

import com.google.gson.JsonObject;

import app.cache.AddressCache;

public class AppInfo {

    public static String getAboutApp() {
        AddressCache addressCache = AddressCache.getInstance();
        return addressCache.getStringValue("about_app");
    }

    public static JsonObject getChatsLinks() {
        AddressCache addressCache = AddressCache.getInstance();
        return addressCache.getJsonValue("chats_links");
    }
}
