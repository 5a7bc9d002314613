/*
 * Contract for the news list screen: showing regular and discount news for a tab, a loading state,
 * a delete dialog and a read confirmation, plus the top bar, tab selection, a button's enabled
 * state and a timer. User actions come back through the Kotlin function types passed in.
 */
package app.news;

import app.ui.base.Callback;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import ru.zenrenix.taxophone.provider.news_provider.models.NewsItem;
import ru.zenrenix.taxophone.ui.news.NewsListWrapperView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public interface NewsListView {
	/**
	 * Both news lists arrive together with the tab, and itemClick is called with an Integer.
	 */
	void showNews(final List<? extends NewsItem> news,
	              List<? extends NewsItem> discountNews,
	              final NewsListWrapperView.NewsItemListener newsItemListener,
	              final Function1<? super Integer, Unit> itemClick,
	              final NewsTab tab);

	void showListLoading();

	void showDialog(boolean isCommentVisible,
	                final Function0<Unit> onDeleteClick);

	void showConfirmation(final Function0<Unit> onReadConfirmed);

	boolean isNewsRefreshing();

	void setSelectedTab(int tabIndex);

	void setupTopBar(TopBarView topBarView,
	                 Callback onBackClick,
	                 String title,
	                 boolean hasCheckList);

	boolean isListEmpty();

	void setButtonEnabled(boolean discountEnabled);

	void setTimer(boolean needReset,
	              long startTime);
}
