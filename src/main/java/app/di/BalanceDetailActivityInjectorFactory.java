/*
 * Creates a BalanceDetailActivityInjector that fills two view fields of a BalanceDetailActivity
 * from one BalanceDetailModule. The Builder takes the module, build checks that it is present, and
 * the Injector keeps it. Each inject call passes the module to PlaceFactory and AccountFactory and
 * stores their results through BalanceDetailActivityBinder.
 */
package app.di;

import dagger.internal.Preconditions;

import app.accounthistory.BalanceDetailActivityBinder;
import ru.zenrenix.taxophone.ui.balance_detail.BalanceDetailActivity;
import app.di2.AccountFactory;
import app.di2.BalanceDetailModule;
import app.di2.PlaceFactory;

public final class BalanceDetailActivityInjectorFactory {
  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private BalanceDetailModule module;

    private Builder() {
    }

    public Builder setModule(BalanceDetailModule module) {
      this.module = Preconditions.checkNotNull(module);
      return this;
    }

    /**
     * Alias of setModule with the same null check. Either name may be used, and a later call
     * replaces the earlier module.
     */
    public Builder balanceDetailModule(BalanceDetailModule module) {
      return setModule(module);
    }

    public BalanceDetailActivityInjector build() {
      Preconditions.checkBuilderRequirement(module, BalanceDetailModule.class);
      return new Injector(module);
    }
  }

  private static final class Injector implements BalanceDetailActivityInjector {
    private final Injector self = this;

    private final BalanceDetailModule component;

    private Injector(BalanceDetailModule component) {
      this.component = component;

    }

    private BalanceDetailActivity injectActivity(BalanceDetailActivity instance) {
      // PlaceFactory supplies the view and AccountFactory the history view, in that order.
      BalanceDetailActivityBinder.setView(instance, PlaceFactory.provide(component));
      BalanceDetailActivityBinder.setHistoryView(instance, AccountFactory.provide(component));
      return instance;
    }

    @Override
    public void inject(BalanceDetailActivity instance) {
      injectActivity(instance);
    }

  }
}
