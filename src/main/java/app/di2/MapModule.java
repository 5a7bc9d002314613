package app.di2;

import app.session.SessionManager;

/**
 * Supplies the application's SessionManager to the component.
 */
public final class MapModule {
    public SessionManager provideSessionManager() {
        return SessionManager.getInstance();
    }
}
