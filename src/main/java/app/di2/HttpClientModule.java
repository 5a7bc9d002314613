package app.di2;

import geoservice.GeocoderHttpClientFactory;

import okhttp3.OkHttpClient;

/**
 * Supplies the OkHttp client builder of the geocoding service from its config.
 */
public final class HttpClientModule {
    private final GeocoderHttpClientFactory factory;

    public HttpClientModule(GeocoderHttpClientFactory factory) {
        this.factory = factory;
    }

    public OkHttpClient.Builder createHttpClientBuilder() {
        return factory.createHttpClientBuilder();
    }
}
