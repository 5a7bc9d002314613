package app.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.yandex.metrica.impl.ob.i_2;
import com.yandex.metrica.impl.ob.j_2;

import java.util.concurrent.Executor;

/**
 * Holds what the connection outcome needs. BillingProvider passes its task executor as uiExecutor
 * and itself as dependencies, and holder wraps this same client.
 */
class BillingStartupListener implements BillingClientStateListener {
    private final i_2 config;

    private final Executor ioExecutor;

    private final Executor uiExecutor;

    private final BillingClient client;

    private final j_2 dependencies;

    private final BillingHandler holder;

    BillingStartupListener(i_2 config,
                           Executor ioExecutor,
                           Executor uiExecutor,
                           BillingClient client,
                           j_2 dependencies,
                           BillingHandler holder) {
        this.config = config;
        this.ioExecutor = ioExecutor;
        this.uiExecutor = uiExecutor;
        this.client = client;
        this.dependencies = dependencies;
        this.holder = holder;
    }
}
