/*
 * Builds a MediaViewerActivityInjector from one MediaViewerModule. A caller goes through
 * builder(), setModule, then build. The resulting Injector stores the module, and on each inject
 * call it writes DispatcherFactory's value as the MediaViewerActivity's presenter and
 * NotifierFactory's value as its view, both through MediaViewerActivityBinder.
 */
package app.di;

import dagger.internal.Preconditions;

import ui.MediaViewerActivityBinder;
import ru.zenrenix.taxophone.ui.media_viewer.MediaViewerActivity;
import app.di2.DispatcherFactory;
import app.di2.MediaViewerModule;
import app.di2.NotifierFactory;

public final class MediaViewerActivityInjectorFactory {
  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private MediaViewerModule module;

    private Builder() {
    }

    public MediaViewerActivityInjector build() {
      // Fails with IllegalStateException when setModule was skipped.
      Preconditions.checkBuilderRequirement(module, MediaViewerModule.class);
      return new Injector(module);
    }

    public Builder setModule(MediaViewerModule module) {
      // A null module throws NullPointerException right away, and a second call overwrites the
      // first.
      this.module = Preconditions.checkNotNull(module);
      return this;
    }
  }

  private static final class Injector implements MediaViewerActivityInjector {
    private final Injector self = this;

    private final MediaViewerModule component;

    private Injector(MediaViewerModule component) {
      this.component = component;

    }

    private MediaViewerActivity injectActivity(MediaViewerActivity instance) {
      MediaViewerActivityBinder.setPresenter(instance, DispatcherFactory.provide(component));
      MediaViewerActivityBinder.setView(instance, NotifierFactory.provide(component));
      return instance;
    }

    @Override
    public void inject(MediaViewerActivity instance) {
      injectActivity(instance);
    }

  }
}
