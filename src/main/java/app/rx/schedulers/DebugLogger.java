/*
 * Sends debug output to Android's Log and to printed stack traces, but only while LoggingFlags
 * reports logging as enabled. Each method checks isEnabled() at call time, so a change to the flag
 * takes effect on the next call. The shared instance is created on first use through
 * getInstance(), and the payment classes pass the JSON errors they catch to logException.
 * registerErrorHandler sets where RxJava's global errors go: this logger when logging is enabled,
 * Analytics otherwise.
 */
package app.rx.schedulers;

import android.util.Log;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;

import retrofit2.Response;

import okio.Buffer;

import app.analytics.Analytics;

import logging.LoggingFlags;

import okhttp3.Request;

import io.reactivex.plugins.RxJavaPlugins;

public class DebugLogger {
    private static DebugLogger instance;

    public static DebugLogger getInstance() {
        if (instance == null) {
            instance = new DebugLogger();
        }
        return instance;
    }

    /**
     * Returns "null" for a null list and otherwise the element count as text, so a three-element
     * list gives "3".
     */
    public String describeSize(List<?> list) {
        if (list == null) {
            return "null";
        }
        return String.valueOf(list.size());
    }

    public boolean isEnabled() {
        return LoggingFlags.isLoggingEnabled();
    }

    public void debugTagged(Class<?> sourceClass, String message) {
        if (isEnabled()) {
            Log.d(sourceClass.getSimpleName(), message);
        }
    }

    public void debugWithTag(Class<?> sourceClass, String tag, String message) {
        if (isEnabled()) {
            // The tag is upper-cased and the message is prefixed with the class's simple name, so
            // tag "net" from CardApi logs under "NET" as "CardApi: message".
            Log.d(tag.toUpperCase(), sourceClass.getSimpleName() + ": " + message);
        }
    }

    public void debugMessage(String tag, String message) {
        if (isEnabled()) {
            Log.d(tag, message);
        }
    }

    public void logException(Throwable throwable) {
        if (isEnabled()) {
            // Wrapping the throwable in a new Exception makes the printed trace show this logging
            // call site, with the original error as its cause.
            new Exception("Отловленная ошибка", throwable).printStackTrace();
        }
    }

    public void logRequest(Request request, String tag) {
        if (isEnabled() && request != null) {
            String description = request.toString();
            if (request.body() != null) {
                try {
                    Buffer buffer = new Buffer();
                    // writeTo copies the body into an Okio Buffer and readUtf8 drains it as text;
                    // if this throws an IOException, the body is left out of the description.
                    request.body().writeTo(buffer);
                    description = description + " | " + buffer.readUtf8();
                } catch (IOException ignored) {
                }
            }
            description = description + " | Headers: \n" + request.headers();
            Log.d(tag.toUpperCase(), description);
        }
    }

    public void logResponse(Response<JsonObject> response, String tag) {
        if (isEnabled() && response != null) {
            String description = response.toString();
            if (response.body() != null) {
                description = description + " | " + response.body();
            }
            Log.d(tag.toUpperCase(), description);
        }
    }

    public void registerErrorHandler() {
        if (isEnabled()) {
            // The choice is fixed when this method runs, so a later change to the logging flag has
            // no effect on the handler until this method is called again.
            RxJavaPlugins.setErrorHandler(this::logException);
        } else {
            RxJavaPlugins.setErrorHandler(Analytics.getInstance()::logException);
        }
    }
}
