/*
 * Shows a payment authorization page in a web fragment and finishes with RESULT_OK through
 * onBackPressed. onCreate builds the top bar and an OK footer button, then adds the WebFragment
 * with this activity as its callback. onPageLoaded hides the progress view, and onPageError hides
 * it and shows an error message over the screen root. The top bar, the footer button and the
 * system back key all leave the screen through onBackPressed.
 */
package ru.zenrenix.taxophone.view.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.analytics.Analytics;
import app.analytics.ActivityNames;
import order_map.ThemeColor;
import app.crew4.WebFragment;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.base.ConnectivityActivity;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public class PaymentAuthActivity extends ConnectivityActivity implements WebFragment.WebFragmentCallback {

    private void showAuthError() {
        hideProgress();
        View view = findViewById(R.id.screen_root);
        showViewMessageById(view, R.string.activity_payment_auth_error, false);
    }

    /**
     * start and startAuthFlow both use request code 525, while startAuthFlowWithRequest uses 351,
     * so the starting activity can tell the two flows apart in onActivityResult.
     */
    public static void startAuthFlow(Activity source) {
        source.startActivityForResult(new Intent(source, PaymentAuthActivity.class), 525);
    }

    public static void start(Activity source) {
        startAuthFlow(source);
    }

    public static void startAuthFlowWithRequest(Activity source) {
        source.startActivityForResult(new Intent(source, PaymentAuthActivity.class), 351);
    }

    private void setupFooterButton() {
        FooterButtonView button = findViewById(R.id.payment_auth_button);
        button.setText(R.string.app_ok);
        button.setClickListener(this::onFooterButtonClick);
    }

    private void setupTopBar() {
        TopBarView topBarView = findViewById(R.id.top_bar_view);
        topBarView.setClickListener(this::onTopBarBackClick);
        topBarView.setBackButtonFlags(true, false);
        topBarView.setShouldShowTitle(false);
        topBarView.applyTitleStyle();
        topBarView.setBackgroundType(ThemeColor.WHITE);
        topBarView.setBackBackgroundType(ThemeColor.WHITE);
        topBarView.onReadyToShow();
    }

    private void hideProgress() {
        View progressView = findViewById(R.id.payment_auth_progress);
        progressView.setVisibility(View.GONE);
    }

    private void onFooterButtonClick(View view) {
        onBackPressed();
    }

    private void onTopBarBackClick(View view) {
        onBackPressed();
    }

    private void openAuthPage() {
        Analytics.getInstance().trackScreen(this, ActivityNames.paymentAuthActivity,
                getClass(), new Bundle());
    }

    private void showAuthFragment() {
        WebFragment fragment = new WebFragment();
        fragment.configure(this);
        replaceFragment(R.id.payment_auth_container, fragment, false);
    }

    @Override
    public void onPageLoaded() {
        hideProgress();
    }

    @Override
    public void onPageError() {
        showAuthError();
    }

    @Override
    public void onBackPressed() {
        // The empty Intent carries no extras, so the caller learns only that the screen closed
        // with RESULT_OK.
        setResult(RESULT_OK, new Intent());
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_payment_auth);
        setupTopBar();
        setupFooterButton();
        showAuthFragment();
    }

    @Override
    protected void onResume() {
        // Screen tracking is reported before the base onResume runs, and it repeats on every
        // resume.
        openAuthPage();
        super.onResume();
    }
}
