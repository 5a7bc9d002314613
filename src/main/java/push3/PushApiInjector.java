/*
 * Overwrites a provider's package-private client builder directly, bypassing the dependency graph.
 */
package push3;

import okhttp3.OkHttpClient;

public final class PushApiInjector {

    public static void setClient(final PushApiProvider providerToInject, final OkHttpClient.Builder client) {
        providerToInject.client = client;
    }

}
