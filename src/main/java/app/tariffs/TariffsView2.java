/*
 * Presenter contract over a TariffsWebView; a tariff selection is reported by id through
 * TariffsListener.
 */
package app.tariffs;

import app.analytics.Analytics;

import app.ui.base.ViewCallback;

public interface TariffsView2 extends ViewCallback<TariffsWebView> {

    interface TariffsListener {
        void onTariffSelected(int tariffsId);
    }

    void setListener(TariffsListener listener);

    void showContent();

    Analytics getNavigator();

}
