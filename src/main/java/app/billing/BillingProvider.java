/*
 * Holds the executors and helper objects passed in and, once a configuration has been supplied,
 * starts a billing client connection whose startup listener reads purchase history. The setter
 * must run before b(), because b() does nothing while the configuration is null. Each b() call
 * builds a new BillingClient with its own BillingHandler, so calls never share a connection.
 */
package app.billing;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.yandex.metrica.impl.ob.i_2;
import com.yandex.metrica.impl.ob.j_2;
import com.yandex.metrica.impl.ob.k_2;
import com.yandex.metrica.impl.ob.l_2;
import com.yandex.metrica.impl.ob.m_2;
import com.yandex.metrica.impl.ob.o_2;

import tasks.Task;

import java.util.concurrent.Executor;

public class BillingProvider implements k_2, j_2 {

    private final Context context;

    private final Executor ioExecutor;

    private final Executor taskExecutor;

    private final l_2 logger;

    private final o_2 cache;

    private final m_2 storage;

    private i_2 config;

    public BillingProvider(Context context,
                           Executor ioExecutor,
                           Executor taskExecutor,
                           l_2 logger,
                           o_2 cache,
                           m_2 storage) {
        this.context = context;
        this.ioExecutor = ioExecutor;
        this.taskExecutor = taskExecutor;
        this.logger = logger;
        this.cache = cache;
        this.storage = storage;
    }

    @Override
    public Executor a() {
        return ioExecutor;
    }

    @Override
    public synchronized void a(i_2 config) {
        this.config = config;
    }

    @Override
    public void b() throws Throwable {
        // Read once into a local, so the task below uses the value present at call time even if
        // the setter runs again meanwhile.
        final i_2 config = this.config;
        if (config != null) {
            taskExecutor.execute(new Task() {
                @Override
                public void runTask() {
                    // The client is built and connected on the task executor; purchase updates go
                    // to a listener that ignores them.
                    BillingClient client = BillingClient.newBuilder(context)
                            .setListener(new NoopPurchasesListener())
                            .enablePendingPurchases()
                            .build();
                    // This provider is passed as the listener's dependencies, and the task
                    // executor is passed as its UI executor.
                    client.startConnection(new BillingStartupListener(
                            config,
                            ioExecutor,
                            taskExecutor,
                            client,
                            BillingProvider.this,
                            new BillingHandler(client)
                    ));
                }
            });
        }
    }

    @Override
    public Executor c() {
        return taskExecutor;
    }

    @Override
    public m_2 d() {
        return storage;
    }

    @Override
    public l_2 e() {
        return logger;
    }

    @Override
    public o_2 f() {
        return cache;
    }
}
