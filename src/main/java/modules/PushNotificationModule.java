package modules;

import push2.PushNotificationHandler;

/**
 * Supplies the application's PushNotificationHandler to the component.
 */
public final class PushNotificationModule {
    public PushNotificationHandler providePushNotificationHandler() {
        return PushNotificationHandler.getInstance();
    }
}
