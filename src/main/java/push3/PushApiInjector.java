package push3;

import va.a0_2;

public final class PushApiInjector {

    /**
     * Replaces the injected client builder; it affects only services created afterwards by this
     * provider.
     */
    public static void setClient(final PushApiProvider providerToInject, final a0_2.a_2 client) {
        providerToInject.client = client;
    }

}
