package modules;

import app.history.HistoryRepository;

/**
 * Supplies the application's HistoryRepository to the component.
 */
public final class HistoryRepositoryModule {
    public HistoryRepository provideHistoryRepository() {
        return HistoryRepository.getInstance();
    }
}
