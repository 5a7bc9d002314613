/*
 * Contract for filling an NcData instance's fields after its construction.
 */
package app.di;

import nc.NcData;

public interface NcDataInjector {
  void inject(NcData instance);
}
