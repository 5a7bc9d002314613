package agreement;

import app.analytics.Analytics;

import app.ui.base.ViewCallback;

/**
 * Agreement screen presenter: onStart loads the agreement image, onStop drops pending work.
 */
public interface AgreementPresenter extends ViewCallback<AgreementViewContract> {
    Analytics tracker();
}
