package modules;

import rxrepository.RxRepository;

/**
 * Supplies the application's RxRepository to the component.
 */
public final class RxRepositoryModule {
    public RxRepository provideRxRepository() {
        return RxRepository.getInstance();
    }
}
