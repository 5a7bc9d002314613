package modules;

import app.promo.PromoManager;

/**
 * Supplies the application's PromoManager to the component.
 */
public final class PromoModule {
    public PromoManager providePromoManager() {
        return PromoManager.getInstance();
    }
}
