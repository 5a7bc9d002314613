package modules;

import dagger.internal.Preconditions;
import javax.inject.Provider;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;

public final class SavedAddressesFactory implements Provider<SavedAddressesProvider> {
    private final SavedAddressesModule module;

    private SavedAddressesFactory(SavedAddressesModule module) {
        this.module = module;
    }

    public static SavedAddressesFactory create(SavedAddressesModule module) {
        return new SavedAddressesFactory(module);
    }

    @Override
    public SavedAddressesProvider get() {
        return Preconditions.checkNotNullFromProvides(module.provideSavedAddressesProvider());
    }
}
