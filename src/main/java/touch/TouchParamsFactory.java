package touch;

public final class TouchParamsFactory {

    private TouchParamsFactory() {
    }

    /**
     * A fresh set for each event, so an animator holding an earlier one is not changed under it.
     */
    public static TouchParams obtain() {
        return new TouchParams();
    }
}
