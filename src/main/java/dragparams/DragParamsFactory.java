package dragparams;

public final class DragParamsFactory {

    private DragParamsFactory() {
    }

    /**
     * A fresh set for each event, so an animator holding an earlier one is not changed under it.
     */
    public static DragParams obtain() {
        return new DragParams();
    }
}
