package app.di2;

import dagger.internal.Preconditions;

import okhttp3.OkHttpClient;

/**
 * Gives the client builder that HttpClientModule creates; never null.
 */
public final class HttpClientFactory {
  private HttpClientFactory() {
  }

  public static OkHttpClient.Builder provide(HttpClientModule module) {
    return Preconditions.checkNotNullFromProvides(module.createHttpClientBuilder());
  }
}
