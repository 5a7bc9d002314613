/*
 * Gives an OrdersHistoryActivityInjector around one ActivityModule. Each inject makes a new
 * OrdersHistoryPresenter and OrdersHistoryMainView from the module's context and stores them on
 * the activity through OrdersHistoryActivitySetters. The module must be passed to the builder
 * before build.
 */
package app.di;

import dagger.internal.Preconditions;

import app.di2.ActivityModule;
import orders_history.OrdersHistoryActivitySetters;

import ru.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;

/**
 * Builds the injector of the orders history screen around one ActivityModule.
 */
public final class OrdersHistoryActivityInjectorFactory {
  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private ActivityModule activityModule;

    private Builder() {
    }

    public Builder activityModule(ActivityModule activityModule) {
      // A null module fails here with NullPointerException.
      this.activityModule = Preconditions.checkNotNull(activityModule);
      return this;
    }

    public OrdersHistoryActivityInjector build() {
      // Throws IllegalStateException if activityModule was never called.
      Preconditions.checkBuilderRequirement(activityModule, ActivityModule.class);
      return new Injector(activityModule);
    }
  }

  private static final class Injector implements OrdersHistoryActivityInjector {
    private final ActivityModule module;

    private Injector(ActivityModule module) {
      this.module = module;
    }

    @Override
    public void inject(OrdersHistoryActivity instance) {
      // The presenter is set first; a null result from createPresenter throws NullPointerException
      // before any view is created.
      OrdersHistoryActivitySetters.setPresenter(instance, Preconditions.checkNotNullFromProvides(module.createPresenter()));
      // Every call yields a different OrdersHistoryMainView, so injecting the same activity twice
      // replaces the earlier view.
      OrdersHistoryActivitySetters.setView(instance, Preconditions.checkNotNullFromProvides(module.createView()));
    }
  }
}
