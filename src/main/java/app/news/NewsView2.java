/*
 * Contract over NewsListView for the news host screen, covering clearing, the empty state,
 * refresh, tabs and hiding content.
 */
package app.news;

import order.OrderManager;
import app.ui.base.ViewCallback;

public interface NewsView2 extends ViewCallback<NewsListView> {
	void clearNews();

	void showEmpty();

	void setRefreshing(boolean isRefreshing);

	void setTabsAdapter(NewsTabsPresenter.NewsTabListener newsTabListener);

	void refresh();

	void setSelectedTab(int tabIndex);

	void hideContent();

	void setRefreshEnabled(boolean isRefreshEnabled);

	void setTab(NewsTab newsTab);

	OrderManager getTabs();

	String getTabTitle();
}
