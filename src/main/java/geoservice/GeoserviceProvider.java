/*
 * Exposes the geoservice Retrofit API. The constructor runs the injector with an HttpClientModule
 * wrapping GeocoderHttpClientFactory, which is expected to fill httpClientBuilder. Each
 * getApiService call builds a new OkHttp client and Retrofit instance with a Gson converter and
 * the base URL from string resources. It returns null while no builder has been set.
 */
package geoservice;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.tmgeoservice.TMGeoserviceApiService;

import okhttp3.OkHttpClient;

import app.di.ServiceInjectorFactory;

import app.di2.HttpClientModule;

public class GeoserviceProvider {
    OkHttpClient.Builder httpClientBuilder;

    public GeoserviceProvider() {
        injectDependencies();
    }

    private String getGeoserviceUrl() {
        return TaxophoneApplication.instance().getResources().getString(R.string.tm_geoservice_url);
    }

    private void injectDependencies() {
        GeocoderHttpClientFactory clientFactory = new GeocoderHttpClientFactory();
        HttpClientModule configModule = new HttpClientModule(clientFactory);
        ServiceInjectorFactory.builder().httpClientModule(configModule).build().inject(this);
    }

    public TMGeoserviceApiService getApiService() {
        if (httpClientBuilder != null) {
            // Retrofit rejects a base URL that does not end in a slash, so the resource value must
            // end with one.
            Retrofit retrofit = new Retrofit.Builder()
                    .client(httpClientBuilder.build())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(getGeoserviceUrl())
                    .build();
            return retrofit.create(TMGeoserviceApiService.class);
        }
        return null;
    }
}
