/*
 * Thin wrapper that forwards each call to a PushNotifier it creates and owns.
 */
package push.notification;

import com.google.firebase.messaging.RemoteMessage;

import push2.PushNotificationHandler;

public class NotificationController {
    private final PushNotifier delegate = new PushNotifier();

    /**
     * start, stop and clear each call a different cancel method of the delegate; none of them
     * shows anything.
     */
    public void start() {
        delegate.cancelOrderNotification();
    }

    public void stop() {
        delegate.cancelAll();
    }

    public void clear() {
        delegate.cancelDefaultNotification();
    }

    public void cancelNotification(int id) {
        delegate.cancelNotification(id);
    }

    public void show(String title, String text) {
        delegate.showLocal(title, text);
    }

    public void handleMessage(RemoteMessage message) {
        // The message is forwarded only while hasStoredFlag returns true; otherwise it is dropped.
        if (PushNotificationHandler.getInstance().hasStoredFlag())
            delegate.onMessageReceived(message);
    }
}
