package modules;

import auth.AuthManager;

/**
 * Supplies the application's AuthManager to the component.
 */
public final class AuthManagerModule {
    public AuthManager provideAuthManager() {
        return AuthManager.getInstance();
    }
}
