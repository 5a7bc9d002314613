/*
 * Static helpers that inject eight collaborators into a NewsTabsPresenter by writing its fields
 * directly: analytics, web guides, location state, logging, history, orders, push handling and
 * virtual services. Each helper writes one field with no checks, and a field stays null until its
 * helper is called. Choose a helper by its parameter type, which identifies the field it writes.
 */
package app.news;

import app.analytics.Analytics;
import app.events.VirtualServiceManager;
import app.history.HistoryRepository;
import app.location.nearby.LocationState;
import order.OrderManager;
import app.rx.schedulers.DebugLogger;
import app.webview.WebContentHelper;
import push2.PushNotificationHandler;

public final class NewsBinder {

	public static void setPresenter(NewsTabsPresenter presenter,
	                                Analytics statisticsSender) {
		presenter.analyticsProvider = statisticsSender;
	}

	public static void setRouter(NewsTabsPresenter presenter,
	                             WebContentHelper guidesProvider) {
		presenter.guidesProvider = guidesProvider;
	}

	public static void setNavigator(NewsTabsPresenter navigator,
	                                LocationState locationProvider) {
		navigator.locationProvider = locationProvider;
	}

	public static void setInteractor(NewsTabsPresenter interactor,
	                                 DebugLogger loggingProvider) {
		interactor.loggingProvider = loggingProvider;
	}

	/**
	 * The HistoryRepository is stored as newsProvider, and the OrderManager in the next helper as
	 * orderProvider.
	 */
	public static void setTracker(NewsTabsPresenter view,
	                              HistoryRepository newsProvider) {
		view.newsProvider = newsProvider;
	}

	public static void setTabsProvider(NewsTabsPresenter view,
	                                   OrderManager orderProvider) {
		view.orderProvider = orderProvider;
	}

	public static void setDataSource(NewsTabsPresenter job,
	                                 PushNotificationHandler settingsInfoProvider) {
		job.pushProvider = settingsInfoProvider;
	}

	public static void setRouteHolder(NewsTabsPresenter holder,
	                                  VirtualServiceManager vtmGroupProvider) {
		holder.vtmGroupProvider = vtmGroupProvider;
	}
}
