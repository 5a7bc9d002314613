/*
 * Gives a PrivacyPolicyActivityInjector that holds one SessionModule. On each inject it passes the
 * module's presenter and then its view to PrivacyPolicyBinder for the given activity. The module
 * must be set on the builder before build.
 */
package app.di;

import dagger.internal.Preconditions;

import app.di2.SessionModule;
import app.privacy.ui.PrivacyPolicyBinder;

import ru.zenrenix.taxophone.ui.privacy_policy.PrivacyPolicyActivity;

/**
 * Builds the injector of the privacy policy screen around one SessionModule.
 */
public final class DaggerPrivacyPolicyComponent {
  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private SessionModule sessionModule;

    private Builder() {
    }

    public Builder sessionModule(SessionModule sessionModule) {
      // Null is rejected here with NullPointerException.
      this.sessionModule = Preconditions.checkNotNull(sessionModule);
      return this;
    }

    public PrivacyPolicyActivityInjector build() {
      // Throws IllegalStateException if sessionModule was never called.
      Preconditions.checkBuilderRequirement(sessionModule, SessionModule.class);
      return new Injector(sessionModule);
    }
  }

  private static final class Injector implements PrivacyPolicyActivityInjector {
    private final SessionModule module;

    private Injector(SessionModule module) {
      this.module = module;
    }

    @Override
    public void inject(PrivacyPolicyActivity instance) {
      // The results go to the binder as returned, with no checkNotNullFromProvides step as in the
      // sharing injector.
      PrivacyPolicyBinder.setPresenter(instance, module.createPresenter());
      PrivacyPolicyBinder.setView(instance, module.createView());
    }
  }
}
