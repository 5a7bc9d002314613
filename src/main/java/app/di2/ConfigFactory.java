package app.di2;

import dagger.internal.Preconditions;

import okhttp3.OkHttpClient;

/**
 * Gives the client builder that ConfigModule creates; never null.
 */
public final class ConfigFactory {
  private ConfigFactory() {
  }

  public static OkHttpClient.Builder provide(ConfigModule module) {
    return Preconditions.checkNotNullFromProvides(module.createClientBuilder());
  }
}
