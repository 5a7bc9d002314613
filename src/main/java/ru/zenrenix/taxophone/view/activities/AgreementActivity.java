/*
 * Shows an agreement page in a web fragment, but only after a card token has been fetched.
 * onCreate builds the top bar and calls loadAgreement, which fetches the token on the IO scheduler
 * and delivers it on the main thread. On success the token is stored as the last card id and the
 * WebFragment is added, and the fragment then reports back through onPageLoaded or onPageError. A
 * failed fetch and a failed page both end in showLoadError, and the progress view stays visible
 * until one of these outcomes. The subscription is kept so that onDestroy can cancel it.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.analytics.Analytics;
import io.reactivex.disposables.Disposable;
import app.rx.schedulers.DebugLogger;
import schedulers.MainThreadScheduler;
import app.order.payment.PaymentManager;
import schedulers.IoScheduler;
import app.analytics.ActivityNames;
import order_map.ThemeColor;
import app.crew4.WebFragment;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.base.ConnectivityActivity;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public class AgreementActivity extends ConnectivityActivity implements WebFragment.WebFragmentCallback {

    private Disposable disposable;
    private View rootLayout;

    /**
     * Called from onResume, so the screen is reported to analytics on every resume, not only when
     * the activity is first created.
     */
    private void navigateToScreen() {
        Analytics.getInstance().trackScreen(this, ActivityNames.agreementActivity, getClass(), new Bundle());
    }

    private void showAgreementFragment() {
        WebFragment fragment = new WebFragment();
        // Registers this activity as the callback, so page results arrive in onPageLoaded and
        // onPageError.
        fragment.configure(this);
        replaceFragment(R.id.agreement_container, fragment, false);
    }

    private void showLoadError() {
        hideProgress();
        showLayoutMessageById(R.string.activity_agreement_error);
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, AgreementActivity.class);
        context.startActivity(intent);
    }

    private void setupTopBar() {
        TopBarView topBarView = findViewById(R.id.top_bar_view);
        topBarView.setClickListener(this::onBackClick);
        topBarView.setBackButtonFlags(true, false);
        topBarView.setShouldShowTitle(false);
        topBarView.applyTitleStyle();
        topBarView.setBackgroundType(ThemeColor.WHITE);
        topBarView.setBackBackgroundType(ThemeColor.WHITE);
        topBarView.onReadyToShow();
    }

    private void hideProgress() {
        findViewById(R.id.agreement_progress).setVisibility(View.GONE);
    }

    private void loadAgreement() {
        disposable = PaymentManager.getInstance()
                .fetchFirstCardToken()
                .subscribeOn(IoScheduler.get())
                .observeOn(MainThreadScheduler.get())
                .subscribe(this::onAgreementLoaded, this::onLoadError);
    }

    private void onBackClick(View view) {
        onBackPressed();
    }

    private void onAgreementLoaded(String token) throws Exception {
        // The token is stored before the web fragment is created, so it is already set when the
        // fragment starts.
        PaymentManager.getInstance().setLastCardId(token);
        showAgreementFragment();
    }

    private void onLoadError(Throwable throwable) throws Exception {
        DebugLogger.getInstance().logException(throwable);
        showLoadError();
    }

    @Override
    public void onPageLoaded() {
        hideProgress();
    }

    @Override
    public void onPageError() {
        showLoadError();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_agreement);
        rootLayout = findViewById(R.id.screen_root);

        setupTopBar();
        loadAgreement();
    }

    @Override
    protected void onDestroy() {
        // Cancels a fetch that is still running, so its callbacks cannot touch the views of a
        // destroyed activity; the field is set here because onCreate calls loadAgreement.
        disposable.dispose();

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        navigateToScreen();
    }
}
