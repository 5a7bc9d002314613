/*
 * Adapts CompanyInfoModule to a javax.inject Provider of CompanyInfo. The module is fixed at
 * create, and each get calls provideCompanyInfo anew. A null result throws NullPointerException.
 */
package app.di2;

import app.order.repository.CompanyInfo;
import dagger.internal.Preconditions;
import javax.inject.Provider;
import modules.CompanyInfoModule;

public final class ChatFactory implements Provider<CompanyInfo> {
    private final CompanyInfoModule module;

    private ChatFactory(CompanyInfoModule module) {
        this.module = module;
    }

    public static ChatFactory create(CompanyInfoModule module) {
        return new ChatFactory(module);
    }

    @Override
    public CompanyInfo get() {
        return Preconditions.checkNotNullFromProvides(module.provideCompanyInfo());
    }
}
