package app.di2;

import allalin.AllaLinClientBuilderFactory;

import okhttp3.OkHttpClient;

/**
 * Supplies the OkHttp client builder of the 2GIS search service from its config.
 */
public final class ConfigModule {
    private final AllaLinClientBuilderFactory factory;

    public ConfigModule(AllaLinClientBuilderFactory factory) {
        this.factory = factory;
    }

    public OkHttpClient.Builder createClientBuilder() {
        return factory.createClientBuilder();
    }
}
