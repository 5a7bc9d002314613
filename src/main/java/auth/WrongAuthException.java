package auth;

import java.io.IOException;

/**
 * The server did not accept the client's authorization (DialogsActivity shows the wrong-auth dialog for it).
 */
public class WrongAuthException extends IOException {
    public WrongAuthException(String message) {
        super(message);
    }
}
