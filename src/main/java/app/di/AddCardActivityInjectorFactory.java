/*
 * Creates an AddCardActivityInjector that fills an AddCardActivity's presenter and view from a
 * single AddCardComponentModule. The module enters through addCardComponentModule on the Builder,
 * and build checks that it was supplied. The private Injector then reuses it for every inject
 * call, passing it to AddCardPresenterProvider and AddCardViewProvider and writing the results
 * through AddCardActivityFieldSetter.
 */
package app.di;

import dagger.internal.Preconditions;

import addcard.AddCardActivityFieldSetter;
import ru.zenrenix.taxophone.ui.add_card.AddCardActivity;
import app.di2.AddCardComponentModule;
import app.di2.AddCardPresenterProvider;
import app.di2.AddCardViewProvider;

public final class AddCardActivityInjectorFactory {
  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private AddCardComponentModule module;

    private Builder() {
    }

    public Builder addCardComponentModule(AddCardComponentModule module) {
      this.module = Preconditions.checkNotNull(module);
      return this;
    }

    public AddCardActivityInjector build() {
      // Throws IllegalStateException when addCardComponentModule was skipped, because the Injector
      // has no other way to get its module.
      Preconditions.checkBuilderRequirement(module, AddCardComponentModule.class);
      return new Injector(module);
    }
  }

  private static final class Injector implements AddCardActivityInjector {
    private final Injector self = this;

    private final AddCardComponentModule component;

    private Injector(AddCardComponentModule component) {
      this.component = component;

    }

    private AddCardActivity injectActivity(AddCardActivity instance) {
      AddCardActivityFieldSetter.setPresenter(instance, AddCardPresenterProvider.provide(component));
      AddCardActivityFieldSetter.setView(instance, AddCardViewProvider.provide(component));
      return instance;
    }

    @Override
    public void inject(AddCardActivity instance) {
      injectActivity(instance);
    }

  }
}
