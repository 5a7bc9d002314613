/*
 * Contract for the about screen's presenter, bound to an AboutView, with show, hide and a listener
 * for selected positions.
 */
package about;

import analytics3.AnalyticsProvider;

import app.ui.base.ViewCallback;

public interface AboutPresenter extends ViewCallback<AboutView> {
    AnalyticsProvider getAppInfo();
    void hide();
    void setListener(PositionListener positionListener);
    void show();

    public interface PositionListener {
        void onSelected(int position);
    }
}
