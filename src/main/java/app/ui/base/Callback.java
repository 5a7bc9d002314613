package app.ui.base;

/**
 * Generic callback interface.
 * Notifies about some action.
 */
public interface Callback {

    /** Called when the action happens. */
    void call();
}
