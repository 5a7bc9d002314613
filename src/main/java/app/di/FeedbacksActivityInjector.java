/*
 * Contract for filling a FeedbacksActivity's fields after it is constructed.
 */
package app.di;

import ru.zenrenix.taxophone.ui.feedbacks.FeedbacksActivity;

public interface FeedbacksActivityInjector {
  void inject(FeedbacksActivity instance);
}
