/*
 * Builds a Retrofit push API service. The constructor fills the client builder from a dependency
 * graph configured with PushApiConfig, PushApiInjector may replace it afterwards, and
 * createService uses whatever builder is set at that moment, returning null if there is none.
 */
package push3;

import android.content.Context;

import javax.inject.Inject;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.push.PushApiService;

import okhttp3.OkHttpClient;

import app.di.DependencyGraph;

import app.di2.OkHttpBuilderHolder;

public class PushApiProvider {

    @Inject
    OkHttpClient.Builder client;

    public PushApiProvider() {
        injectClient();
    }

    private String buildBaseUrl() {
        Context context = TaxophoneApplication.instance();
        // With resource values A, P and V the result is "A:P/api/V/"; Retrofit requires a base URL
        // to end with that trailing slash.
        return String.format("%1$s:%2$s/api/%3$s/",
                context.getString(R.string.push_address),
                context.getString(R.string.push_port),
                context.getString(R.string.push_api_version));
    }

    private void injectClient() {
        DependencyGraph.builder()
                .okHttpBuilderHolder(new OkHttpBuilderHolder(new PushApiConfig()))
                .build()
                .inject(this);
    }

    public PushApiService createService() {

        // Each call builds a fresh OkHttpClient and Retrofit instance from the shared builder.
        if (client != null) {
            return new Retrofit.Builder()
                    .client(client.build())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(buildBaseUrl())
                    .build().create(PushApiService.class);
        } else {
            return null;
        }
    }
}
