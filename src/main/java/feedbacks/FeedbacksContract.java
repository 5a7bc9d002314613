package feedbacks;

import app.ui.base.Callback;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import ru.zenrenix.taxophone.provider.taxi_company_provider.models.ChatsLinks;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * Feedback screen view: the company's contact links, each item reporting its type when tapped.
 */
public interface FeedbacksContract {
    void setupTopBar(TopBarView topBarView, Callback backButtonHandler);

    void showFeedbackLinks(Function1<? super FeedbackType, Unit> feedbackHandler, ChatsLinks feedbackLinks);

    void showMessage(String message);
}
