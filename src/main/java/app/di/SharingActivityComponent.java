package app.di;

import ru.zenrenix.taxophone.ui.sharing.SharingActivity;

/**
 * Contract for filling a SharingActivity's dependencies after it is constructed.
 */
public interface SharingActivityComponent {
  void inject(SharingActivity instance);
}
