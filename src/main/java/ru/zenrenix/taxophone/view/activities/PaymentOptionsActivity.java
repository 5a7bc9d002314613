/*
 * Runs a payment-options screen that swaps a payment-methods view, a promo view and a bonus view
 * inside one screen container, and slides an invoice-amount panel over them. A request for an
 * invoice makes the panel layers visible at zero alpha, puts the amount view into its container
 * and lets InvoiceAnimator move it in; the animation callback then makes the layers opaque and
 * marks the panel shown. Confirming an amount builds a ClientInvoice for the current client and
 * sends it to the payment gate on an io thread, with the result handled on the main thread by a
 * dialog. The isBusy flag is held from the start of each show or hide animation until its end
 * callback, and back presses are ignored meanwhile.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import clientinfo.ClientInfoRepository;

import app.analytics.ActivityNames;
import app.crew.CrewManager;
import app.order.payment.PaymentManager;
import app.requirements.RequirementsManager;
import app.rx.schedulers.DebugLogger;
import app.util.DisplayUtils;

import app.analytics.Analytics;

import order_map.ThemeColor;

import app.dialogs.InvoiceRequestDialog;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.ClientInvoice;
import ru.zenrenix.taxophone.ui.add_card.AddCardActivity;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;
import ru.zenrenix.taxophone.ui.family.FamilyActivity;
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils3;
import ru.zenrenix.taxophone.utils.animation_utils.InvoiceAnimator;
import ru.zenrenix.taxophone.view.activities.base.ConnectivityActivity;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.main_menu.InvoiceAmountView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuBonusView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectOrderView;
import ru.zenrenix.taxophone.view.view.main_menu.ReferralCodeView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * Acts as the listener for every child view it builds, for the invoice animator and for the
 * invoice dialog, so most view callbacks land in this one object.
 */
public class PaymentOptionsActivity extends ConnectivityActivity implements MenuSelectOrderView.MenuSelectOrderListener, MenuBonusView.BonusViewListener, ReferralCodeView.ReferralCodeViewListener, InvoiceAnimator.InvoiceAnimatorListener, InvoiceAmountView.AmountListener, InvoiceRequestDialog.InvoiceRequestListener {

    /**
     * Records which view the screen container shows; the back handler uses it to return from BONUS
     * or PROMO to PAYMENT before leaving the activity.
     */
    private enum PaymentScreen {
        PAYMENT,
        PROMO,
        BONUS
    }

    private TopBarView topBarView;

    private View invoiceAmountBackground;
    private InterceptableFrameLayout invoiceAmountContainer;
    private FrameLayout draggableContainer;
    private View waitProgressShadow;
    private ProgressBar waitProgressBar;
    private TextView waitProgressTitle;
    private TextView waitProgressMessage;

    private MenuSelectOrderView paymentMethodsView;
    private InvoiceAmountView amountView;
    private ReferralCodeView promoView;
    private MenuBonusView bonusView;

    /**
     * Holds the payment request subscription so onDestroy can dispose it and the success or error
     * callbacks stop once the activity is destroyed.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    private PaymentScreen currentScreen = PaymentScreen.PAYMENT;
    /**
     * Set true only when the show animation ends and false only when the hide path ends, so it
     * stays false while the panel is still sliding in.
     */
    private boolean isInvoiceShown;
    private final InvoiceAnimator invoiceAnimator = new InvoiceAnimator();
    private boolean isBusy;
    /**
     * A private copy of the last ACTION_DOWN on the invoice container, kept until a move, up or
     * cancel arrives; the activity must recycle it.
     */
    private MotionEvent lastDownEvent;

    public static void start3(Context context) {
        context.startActivity(new Intent(context, PaymentOptionsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: findViews creates the child views and finds the top bar before
        // setUpTopBar and showPaymentMethods use them, and initWaitProgress must run before any
        // payment can call showWaitProgress.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_balance);
        findViews();
        setUpTopBar();
        showPaymentMethods();
        logBalanceOpen();
        initInvoiceView();
        setTouchListeners();
        initWaitProgress();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for request code 421 reloads the payment methods; any other result or
        // request code leaves the list as it is.
        if (resultCode == RESULT_OK && requestCode == 421) {
            paymentMethodsView.reloadPaymentMethods();
        }
    }

    @Override
    public void onBackPressed() {
        // Back is handled in priority order: ignored during an invoice animation, then closes an
        // open panel, then leaves a promo or bonus view, and only then finishes the activity.
        if (isBusy) {
            return;
        }
        if (isInvoiceShown) {
            hideInvoice();
            return;
        }
        if (currentScreen != null && (currentScreen == PaymentScreen.BONUS || currentScreen == PaymentScreen.PROMO)) {
            showPaymentMethods();
            paymentMethodsView.onPageResumed();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (paymentMethodsView != null) {
            paymentMethodsView.onScreenResumed();
            // The shared update flag is cleared right after the reload, so one request to update
            // causes one reload on the next resume and not on each later one.
            if (PaymentManager.getInstance().isPaymentMethodsUpdateNeeded()) {
                paymentMethodsView.reloadPaymentMethods();
                PaymentManager.getInstance().setPaymentMethodsUpdateNeeded(false);
            }
        }
        trackScreenView();
    }

    @Override
    protected void onDestroy() {
        // Disposing first stops payment callbacks before the payment methods view is released and
        // cleared.
        disposables.dispose();
        if (paymentMethodsView != null) {
            paymentMethodsView.release();
            paymentMethodsView = null;
        }
        super.onDestroy();
    }

    public void clearSessionData() {
        CrewManager.getInstance().applyCrew();
        RequirementsManager.getInstance().clearRequirements();
        RequirementsManager.getInstance().clearCrewRequirements(null);
    }

    @Override
    public void onOptionSelected(boolean confirmed, boolean authRequired) {
        // Nothing happens if amountView is missing. Auth comes first; on confirm, an amount of 0
        // or below or no current client sends nothing and shows no progress, e.g. 0.0 is dropped
        // while 150.0 builds an invoice; a refusal hides the panel and clears the amount.
        if (amountView != null) {
            if (authRequired) {
                AuthActivity.startWithMode(this, false);
            } else if (confirmed) {
                double amount = amountView.getValue();
                ClientInfo currentClient = ClientInfoRepository.getInstance().getCurrentClient();
                if (currentClient != null && amount > 0) {
                    ClientInvoice invoice = new ClientInvoice(currentClient.getClientId(), amount);
                    startPayment(invoice);
                }
            } else {
                hideInvoice();
                amountView.clearAmount();
            }
        }
    }

    @Override
    public void onAmountChanged(double amount) {

    }

    @Override
    public void onAddCardClick(String selectedCardId) {
        AddCardActivity.start(this, selectedCardId);
    }

    @Override
    public void onPromoRequest() {
        showPromoScreen();
    }

    public void onPromoCloseRequest() {

    }

    public void onPromoCancel() {

    }

    @Override
    public void onCodeSelected() {

    }

    public void onPromoApplied(boolean promoApplied, boolean isError) {

    }

    public void onPromoRefresh() {

    }

    @Override
    public void onBonusRequest() {
        showBonusScreen();
    }

    @Override
    public void onBonusChanged() {

    }

    public void onBonusCloseRequest() {

    }

    @Override
    public void onDismiss() {

    }

    @Override
    public void onPaymentMethodsLoaded() {

    }

    @Override
    public void onCancelled() {

    }

    /**
     * Replaces the container content and resets the title; the back handler and onCreate both come
     * here.
     */
    public void showPaymentMethods() {
        replaceViewById(R.id.screen_container, paymentMethodsView);
        currentScreen = PaymentScreen.PAYMENT;
        setScreenTitle(R.string.nav_item_payments_methods);
    }

    private void showBonusScreen() {
        attachViewById(R.id.screen_container, bonusView);
        currentScreen = PaymentScreen.BONUS;
        setScreenTitle(R.string.activity_balance_bonus_title);
    }

    private void showPromoScreen() {
        attachViewById(R.id.screen_container, promoView);
        currentScreen = PaymentScreen.PROMO;
        setScreenTitle(R.string.link_to_payment_option_promo_title);
    }

    private void logBalanceOpen() {
        Analytics.getInstance().logCustomEvent("on_balance_open", new Bundle());
    }

    private void trackScreenView() {
        Bundle activityExtras = new Bundle();
        Analytics.getInstance().trackScreen(this, ActivityNames.balanceActivity, getClass(), activityExtras);
    }

    private void startPayment(ClientInvoice invoice) {
        // The wait overlay is shown before subscribing; work runs on an io thread and results are
        // observed on the main thread so the callbacks may touch views.
        showWaitProgress();
        Disposable sub = PaymentManager.getInstance()
                .fetchPaymentFromGate(invoice)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onPaymentSuccess, this::onPaymentError);
        disposables.add(sub);
    }

    private void setScreenTitle(int resId) {
        // onReadyToShow is called after each title change, so every screen switch updates the bar.
        topBarView.setTitle(getString(resId));
        topBarView.onReadyToShow();
    }

    private void setUpTopBar() {
        topBarView.setShouldShowTitle(true);
        topBarView.setBackButtonFlags(true, false);
        topBarView.setBackgroundType(ThemeColor.WHITE);
        topBarView.setBackBackgroundType(ThemeColor.WHITE);
        topBarView.applyTitleStyle();
        topBarView.setClickListener(this::onTopBarBackClick);
    }

    private void onTopBarBackClick(View v) {
        onBackPressed();
    }

    private void findViews() {
        topBarView = findViewById(R.id.top_bar_view);
        invoiceAmountBackground = findViewById(R.id.invoice_amnt_background);
        invoiceAmountContainer = findViewById(R.id.invoice_amnt_container);
        draggableContainer = findViewById(R.id.draggable_container);
        initPaymentMethodsView();
        initPromoView();
        initBonusView();
    }

    private void initPaymentMethodsView() {
        paymentMethodsView = new MenuSelectOrderView(this);
        paymentMethodsView.setListener(this);
    }

    private void initPromoView() {
        promoView = new ReferralCodeView(this);
        promoView.setListener(this);
    }

    private void initBonusView() {
        bonusView = new MenuBonusView(this);
        bonusView.setDisplayMode(MenuBonusView.DisplayMode.UNCREATED_ORDER);
        bonusView.setListener(this);
    }

    private void setTouchListeners() {
        // All touches on the invoice container are consumed here and split between the amount view
        // and the draggable container. A plain tap gives the amount view DOWN and UP while the
        // draggable container sees only UP; a drag gives the draggable container the stored DOWN,
        // then every MOVE and the final UP.
        invoiceAmountContainer.setOnTouchListener((v, event) -> {
            int eventAction = event.getAction();
            switch (eventAction) {
                case MotionEvent.ACTION_DOWN:
                    // A DOWN with no closing UP or CANCEL would leave an old copy behind, so it is
                    // recycled before being replaced.
                    if (lastDownEvent != null) {
                        lastDownEvent.recycle();
                    }
                    // The incoming event is copied with obtain because the framework may reuse the
                    // original once this listener returns.
                    lastDownEvent = MotionEvent.obtain(event);
                    dispatchToInvoiceContainer(event);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The held down event reaches the draggable container only once a drag starts
                    if (lastDownEvent != null) {
                        dispatchToDraggableContainer(lastDownEvent);
                        lastDownEvent.recycle();
                        lastDownEvent = null;
                    }
                    dispatchToDraggableContainer(event);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // UP and CANCEL go to both targets so each one sees its gesture end, then the
                    // stored DOWN is recycled.
                    dispatchToInvoiceContainer(event);
                    dispatchToDraggableContainer(event);
                    if (lastDownEvent != null) {
                        lastDownEvent.recycle();
                    }
                    lastDownEvent = null;
                    break;
            }
            return true;
        });
        invoiceAmountBackground.setOnTouchListener((v, event) -> onInvoiceBackgroundTouch(v, event));
        draggableContainer.setOnTouchListener((v, event) -> onDraggableTouch(v, event));
    }

    private void dispatchToInvoiceContainer(MotionEvent event) {
        // Only the first child of the container gets the event; an empty container drops it.
        if (event != null && invoiceAmountContainer.getChildCount() > 0) {
            View containerChild = invoiceAmountContainer.getChildAt(0);
            if (containerChild != null) {
                containerChild.dispatchTouchEvent(event);
            }
        }
    }

    private void dispatchToDraggableContainer(MotionEvent event) {
        if (event != null) {
            draggableContainer.dispatchTouchEvent(event);
        }
    }

    private boolean onDraggableTouch(View v, MotionEvent event) {
        // Each drag event is passed to the animator with hide-direction positions and the hide-end
        // callback.
        InvoiceAnimator.AnimationParams animationParams = buildAnimationParams(event, false);
        invoiceAnimator.handleDrag(animationParams, this);
        return true;
    }

    private boolean onInvoiceBackgroundTouch(View v, MotionEvent event) {
        // Touches on the dimmed background are forwarded to the draggable container, so a drag
        // that starts outside the panel still moves it.
        dispatchToDraggableContainer(event);
        return true;
    }

    private void initInvoiceView() {
        amountView = new InvoiceAmountView(this);
        amountView.setDisplayMode(InvoiceAmountView.DisplayMode.PAYMENT_SCREEN);
        amountView.setListener(this);
        amountView.setupDoneButton();
        // The panel starts hidden; onInvoiceRequest makes it visible again.
        invoiceAmountBackground.setVisibility(View.GONE);
        invoiceAmountContainer.setVisibility(View.GONE);
        invoiceAmountBackground.setOnClickListener(this::onInvoiceBackgroundClick);
        invoiceAmountContainer.setInterceptable(true);
    }

    private void onInvoiceBackgroundClick(View v) {
        hideInvoice();
    }

    private void initWaitProgress() {
        waitProgressShadow = findViewById(R.id.wait_progress_shadow);
        waitProgressBar = findViewById(R.id.wait_progress_transfer_progress);
        waitProgressTitle = findViewById(R.id.wait_progress_transfer_progress_title);
        waitProgressMessage = findViewById(R.id.wait_progress_transfer_progress_msg);
        // The wait texts are set once here; the show and hide methods only toggle visibility.
        waitProgressTitle.setText(R.string.work_in_progress_title);
        waitProgressMessage.setText(R.string.work_in_progress_msg);
    }

    private void showWaitProgress() {
        waitProgressShadow.setVisibility(View.VISIBLE);
        waitProgressBar.setVisibility(View.VISIBLE);
        waitProgressTitle.setVisibility(View.VISIBLE);
        waitProgressMessage.setVisibility(View.VISIBLE);
    }

    private void hideWaitProgress() {
        waitProgressShadow.setVisibility(View.GONE);
        waitProgressBar.setVisibility(View.GONE);
        waitProgressTitle.setVisibility(View.GONE);
        waitProgressMessage.setVisibility(View.GONE);
    }

    @Override
    public void openInvoice() {
        // Same guard as the confirm branch of onOptionSelected: without a client name a
        // NO_MAIL_ERROR dialog is shown; with one, a positive amount and a current client, the
        // invoice is sent.
        if (hasEmail()) {
            double amount = amountView.getValue();
            ClientInfo currentClient = ClientInfoRepository.getInstance().getCurrentClient();
            if (currentClient != null && amount > 0) {
                ClientInvoice invoice = new ClientInvoice(currentClient.getClientId(), amount);
                startPayment(invoice);
            }
        } else {
            InvoiceRequestDialog dialog = new InvoiceRequestDialog(InvoiceRequestDialog.InvoiceRequestState.NO_MAIL_ERROR);
            dialog.setListener(this);
            dialog.showSafely(getSupportFragmentManager(), null, this);
        }
    }

    private boolean hasEmail() {
        // True only when the current client name is neither null nor empty.
        return !TextUtils.isEmpty(ClientInfoRepository.getInstance().getCurrentClientName());
    }

    private void onPaymentSuccess(Boolean isSuccess) throws Exception {
        // Any value emitted by the gate request, true or false, hides the overlay and shows the
        // success dialog.
        hideWaitProgress();
        InvoiceRequestDialog dialog = new InvoiceRequestDialog(InvoiceRequestDialog.InvoiceRequestState.REQUEST_SUCCESS);
        dialog.setListener(this);
        dialog.showSafely(getSupportFragmentManager(), null, this);
    }

    private void onPaymentError(Throwable t) throws Exception {
        // The overlay is hidden and the error dialog shown before the throwable is logged.
        hideWaitProgress();
        InvoiceRequestDialog dialog = new InvoiceRequestDialog(InvoiceRequestDialog.InvoiceRequestState.REQUEST_ERROR);
        dialog.setListener(this);
        dialog.showSafely(getSupportFragmentManager(), null, this);
        DebugLogger.getInstance().logException(t);
    }

    @Override
    public void onBackRequested() {
        onBackPressed();
    }

    @Override
    public void onScrollableChanged(boolean scrollable) {

    }

    @Override
    public void onInvoiceDragStart() {
        // Closes text input as soon as a drag starts, so the panel is not moved with input still
        // open.
        amountView.dismissInput();
    }

    @Override
    public void onInvoiceRequest() {
        if (hasEmail()) {
            // isBusy is set first so back presses are ignored until the show animation ends; the
            // layers are made visible at zero alpha so they do not flash before the animator takes
            // over.
            isBusy = true;
            invoiceAmountContainer.setAlpha(0.f);
            invoiceAmountContainer.setVisibility(View.VISIBLE);
            invoiceAmountBackground.setAlpha(0.f);
            invoiceAmountBackground.setVisibility(View.VISIBLE);
            draggableContainer.setAlpha(0.f);
            draggableContainer.setVisibility(View.VISIBLE);
            amountView.setAlpha(0.f);
            amountView.setVisibility(View.VISIBLE);
            // The amount view is put back into the container each time, since the hide path clears
            // the container.
            replaceViewById(R.id.invoice_amnt_container, amountView);
            InvoiceAnimator.AnimationParams animationParams = buildAnimationParams(null, true);
            invoiceAnimator.animateShow(animationParams);
        } else {
            InvoiceRequestDialog dialog = new InvoiceRequestDialog(InvoiceRequestDialog.InvoiceRequestState.NO_MAIL_ERROR);
            dialog.setListener(this);
            dialog.showSafely(getSupportFragmentManager(), null, this);
        }
    }

    private InvoiceAnimator.AnimationParams buildAnimationParams(MotionEvent event, boolean show) {
        // The dimension is cast to int, which drops the fraction, e.g. 200.6 px becomes 200.
        int container_top_margin = (int) getResources().getDimension(R.dimen.invoice_request_top_margin);
        InvoiceAnimator.AnimationParams animationParams = new InvoiceAnimator.AnimationParams(
                invoiceAmountBackground,
                invoiceAmountContainer,
                amountView,
                draggableContainer,
                show ? DisplayUtils.getScreenHeight() : container_top_margin,
                !show ? DisplayUtils.getScreenHeight() : container_top_margin,
                event,
                createAnimationCallback(show)
        );
        return animationParams;
    }

    private AnimationUtils3.AnimationCallback createAnimationCallback(boolean show) {
        // The lambda captures show, so one callback type serves both directions and always ends in
        // onInvoiceAnimationEnd.
        return () -> onInvoiceAnimationEnd(show);
    }

    private void onInvoiceAnimationEnd(boolean show) {
        // After a show, every layer is made fully opaque in case the animation stopped short of
        // alpha 1.
        if (show) {
            invoiceAmountBackground.setAlpha(1.f);
            invoiceAmountContainer.setAlpha(1.f);
            amountView.setAlpha(1.f);
            draggableContainer.setAlpha(1.f);
            isInvoiceShown = true;
        } else {
            amountView.dismissInput();

            // Input is dismissed and the container cleared before the layers go GONE; the next
            // onInvoiceRequest adds the amount view again.
            clearGroup(invoiceAmountContainer);

            invoiceAmountBackground.setVisibility(View.GONE);
            invoiceAmountContainer.setVisibility(View.GONE);
            draggableContainer.setVisibility(View.GONE);
            invoiceAmountBackground.setAlpha(0.f);
            invoiceAmountContainer.setAlpha(0.f);
            amountView.setAlpha(0.f);
            isInvoiceShown = false;
        }
        // Both directions clear isBusy and make the container interceptable again, so back presses
        // and touch interception work after any completed animation.
        isBusy = false;
        invoiceAmountContainer.setInterceptable(true);
    }

    @Override
    public void onInvoiceRelease() {
        // A release while the container is GONE is ignored, so no hide animation runs on a closed
        // panel.
        if (invoiceAmountContainer.getVisibility() == View.VISIBLE) {
            hideInvoice();
        }
    }

    public void hideInvoice() {
        // isBusy is set before the hide starts; isInvoiceShown stays true until the hide callback
        // runs.
        isBusy = true;
        invoiceAnimator.animateHide(buildAnimationParams(null, false));
    }

    @Override
    public void onFundsFillingClick() {
        // After funds filling or family changes, the payment methods view is refreshed only if it
        // has not been released in onDestroy.
        FundsFillingActivity.launchNewOrder(this, this::refreshAfterFundsFilling);
    }

    private void refreshAfterFundsFilling() {
        if (paymentMethodsView != null) {
            paymentMethodsView.refresh();
        }
    }

    @Override
    public void onFamilyClick() {
        FamilyActivity.start(this, this::refreshAfterFamily);
    }

    private void refreshAfterFamily() {
        if (paymentMethodsView != null) {
            paymentMethodsView.refresh();
        }
    }

    @Override
    public void onInvoiceDismiss() {
        // Each layer still above zero alpha fades out over 150 ms; layers already transparent are
        // left alone.
        if (invoiceAmountBackground.getAlpha() > 0) {
            invoiceAmountBackground.animate()
                    .alpha(0.0f)
                    .setDuration(150L)
                    .start();
        }
        if (invoiceAmountContainer.getAlpha() > 0) {
            invoiceAmountContainer.animate()
                    .alpha(0.0f)
                    .setDuration(150L)
                    .start();
        }
        if (amountView.getAlpha() > 0) {
            amountView.animate()
                    .alpha(0.0f)
                    .setDuration(150L)
                    .start();
        }
        if (draggableContainer.getAlpha() > 0) {
            draggableContainer.animate()
                    .alpha(0.0f)
                    .setDuration(150L)
                    .start();
        }

        // The delay equals the fade length, so the hide-end path runs once the fades finish; it
        // ends the hide directly instead of going through the animator.
        new Handler().postDelayed(() -> finishHideInvoice(), 150L);
    }

    private void finishHideInvoice() {
        createAnimationCallback(false).onAnimationEnd();
    }

    @Override
    public void onInvoiceRestore() {
        // Restore mirrors dismiss: each layer below full alpha fades back to 1 over 150 ms.
        if (invoiceAmountBackground.getAlpha() < 1) {
            invoiceAmountBackground.animate()
                    .alpha(1.0f)
                    .setDuration(150L)
                    .start();
        }
        if (invoiceAmountContainer.getAlpha() < 1) {
            invoiceAmountContainer.animate()
                    .alpha(1.0f)
                    .setDuration(150L)
                    .start();
        }
        if (amountView.getAlpha() < 1) {
            amountView.animate()
                    .alpha(1.0f)
                    .setDuration(150L)
                    .start();
        }
        if (draggableContainer.getAlpha() < 1) {
            draggableContainer.animate()
                    .alpha(1.0f)
                    .setDuration(150L)
                    .start();
        }

        // After the same 150 ms, the show-end path runs, setting every layer opaque, marking the
        // panel shown and clearing isBusy.
        new Handler().postDelayed(() -> showInvoiceAfterAnimation(), 150L);
    }

    private void showInvoiceAfterAnimation() {
        createAnimationCallback(true).onAnimationEnd();
    }

}
