/*
 * Contract for filling a PrivacyPolicyActivity's fields after it is constructed.
 */
package app.di;

import ru.zenrenix.taxophone.ui.privacy_policy.PrivacyPolicyActivity;

public interface PrivacyPolicyActivityInjector {
  void inject(PrivacyPolicyActivity instance);
}
