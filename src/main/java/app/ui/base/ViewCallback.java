package app.ui.base;

/**
 * Generic callback interface for calls related to a view of type {@code T}.
 */
public interface ViewCallback<T> {

    /** Called when the handler starts working. */
    void onStart();

    /** Called when the handler is no longer needed. */
    void onStop();

    /** Passes the view to the handler. */
    void onData(T view);
}
