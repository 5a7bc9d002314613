package app.context;

import android.content.Context;

import w9.a_2;

public final class ContextFactory implements a_2 {
    private final ContextHolder module;

    public ContextFactory(ContextHolder module) {
        this.module = module;
    }

    public static ContextFactory create(ContextHolder module) {
        return new ContextFactory(module);
    }

    /**
     * This is static so the context can be obtained without an instance; get() asks the holder
     * each time and caches nothing.
     */
    public static Context provideContext(ContextHolder module) {
        return k8.b_2.c(module.getContext());
    }

    @Override
    public Context get() {
        return provideContext(module);
    }
}
