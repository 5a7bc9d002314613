/*
 * Contract for filling a PushApiProvider's fields after it is constructed.
 */
package app.di;

import push3.PushApiProvider;

public interface JcDataInjector {
  void inject(PushApiProvider instance);
}
