package modules;

import app.crew.CrewManager;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class CrewManagerFactory implements Provider<CrewManager> {
    private final CrewManagerModule module;

    private CrewManagerFactory(CrewManagerModule module) {
        this.module = module;
    }

    public static CrewManagerFactory create(CrewManagerModule module) {
        return new CrewManagerFactory(module);
    }

    @Override
    public CrewManager get() {
        return Preconditions.checkNotNullFromProvides(module.provideCrewManager());
    }
}
