package datetime;

/**
 * Date formats the app writes dates in.
 */
public enum DatePattern {
    /** The server's compact local time, e.g. 20200302140509. */
    DEFAULT("yyyyMMddHHmmss");

    private final String pattern;

    DatePattern(String pattern) {
        this.pattern = pattern;
    }

    public String getPattern() {
        return pattern;
    }
}
