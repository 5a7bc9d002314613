package push3;

import okhttp3.OkHttpClient;

/**
 * Makes the OkHttp client builder that a service's Retrofit instance is built on.
 */
public interface ClientCreator {
    OkHttpClient.Builder createOkHttpClientBuilder();
}
