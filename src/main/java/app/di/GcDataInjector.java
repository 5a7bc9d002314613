/*
 * Contract for filling a GcData instance's fields after its construction.
 */
package app.di;

import gc.GcData;

public interface GcDataInjector {
  void inject(GcData instance);
}
