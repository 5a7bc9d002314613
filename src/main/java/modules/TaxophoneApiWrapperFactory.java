package modules;

import dagger.internal.Preconditions;
import javax.inject.Provider;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiService;
import app.di2.TaxophoneApiWrapper;

public final class TaxophoneApiWrapperFactory implements Provider<TaxophoneApiService> {
    private final TaxophoneApiWrapper module;

    private TaxophoneApiWrapperFactory(TaxophoneApiWrapper module) {
        this.module = module;
    }

    public static TaxophoneApiWrapperFactory create(TaxophoneApiWrapper module) {
        return new TaxophoneApiWrapperFactory(module);
    }

    @Override
    public TaxophoneApiService get() {
        return Preconditions.checkNotNullFromProvides(module.getService());
    }
}
