/*
 * Presents the policy text with an accept action and reports acceptance to a listener. A view
 * bound through onData is filled on onStart and dropped on onStop, so onData must come before
 * onStart for anything to appear. Acceptance is read from the auth manager's first-launch flag.
 */
package app.privacy.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.Spanned;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.text.HtmlCompat;

import app.analytics.Analytics;
import app.order.repository.CompanyInfo;
import app.ui.base.Callback;

import auth.AuthManager;

import kotlin.Unit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * Privacy policy screen presenter: shows the policy (with the changes header after an update)
 * and, once the user accepts it, stores the app version so the policy is not shown again until
 * the next update.
 */
public class MapPresenter implements PrivacyPolicyPresenter {
    private final Context context;
    private PrivacyPolicyView view;
    private PolicyStatus policyStatus = PolicyStatus.CURRENT;
    private AcceptListener acceptListener;

    // Set by the privacy policy component (MapPresenterBinder).
    Analytics analytics;
    AuthManager authManager;
    CompanyInfo companyInfo;

    /**
     * Injection fills analytics, authManager and companyInfo here, and every later method that
     * touches them depends on this call.
     */
    public MapPresenter(Context context) {
        this.context = context;
        TaxophoneApplication.getInstance().getInjector().getComponent().inject(this);
    }

    @Override
    public boolean isAccepted() {
        return !authManager.isFirstLaunch();
    }

    @Override
    public void setPolicyStatus(PolicyStatus policyStatus) {
        this.policyStatus = policyStatus;
    }

    @Override
    public void setAcceptListener(AcceptListener acceptListener) {
        this.acceptListener = acceptListener;
    }

    /**
     * Leaves the screen when there is nothing left to accept.
     */
    @Override
    public void dismiss() {
        // Without a listener, or while it is still the first launch, nothing happens and the
        // screen stays.
        if (isAccepted() && acceptListener != null) {
            acceptListener.onAccepted();
        }
    }

    @Override
    public void bindTopBar(TopBarView topBar, Callback callback) {
        if (view != null) {
            view.showDialog(topBar, callback, context.getString(R.string.activity_privacy_policy_title), false);
        }
    }

    @Override
    public void openScreen(AppCompatActivity activity, Class<Object> screenClass) {
        analytics.trackScreen(activity, activity.getString(R.string.activity_privacy_policy_title), screenClass, new Bundle());
    }

    @Override
    public void onStart() {
        // With no bound view, for example after onStop, there is nothing to fill.
        if (view == null) return;
        view.showTextWithAction(buildText(), this::accept);
    }

    @Override
    public void onStop() {
        view = null;
    }

    @Override
    public void onData(PrivacyPolicyView view) {
        this.view = view;
    }

    private Spanned buildText() {
        // The policy string takes the office phone as its format argument.
        String text = context.getString(R.string.privacy_policy_text, companyInfo.getTaxiOfficePhone());
        if (policyStatus == PolicyStatus.UPDATED) {
            // Only an UPDATED status adds the header, separated from the text by two HTML line
            // breaks, which fromHtml turns into a blank line.
            text = context.getString(R.string.privacy_policy_changes_header) + "<br/><br/>" + text;
        }
        return HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    /**
     * Returns Unit so it fits the Kotlin function type that showTextWithAction takes. The version
     * is stored before dismiss runs, and dismiss only calls the listener when isAccepted holds.
     */
    private Unit accept() {
        authManager.storeVersion();
        dismiss();
        return Unit.INSTANCE;
    }
}
