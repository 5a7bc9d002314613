package app.di2;

import app.rx.schedulers.DebugLogger;

/**
 * Supplies the application's DebugLogger to the component.
 */
public final class NetworkModule {
    public DebugLogger provideDebugLogger() {
        return DebugLogger.getInstance();
    }
}
