/*
 * Static injection helpers. Each one assigns one dependency object straight into a field of
 * AuthPresenter, so they can run from outside the presenter's own code. The method names do not
 * follow the fields they fill; for example, setParams stores the Analytics instance in
 * analyticsProvider, and setMapState stores a PromoManager in mediaProvider. Pick a setter by its
 * parameter type, not by its name.
 */
package app.auth;

import app.analytics.Analytics;

import app.events.VirtualServiceManager;
import app.order.payment.PaymentManager;
import app.promo.PromoManager;
import app.rx.schedulers.DebugLogger;
import app.session.SessionManager;

import auth.AuthManager;

import clientinfo.ClientInfoRepository;

import app.order.repository.CompanyInfo;

import language.LanguageManager;

import push2.PushNotificationHandler;

public final class ScreenFieldSetters {
	/**
	 * Every setter here overwrites its field with no null check, so passing null clears that
	 * dependency on the presenter.
	 */
	public static void setParams(AuthPresenter screen, Analytics provider) {
		screen.analyticsProvider = provider;
	}

	public static void setUserProfile(AuthPresenter screen, SessionManager provider) {
		screen.applicationProvider = provider;
	}

	public static void setTaxiInfo(AuthPresenter screen, AuthManager provider) {
		screen.authProvider = provider;
	}

	public static void setOrderData(AuthPresenter screen, ClientInfoRepository provider) {
		screen.clientInfoProvider = provider;
	}

	public static void setRouteInfo(AuthPresenter screen, LanguageManager provider) {
		screen.localeProvider = provider;
	}

	public static void setTariffInfo(AuthPresenter screen, DebugLogger provider) {
		screen.loggingProvider = provider;
	}

	public static void setSession(AuthPresenter screen, PaymentManager provider) {
		screen.paymentProvider = provider;
	}

	public static void setMapState(AuthPresenter screen, PromoManager provider) {
		screen.mediaProvider = provider;
	}

	public static void setTrackInfo(AuthPresenter screen, PushNotificationHandler provider) {
		screen.pushProvider = provider;
	}

	public static void setGeoInfo(AuthPresenter screen, CompanyInfo provider) {
		screen.taxiCompanyProvider = provider;
	}

	public static void setMenuData(AuthPresenter screen, VirtualServiceManager provider) {
		screen.vtmGroupProvider = provider;
	}

}
