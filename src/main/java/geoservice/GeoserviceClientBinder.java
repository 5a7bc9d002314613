/*
 * Stores the given OkHttp builder in a provider's package-private field, without checks.
 */
package geoservice;

import okhttp3.OkHttpClient;

public final class GeoserviceClientBinder {

    public static void bindHttpClient(GeoserviceProvider instance, OkHttpClient.Builder httpClientBuilder) {
        instance.httpClientBuilder = httpClientBuilder;
    }
}
