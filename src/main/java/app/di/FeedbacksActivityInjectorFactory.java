/*
 * Creates a FeedbacksActivityInjector that fills a FeedbacksActivity from one FeedbacksModule.
 * After builder(), setModule and build, the Injector holds the module. Each inject call passes it
 * to ReceiptFactory for the presenter and to InvoiceFactory for the view, then writes both through
 * FeedbacksActivityFieldSetter.
 */
package app.di;

import dagger.internal.Preconditions;

import oi.FeedbacksActivityFieldSetter;
import ru.zenrenix.taxophone.ui.feedbacks.FeedbacksActivity;
import app.di2.FeedbacksModule;
import app.di2.InvoiceFactory;
import app.di2.ReceiptFactory;

public final class FeedbacksActivityInjectorFactory {
  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private FeedbacksModule module;

    private Builder() {
    }

    public FeedbacksActivityInjector build() {
      // Stops with IllegalStateException if setModule was skipped.
      Preconditions.checkBuilderRequirement(module, FeedbacksModule.class);
      return new Injector(module);
    }

    public Builder setModule(FeedbacksModule module) {
      // Null is refused immediately with NullPointerException.
      this.module = Preconditions.checkNotNull(module);
      return this;
    }
  }

  private static final class Injector implements FeedbacksActivityInjector {
    private final Injector self = this;

    private final FeedbacksModule component;

    private Injector(FeedbacksModule component) {
      this.component = component;

    }

    private FeedbacksActivity injectActivity(FeedbacksActivity instance) {
      // Both factories run again on each inject call.
      FeedbacksActivityFieldSetter.setPresenter(instance, ReceiptFactory.provide(component));
      FeedbacksActivityFieldSetter.setView(instance, InvoiceFactory.provide(component));
      return instance;
    }

    @Override
    public void inject(FeedbacksActivity instance) {
      injectActivity(instance);
    }

  }
}
