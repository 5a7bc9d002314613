package modules;

import app.events.VirtualServiceManager;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class VirtualServiceManagerFactory implements Provider<VirtualServiceManager> {
    private final VirtualServiceModule module;

    private VirtualServiceManagerFactory(VirtualServiceModule module) {
        this.module = module;
    }

    public static VirtualServiceManagerFactory create(VirtualServiceModule module) {
        return new VirtualServiceManagerFactory(module);
    }

    @Override
    public VirtualServiceManager get() {
        return Preconditions.checkNotNullFromProvides(module.provideVirtualServiceManager());
    }
}
