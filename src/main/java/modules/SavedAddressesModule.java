package modules;

import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;

/**
 * Supplies the application's SavedAddressesProvider to the component.
 */
public final class SavedAddressesModule {
    public SavedAddressesProvider provideSavedAddressesProvider() {
        return SavedAddressesProvider.getInstance();
    }
}
