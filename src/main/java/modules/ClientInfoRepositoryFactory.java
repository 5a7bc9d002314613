package modules;

import clientinfo.ClientInfoRepository;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ClientInfoRepositoryFactory implements Provider<ClientInfoRepository> {
    private final ClientInfoRepositoryModule module;

    private ClientInfoRepositoryFactory(ClientInfoRepositoryModule module) {
        this.module = module;
    }

    public static ClientInfoRepositoryFactory create(ClientInfoRepositoryModule module) {
        return new ClientInfoRepositoryFactory(module);
    }

    @Override
    public ClientInfoRepository get() {
        return Preconditions.checkNotNullFromProvides(module.provideClientInfoRepository());
    }
}
