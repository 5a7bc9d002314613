package modules;

import app.events.VirtualServiceManager;

/**
 * Supplies the application's VirtualServiceManager to the component.
 */
public final class VirtualServiceModule {
    public VirtualServiceManager provideVirtualServiceManager() {
        return VirtualServiceManager.getInstance();
    }
}
