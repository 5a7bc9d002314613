/*
 * Hands the component the PushNotificationHandler from PushNotificationModule through the Provider
 * interface; create wraps one module, and each get asks that module again.
 */
package app.di2;

import dagger.internal.Preconditions;
import javax.inject.Provider;
import modules.PushNotificationModule;
import push2.PushNotificationHandler;

public final class ReportFactory implements Provider<PushNotificationHandler> {
    private final PushNotificationModule module;

    private ReportFactory(PushNotificationModule module) {
        this.module = module;
    }

    public static ReportFactory create(PushNotificationModule module) {
        return new ReportFactory(module);
    }

    @Override
    public PushNotificationHandler get() {
        // A null from the module throws NullPointerException here instead of reaching the caller.
        return Preconditions.checkNotNullFromProvides(module.providePushNotificationHandler());
    }
}
