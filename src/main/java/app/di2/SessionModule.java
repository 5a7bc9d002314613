/*
 * Builds the privacy policy screen's parts from one Context: a MapPresenter as
 * PrivacyPolicyPresenter and the ui PrivacyPolicyView, new on each call.
 */
package app.di2;

import android.content.Context;

import app.privacy.ui.MapPresenter;
import app.privacy.ui.PrivacyPolicyPresenter;
import app.privacy.ui.PrivacyPolicyView;

/**
 * Creates the presenter and the view of the privacy policy screen.
 */
public final class SessionModule {
    /**
     * Passed to both objects and kept for as long as the module lives.
     */
    private final Context context;

    public SessionModule(Context context) {
        this.context = context;
    }

    public PrivacyPolicyPresenter createPresenter() {
        return new MapPresenter(context);
    }

    public PrivacyPolicyView createView() {
        // Named in full because the imported app.privacy.ui.PrivacyPolicyView has the same simple
        // name.
        return new ru.zenrenix.taxophone.ui.privacy_policy.PrivacyPolicyView(context);
    }
}
