/*
 * Wires a BalanceDetailActivity by assigning its presenter field from a BalanceDetailView2 and its
 * view field from an AccountHistoryView, as plain field writes with no checks.
 */
package app.accounthistory;

import ru.zenrenix.taxophone.ui.balance_detail.BalanceDetailActivity;

public final class BalanceDetailActivityBinder {

	public static void setView(BalanceDetailActivity activity,
	                           BalanceDetailView2 view) {
		activity.presenter = view;
	}

	public static void setHistoryView(BalanceDetailActivity activity,
	                                  AccountHistoryView view) {
		activity.view = view;
	}
}
