package app.di2;

import dagger.internal.Preconditions;

import feedbacks.FeedbacksPresenter;

/**
 * Gives the presenter that FeedbacksModule creates; never null.
 */
public final class ReceiptFactory {
  private ReceiptFactory() {
  }

  public static FeedbacksPresenter provide(FeedbacksModule module) {
    return Preconditions.checkNotNullFromProvides(module.createPresenter());
  }
}
