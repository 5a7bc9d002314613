package modules;

import dagger.internal.Preconditions;
import javax.inject.Provider;
import rxrepository.RxRepository;

public final class RxRepositoryFactory implements Provider<RxRepository> {
    private final RxRepositoryModule module;

    private RxRepositoryFactory(RxRepositoryModule module) {
        this.module = module;
    }

    public static RxRepositoryFactory create(RxRepositoryModule module) {
        return new RxRepositoryFactory(module);
    }

    @Override
    public RxRepository get() {
        return Preconditions.checkNotNullFromProvides(module.provideRxRepository());
    }
}
