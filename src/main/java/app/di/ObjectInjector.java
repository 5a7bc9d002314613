package app.di;

import allalin.AllaLinApiProvider;

/**
 * Contract for filling a AllaLinApiProvider's dependencies after it is constructed.
 */
public interface ObjectInjector {
  void inject(AllaLinApiProvider instance);
}
