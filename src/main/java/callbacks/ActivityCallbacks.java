package callbacks;

/**
 * The choices of the network error dialog (DialogsActivity.showNetworkErrorDialog).
 */
public interface ActivityCallbacks {
    void onRetry();

    void onCall();

    void onCityOffer();

    void closeScreen();
}
