package modules;

import dagger.internal.Preconditions;
import javax.inject.Provider;
import language.LanguageManager;

public final class LanguageManagerFactory implements Provider<LanguageManager> {
    private final LanguageModule module;

    private LanguageManagerFactory(LanguageModule module) {
        this.module = module;
    }

    public static LanguageManagerFactory create(LanguageModule module) {
        return new LanguageManagerFactory(module);
    }

    @Override
    public LanguageManager get() {
        return Preconditions.checkNotNullFromProvides(module.provideLanguageManager());
    }
}
