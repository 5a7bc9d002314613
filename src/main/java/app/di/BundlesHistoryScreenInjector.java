package app.di;

import ru.zenrenix.taxophone.ui.bundles_history.BundlesHistoryActivity;

/**
 * Contract for filling a BundlesHistoryActivity's dependencies after it is constructed.
 */
public interface BundlesHistoryScreenInjector {
  void inject(BundlesHistoryActivity instance);
}
