/*
 * Activates Yandex Metrica with the key from a string resource and then sets LocationStore's flag,
 * which AppEvents checks before sending anything. setUserAttribute passes city and VTM to the same
 * store.
 */
package analytics2;

import android.app.Application;

import com.yandex.metrica.ValidationException;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

import app.location.LocationStore;
import app.rx.schedulers.DebugLogger;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

public class MetricaSetup {
    public static void activateMetrica() {
        try {
            // Runs first, and setFlag(true) is reached only after activate succeeds, so an empty
            // key or a ValidationException leaves the flag as this clear left it.
            LocationStore.getInstance().clearInstance();
            String apiKey = TaxophoneApplication.instance().getString(R.string.yandex_metrika_api_key);
            if (!apiKey.isEmpty()) {
                YandexMetricaConfig configuration = YandexMetricaConfig
                        .newConfigBuilder(apiKey)
                        .withLocationTracking(false)
                        .withLogs()
                        .build();
                YandexMetrica.activate(TaxophoneApplication.instance(), configuration);
                // The cast is needed because enableActivityAutoTracking takes an Application.
                YandexMetrica.enableActivityAutoTracking((Application) TaxophoneApplication.instance());
                LocationStore.getInstance().setFlag(true);
            }
        } catch (ValidationException e) {
            DebugLogger.getInstance().logException(e);
        }
    }

    public static void setUserAttribute(String tenantCity, String vtm) {
        LocationStore.getInstance().setCityAndVtm(tenantCity, vtm);
    }
}
