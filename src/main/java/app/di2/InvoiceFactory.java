package app.di2;

import dagger.internal.Preconditions;

import feedbacks.FeedbacksContract;

/**
 * Gives the view that FeedbacksModule creates; never null.
 */
public final class InvoiceFactory {
  private InvoiceFactory() {
  }

  public static FeedbacksContract provide(FeedbacksModule module) {
    return Preconditions.checkNotNullFromProvides(module.createView());
  }
}
