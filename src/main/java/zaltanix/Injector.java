/*
 * Builds the Dagger AppComponent once, in the constructor, from a fixed set of module instances,
 * and hands the same component out through five getters that all behave alike. Two taxi API
 * services are built before the component. Both share the header and request-id interceptors and
 * differ only in the interceptor that sets each request's address. Resource strings supply the
 * payment gate and Yandex API base URLs, and the push service is created right away through
 * PushApiProvider.
 */
package zaltanix;

import android.content.Context;

import app.context.ContextHolder;
import app.di.AppComponent;
import app.di.DaggerAppComponent;
import app.di2.AllaLinModule;
import app.di2.DataSetModule;
import app.di2.MapModule;
import app.di2.NetworkModule;
import app.di2.PaymentModule;
import app.di2.PushApiServiceHolder;
import app.di2.SettingsModule;
import app.di2.StorageModule;
import app.di2.TMGeoserviceModule;
import app.di2.TaxophoneApiHolder;
import app.di2.TaxophoneApiWrapper;
import app.di2.YandexModule;
import modules.AuthManagerModule;
import modules.ClientInfoRepositoryModule;
import modules.CompanyInfoModule;
import modules.CrewManagerModule;
import modules.HistoryRepositoryModule;
import modules.ImageContentModule;
import modules.LanguageModule;
import modules.MapServiceModule;
import modules.OrderHistoryModule;
import modules.OrderListModule;
import modules.OrderManagerModule;
import modules.PaymentManagerModule;
import modules.PromoModule;
import modules.PushNotificationModule;
import modules.RequirementsModule;
import modules.RouteManagerModule;
import modules.RxRepositoryModule;
import modules.SavedAddressesModule;
import modules.TimeModule;
import modules.VirtualServiceModule;
import modules.WebContentModule;
import net.quameren.ApiHeadersInterceptor;
import net.quameren.RequestIdInterceptor;
import net.quameren.RoutingServerAddressInterceptor;
import net.quameren.ServiceAddressInterceptor;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import push3.PushApiProvider;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiService;

/**
 * Builds the application's component once; screens and managers inject themselves through it.
 */
public class Injector {
    /**
     * Final and set once, so every getter returns the same graph for the Injector's lifetime.
     */
    private final AppComponent component;

    /**
     * context is wrapped in ContextHolder for the graph and read here for the two URL strings; a
     * second Injector would build a second, separate component with its own API services.
     */
    public Injector(Context context) {
        // Each module is a new instance passed explicitly; a generated Dagger builder fails in
        // build() when a module it cannot create itself is left out. The wrapper gets the service
        // addressed through ServiceAddressInterceptor, and the holder gets the one addressed
        // through RoutingServerAddressInterceptor.
        component = DaggerAppComponent.builder()
                .contextHolder(new ContextHolder(context))
                .virtualServiceModule(new VirtualServiceModule())
                .companyInfoModule(new CompanyInfoModule())
                .languageModule(new LanguageModule())
                .networkModule(new NetworkModule())
                .authManagerModule(new AuthManagerModule())
                .clientInfoRepositoryModule(new ClientInfoRepositoryModule())
                .pushNotificationModule(new PushNotificationModule())
                .webContentModule(new WebContentModule())
                .storageModule(new StorageModule())
                .historyRepositoryModule(new HistoryRepositoryModule())
                .dataSetModule(new DataSetModule())
                .promoModule(new PromoModule())
                .mapModule(new MapModule())
                .paymentManagerModule(new PaymentManagerModule())
                .orderManagerModule(new OrderManagerModule())
                .taxophoneApiWrapper(new TaxophoneApiWrapper(createApiService(new ServiceAddressInterceptor())))
                .taxophoneApiHolder(new TaxophoneApiHolder(createApiService(new RoutingServerAddressInterceptor())))
                .imageContentModule(new ImageContentModule())
                .settingsModule(new SettingsModule())
                .crewManagerModule(new CrewManagerModule())
                .timeModule(new TimeModule())
                .requirementsModule(new RequirementsModule())
                .savedAddressesModule(new SavedAddressesModule())
                .mapServiceModule(new MapServiceModule())
                .tMGeoserviceModule(new TMGeoserviceModule())
                .paymentModule(new PaymentModule(context.getString(R.string.payment_gate_url)))
                .pushApiServiceHolder(new PushApiServiceHolder(new PushApiProvider().createService()))
                .yandexModule(new YandexModule(context.getString(R.string.yandex_api_url)))
                .allaLinModule(new AllaLinModule())
                .orderHistoryModule(new OrderHistoryModule())
                .orderListModule(new OrderListModule())
                .rxRepositoryModule(new RxRepositoryModule())
                .routeManagerModule(new RouteManagerModule())
                .build();
    }

    /**
     * The taxi server's API; addressInterceptor puts the server's host and port into each request.
     */
    private static TaxophoneApiService createApiService(Interceptor addressInterceptor) {
        // OkHttp runs application interceptors in the order they are added, so the address is set
        // first, and ApiHeadersInterceptor and RequestIdInterceptor then see the rewritten
        // request.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(addressInterceptor)
                .addInterceptor(new ApiHeadersInterceptor())
                .addInterceptor(new RequestIdInterceptor())
                .build();
        // Retrofit needs a base URL at build time; both services take it from a new
        // ServiceAddressInterceptor, and the interceptor added to the client then sets each
        // request's host and port.
        return new Retrofit.Builder()
                .baseUrl(new ServiceAddressInterceptor().getBaseUrl())
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(TaxophoneApiService.class);
    }

    /**
     * All five getters return the same component, so callers may use any of them.
     */
    public AppComponent getComponent() {
        return component;
    }

    public AppComponent component() {
        return component;
    }

    public AppComponent appComponent() {
        return component;
    }

    public AppComponent getAppComponent() {
        return component;
    }

    public AppComponent getPresenterComponent() {
        return component;
    }
}
