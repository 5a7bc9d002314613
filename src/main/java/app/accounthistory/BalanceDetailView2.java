/*
 * Contract over AccountHistoryView that shows and reports the balance type, shows errors and
 * exposes an Analytics instance.
 */
package app.accounthistory;

import app.analytics.Analytics;
import app.ui.base.ViewCallback;

public interface BalanceDetailView2 extends ViewCallback<AccountHistoryView> {
	enum BalanceType {
		USUAL, CASHLESS, BONUS;
	}

	void showBalanceType(BalanceType balanceType);

	void showError();

	Analytics getBalanceModel();

	BalanceType getBalanceType();
}
