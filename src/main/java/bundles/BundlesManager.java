package bundles;

import order.OrderManager;

/**
 * Whether the special-transport bundle screen is the active order flow on the main screen.
 */
public class BundlesManager {
    private static BundlesManager instance;
    private boolean active;

    public static synchronized BundlesManager getInstance() {
        if (instance == null) {
            instance = new BundlesManager();
        }
        return instance;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Marks the bundle order kept by the order manager as changed or in sync.
     */
    public void setDirty(boolean dirty) {
        OrderManager.getInstance().setDirty(dirty);
    }
}
