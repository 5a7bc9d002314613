package favorites;

import java.util.List;

import app.model.HistoryAddress;
import io.reactivex.Flowable;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;

/**
 * Gives the client's favourite addresses from the saved-address store.
 */
public class FavoritesProvider {
    private static FavoritesProvider instance;

    public static synchronized FavoritesProvider getInstance() {
        if (instance == null) {
            instance = new FavoritesProvider();
        }
        return instance;
    }

    public Flowable<List<HistoryAddress>> observeFavorites() {
        return SavedAddressesProvider.getInstance().loadFavourites().toFlowable();
    }
}
