/*
 * Callbacks for a request being accepted, cancelled or finished.
 */
package app.ui.special_transport;

public interface OrderStateListener {
    void onRequestAccepted();
    void onRequestCancelled();
    void onRequestFinished();
}
