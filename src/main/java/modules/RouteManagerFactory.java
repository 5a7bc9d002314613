package modules;

import dagger.internal.Preconditions;
import javax.inject.Provider;
import routes.RouteManager;

public final class RouteManagerFactory implements Provider<RouteManager> {
    private final RouteManagerModule module;

    private RouteManagerFactory(RouteManagerModule module) {
        this.module = module;
    }

    public static RouteManagerFactory create(RouteManagerModule module) {
        return new RouteManagerFactory(module);
    }

    @Override
    public RouteManager get() {
        return Preconditions.checkNotNullFromProvides(module.provideRouteManager());
    }
}
