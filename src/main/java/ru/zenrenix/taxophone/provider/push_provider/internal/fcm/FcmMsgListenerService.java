/*
 * Receives Firebase Cloud Messaging callbacks: each incoming message has its data payload logged
 * and is then handed to the shared PushNotificationHandler to be saved. Each new token is saved to
 * PushStorage. When a token replaces a different, non-empty stored value, the sent flag is cleared
 * first and the handler is asked to subscribe to state again.
 */
package ru.zenrenix.taxophone.provider.push_provider.internal.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import push2.PushNotificationHandler;

import java.util.Map;

import app.rx.schedulers.DebugLogger;

import storage.PushStorage;

public class FcmMsgListenerService extends FirebaseMessagingService {

    /**
     * True only when the stored value and the new token are both non-empty and differ, so a first
     * token (stored value null or empty) counts as unchanged.
     */
    private boolean isTokenChanged(String newToken) {
        String oldToken = PushNotificationHandler.getInstance().getStoredValue();
        return oldToken != null && !oldToken.isEmpty() && !newToken.isEmpty() && !oldToken.equals(newToken);
    }

    private void logPushData(Map<String, String> data) {
        if (data != null) {
            if (!data.isEmpty()) {
                StringBuilder pushData = new StringBuilder();
                for (String key : data.keySet()) {
                    String value = data.get(key);
                    // For a payload {a=1, b=2} this builds "a->1, b->2, ", trailing separator
                    // included, in the map's key iteration order.
                    pushData.append(key).append("->").append(value).append(", ");
                }
                DebugLogger.getInstance().debugMessage("PUSH_API", pushData.toString());
            }
        }
    }

    /**
     * Only calls subscribeToState on the handler; it does not touch
     * PushStorage.
     */
    private void subscribeToState() {
        PushNotificationHandler.getInstance().subscribeToState();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        logPushData(data);
        handleMessage(remoteMessage);
    }

    @Override
    public void onNewToken(String s) {
        // A token that differs from the stored one has to be registered again
        if (isTokenChanged(s)) {
            // Marks the token as not yet sent before the new one is stored and the state
            // subscription is renewed.
            PushStorage.setTokenSent(false);
            PushStorage.saveToken(s);
            subscribeToState();
        } else {
            PushStorage.saveToken(s);
        }
    }

    public void handleMessage(RemoteMessage remoteMessage) {
        PushNotificationHandler.getInstance().saveMessage(remoteMessage);
    }

}
