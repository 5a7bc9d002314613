/*
 * Counts outstanding billing requests for one BillingClient and ends its connection through a
 * Handler post, either when no request remains or when released.
 */
package app.billing;

import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;

import java.util.HashSet;
import java.util.Set;

class BillingHandler {
    private final BillingClient client;

    private final Set<Object> pendingTasks;

    private final Handler handler;

    /**
     * Posts to the main looper unless a handler is supplied.
     */
    BillingHandler(BillingClient client) {
        this(client, new Handler(Looper.getMainLooper()));
    }

    BillingHandler(BillingClient client, Handler handler) {
        this.client = client;
        pendingTasks = new HashSet<>();
        this.handler = handler;
    }

    void add(Object task) {
        pendingTasks.add(task);
    }

    /**
     * The connection is ended on the handler's looper once the last pending task is removed.
     */
    void remove(Object task) {
        pendingTasks.remove(task);
        if (pendingTasks.isEmpty()) {
            handler.post(client::endConnection);
        }
    }

    /**
     * Drops all pending tasks and ends the connection at once; the startup listener calls this on
     * a failed setup or a disconnect.
     */
    void release() {
        pendingTasks.clear();
        handler.post(client::endConnection);
    }
}
