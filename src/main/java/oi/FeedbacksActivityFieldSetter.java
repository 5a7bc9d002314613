package oi;

import feedbacks.FeedbacksContract;
import feedbacks.FeedbacksPresenter;

import ru.zenrenix.taxophone.ui.feedbacks.FeedbacksActivity;

/**
 * Sets the presenter and the view of the feedback screen.
 */
public final class FeedbacksActivityFieldSetter {
    private FeedbacksActivityFieldSetter() {
    }

    public static void setPresenter(FeedbacksActivity activity, FeedbacksPresenter presenter) {
        activity.presenter = presenter;
    }

    public static void setView(FeedbacksActivity activity, FeedbacksContract view) {
        activity.view = view;
    }
}
