package app.di;

import dagger.internal.Preconditions;

import modules.SettingsModule;

import ru.zenrenix.taxophone.ui.settings.SettingsActivity;

/**
 * Builds the injector of the settings screen around one SettingsModule.
 */
public final class SettingsActivityInjectorFactory {
  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private SettingsModule module;

    private Builder() {
    }

    public Builder module(SettingsModule module) {
      this.module = Preconditions.checkNotNull(module);
      return this;
    }

    public SettingsActivityInjector build() {
      Preconditions.checkBuilderRequirement(module, SettingsModule.class);
      return new Injector(module);
    }
  }

  private static final class Injector implements SettingsActivityInjector {
    private final SettingsModule module;

    private Injector(SettingsModule module) {
      this.module = module;
    }

    /**
     * The presenter is set before the view; both are made anew on each inject.
     */
    @Override
    public void inject(SettingsActivity instance) {
      instance.presenter = Preconditions.checkNotNullFromProvides(module.createPresenter());
      instance.view = Preconditions.checkNotNullFromProvides(module.createView());
    }
  }
}
