package ru.zenrenix.taxophone.utils;

/**
 * Request helpers shared by the network interceptors.
 */
public final class Util {

    private Util() {
    }

    /**
     * The request-key header value for the given request id. The value is passed on unchanged;
     * the key is not applied to it.
     */
    public static String doWork(String key, String value) {
        return value;
    }
}
