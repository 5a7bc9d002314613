package app.di;

import geoservice.GeoserviceProvider;

/**
 * Contract for filling a GeoserviceProvider's dependencies after it is constructed.
 */
public interface GeoserviceInjector {
  void inject(GeoserviceProvider instance);
}
