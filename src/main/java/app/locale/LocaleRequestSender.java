/*
 * Sends the chosen language to the server as the client's options, wrapped in a Completable that
 * makes the API call only when subscribed.
 */
package app.locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import app.locale2.LanguageOption;

import io.reactivex.Completable;

import app.rx.schedulers.DebugLogger;

import app.wiring.ApiClient;

import app.session.SessionManager;

public class LocaleRequestSender {
    /**
     * Produces {"options":{"language":"<code>"}}, for example {"options":{"language":"de"}} for
     * German.
     */
    private static JsonObject buildOptionsBody(LanguageOption option) {
        JsonObject languageObject = new JsonObject();
        languageObject.add("language", new JsonPrimitive(option.getCode()));

        JsonObject payload = new JsonObject();
        payload.add("options", languageObject);
        return payload;
    }

    private static void sendOptions(String clientId, JsonObject payload) throws Exception {
        postOptions(clientId, payload);
    }

    public static Completable sendLanguage(LanguageOption option) {
        // The client id is read now, when the Completable is built, so a session change before
        // subscription does not affect this request.
        String clientId = SessionManager.getInstance().getClientId();
        final JsonObject payload = buildOptionsBody(option);
        // fromAction runs the call on the subscribing thread unless a scheduler is applied, and
        // signals an error when the call throws.
        return Completable.fromAction(() -> sendOptions(clientId, payload));
    }

    /**
     * Every Throwable from the API call is logged and rethrown, so the job fails and doOnError
     * upstream fires for send failures.
     */
    private static void postOptions(String clientId, JsonObject payload) {
        try {
            ApiClient.getInstance().sendClientOptions(clientId, payload);
        } catch (Throwable throwable) {
            DebugLogger.getInstance().logException(throwable);
            if (throwable instanceof RuntimeException) {
                throw (RuntimeException) throwable;
            }
            if (throwable instanceof Error) {
                throw (Error) throwable;
            }
            throw new RuntimeException(throwable);
        }
    }
}
