/*
 * Sends named app events to the Facebook SDK's AppEventsLogger. Each public method fixes one event
 * name, and the order-state method adds an order_state parameter. Nothing is sent until init has
 * created the logger, which needs a non-empty app id resource and an already initialized SDK.
 * Until then, or if either condition fails, every log call is dropped without an error.
 */
package app.analytics2;

import android.os.Bundle;
import android.text.TextUtils;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

import com.facebook.FacebookSdk;

import com.facebook.appevents.AppEventsLogger;

public class FacebookEvents {
    /**
     * Stays null until init succeeds; all the static log methods share it.
     */
    private static AppEventsLogger facebookLogger;

    public static void init() {
        String facebookAppId = TaxophoneApplication.instance().getString(R.string.facebook_app_id);

        // Without an app id no logger is created, so all later events are silently skipped.
        if (TextUtils.isEmpty(facebookAppId)) return;

        if (FacebookSdk.isInitialized()) {
            facebookLogger = AppEventsLogger.newLogger(TaxophoneApplication.instance());
        }
    }

    public static void logAppStart() {
        logEvent("App_Start");
    }

    public static void logAddCard() {
        logEvent("Add_card");
    }

    public static void logAddGooglePay() {
        logEvent("Add_GooglePay");
    }

    public static void logOrderCancelled() {
        logEvent("Order_cancelled");
    }

    public static void logOrderFinished() {
        logEvent("Order_Finished");
    }

    public static void logAddPromoCode() {
        logEvent("Add_code_promo_complite");
    }

    public static void logAddRefCode() {
        logEvent("Add_code_ref_complite");
    }

    public static void logRegistrationCompleted() {
        logEvent("Registration_completed");
    }

    public static void logOrderCreate() {
        logEvent("Order_Create");
    }

    public static void logOrderStateChanged(String state) {
        Bundle params = new Bundle();
        params.putString("order_state", state);
        logEventWithParams("OrderProcessing_State_Changed", params);
    }

    /**
     * Both guards must pass; a null logger means init was never called or found the SDK
     * uninitialized.
     */
    private static void logEvent(String eventName) {
        if (FacebookSdk.isInitialized())
            if (facebookLogger != null)
                facebookLogger.logEvent(eventName);
    }

    private static void logEventWithParams(String eventName, Bundle params) {
        if (FacebookSdk.isInitialized())
            if (facebookLogger != null)
                facebookLogger.logEvent(eventName, params);
    }
}
