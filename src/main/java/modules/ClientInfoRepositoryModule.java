package modules;

import clientinfo.ClientInfoRepository;

/**
 * Supplies the application's ClientInfoRepository to the component.
 */
public final class ClientInfoRepositoryModule {
    public ClientInfoRepository provideClientInfoRepository() {
        return ClientInfoRepository.getInstance();
    }
}
