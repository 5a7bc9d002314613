/*
 * Static helpers that inject collaborators into an AccountHistoryPresenter by writing its fields
 * directly: analytics, auth, client info, logging and push handling. Each helper sets one field
 * with no checks, so a field stays null until its helper runs or if null is passed. Choose a
 * helper by its parameter type, which identifies the field it writes.
 */
package app.accounthistory;

import app.analytics.Analytics;
import auth.AuthManager;
import app.rx.schedulers.DebugLogger;
import clientinfo.ClientInfoRepository;
import push2.PushNotificationHandler;

public final class BalanceBinder {

	public static void setPresenter(AccountHistoryPresenter presenter,
	                                Analytics statisticsSender) {
		presenter.analyticsProvider = statisticsSender;
	}

	public static void setRouter(AccountHistoryPresenter presenter,
	                             AuthManager ecoManager) {
		presenter.authProvider = ecoManager;
	}

	public static void setNavigator(AccountHistoryPresenter navigator,
									ClientInfoRepository clientInfoProvider) {
		navigator.clientProvider = clientInfoProvider;
	}

	public static void setInteractor(AccountHistoryPresenter interactor,
									 DebugLogger loggingProvider) {
		interactor.loggingProvider = loggingProvider;
	}

	public static void setCallback(AccountHistoryPresenter job,
								   PushNotificationHandler settingsInfoProvider) {
		job.pushProvider = settingsInfoProvider;
	}
}
