package feedbacks;

import app.analytics.Analytics;

/**
 * Feedback screen presenter: shows the company's contact links and opens the one tapped.
 */
public interface FeedbacksPresenter {
    void attachView(FeedbacksContract view);

    void init();

    void onViewReady();

    Analytics router();
}
