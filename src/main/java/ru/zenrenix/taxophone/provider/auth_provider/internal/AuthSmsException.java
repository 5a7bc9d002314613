package ru.zenrenix.taxophone.provider.auth_provider.internal;

import java.io.IOException;

/**
 * Refusals of the account deletion request.
 */
public final class AuthSmsException {

    private AuthSmsException() {
    }

    /** The client may not delete the account. */
    public static class NoPermissionException extends IOException {
        public NoPermissionException() {
            super("no permission to delete the account");
        }
    }

    /** The client has an order in progress. */
    public static class ActiveOrderException extends IOException {
        public ActiveOrderException() {
            super("the client has an active order");
        }
    }
}
