package cities;

import java.util.List;

import app.events.VirtualServiceManager;
import city.City;
import io.reactivex.Flowable;

/**
 * Gives the cities of the selected service, read from the loaded group info.
 */
public class CitiesProvider {
    private static CitiesProvider instance;

    public static synchronized CitiesProvider getInstance() {
        if (instance == null) {
            instance = new CitiesProvider();
        }
        return instance;
    }

    public Flowable<List<City>> observeCities() {
        return Flowable.fromCallable(() -> VirtualServiceManager.getInstance().getSelectedAddresses(false));
    }
}
