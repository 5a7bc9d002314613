/*
 * Gives a SharingActivityComponent whose inject asks one ActivityModule2 for a presenter and a
 * view and passes each to a SharingActivityInjector setter. The builder needs the module before
 * build, and the built Injector keeps only that module.
 */
package app.di;

import dagger.internal.Preconditions;

import app.di2.ActivityModule2;
import app.sharing.SharingActivityInjector;

import ru.zenrenix.taxophone.ui.sharing.SharingActivity;

/**
 * Builds the injector of the sharing screen around one ActivityModule2.
 */
public final class ComponentProvider {
  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private ActivityModule2 activityModule2;

    private Builder() {
    }

    public Builder activityModule2(ActivityModule2 activityModule2) {
      // A null module fails here at once with NullPointerException instead of later at build.
      this.activityModule2 = Preconditions.checkNotNull(activityModule2);
      return this;
    }

    public SharingActivityComponent build() {
      // Throws IllegalStateException if activityModule2 was never called.
      Preconditions.checkBuilderRequirement(activityModule2, ActivityModule2.class);
      return new Injector(activityModule2);
    }
  }

  private static final class Injector implements SharingActivityComponent {
    private final ActivityModule2 module;

    private Injector(ActivityModule2 module) {
      this.module = module;
    }

    /**
     * The presenter is set before the view; both are made anew on each inject.
     */
    @Override
    public void inject(SharingActivity instance) {
      // If createPresenter returns null, NullPointerException is thrown and setView is never
      // reached.
      SharingActivityInjector.setPresenter(instance, Preconditions.checkNotNullFromProvides(module.createPresenter()));
      SharingActivityInjector.setView(instance, Preconditions.checkNotNullFromProvides(module.createView()));
    }
  }
}
