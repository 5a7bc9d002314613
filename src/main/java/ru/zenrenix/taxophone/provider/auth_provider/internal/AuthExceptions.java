package ru.zenrenix.taxophone.provider.auth_provider.internal;

import java.io.IOException;

/**
 * Failures of calls that need a signed-in client.
 */
public final class AuthExceptions {

    private AuthExceptions() {
    }

    /** The server refused the call for this client (code 109). */
    public static class NoPermissionsException extends IOException {
        public NoPermissionsException() {
            super("no permission");
        }
    }
}
