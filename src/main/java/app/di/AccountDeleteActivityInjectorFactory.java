/*
 * Produces an AccountDeleteActivityInjector that sets an AccountDeleteActivity's presenter and
 * view. Setup is a fixed sequence: builder(), then setModule with a non-null AccountDeleteModule,
 * then build. The Injector holds that module for its whole life and passes it to
 * AccountDeletePresenterProvider and AccountDeleteViewProvider on every inject call.
 */
package app.di;

import dagger.internal.Preconditions;

import accountdelete.AccountDeleteInjector;
import ru.zenrenix.taxophone.ui.account_delete.AccountDeleteActivity;
import app.di2.AccountDeleteModule;
import app.di2.AccountDeletePresenterProvider;
import app.di2.AccountDeleteViewProvider;

public final class AccountDeleteActivityInjectorFactory {
  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private AccountDeleteModule module;

    private Builder() {
    }

    public Builder setModule(AccountDeleteModule module) {
      // Null is rejected at once with a NullPointerException rather than at build time.
      this.module = Preconditions.checkNotNull(module);
      return this;
    }

    public AccountDeleteActivityInjector build() {
      Preconditions.checkBuilderRequirement(module, AccountDeleteModule.class);
      return new Injector(module);
    }
  }

  private static final class Injector implements AccountDeleteActivityInjector {
    private final Injector self = this;

    private final AccountDeleteModule component;

    private Injector(AccountDeleteModule component) {
      this.component = component;

    }

    private AccountDeleteActivity injectActivity(AccountDeleteActivity instance) {
      // Presenter is assigned before view, and both providers are called again on each inject.
      AccountDeleteInjector.setPresenter(instance, AccountDeletePresenterProvider.provide(component));
      AccountDeleteInjector.setView(instance, AccountDeleteViewProvider.provide(component));
      return instance;
    }

    @Override
    public void inject(AccountDeleteActivity instance) {
      injectActivity(instance);
    }

  }
}
