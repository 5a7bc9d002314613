/*
 * Static accessors that read and replace the shared default Executor held in DefaultExecutorKt,
 * forwarding each call unchanged.
 */
package ru.alneria.sdk;

import java.util.concurrent.Executor;

public final class ChannelKt {
    public static final Executor access$getDefaultExecutor$p() {
        return DefaultExecutorKt.getDefaultExecutor();
    }

    public static final void access$setDefaultExecutor$p(Executor executor) {
        DefaultExecutorKt.setDefaultExecutor(executor);
    }
}
