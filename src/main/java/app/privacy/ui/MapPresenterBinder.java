package app.privacy.ui;

import app.analytics.Analytics;
import auth.AuthManager;
import app.order.repository.CompanyInfo;

/** Injects dependencies into the {@link MapPresenter}. */
public final class MapPresenterBinder {

    /** Injects analytics into the presenter. */
    public static void setEventListener(MapPresenter presenter, Analytics listener) {
        // Each setter overwrites the presenter field directly; calling one twice keeps only the
        // last value.
        presenter.analytics = listener;
    }

    /** Injects the auth manager into the presenter. */
    public static void setTariffSource(MapPresenter presenter, AuthManager tariffSource) {
        // The auth manager is stored in the presenter's authManager field.
        presenter.authManager = tariffSource;
    }

    /** Injects the company info into the presenter. */
    public static void setOrderSource(MapPresenter presenter, CompanyInfo orderSource) {
        // The company info is stored in the presenter's companyInfo field.
        presenter.companyInfo = orderSource;
    }
}
