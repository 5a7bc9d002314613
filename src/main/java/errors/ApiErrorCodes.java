package errors;

import auth.WrongAuthException;

/**
 * The server refused a request's authorization (sign-in codes: 101 wrong code, 102 no code for the
 * phone, 103 required field empty); it is handled as a wrong-auth error.
 */
public class ApiErrorCodes extends WrongAuthException {
    private static final int FIRST = 101;
    private static final int LAST = 103;

    public ApiErrorCodes() {
        super("authorization refused");
    }

    public static boolean isErrorCode(int code) {
        return code >= FIRST && code <= LAST;
    }

    public static boolean matches(int code) {
        return isErrorCode(code);
    }

    public static boolean appliesTo(int code) {
        return isErrorCode(code);
    }
}
