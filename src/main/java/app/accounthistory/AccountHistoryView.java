/*
 * Declares what an account history screen must offer: a top bar with a back action, a row of
 * chips, a pager over accounts, loading and empty states, and the history list. Callers pass
 * listeners and callbacks in, so user events flow back to whoever supplies them.
 */
package app.accounthistory;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.ui.base.Callback;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.client_info_provider.models.AccountHistoryItem;
import ru.zenrenix.taxophone.ui.balance_detail.models.AccountModel;
import ru.zenrenix.taxophone.ui.family.views.CustomChips;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public interface AccountHistoryView {
	void showTopBar(TopBarView topBarView,
	                Callback onBackClick);

	void showChips(List<CustomChips.Chip> chips,
	               CustomChips.OnChipClickListener chipClickListener);

	/**
	 * Takes the selected chip position alongside the accounts, and a page change listener through
	 * which the caller hears of page swipes.
	 */
	void setupPager(ArrayList<AccountModel> accounts,
	                int selectedChipPosition,
	                ViewPager.OnPageChangeListener onPageChangeListener);

	void setChipsEnabled(boolean areEnabled);

	int getSelectedChip();
	
	void setCommonLoadProgress(boolean isInProgressNow);

	void showHistoryList(List<? extends AccountHistoryItem> historyItems,
	                     RecyclerView.OnScrollListener recycledViewPool);

	void showHistory(List<? extends AccountHistoryItem> historyItems,
	                 boolean isCash);

	void setEmptyVisible(boolean isCommentVisible);

	void showMessage(String messageStringId);
}
