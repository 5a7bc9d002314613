package transport;

/**
 * Whether the main screen is in route-transport (bus) mode, where the orders panel always shows.
 */
public class TransportModeManager {
    private static TransportModeManager instance;
    private boolean active;

    public static synchronized TransportModeManager getInstance() {
        if (instance == null) {
            instance = new TransportModeManager();
        }
        return instance;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean shouldShowOrdersPanel() {
        return active;
    }
}
