/*
 * Runs the screen shown after a ride ends. It uses the order and PaymentOptions state to choose
 * between the payment options view and the completion view, runs the card, Google Pay and cashless
 * payment chains, handles tips and the sharing or rating prompts, and clears order and payment
 * data before returning to MainActivity. Order, payment and crew state live in the OrderManager,
 * PaymentManager and CrewManager singletons, while the activity keeps UI flags such as
 * stateProcessed, paymentRetryPending and payRequestActive. The main driver is the order stream
 * from subscribeToOrderState: each order passes through onOrderUpdated and onOrderStateLoaded and
 * may go on to a payment state request handled by handlePaymentResult. Rx work is subscribed on io
 * and observed on the main thread, and most subscriptions go into disposables4, which disposeAll
 * clears.
 */
package ru.zenrenix.taxophone.view.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.gson.JsonElement;

import app.analytics.Analytics;
import auth.AuthManager;
import clientinfo.ClientInfoRepository;
import app.crew.CrewManager;
import datetime.DatePattern;
import app.dialogs.CardAuthDialog;
import app.payment.GooglePayRequests;
import orderhistory.OrderHistoryManager;
import app.rx.schedulers.DebugLogger;
import media.ImageContentProvider;
import push2.PushNotificationHandler;
import app.order3.Order;
import app.order4.RequirementState;
import order.OrderManager;
import app.order.payment.PaymentManager;
import app.promo.PromoManager;
import metrics.ReferralCode;
import app.requirements.RequirementsManager;
import app.analytics.ActivityNames;
import app.events.VirtualServiceManager;
import app.session.SessionManager;
import order_map.ThemeColor;
import ui.dialog.AppDialogFragment;
import utils.DateUtils;
import app.util.DisplayUtils;
import app.util.EmailSender;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.cacheable_tile_provider.CacheableTileProvider;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.provider.payment_provider.models.BaseTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardPayment;
import ru.zenrenix.taxophone.provider.payment_provider.models.CashlessTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.BankCardInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentRecord;
import ru.zenrenix.taxophone.provider.payment_provider.models.TipsTransaction;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.ui.add_card.AddCardActivity;
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import ru.zenrenix.taxophone.ui.media_viewer.MediaViewerActivity;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import ru.zenrenix.taxophone.ui.sharing.SharingActivity;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.utils.animation_utils.InvoiceAnimator;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.view.PaymentOptionsListView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.finish_order.FinishOrderCompletionView;
import ru.zenrenix.taxophone.view.view.finish_order.FinishOrderPaymentOptionsView;
import ru.zenrenix.taxophone.view.view.main_menu.InvoiceAmountView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import org.reactivestreams.Publisher;

/**
 * Экран завершения заказа
 */
public class FinishOrderActivity extends GooglePayBaseActivity implements FinishOrderPaymentOptionsView.Listener, FinishOrderCompletionView.Listener, CardAuthDialog.CardAuthDialogListener, InvoiceAnimator.InvoiceAnimatorListener {

    /**
     * Animates the invoice panel. createDraggableParams gives it the four invoice views, the start
     * and end Y positions, and the callback that settles visibility when an animation ends.
     */
    private final InvoiceAnimator draggableHelper = new InvoiceAnimator();
    /**
     * Holds most Rx subscriptions of the screen. disposeAll calls clear rather than dispose, so
     * the container stays open and later add calls still register new work. Anything added here
     * stops whenever a path such as checkOrderAndPay, finishPaymentSuccess, finishPaymentAndExit,
     * finishOrderCleanup or onFinished runs disposeAll.
     */
    private final CompositeDisposable disposables4 = new CompositeDisposable();
    /**
     * Set from the intent extra of the same name. Only startReadyToProcess passes true, and then
     * onCreate runs onPaymentFlowResume before the first order arrives.
     */
    private boolean readyToProcessState;
    /**
     * stateProcessed limits the setup block in onOrderUpdated to the first emitted order.
     * cancelledWarningShown limits the cancellation dialog to a single showing.
     */
    private boolean stateProcessed, cancelledWarningShown;
    private TopBarView topBarView;
    private FinishOrderCompletionView completionView;
    private FinishOrderPaymentOptionsView paymentOptionsView;
    /**
     * Payment id used by continuePayment and checkPaymentStatusForId. It comes either from
     * PaymentManager.getPaymentUrl for the order or from payment.getId() in handleConfirmation.
     */
    private String paymentUrl;
    private ProgressDialog progressDialog;
    /**
     * Keeps a WAITING_CONFIRM status from opening a second confirmation step. onConfirmStarted and
     * onTipsAccepted reset it before a new payment or tip starts.
     */
    private boolean authDialogShown;
    /**
     * True from the moment a payment chain starts until the next onResume.
     * isCashlessPaymentAvailable needs it before a cashless order can go on to the payment state
     * request.
     */
    private boolean paymentStarted;
    /**
     * Once true, later payment failures skip the error snackbar. payWithCashless, payWithCard and
     * payWithGooglePay reset it, so each new attempt can report one error.
     */
    private boolean paymentRetryPending;
    /**
     * True while a payment chain runs. While it is true, onOrderStateLoaded and
     * showPaymentFailureIfNeeded leave the progress dialog up and onOrderStateLoaded skips the
     * failure message.
     */
    private boolean payRequestActive;
    /**
     * Marks a card or Google Pay payment in flight. subscribeOrderUpdates resubscribes to payment
     * state only when it is true, and handlePaymentResult and handlePaymentError clear it.
     */
    private boolean paymentInProgress;
    /**
     * Marks that the hold confirmation dialog has already been shown. It
     * also gates showPaymentFailureIfNeeded.
     */
    private boolean holdConfirmationShown;
    /**
     * Set before the rating dialog is built, so showRateAppDialog shows it at most once per screen
     * instance, even if building it throws.
     */
    private boolean rateDialogShown;
    private boolean sharingShown;
    /**
     * Order stream from subscribeToOrderState. disposeCardsRequest disposes and nulls it, which
     * lets the next subscribeToOrderState call build a new stream.
     */
    private Disposable fetchSubscription;
    /**
     * Card payment chain started by payWithCashless. disposeTransactionRequest stops it.
     */
    private Disposable paymentSubscription;
    /**
     * Chain started by payWithCard or payWithGooglePay. The field is shared, so the latest call
     * replaces the reference, and disposeCardPaymentRequest stops whichever chain is stored.
     */
    private Disposable cashlessSubscription;
    /**
     * Payment-state observer. subscribeToTipsState and subscribeOrderUpdates both write it, and
     * disposeOrderRequest stops whichever observer is stored.
     */
    private Disposable stateSubscription;
    /**
     * restartOrder request from restartPaymentFlow. It is kept out of disposables4 and disposed in
     * onDestroy or onCancelOrderError.
     */
    private Disposable completionSubscription;
    /**
     * Tip status poll from checkPaymentStatus. onTipsTransactionStatus disposes it once a final
     * status arrives.
     */
    private Disposable tipsSubscription;
    /**
     * Order state request from checkOrderAndPay. Only onDestroy disposes it.
     */
    private Disposable orderStateSubscription;
    /**
     * Order-reset watcher. A non-null value tells subscribeToUserData that it already subscribed,
     * so repeated showCompletionView calls do not subscribe again.
     */
    private Disposable userDataSubscription;
    /**
     * scheduleDelayedAction posts delayedRunnable here. cancelDelayedRunnable removes it in
     * onDestroy, so it cannot run after the screen is gone.
     */
    private Handler delayHandler;
    private Runnable delayedRunnable;
    /**
     * Starts with the value from initPayButtonState. showPaymentOptions consumes a true value: it
     * logs the options-shown analytics and sets the flag to false. 750 ms later enableBackPress
     * sets it true again, so those analytics fire at most once per such window.
     */
    private boolean payButtonEnabled;
    private View rootView;
    private View invoiceAmountBackground;
    private InterceptableFrameLayout invoiceAmountContainer;
    private FrameLayout draggableContainer;
    private InvoiceAmountView invoiceView;
    /**
     * invoiceShown is true once the invoice panel has finished appearing, and invoiceAnimating is
     * true while a show or hide runs. onBackPressed ignores back during an animation and closes
     * the panel when it is shown.
     */
    private boolean invoiceShown;
    private boolean invoiceAnimating;
    /**
     * Copy of the last ACTION_DOWN made with MotionEvent.obtain. It is held until the first move
     * or the end of the gesture, and must be recycled because obtain takes an event from a pool.
     */
    private MotionEvent lastTouchEvent;
    private View fundsFillingShadow;
    private TextView fundsFillingProgressMsg;
    private ProgressBar fundsFillingProgress;
    private View familyPaymentErrorBackground;
    private TextView familyPaymentErrorHeader;
    private TextView familyPaymentErrorMsg;
    private View userDataWaitFlap;
    /**
     * Starts true. Only allowBackPressAgain and disableBackPress change it, and both set it to
     * false. showPaymentFailureIfNeeded shows its dialog only once it is false.
     */
    private boolean allowBackPress = true;

    /**
     * Запускает экран завершения заказа без обработки состояния оплаты
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, FinishOrderActivity.class);
        // Writing false has the same effect as leaving the extra out, since readIntentExtras uses
        // getBoolean, which defaults to false.
        intent.putExtra("readyToProcessState", false);
        context.startActivity(intent);
    }

    /**
     * Запускает экран завершения заказа с обработкой состояния оплаты
     */
    public static void startReadyToProcess(Context context) {
        Intent intent = new Intent(context, FinishOrderActivity.class);
        intent.putExtra("readyToProcessState", true);
        context.startActivity(intent);
    }

    @Override
    public void checkWithAction(BaseActivity.ActionCallback onFeedbackCommentDialogPositiveButtonListener) {
        // Asks for a comment after negative feedback. The first button runs the caller's action
        // when one is given. The second button has no action and only closes the dialog, and the
        // dialog can also be dismissed.
        AppDialogFragment.Builder dialogBuilder = new AppDialogFragment.Builder(this)
                .setTitleRes(R.string.dialog_alert_title)
                .setMessageRes(R.string.negative_feedback_comment_dialog_msg)
                .setFirstButton(R.string.set_comment, () -> {
                    if (onFeedbackCommentDialogPositiveButtonListener != null) {
                        onFeedbackCommentDialogPositiveButtonListener.execute();
                    }
                })
                .setSecondButton(R.string.app_error_dialog_btn, null)
                .setCancelable(true);

        dialogBuilder.show(AppDialogFragment.Builder.randomTag());
    }

    /**
     * Метод проверяет, что заказ завершен
     * @return Завершен ли заказ (или текущего заказа нет)
     */
    private boolean isOrderFinished() {
        // A missing order counts as finished. Callers that send the user back to MainActivity for
        // an unfinished order therefore never do so when there is no current order.
        Order order = OrderManager.getInstance().getCurrentOrder();
        return (order == null || order.isFinished());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup order matters. Views are bound before anything shows or hides them, and the
        // progress dialog and the payment options view exist before onPaymentFlowResume or the
        // order stream can use them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finish_order);

        rootView = findViewById(R.id.root);

        bindInvoiceViews();
        bindFundsFillingViews();
        bindFamilyPaymentErrorViews();

        initPayButtonState();

        readIntentExtras();
        setupTopBar();
        createProgressDialog();
        createPaymentOptionsView();

        // The first order reaches onOrderUpdated through the main-thread scheduler. It therefore
        // runs after onCreate returns and after the invoice views and touch listeners below are in
        // place.
        subscribeToOrderState();

        // Only startReadyToProcess sets this. On this path the first screen is chosen at once
        // instead of waiting for the first order emission.
        if (readyToProcessState) {
            onPaymentFlowResume();
        }

        // When push handling reports client news, the news screen opens over this one.
        if (PushNotificationHandler.getInstance().handleClientNews()) {
            NewsActivity.start(this, true, -1, -1, false);
        }

        // Hides the funds-filling and error overlay that onPaymentFlowResume may have shown
        // through showPaymentOptions, so the screen starts without it.
        hideInvoiceViews();
        // Shows the wait flap and reloads the options view. The flap stays until the client infos
        // load or fail.
        showPaymentOptionsList();
        setupInvoiceView();
        setupTouchListeners();
        // Stores the current order id, as a string, in OrderManager. Nothing is stored when there
        // is no order.
        saveOrderIdForNotifications();
    }

    private void setupTouchListeners() {
        // The invoice container sends taps to the invoice content and drags to the draggable
        // container. The background sends every event to the draggable container, and the
        // draggable container feeds InvoiceAnimator.handleDrag.
        invoiceAmountContainer.setOnTouchListener((v, event) -> onDraggableTouch(v, event));
        invoiceAmountBackground.setOnTouchListener((v, event) -> onInvoiceTouch(v, event));
        draggableContainer.setOnTouchListener((v, event) -> onContainerTouch(v, event));
    }

    private void refreshOrderState() {
        // Copies the current order and its id to PaymentManager. With no order, the order is set
        // to null and the id to 0.
        Order order = OrderManager.getInstance().getCurrentOrder();
        long orderId = (order == null) ? 0 : order.getId();

        PaymentManager.getInstance().setLastOrderId(orderId);
        PaymentManager.getInstance().setLastOrder(order);
    }

    private void dismissProgressDialog() {
        // Called from many paths. Dismissing a dialog that is not showing changes nothing on
        // screen.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private void setupInvoiceView() {
        // The invoice view starts detached and the panel starts hidden; onDismissed attaches the
        // view and animates it in. A click on the background calls showInvoice, which starts the
        // hide animation.
        invoiceView = new InvoiceAmountView(this);
        invoiceView.setDisplayMode(InvoiceAmountView.DisplayMode.PAYMENT_SCREEN);
        invoiceAmountBackground.setVisibility(View.GONE);
        invoiceAmountContainer.setVisibility(View.GONE);
        invoiceAmountBackground.setOnClickListener(v -> onInvoiceClick(v));
        // Interception is on while the panel is at rest. setInvoiceVisible turns it on again after
        // every animation.
        invoiceAmountContainer.setInterceptable(true);
    }

    private void onInvoiceClick(View view) {
        showInvoice();
    }

    private void bindInvoiceViews() {
        userDataWaitFlap = findViewById(R.id.user_data_wait_flap);
        invoiceAmountBackground = findViewById(R.id.invoice_amnt_background);
        invoiceAmountContainer = findViewById(R.id.invoice_amnt_container);
        draggableContainer = findViewById(R.id.draggable_container);
    }

    private void bindFundsFillingViews() {
        fundsFillingShadow = findViewById(R.id.funds_filling_shadow);
        fundsFillingProgress = findViewById(R.id.funds_filling_transfer_progress);
        fundsFillingProgressMsg = findViewById(R.id.funds_filling_transfer_progress_msg);
        // The message is set once. showLoadingViews and hideInvoiceViews only change visibility
        // afterwards.
        fundsFillingProgressMsg.setText(R.string.order_finish_payment_in_progress);
    }

    private void bindFamilyPaymentErrorViews() {
        familyPaymentErrorBackground = findViewById(R.id.family_payment_error_background);
        familyPaymentErrorHeader = findViewById(R.id.family_payment_error_header);
        familyPaymentErrorMsg = findViewById(R.id.family_payment_error_msg);

        // The texts are fixed here. showPaymentErrorState only makes these views visible.
        familyPaymentErrorHeader.setText(R.string.family_payment_error_title);
        familyPaymentErrorMsg.setText(R.string.family_payment_error_msg);
    }

    /**
     * Chooses the first screen. It resets PaymentManager's payment and bonus flags first, then
     * tries the cases in order: open order with an online flow, prepaid-only, fully covered by the
     * parts, the general unlocked case, and finally the completion view. Each case that decides
     * returns at once.
     */
    private void processPaymentOptions() {
        OrderManager orderManager = OrderManager.getInstance();
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = paymentManager.getPaymentOptions();

        paymentManager.resetPaymentFlags();
        paymentManager.resetBonusState();

        if (paymentManager.hasFamilyPayment()) {
            paymentManager.resetFamilyPayment();
        }

        // An order that is neither closed nor cancelled and uses card, Google Pay, cashless or
        // card-only payment always gets the payment options, whatever the amounts.
        if (!orderManager.isOrderClosed() && !orderManager.isOrderCancelled()
                && (paymentManager.isCardFlow() || paymentManager.isGooglePayFlow() || paymentManager.isCashlessFlow() || paymentManager.isCardOnly())) {
            if (paymentOptions.isQrPayment() && !isOrderPaymentComplete() && paymentOptions.isQrAvailable()) {
                paymentOptionsView.setQrMessageVisible(true);  // a QR ride here skips the QR step below
            }
            showPaymentOptions();
            return;
        }

        // Example: totalCost 450, prepaid 450 and every other part 0 is already settled, so the
        // completion view opens without a payment step.
        if (isPaidByBonusOnly()) {
            showCompletionView(null);
            return;
        }

        // Если весь платеж уже распределен, то просто выводим окно завершения заказа
        if (isFullyPaidByBonus()) {
            showCompletionView(null);
            return;
        }

        // Payment stays open for the user when the order is unlocked, not closed and not
        // cancelled, and at least one of these holds: not a crew payment, a shown family gate, a
        // family payment, a non-cashless order, or a QR payment.
        if ((!paymentManager.isCrewPayment() || paymentManager.isFamilyGateShown() || paymentManager.hasFamilyPayment()
                || !paymentManager.isCashlessOrder() || paymentOptions.isQrPayment())
                && !paymentManager.isPaymentLocked() && !orderManager.isOrderClosed() && !orderManager.isOrderCancelled()) {

            // An unfinished, non-split order with a cash part and no cashless part, for example
            // cash 300 and cashless 0, has nothing to pay here. The screen clears the order data
            // and hands back to MainActivity.
            if (!isOrderFinished() && !paymentOptions.isSplitPayment()
                    && paymentOptions.getCashAmount() > 0 && paymentOptions.getCashlessAmount() == 0) {
                // Crew selection mode is switched off and saved before leaving. The same step
                // comes before every return to MainActivity in this class.
                if (CrewManager.getInstance().isSelectionActive()) {
                    CrewManager.getInstance().setSelectionActive(false);
                    CrewManager.getInstance().save();
                }

                MainActivity.startFromShortcut(this);
                finishOrderCleanup();
                finish();
                return;
            }

            if (paymentOptions.isQrPayment() && paymentOptionsView != null
                    && !isOrderPaymentComplete() && paymentOptions.isQrAvailable()) {
                paymentOptionsView.setQrMessageVisible(true);
            }

            // While isOrderPaymentComplete is false, the options stay on screen. A complete
            // payment falls through to the completion view.
            if (!isOrderPaymentComplete()) {
                showPaymentOptions();
                return;
            }
        }

        showCompletionView(null);
    }

    /**
     * True only when the prepaid amount alone equals totalCost, with cash, cashless and bonus all
     * 0, no cashless part, no split, and bonus not blocked. Example: totalCost 450 with prepaid
     * 450 gives true; prepaid 400 gives false.
     */
    private boolean isPaidByBonusOnly() {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();

        return paymentOptions != null
                && !paymentOptions.hasCashlessPart()
                && !paymentOptions.isSplitPayment()
                && paymentOptions.getCashAmount() == 0
                && paymentOptions.getCashlessAmount() == 0
                && paymentOptions.getBonusAmount() == 0
                && paymentOptions.getPrepaidAmount() > 0
                && paymentOptions.getPrepaidAmount() == paymentOptions.getTotalCost()
                && !PaymentManager.getInstance().isBonusBlocked();
    }

    /**
     * True when bonus, prepaid, cash and cashless add up exactly to totalCost, on a non-cashless
     * order with no cashless part, QR, coupon or split. Example: bonus 100 + prepaid 0 + cash 400
     * + cashless 0 against totalCost 500 gives true.
     */
    private boolean isFullyPaidByBonus() {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        return paymentOptions != null
                && !PaymentManager.getInstance().isCashlessOrder()
                && !paymentOptions.hasCashlessPart()
                && !paymentOptions.isQrPayment()
                && !paymentOptions.hasCouponPart()
                && !paymentOptions.isSplitPayment()
                && ((paymentOptions.getBonusAmount() + paymentOptions.getPrepaidAmount() + paymentOptions.getCashAmount() + paymentOptions.getCashlessAmount()) == paymentOptions.getTotalCost());
    }

    /**
     * When a current order exists and is not finished, submission is skipped and the flow ends
     * through finishPaymentSuccess. Otherwise the payment method is submitted with both flags
     * true; completion goes to finishPaymentAndExit and errors go to onOrderError.
     */
    private void startAwardPayment() {
        if (!isOrderFinished()) {
            finishPaymentSuccess();
            return;
        }

        Disposable disposable = PaymentManager.getInstance().submitPaymentMethod(true, true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> finishPaymentAndExit(), e -> onOrderError(e));
        disposables4.add(disposable);
    }

    private void applySelectedPaymentMethod() {
        if (!isOrderFinished()) {
            finishPaymentSuccess();
            return;
        }

        // The order stream is stopped first. Both result handlers call subscribeToOrderState,
        // which then starts a fresh stream that sees the newly submitted method.
        disposeCardsRequest();

        Disposable disposable = PaymentManager.getInstance().submitPaymentMethod(false, true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> onPaymentCancelSuccess(), e -> processCancelOrderError(e));
        disposables4.add(disposable);
    }

    private void exitBonusMode() {
        // Leaves bonus distribution mode and hides the top bar that onBonusModeEntered showed.
        if (paymentOptionsView.isBonusMode()) {
            paymentOptionsView.showPaymentOptions();
            topBarView.setVisibility(View.GONE);
        }
    }

    private void sendPaymentDistributionAnalytics() {
        Analytics.getInstance().logCustomEvent("on_payment_distribution_open", new Bundle());
    }

    private void sendPaymentOptionsConfirmAnalytics() {
        Analytics.getInstance().logCustomEvent("on_payment_options_confirm_open", new Bundle());
    }

    private void sendBonusAnalytics() {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();

        if (paymentOptions != null) {
            // Only orders with a positive bonus amount log the bonus event.
            if (paymentOptions.getBonusAmount() > 0) {
                Analytics.getInstance().logCustomEvent("on_bonus_confirmed", new Bundle());
            }
        }
    }

    private void sendPayByQrAnalytics() {
        if (PaymentManager.getInstance().getPaymentOptions().isQrPayment()) {
            Analytics.getInstance().logCustomEvent("on_pay_by_qr", new Bundle());
        }
    }

    /**
     * Logs the order finish with its cost, one referral value and the first-launch flag, then
     * sends the order-finished event.
     */
    private void sendPaymentAnalytics() {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();

        if (paymentOptions != null) {
            Bundle analyticsData = new Bundle();

            analyticsData.putDouble("cost", paymentOptions.getTotalCost());

            ReferralCode referralCode = AuthManager.getInstance().getReferralCode();

            // Прикладываем код приглашения, если он есть
            if ((referralCode != null) && (referralCode.isPending())) {
                // A pending referral code wins over a promo code. Whichever source is used is
                // cleared, so it is sent with only one order. Without either, the literal string
                // null is sent.
                analyticsData.putString("referral_code", referralCode.getCode());
                AuthManager.getInstance().clearReferralCode();

            } else if (!TextUtils.isEmpty(AuthManager.getInstance().getPromoCode())) {
                analyticsData.putString("referral_code", AuthManager.getInstance().getPromoCode());
                AuthManager.getInstance().clearPromoCode();

            } else {
                analyticsData.putString("referral_code", "null");
            }

            analyticsData.putString("first_launch", AuthManager.getInstance().isFirstLaunch() ? "true" : "false");

            Analytics.getInstance().logCustomEvent("on_order_finish", analyticsData);
            Analytics.getInstance().sendOrderFinished();
        }
    }

    /**
     * If the order is not finished, this starts MainActivity and calls finish(). It then returns
     * without requesting the order state.
     */
    private void checkOrderAndPay() {
        if (!isOrderFinished()) {
            if (CrewManager.getInstance().isSelectionActive()) {
                CrewManager.getInstance().setSelectionActive(false);
                CrewManager.getInstance().save();
            }

            MainActivity.startFromShortcut(this);
            finishOrderCleanup();
            finish();
            return;
        }

        // Clears pending work before asking for the order state. The new request is stored in
        // orderStateSubscription rather than in disposables4, so this clear cannot cancel it.
        disposeAll();

        OrderManager orderManager = OrderManager.getInstance();
        Order order = orderManager.getCurrentOrder();

        if (order != null) {
            // onOrderStateResponse updates the amounts from the response before the completion
            // view opens. A failed request is logged and still opens the completion view, only
            // without refreshed amounts.
            orderStateSubscription = orderManager.requestOrderState(order.getId())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(orderForStateResponse -> onOrderStateResponse(orderForStateResponse), e -> onOrderStateError(e));
        } else {
            // Without a current order there is nothing to query, so the completion view opens with
            // no amounts.
            showCompletionView(null);
        }
    }

    private void showCompletionView(PaymentOptions paymentOptions) {
        // If the order is not finished, this starts MainActivity and calls finish(). The rest
        // is skipped while the activity closes.
        if (!isOrderFinished()) {
            if (CrewManager.getInstance().isSelectionActive()) {
                CrewManager.getInstance().setSelectionActive(false);
                CrewManager.getInstance().save();
            }

            MainActivity.startFromShortcut(this);
            finishOrderCleanup();
            finish();
            return;
        }

        // Each call builds a new completion view that replaces whatever the content container
        // holds, then repeats the clearing and analytics below.
        completionView = new FinishOrderCompletionView(this);
        completionView.setLastLoadedPaymentOptions(paymentOptions);
        completionView.setListener(this);
        completionView.onReadyToShow();
        replaceViewById(R.id.finish_order_content_container, completionView);
        dismissProgressDialog();

        // The rating or sharing check starts 500 ms after the view is placed.
        new Handler().postDelayed(() -> checkRateOrShare(), 500);

        // Each clearing step looks up the current order again and skips its work when there is
        // none. The id-based steps also need an id above 0.
        clearPaymentMethodForOrder();
        clearPaymentOptionsForOrder();
        clearCurrentOrderId();
        clearOrderStateCaches();

        sendPaymentAnalytics();
        sendBonusAnalytics();

        disposeOrderRequest();
        sendPayByQrAnalytics();
        disposeCardsRequest();

        // Family payment data is cleared only when it is present.
        if (PaymentManager.getInstance().hasFamilyPayment()) {
            PaymentManager.getInstance().clearFamilyPayment();
        }

        Analytics.getInstance().logOrderCompleted();
        // Watches for the order reset. When it is ready, onFinished() runs.
        subscribeToUserData();
    }

    private void checkRateOrShare() {
        // Loads client infos on io. onClientsLoaded decides between sharing and rating, and a
        // failure is only logged.
        Disposable disposable = ClientInfoRepository.getInstance().loadClientInfos()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(clients -> onClientsLoaded(clients), e -> logClientsError(e));
        disposables4.add(disposable);
    }

    private void onClientsLoaded(List clients) throws Exception {
        // A null list skips both prompts, while an empty list still reaches the promo checks.
        // Sharing wins when a promo is allowed and active; in that case the rating dialog waits
        // for the sharing screen's callback instead of showing now.
        if (clients != null) {
            PromoManager promoManager = PromoManager.getInstance();
            if (promoManager.isPromoAllowed() && promoManager.hasActivePromo()) {
                openSharingScreen();
            } else if (promoManager.isDeactivated() && promoManager.isCardLinked()) {
                showRateAppDialog();
            }
        }
    }

    private static void logClientsError(Throwable e) throws Exception {
        DebugLogger.getInstance().logException(e);
    }

    private void openSharingScreen() {
        // sharingShown is set before the sharing screen opens. The screen's callback runs
        // showRateDialogIfNeeded, which applies the same deactivation and linked-card check as
        // onClientsLoaded.
        sharingShown = true;
        PromoManager.getInstance().refreshPromoOwner();
        Analytics.getInstance().logSharingShown();
        SharingActivity.start(this, SharingActivity.StartMode.ORDER_FINISH, () -> showRateDialogIfNeeded());
    }

    private void showRateDialogIfNeeded() {
        PromoManager promoManager = PromoManager.getInstance();
        if (promoManager.isDeactivated() && promoManager.isCardLinked()) {
            showRateAppDialog();
        }
    }

    private void showLoadingViews() {
        // Shows the overlay with its progress and message and hides the error parts, so the
        // loading and error states never show together.
        fundsFillingShadow.setVisibility(View.VISIBLE);
        fundsFillingProgress.setVisibility(View.VISIBLE);
        fundsFillingProgressMsg.setVisibility(View.VISIBLE);
        familyPaymentErrorBackground.setVisibility(View.GONE);
        familyPaymentErrorHeader.setVisibility(View.GONE);
        familyPaymentErrorMsg.setVisibility(View.GONE);
    }

    private void hideLoadingViews() {
        // Hides the whole overlay, both the loading and the error parts.
        hideInvoiceViews();
    }

    private void onPaymentStatusChanged(CardPayment payment) throws Exception {
        // Здесь payment может быть null
        if ((payment == null) || (payment.getStatus() == null)) {
            return;
        }

        // The four known outcomes keep the progress dialog and go to handlePaymentResult. Any
        // other status closes the dialog and stops the payment-state observer.
        if (payment.isPending() || payment.isWaitingConfirm() || payment.isSuccess() || payment.isFailed()) {
            showProgressIfNeeded();
            handlePaymentResult(payment);
        } else {
            dismissProgressDialog();
            disposeOrderRequest();
        }
    }

    private void subscribeToTipsState() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        // With no order, or no saved card for it, there is nothing to observe.
        if (order == null) return;

        PaymentManager paymentManager = PaymentManager.getInstance();

        if (!paymentManager.isCardSaved(order)) {
            return;
        }

        // Observes payment state for the order with the flag true. Each update goes through
        // onPaymentStatusChanged, which drops null payments and null statuses.
        stateSubscription = paymentManager.observePaymentState(order, true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(payment -> onPaymentStatusChanged(payment), e -> handlePaymentError(e));

        disposables4.add(stateSubscription);
    }

    private void setTitleAndShowTopBar(int titleRes) {
        // Sets the title text, applies the title style and lets the bar finish its show step.
        topBarView.setTitle(getString(titleRes));
        topBarView.applyTitleStyle();
        topBarView.onReadyToShow();
    }

    private void subscribeOrderUpdates() {
        // Used after the connection returns. onConnectionLost disposed the payment-state observer,
        // so it is rebuilt here, but only while a payment is still in flight.
        if (paymentInProgress) {
            Order order = OrderManager.getInstance().getCurrentOrder();

            PaymentManager paymentManager = PaymentManager.getInstance();

            if (order != null) {
                stateSubscription = paymentManager.observePaymentState(order, true)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(payment -> handlePaymentResult(payment), e -> handlePaymentError(e));

                disposables4.add(stateSubscription);
            }
        }
    }

    /**
     * Does nothing if the order stream is still alive. That makes it safe to call from onCreate,
     * onConnectionRestored and after a payment-method change.
     */
    private void subscribeToOrderState() {
        if (fetchSubscription != null && !fetchSubscription.isDisposed()) {
            return;
        }

        // The chain works in four stages. First, each order is checked on io by
        // checkTipsBeforePayment, which may hold the cashless sum on a card. Next, onOrderUpdated
        // and onOrderStateLoaded update the screen on the main thread. Then only orders that pass
        // isCashlessPaymentAvailable go on to requestPaymentState on io. Finally, that request's
        // result reaches handlePaymentResult.
        fetchSubscription = OrderManager.getInstance().observeCurrentOrder()
                .subscribeOn(Schedulers.io())
                .flatMap(order -> loadCardsForOrder(order))
                .observeOn(AndroidSchedulers.mainThread())
                .map(order -> onOrderUpdated(order))
                .map(order -> onOrderStateLoaded(order))
                .filter(order -> isCashlessPaymentAvailable(order))
                .observeOn(Schedulers.io())
                .flatMapSingle(order -> createPaymentRequest(order))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(e -> handlePaymentError(e))
                .subscribe(payment -> handlePaymentResult(payment), e -> handlePaymentError(e));
        // An error in the stream reaches handlePaymentError from doOnError and again from the
        // subscriber, and paymentRetryPending keeps the snackbar to one. The stream then ends and
        // reports itself disposed, so the next subscribeToOrderState call, such as the one in
        // onResume, starts over.
        disposables4.add(fetchSubscription);
    }

    private Order onOrderUpdated(Order order) {
        // Runs the first-emission setup once: choose the screen, run the flow steps, and start
        // tip-state observation.
        if (!stateProcessed) {
            stateProcessed = true;
            processPaymentOptions();
            updateFlowState();
            subscribeToTipsState();
        }

        // A completed order with a positive tip amount on the completion view refreshes that
        // view's statistics.
        if (order != null && order.isCompleted() && completionView != null) {
            PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
            if (paymentOptions != null && completionView.getTipsAmount() > 0) {
                completionView.showStatistics();
            }
        }

        updateViewsVisibility();

        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions options = paymentManager.getPaymentOptions();

        if (order != null && order.isAwaitingPayment()) {
            double cashlessSum = options.getCashlessAmount();
            boolean hasCashless = options.isCashlessSelected();
            double totalAmount = options.getTotalCost();
            double bonusSum = options.getBonusAmount();

            if (hasCashless && cashlessSum <= 0 && bonusSum == totalAmount && paymentManager.isOnlineGate()
                    && !options.isQrPayment() && !options.isCashlessSelected()) {
                startAwardPayment();
                dismissProgressDialog();
                showCompletionView(null);
                return order;
            }
        }

        // Ожидание подтверждения холда
        if (options.isHoldPending() && !holdConfirmationShown) {
            // The dialog is shown before the flag is set, because showHoldConfirmDialog returns
            // early when the flag is already true.
            showHoldConfirmDialog();
            holdConfirmationShown = true;
            showPaymentOptions();
            refreshOrderState();
            return order;
        }

        // Example: a non-split, non-cashless order with bonus 0 and cash 300 opens the completion
        // view. A closed or completed order with no cash does too.
        if (!options.isSplitPayment() && !PaymentManager.getInstance().isFamilyGateShown() && options.getBonusAmount() == 0
                && !paymentManager.isCashlessOrder()
                && (order.isClosed() || order.isCompleted() || options.getCashAmount() != 0)) {
            showCompletionView(null);
        }

        // The cancellation dialog appears once and cannot be dismissed. Its OK button runs
        // onFinished(). Without a reason, the default message is shown.
        if (order.isAborted() && !cancelledWarningShown) {
            cancelledWarningShown = true;
            String msg = order.getCancelReason();

            AppDialogFragment.Builder dialogBuilder = new AppDialogFragment.Builder(this)
                    .setTitleRes(R.string.finish_order_cancelled_warning_title)
                    .setMessage(TextUtils.isEmpty(msg) ? getString(R.string.finish_order_cancelled_warning_msg) : msg)
                    .setFirstButton(R.string.app_ok, this::onFinished)
                    .setCancelable(false);
            dialogBuilder.show(AppDialogFragment.Builder.randomTag());
        }

        // The emitted order is closed or completed, yet OrderManager's current order is not
        // finished, so the screen hands back to MainActivity.
        if (!isOrderFinished() && (order.isClosed() || order.isCompleted())) {
            if (CrewManager.getInstance().isSelectionActive()) {
                CrewManager.getInstance().setSelectionActive(false);
                CrewManager.getInstance().save();
            }

            MainActivity.startFromShortcut(this);
            hideLoadingViews();
            finishOrderCleanup();
            finish();
        }

        // A finished order state, or an eligible QR payment, also opens the completion view.
        // Several checks above may each open it for the same order.
        if (isOrderPaymentComplete()) {
            showCompletionView(null);
        }

        return order;
    }

    private boolean isOrderPaymentComplete() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();

        // A missing order, missing options or a null state all count as not complete.
        if (order == null || paymentOptions == null) {
            return false;
        }

        String state = order.getState();

        if (state == null) {
            return false;
        }

        // The finished state counts as complete whatever the payment type.
        if (state.equals("finished")) {
            return true;
        }

        // Otherwise only a QR payment with a positive cashless amount counts, and only in the
        // pay_type_defined or calc_completed states. Example: QR with cashless 250 in
        // calc_completed gives true; the same order with cashless 0 gives false.
        return paymentOptions.getCashlessAmount() > 0
                && paymentOptions.isQrPayment()
                && (state.equals("pay_type_defined") || state.equals("calc_completed"));
    }

    private void updateViewsVisibility() {
        // Each view is refreshed only while it is attached to the window. A view that has been
        // replaced in the content container is skipped.
        if (paymentOptionsView != null && androidx.core.view.ViewCompat.isAttachedToWindow(paymentOptionsView)) {
            paymentOptionsView.onReadyToShow();
        }

        if (paymentOptionsView != null && androidx.core.view.ViewCompat.isAttachedToWindow(paymentOptionsView)) {
            paymentOptionsView.showStatistics();
        }

        if (completionView != null && androidx.core.view.ViewCompat.isAttachedToWindow(completionView)) {
            completionView.showStatistics();
        }
    }

    private void subscribeToUserData() {
        // Subscribes once per screen. The finish date is written first, so the order has one by
        // the time the reset is handled.
        if (userDataSubscription == null) {
            ensureOrderDate();

            userDataSubscription = OrderManager.getInstance().observeOrderReset()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(isReady -> onOrderReadyChanged(isReady), DebugLogger.getInstance()::logException);
        }
    }

    /**
     * Writes the current time as the finish date when the order has none, in DatePattern.DEFAULT.
     */
    private void ensureOrderDate() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            String finishDate = order.getFinishDate();
            if (finishDate == null || finishDate.isEmpty()) {
                DatePattern datePattern = DatePattern.DEFAULT;
                String date = DateUtils.format(new Date(), datePattern);
                OrderManager.getInstance().setFinishDate(date);
            }
        }
    }

    /**
     * Runs only for a current order with an id above 0. It differs from clearOrderStateCaches by
     * clearing the draft instead of the history state.
     */
    private void clearOrderCaches() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null && order.getId() > 0) {
            OrderManager.getInstance().clearRoute();
            OrderManager.getInstance().clearStops();
            OrderManager.getInstance().clearDraft();
            OrderManager.getInstance().clearRequirements();
            OrderManager.getInstance().clearCrewTypes();
        }
    }

    private void clearOrderStateCaches() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null && order.getId() > 0) {
            OrderManager.getInstance().clearRoute();
            OrderManager.getInstance().clearStops();
            OrderManager.getInstance().clearHistoryState();
            OrderManager.getInstance().clearRequirements();
            OrderManager.getInstance().clearCrewTypes();
        }
    }

    private void clearCurrentOrderId() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        // Removes the order's payment data and the order itself, both keyed by the order id as a
        // string. Orders with an id of 0 or below are left alone.
        if (order != null && order.getId() > 0) {
            PaymentManager.getInstance().removeOrderData(String.valueOf(order.getId()));
            OrderManager.getInstance().removeOrder(String.valueOf(order.getId()));
        }
    }

    private void clearPaymentOptionsForOrder() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        Order order = OrderManager.getInstance().getCurrentOrder();

        if (order != null) {
            // Resets the selected modes on the shared options object and drops the saved
            // distribution for this order.
            paymentManager.getPaymentOptions().resetModes();
            paymentManager.clearDistribution(String.valueOf(order.getId()));
        }
    }

    private void clearPaymentMethodForOrder() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        Order order = OrderManager.getInstance().getCurrentOrder();

        if (order != null) {
            // Drops the pending transaction and the stored transaction for this order, so a later
            // payment starts without them.
            paymentManager.getPaymentOptions().setPendingTransaction(null);
            paymentManager.clearTransaction(String.valueOf(order.getId()));
        }
    }

    private void clearPaymentStatus() {
        Order order = OrderManager.getInstance().getCurrentOrder();

        if (order != null) {
            PaymentManager.getInstance().clearPaymentStatus(order.getId());
            PaymentManager.getInstance().clearPaymentResult(order.getId());
        }
    }

    private void resetOrderPayment() {
        Order order = OrderManager.getInstance().getCurrentOrder();

        if (order != null) {
            PaymentManager.getInstance().resetOrderPayment(order.getId());
            OrderManager.getInstance().clearPayment(order.getId());
        }
    }

    private void finishOrderCleanup() {
        // The id-based clearing runs first, while the current order can still be read. Streams are
        // disposed and the payment is reset next. PaymentManager is marked closed and emptied
        // last.
        clearPaymentMethodForOrder();
        clearPaymentOptionsForOrder();
        clearCurrentOrderId();
        clearOrderCaches();
        disposeOrderRequest();
        disposeCardsRequest();

        if (PaymentManager.getInstance().hasFamilyPayment()) {
            PaymentManager.getInstance().clearFamilyPayment();
        }

        hideWaitFlap();
        disposeAll();
        resetOrderPayment();

        SessionManager.getInstance().onLogin();
        PaymentManager.getInstance().setOrderClosed(true);
        PaymentManager.getInstance().clearPaymentData();
    }

    private void disposeAll() {
        // clear disposes every subscription but, unlike dispose, leaves the container open for new
        // ones.
        disposables4.clear();
    }

    private Order onOrderStateLoaded(Order order) {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();

        // A successful payment without a pending hold closes any activity started for result code
        // 525 and ends through finishPaymentAndExit.
        if (paymentOptions.isPaymentSucceeded() && !paymentOptions.isHoldPending()) {
            finishActivity(525);
            finishPaymentAndExit();

        } else if (paymentOptions.isPaymentFailed() && !paymentOptions.isHoldPending()) {
            finishActivity(525);

            // A failure re-enables the options analytics. While no pay request is active, the
            // progress dialog closes and, for an unfinished order, the error overlay appears.
            payButtonEnabled = true;
            if (!payRequestActive) {
                dismissProgressDialog();

                if (!isOrderFinished()) {
                    showPaymentErrorState();
                }
            }

            // The error snackbar appears once until a new payment resets paymentRetryPending, and
            // never for crew payments.
            if (!paymentRetryPending && !payRequestActive) {
                paymentRetryPending = true;
                if (!PaymentManager.getInstance().isCrewPayment()) {
                    showPaymentErrorMessage();
                }
            }
        }

        // Card orders store the card id found for the order and calc class. Google Pay orders are
        // marked as using Google Pay.
        if (order.isCardPayment()) {
            saveCardIdForOrder(getCardIdForOrder());

        } else if (order.isGooglePay()) {
            setPaymentInProgress(true);
        }

        return order;
    }

    /**
     * A card id for the order and calc class. It returns null when
     * there is no order or no calc class.
     */
    private String getCardIdForOrder() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        String calcClass = VirtualServiceManager.getInstance().getCalcClass();

        if (order != null && calcClass != null && !calcClass.isEmpty()) {
            return PaymentManager.getInstance().getCardIdForOrder(String.valueOf(order.getId()), calcClass);
        }

        return null;
    }

    private void saveCardIdForOrder(String cardId) {
        Order order = OrderManager.getInstance().getCurrentOrder();
        // An empty id or a missing order stores nothing.
        if (!TextUtils.isEmpty(cardId) && order != null) {
            PaymentManager.getInstance().saveCardIdForOrder(order.getId(), cardId);
        }
    }

    /**
     * Stores the flag in PaymentManager as the order's Google Pay usage. payWithCard passes true;
     * payWithCashless and payWithGooglePay pass false.
     */
    private void setPaymentInProgress(boolean inProgress) {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            PaymentManager.getInstance().setGooglePayUsed(order.getId(), inProgress);
        }
    }

    private void onOrderError(Throwable e) {
        // An error with message 104, an already-paid error, a null error or an error without a
        // message ends in the completion view. Any other error keeps the screen and shows a
        // snackbar. Both paths close the progress dialog and log the error.
        if (e != null && e.getMessage() != null && !e.getMessage().equals("104") && !PaymentManager.getInstance().isOrderAlreadyPaidError(e)) {
            showViewMessageById(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);

        } else {
            showCompletionView(null);
        }

        dismissProgressDialog();
        DebugLogger.getInstance().logException(e);
    }

    private void loadHistoryAndOpen() {
        // Runs the history cancel operation, then clears cached map tiles, all on io. The result
        // is ignored and errors are only logged. The request sits in disposables4, so disposeAll
        // can cut it short.
        Disposable historyRequest = OrderHistoryManager.getInstance().getCancelOperation()
                .subscribeOn(Schedulers.io())
                .andThen(CacheableTileProvider.clearTiles())
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(FinishOrderActivity::noOp, DebugLogger.getInstance()::logException);
        disposables4.add(historyRequest);
    }

    private static void noOp() throws Exception {
    }

    private void showProgressIfNeeded() {
        // The dialog never covers a visible completion view, and it shows only when the order is
        // finished or absent.
        if (completionView != null && completionView.isAttachedToWindow() && completionView.isShown()) {
            return;
        }

        if (progressDialog != null && !progressDialog.isShowing() && isOrderFinished()) {
            progressDialog.show();
        }
    }

    private void createProgressDialog() {
        // Not cancelable, so only dismissProgressDialog closes it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.activity_finish_order_payment_progress));
        progressDialog.setCancelable(false);
    }

    /**
     * Without an order or options, the button starts disabled.
     */
    private void initPayButtonState() {
        Order order = OrderManager.getInstance().getCurrentOrder();

        if (order == null) {
            payButtonEnabled = false;
            return;
        }

        PaymentManager paymentManager = PaymentManager.getInstance();

        if (paymentManager == null) {
            payButtonEnabled = false;
            return;
        }

        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();

        if (paymentOptions == null) {
            payButtonEnabled = false;
            return;
        }

        // For a split payment on a cashless order, the button is enabled only when no card, Google
        // Pay or cashless flow is running.
        if (paymentOptions.isSplitPayment() && paymentManager.isCashlessOrder()) {
            payButtonEnabled = !paymentManager.isGooglePayFlow() && !paymentManager.isCardFlow() && !paymentManager.isCashlessFlow();
            return;
        }

        // Any cash, confirmed cash, QR or online flow disables the button. Only an order with none
        // of these starts enabled.
        if (paymentOptions.isCashSelected()) {
            payButtonEnabled = false;
            return;
        }

        if (paymentOptions.isCashConfirmed()) {
            payButtonEnabled = false;
            return;
        }

        if (paymentOptions.isQrSelected()) {
            payButtonEnabled = false;
            return;
        }

        if (paymentManager.isGooglePayFlow()) {
            payButtonEnabled = false;
            return;
        }

        if (paymentManager.isCardFlow()) {
            payButtonEnabled = false;
            return;
        }

        if (paymentManager.isCashlessFlow()) {
            payButtonEnabled = false;
            return;
        }

        payButtonEnabled = true;
    }

    private void onOrderReadyChanged(Boolean isOrderReady) throws Exception {
        // A true value means OrderManager reports the order reset, and onFinished tears the screen
        // down and leaves.
        if (isOrderReady) {
            onFinished();
        }
    }

    private CrewType getCurrentCrewType() {
        Order order = OrderManager.getInstance().getCurrentOrder();

        if (order != null) {
            // The crew group id is used as the crew type id for the lookup.
            int crewTypeId = order.getCrewGroupId();
            return CrewManager.getInstance().getCrewTypeById(crewTypeId);
        }

        return null;
    }

    private void scheduleDelayedAction() {
        // After 750 ms, payButtonEnabled becomes true again.
        delayedRunnable = () -> enableBackPress();
        delayHandler = new Handler();
        delayHandler.postDelayed(delayedRunnable, 750);
    }

    private void enableBackPress() {
        payButtonEnabled = true;
    }

    private void cancelDelayedRunnable() {
        // Removes the pending runnable and drops both references. When nothing is scheduled, it
        // does nothing.
        if (delayHandler != null && delayedRunnable != null) {
            delayHandler.removeCallbacks(delayedRunnable);
            delayHandler = null;
            delayedRunnable = null;
        }
    }

    private void readIntentExtras() {
        Intent intent = getIntent();

        if (intent != null) {
            Bundle extras = intent.getExtras();

            if (extras != null) {
                readyToProcessState = extras.getBoolean("readyToProcessState");
            }
        }
    }

    @Override
    protected void onReadyToPayChanged() {
        // Runs only for active, non-cancelled orders. A missing options view is created and placed
        // first, then refreshed.
        if (OrderManager.getInstance().isOrderActive() && !OrderManager.getInstance().isOrderCancelled()) {
            if (paymentOptionsView == null) {
                createPaymentOptionsView();
                showPaymentOptions();
            }

            paymentOptionsView.onReadyToShow();
        }
    }

    private void setupTopBar() {
        // The bar starts hidden. onBonusModeEntered shows it with a title, and exitBonusMode,
        // onBackPressed and onBonusApplied hide it.
        topBarView = findViewById(R.id.top_bar_view);
        topBarView.setBackButtonFlags(true, false);
        topBarView.setShouldShowTitle(true);
        topBarView.setBackgroundType(ThemeColor.WHITE);
        topBarView.setBackBackgroundType(ThemeColor.WHITE);
        topBarView.applyTitleStyle();
        topBarView.setClickListener(view -> onTopBarClick(view));
        topBarView.onReadyToShow();
        topBarView.setVisibility(View.GONE);
    }

    private void onTopBarClick(View view) {
        exitBonusMode();
    }

    private void showHoldConfirmDialog() {
        // The progress dialog closes even when the hold dialog was already shown. The dialog's
        // only button sets allowBackPress to false through allowBackPressAgain, which later lets
        // showPaymentFailureIfNeeded show its dialog.
        dismissProgressDialog();

        if (holdConfirmationShown) {
            return;
        }

        AppDialogFragment.Builder dialogBuilder = new AppDialogFragment.Builder(this)
                .setTitleRes(R.string.dialog_alert_title)
                .setMessageRes(R.string.finish_order_activity_hold_confirm_wait)
                .setFirstButton(R.string.app_ok, () -> allowBackPressAgain())
                .setCancelable(false);
        dialogBuilder.show(AppDialogFragment.Builder.randomTag());
    }

    private void showPaymentOptions() {
        // Unfinished orders get the loading overlay on top of the options.
        if (!isOrderFinished()) {
            showLoadingViews();
        }

        replaceViewById(R.id.finish_order_content_container, paymentOptionsView);

        // Analytics fire only when payButtonEnabled is true, and the 750 ms timer turns it back
        // on.
        if (payButtonEnabled) {
            payButtonEnabled = false;
            Analytics.getInstance().logPaymentOptionsShown();

            sendPaymentOptionsConfirmAnalytics();
            scheduleDelayedAction();
        }
    }

    private void showPaymentOptionsAndHide() {
        showPaymentOptions();
        showPaymentFailureIfNeeded();
    }

    private void showPaymentFailureIfNeeded() {
        // The progress dialog stays open while a pay request is active.
        if (!payRequestActive) {
            dismissProgressDialog();
        }

        if (!holdConfirmationShown) {
            return;
        }

        // The failure dialog needs both the hold dialog shown earlier and allowBackPress already
        // false. Its button sets allowBackPress to false again.
        if (allowBackPress) {
            return;
        }

        AppDialogFragment.Builder dialogBuilder = new AppDialogFragment.Builder(this)
                .setTitleRes(R.string.finish_order_activity_payment_failure_title)
                .setMessageRes(R.string.finish_order_activity_payment_failure)
                .setFirstButton(R.string.available_crews_status_cancel_order_dialog_negative_button, () -> disableBackPress())
                .setCancelable(false);
        dialogBuilder.show(AppDialogFragment.Builder.randomTag());
    }

    private void showPaymentErrorState() {
        // Shows the shadow with the family-payment error texts and hides the progress parts.
        fundsFillingShadow.setVisibility(View.VISIBLE);
        fundsFillingProgress.setVisibility(View.GONE);
        fundsFillingProgressMsg.setVisibility(View.GONE);
        familyPaymentErrorBackground.setVisibility(View.VISIBLE);
        familyPaymentErrorHeader.setVisibility(View.VISIBLE);
        familyPaymentErrorMsg.setVisibility(View.VISIBLE);
    }

    private void disableBackPress() {
        allowBackPress = false;
    }

    private void hidePaymentOptionsView() {
        // Only refreshes the options view's statistics; the view stays attached.
        if (paymentOptionsView != null) {
            paymentOptionsView.showStatistics();
        }
    }

    private void setInvoiceVisible(boolean visible) {
        // Final state after an animation. When shown, all four views are fully opaque.
        if (visible) {
            invoiceAmountBackground.setAlpha(1f);
            invoiceAmountContainer.setAlpha(1f);
            invoiceView.setAlpha(1f);
            draggableContainer.setAlpha(1f);
            invoiceShown = true;
        } else {
            // When hidden, input is dismissed, the container is cleared, the three containers go
            // GONE and their alphas drop to 0, ready for onDismissed to fade them in again.
            invoiceView.dismissInput();
            clearGroup(invoiceAmountContainer);
            invoiceAmountBackground.setVisibility(View.GONE);
            invoiceAmountContainer.setVisibility(View.GONE);
            draggableContainer.setVisibility(View.GONE);
            invoiceAmountBackground.setAlpha(0f);
            invoiceAmountContainer.setAlpha(0f);
            invoiceView.setAlpha(0f);
            invoiceShown = false;
        }
        // Both branches end the animation state and re-enable interception on the container.
        invoiceAnimating = false;
        invoiceAmountContainer.setInterceptable(true);
    }

    private void hideInvoiceViews() {
        // Hides the whole funds-filling overlay: the shadow, progress, message and error texts.
        fundsFillingShadow.setVisibility(View.GONE);
        fundsFillingProgress.setVisibility(View.GONE);
        fundsFillingProgressMsg.setVisibility(View.GONE);
        familyPaymentErrorBackground.setVisibility(View.GONE);
        familyPaymentErrorHeader.setVisibility(View.GONE);
        familyPaymentErrorMsg.setVisibility(View.GONE);
    }

    private void disposeOrderRequest() {
        // Nulling the field after dispose lets later null checks treat it as absent.
        if (stateSubscription != null && !stateSubscription.isDisposed()) {
            stateSubscription.dispose();
            stateSubscription = null;
        }
    }

    private void disposeCardsRequest() {
        // Nulling matters here, because subscribeToOrderState builds a new stream only when this
        // field is null or disposed.
        if (fetchSubscription != null && !fetchSubscription.isDisposed()) {
            fetchSubscription.dispose();
            fetchSubscription = null;
        }
    }

    private void disposeTransactionRequest() {
        if (paymentSubscription != null && !paymentSubscription.isDisposed()) {
            paymentSubscription.dispose();
            paymentSubscription = null;
        }
    }

    private void disposeCardPaymentRequest() {
        if (cashlessSubscription != null && !cashlessSubscription.isDisposed()) {
            cashlessSubscription.dispose();
            cashlessSubscription = null;
        }
    }

    private void setHistoryItems(List<String> historyItems) {
        // Refreshes the photos shown on the completion view after the media viewer closes.
        completionView.refreshPhotos(historyItems);
    }

    /**
     * The order-state, user-data and restart streams are not in disposables4, so they are disposed
     * separately here.
     */
    @Override
    protected void onDestroy() {
        disposeAll();
        // The 750 ms runnable is removed so it cannot run after the screen is destroyed.
        cancelDelayedRunnable();

        if (orderStateSubscription != null) {
            orderStateSubscription.dispose();
            orderStateSubscription = null;
        }

        if (userDataSubscription != null) {
            userDataSubscription.dispose();
            userDataSubscription = null;
        }

        if (completionSubscription != null) {
            completionSubscription.dispose();
            completionSubscription = null;
        }

        // Drops the push data held by the handler.
        PushNotificationHandler.getInstance().setData(null);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Connectivity callbacks stop while the screen is paused and are registered again in
        // onResume.
        unregisterConnectivityListener();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the screen clears paymentStarted, so stream emissions stop requesting
        // payment state until a new payment starts.
        paymentStarted = false;

        // The flag is set in onCardGateCreated after the bank authorization link opens. With the
        // completion view visible, the order is restarted; otherwise the options are reset. The
        // flag is then cleared.
        if (PaymentManager.getInstance().isReturningFromBank()) {
            if (completionView != null && completionView.isShown()) {
                restartPaymentFlow();
            } else if (paymentOptionsView != null) {
                paymentOptionsView.resetPaymentOptions();
            }
            PaymentManager.getInstance().setReturningFromBank(false);
        }

        registerConnectivityListener();
        // Restarts the order stream if it ended or was disposed. A live stream is left alone.
        subscribeToOrderState();

        trackScreenOpen();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result code 525 with OK resumes the payment through continuePayment, using the saved
        // paymentUrl.
        if (requestCode == 525 && resultCode == RESULT_OK) {
            continuePayment();
        } else if (requestCode == 421 && resultCode == RESULT_OK) {
            // Result code 421 with OK restarts the order from the completion view, or otherwise
            // resets the payment options.
            if (completionView != null && completionView.isShown()) {
                restartPaymentFlow();
            } else {
                if (paymentOptionsView != null) {
                    paymentOptionsView.resetPaymentOptions();
                }
            }
        } else if (requestCode == 42) {
            // For result code 42, OK with data and a token stores the card info and token and pays
            // through payWithCard. OK without a token, and cancel, both re-enable the pay button.
            // Any other result returns with the button still off.
            if (resultCode == RESULT_OK) {
                PaymentData paymentData = PaymentData.getFromIntent(data);
                String token = extractToken(paymentData);

                // Card info is stored before the token check, so it is kept even when no token
                // arrives.
                PaymentManager.getInstance().getPaymentOptions().setGpayCardInfo(parseCardInfo(paymentData));

                if (paymentData != null && !TextUtils.isEmpty(token)) {
                    PaymentManager.getInstance().getPaymentOptions().setGpayToken(token);
                    payWithCard();
                    return;
                }
            } else if (resultCode != RESULT_CANCELED) {
                return;
            }

            if (paymentOptionsView != null) {
                paymentOptionsView.setPayButtonState(true);
            }
        } else if (requestCode == 47 && resultCode == RESULT_OK) {
            // Result code 47 comes from onGooglePay. A token with data pays the tip through
            // processGooglePayResult.
            PaymentData paymentData = PaymentData.getFromIntent(data);
            String token = extractToken(paymentData);

            if (paymentData != null && !TextUtils.isEmpty(token)) {
                processGooglePayResult(token, paymentData);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back is handled in order of priority: ignored during an invoice animation, closes a
        // shown invoice, leaves bonus mode, leaves award mode by resetting tips, and only then
        // reaches the base class.
        if (invoiceAnimating) {
            return;
        }

        if (invoiceShown) {
            showInvoice();
            return;
        }

        if (paymentOptionsView != null && paymentOptionsView.isBonusMode()) {
            paymentOptionsView.showPaymentOptions();

            if (topBarView != null) {
                topBarView.setVisibility(View.GONE);
            }

            return;
        }

        if (completionView != null && completionView.isAwardMode()) {
            completionView.resetTips();
            return;
        }

        // Clears the base class callback before the default back handling.
        onExitCallback = null;
        super.onBackPressed();
    }

    private void createPaymentOptionsView() {
        // Creates the view once. Later calls keep the same instance and listener.
        if (paymentOptionsView == null) {
            paymentOptionsView = new FinishOrderPaymentOptionsView(this);
            paymentOptionsView.setListener(this);
        }
    }

    @Override
    protected void onConnectionLost() {
        // Shows the failure dialog and stops the card, cashless and payment-state chains. The
        // order stream keeps running.
        if (!isOnline()) {
            showPaymentFailureDialog();
            disposeTransactionRequest();
            disposeCardPaymentRequest();
            disposeOrderRequest();
        }
    }

    @Override
    protected void onConnectionRestored() {
        // Rebuilds what onConnectionLost stopped: the order stream if it ended, and the
        // payment-state observer when a payment is in flight. It then closes the failure dialog.
        if (isOnline()) {
            subscribeToOrderState();
            subscribeOrderUpdates();
            dismissPaymentFailureDialog();
        }
    }

    private void onPaymentFlowResume() {
        // stateProcessed is read here but not set, so the first order emission still runs
        // processPaymentOptions again.
        if (!stateProcessed) {
            processPaymentOptions();
        }

        updateFlowState();
    }

    /**
     * Decides, through a chain of early returns, whether to submit now, show progress or wait.
     */
    private void updateFlowState() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions options = paymentManager.getPaymentOptions();

        // A family payment not tied to Google Pay, card, terminal or account payment waits here,
        // as does any order whose family gate is shown.
        if (paymentManager.hasFamilyPayment() && !options.isGooglePaySelected() && !paymentManager.isCardFlow()
                && !paymentManager.isTerminalPayment() && !paymentManager.isAccountPayment()) {
            return;
        }

        if (PaymentManager.getInstance().isFamilyGateShown()) {
            return;
        }

        // A non-zero cash amount on an order whose id is not in the bonus-applied list is
        // submitted at once. For example, cash 300 with no bonus applied goes straight to
        // startAwardPayment.
        if (options.getCashAmount() != 0 && !isBonusAppliedToOrder()) {
            startAwardPayment();
            return;
        }

        // A requested order state on a non-split payment shows progress but continues.
        if (paymentManager.isOrderStateRequested() && !options.isSplitPayment()) {
            showProgressIfNeeded();
        }

        // SMS-code payments stop here. Google Pay also stops here when there are no cards, when
        // cashless is not allowed, or when the payment is split.
        if (paymentManager.isSmsCodePayment()) {
            return;
        }

        if (options.isGooglePaySelected() && paymentManager.hasNoCards()
                || options.isGooglePaySelected() && !OrderManager.getInstance().isCashlessAllowed()
                || options.isGooglePaySelected() && options.isSplitPayment()) {
            return;
        }

        // Non-cash orders without cash distribution, online-gate orders and closed orders take
        // this branch. All other orders only get the progress dialog at the end.
        if (!paymentManager.isCashPayment() && !paymentManager.isCashDistribution()
                || paymentManager.isOnlineGate() || OrderManager.getInstance().isOrderClosed()) {
            // Without tips hold and without an online gate, terminal payments wait with progress.
            // Otherwise only a non-cashless split on an active order, with no Google Pay, cashless
            // or QR choice, goes on to submission.
            if (!paymentManager.isTipsHold() && !paymentManager.isOnlineGate()) {
                if (paymentManager.isTerminalPayment()) {
                    showProgressIfNeeded();
                    return;
                }

                if (!options.isSplitPayment() || paymentManager.isCashlessOrder() || options.isGooglePaySelected()
                        || !OrderManager.getInstance().isOrderActive() || options.isCashlessSelected() || options.isQrPayment()) {
                    return;
                }
            } else if (isOrderPaymentComplete() || !options.isQrAvailable()) {
                // With tips hold or an online gate, submission needs an incomplete payment and an
                // available QR.
                return;
            }

            showProgressIfNeeded();
            startAwardPayment();
            return;
        }

        showProgressIfNeeded();
    }

    private boolean isBonusAppliedToOrder() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        // Looks up the order id, as a string, in OrderManager's bonus-applied list. Returns false
        // without an order.
        return order != null && OrderManager.getInstance().getBonusAppliedOrders().contains(String.valueOf(order.getId()));
    }

    public void onNotNow() {
        Analytics.getInstance().logRateAction("not_now");
    }

    public void onRateNow() {
        // Rate now and do-not-ask both reset the rating flag in PromoManager; not now only logs.
        PromoManager.getInstance().resetRateAppDialogFlag();
        openAppStoreRating();

        Analytics.getInstance().logRateAction("rate_now");
    }

    public void onDoNotAskAgain() {
        PromoManager.getInstance().resetRateAppDialogFlag();
        Analytics.getInstance().logRateAction("do_not_ask");
    }

    /** Открывает приложение в market`e */
    public void openAppStoreRating() {
        PackageManager pm = getPackageManager();
        final String appPackageName = getPackageName();

        // The market scheme is tried first and the web store page second, each only if some
        // activity resolves it. With neither, a snackbar is shown.
        Uri uri = Uri.parse("market://details?id=" + appPackageName);
        Uri browserUri = Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName);

        Intent goToMarketIntent = new Intent(Intent.ACTION_VIEW, uri);
        Intent goToBroswerIntent = new Intent(Intent.ACTION_VIEW, browserUri);

        if (goToMarketIntent.resolveActivity(pm) != null) {
            startActivity(goToMarketIntent);

        } else if (goToBroswerIntent.resolveActivity(pm) != null) {
            startActivity(goToBroswerIntent);

        } else {
            showViewMessageById(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
        }
    }

    private void sendRatingDialogAnalytics(String action) {
        // Null or empty actions log nothing.
        if ((action == null) || action.isEmpty()) {
            return;
        }

        Bundle data = new Bundle();
        data.putString("action", action);
        Analytics.getInstance().logCustomEvent("on_rating_dialog_show", data);
    }

    private void onRateDialogNotNow() {
        onNotNow();
        sendRatingDialogAnalytics("not_now");
    }

    private void onRateDialogNotRate() {
        onDoNotAskAgain();
        sendRatingDialogAnalytics("not_rate");
    }

    private void onRateDialogRateApp() {
        onRateNow();
        sendRatingDialogAnalytics("rate_app");
    }

    private void showRateAppDialog() {
        // Диалог показывается не более одного раза
        if (rateDialogShown) {
            return;
        }

        // The flag is set before the dialog is built, so a failure does not lead to another
        // attempt. An IllegalStateException from showing the dialog is caught and logged.
        rateDialogShown = true;

        try {
            // The first button is not now, the third is do not ask again, and the second opens the
            // store.
            AppDialogFragment.Builder dialogBuilder = new AppDialogFragment.Builder(this)
                    .setTitleRes(R.string.rate_app_dialog_title)
                    .setMessage(getString(R.string.rate_app_dialog_msg, getString(R.string.app_name)))
                    .setFirstButton(R.string.rate_app_dialog_neutral_btn, () -> onRateDialogNotNow())
                    .setThirdButton(R.string.rate_app_dialog_negative_btn, () -> onRateDialogNotRate())
                    .setSecondButton(R.string.rate_app_dialog_positive_btn, () -> onRateDialogRateApp())
                    .setCancelable(false);
            dialogBuilder.show(AppDialogFragment.Builder.randomTag());

        } catch (IllegalStateException e) {
            DebugLogger.getInstance().logException(e);
        }
    }

    @Override
    public void onGooglePay() {
        // Uses the tip amount on the completion view. An amount of 0, a missing view, missing
        // request helpers or a null request do nothing. The Google Pay sheet result returns to
        // onActivityResult under request code 47.
        double awardAmount = completionView != null ? completionView.getAwardAmount() : 0;

        if (awardAmount > 0) {
            GooglePayRequests googlePayRequests = PaymentManager.getInstance().getGooglePayRequests();
            PaymentsClient paymentsClient = PaymentManager.getInstance().getPaymentsClient();

            if (googlePayRequests != null) {
                JsonElement request = googlePayRequests.getPaymentDataRequest(awardAmount);

                if (request == null) {
                    return;
                }

                AutoResolveHelper.resolveTask(paymentsClient.loadPaymentData(PaymentDataRequest.fromJson(request.toString())), this, 47);
            }
        }
    }

    @Override
    public void onPayByCard(double value, String cardDetails) {
        // An empty card detail string or a non-positive amount is rejected with a snackbar before
        // anything is sent.
        if (TextUtils.isEmpty(cardDetails)) {
            showViewMessageById(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
            return;
        }

        if (value <= 0) {
            showViewMessageById(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
            return;
        }

        // The action button stays disabled and in progress until onCashlessTransactionStatus or
        // onPaymentFailed restores it.
        if (completionView != null) {
            completionView.setActionButtonEnabled(false);
            completionView.setActionButtonInProgress(true);
            completionView.setProgressVisible(true);
        }

        PaymentOptions.GpayCardInfo cardInfo = new PaymentOptions.GpayCardInfo();
        cardInfo.cardDetails = cardDetails;

        // Pays the tip with the card details. The status goes to onCashlessTransactionStatus, and
        // errors go to the retry dialog.
        Disposable disposable = PaymentManager.getInstance().payTipsWithCardInfo(cardInfo, cardDetails, value)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(status -> onCashlessTransactionStatus(status), e -> onPaymentFailed(e));
        disposables4.add(disposable);
    }

    public void processGooglePayResult(String token, PaymentData paymentData) {
        // Guards run in this order: the token, the payment data, then a positive tip amount on the
        // completion view. Each failing guard shows a snackbar.
        if (TextUtils.isEmpty(token)) {
            showViewMessageById(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
            return;
        }

        if (paymentData == null) {
            showViewMessageById(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
            return;
        }

        double awardAmount = (completionView != null) ? completionView.getAwardAmount() : 0;

        if (awardAmount <= 0) {
            showViewMessageById(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
            return;
        }

        if (completionView != null) {
            completionView.setActionButtonEnabled(false);
            completionView.setActionButtonInProgress(true);
            completionView.setProgressVisible(true);
        }

        // Card info comes from the Google Pay result, and the tip is paid with the token.
        PaymentOptions.GpayCardInfo cardInfo = parseCardInfo(paymentData);

        Disposable disposable = PaymentManager.getInstance().payTipsWithGooglePay(cardInfo, token, awardAmount)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(status -> onCashlessTransactionStatus(status), e -> onPaymentFailed(e));
        disposables4.add(disposable);
    }

    @Override
    public void onTipsAccepted(double value, String cardDetails) {
        PaymentManager paymentManager = PaymentManager.getInstance();

        if (TextUtils.isEmpty(cardDetails)) {
            showViewMessageById(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
            return;
        }

        if (value <= 0) {
            showViewMessageById(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
            return;
        }

        if (completionView != null) {
            completionView.setActionButtonEnabled(false);
            completionView.setActionButtonInProgress(true);
            completionView.setProgressVisible(true);
        }

        // Reset so the next WAITING_CONFIRM status can open the confirmation once.
        authDialogShown = false;

        // Registers for tips first when required, then pays the tip. Every status goes through
        // onTipsTransaction.
        Disposable disposable = getPaymentCompletionSource()
                .flatMap(paymentRecord -> requestTipPayment(paymentManager, cardDetails, value, paymentRecord))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(status -> onTipsTransaction(status), e -> onPaymentFailed(e));

        disposables4.add(disposable);
    }

    private Single<PaymentRecord> getPaymentCompletionSource() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        String token = paymentManager.getDeviceToken(this);

        // Registration happens only when PaymentManager requires it and none is stored. Otherwise
        // an empty record lets the chain move straight to payment.
        if (paymentManager.isTipsRegistrationRequired() && paymentManager.getTipsRegistration() == null) {
            return paymentManager.registerForTips(token);
        }

        return Single.just(PaymentRecord.createEmpty());
    }

    private static SingleSource<TipsTransaction> requestTipPayment(PaymentManager paymentManager, String cardDetails, double value, PaymentRecord paymentRecord) throws Exception {
        // The record is not used; it only puts the payment after registration.
        return paymentManager.payTips(cardDetails, value);
    }

    @Override
    public void onCodeConfirmed(String code) {
        // The code from CardAuthDialog is confirmed against paymentUrl, and the result goes
        // through handlePaymentResult.
        checkPaymentStatusForId(code);
    }

    @Override
    public void onCodeCancelled() {
        dismissProgressDialog();
    }

    @Override
    public void onReady() {
        dismissProgressDialog();
    }

    /**
     * Only logs tip analytics. It compares the order's option states with the first requirement
     * that RequirementsManager returns for the crew type.
     */
    private void applyTipsIfRequired() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order == null) {
            return;
        }

        CrewType crewType = getCurrentCrewType();
        if (crewType == null) {
            return;
        }

        Requirement tipsRequirement = RequirementsManager.getInstance().getFirstRequirement(crewType);
        if (tipsRequirement == null) {
            return;
        }

        boolean tipsSelected = false;
        List<RequirementState> requirementStates = order.getOptions();
        if (requirementStates != null && !requirementStates.isEmpty()) {
            for (RequirementState state : requirementStates) {
                // Учитывается только первое требование с нужным идентификатором
                if (state != null && state.getRequirementId() == tipsRequirement.getRequirementId()) {
                    // A value above 0 counts as selected; null or 0 falls back to OrderManager's
                    // selected tips. Example: a value of 50 gives true, and a value of 0 with
                    // selected tips of 100 also gives true.
                    tipsSelected = state.getNumValue() != null && state.getNumValue() > 0;
                    break;
                }
            }
        }

        if (!tipsSelected) {
            double selectedTips = OrderManager.getInstance().getSelectedTips();
            tipsSelected = selectedTips > 0;
        }

        if (tipsSelected) {
            // The logged sum is the completion view's award amount, or 0 without the view.
            double tipsSum = completionView != null ? completionView.getAwardAmount() : 0;

            Bundle analyticsData = new Bundle();
            analyticsData.putDouble("sum", tipsSum);
            Analytics.getInstance().logCustomEvent("on_tips_applied", analyticsData);
        }
    }

    private void onAwardRetry() {
        if (completionView != null) {
            // Retry puts the completion view back into award mode.
            completionView.setDisplayMode(FinishOrderCompletionView.DisplayMode.AWARD);
            completionView.showAwardMode();
        }
    }

    private void onAwardCancelled() {
        if (completionView != null) {
            completionView.showFinishMode();
        }
    }

    private void onCashlessTransactionStatus(CashlessTransaction transaction) {
        if (transaction != null) {
            BaseTransaction.Status status = transaction.getStatus();

            // Success restores the button, shows the award as complete, blocks the award link and
            // stores the amount with the order.
            if (status == BaseTransaction.Status.SUCCESS) {
                if (completionView != null) {
                    completionView.setActionButtonEnabled(true);
                    completionView.setActionButtonInProgress(false);
                    completionView.setProgressVisible(false);
                    completionView.showAwardComplete();
                    completionView.setAwardLinkClickable(false);
                }

                applyAwardPayment();

            } else if (status == BaseTransaction.Status.FAILED || status == BaseTransaction.Status.CANCELLED) {
                // Failure or cancel restores the button, frees the award link and offers a retry.
                if (completionView != null) {
                    completionView.setActionButtonEnabled(true);
                    completionView.setActionButtonInProgress(false);
                    completionView.setProgressVisible(false);
                    completionView.setAwardLinkClickable(true);
                }

                showRepeatPaymentDialog();

            } else if (status == BaseTransaction.Status.WAITING_CONFIRM) {
                // Confirmation needs both a value and a path. If either is missing, nothing
                // happens for this status.
                if (!TextUtils.isEmpty(transaction.getConfirmation()) && !TextUtils.isEmpty(transaction.getConfirmationPath())) {
                    PaymentManager.getInstance().setConfirmationPath(transaction.getConfirmationPath());
                    PaymentAuthActivity.startAuthFlow(this);
                }

            } else {
                // Other statuses poll through checkPaymentStatus, whose updates are handled by
                // onTipsTransactionStatus.
                checkPaymentStatus(transaction.getPaymentId());
            }
        }
    }

    private void showRepeatPaymentDialog() {
        // Retry returns the completion view to award mode, and the negative button returns it to
        // finish mode. The dialog can also be dismissed, which does neither.
        AppDialogFragment.Builder dialogBuilder = new AppDialogFragment.Builder(this)
                .setTitleRes(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessageRes(R.string.tips_error_dialog_message)
                .setFirstButton(R.string.chat_msg_send_error_repeat, () -> onAwardRetry())
                .setSecondButton(R.string.user_photo_select_dialog_negative, () -> onAwardCancelled())
                .setCancelable(true);
        dialogBuilder.show(AppDialogFragment.Builder.randomTag());
    }

    private void onPayButtonResult(boolean isSuccessfully) {
        // Only a successful restart hides the progress and shows finish mode; false changes
        // nothing here.
        if (completionView != null && isSuccessfully) {
            completionView.setProgressVisible(false);
            completionView.showFinishMode();
        }
    }

    private void onOrderStateResponse(OrderForStateResponse orderForStateResponse) throws Exception {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();

        // The amounts are reset and refilled from the response's total, bonuses and paid amount
        // before the completion view reads them. With no options object, the view gets null.
        if (paymentOptions != null) {
            paymentOptions.resetAmounts();
            paymentOptions.setAmounts(orderForStateResponse.getTotal(), orderForStateResponse.getBonuses(), orderForStateResponse.getPaidAmount());
        }

        showCompletionView(paymentOptions);
    }

    private void onOrderStateError(Throwable e) throws Exception {
        DebugLogger.getInstance().logException(e);
        showCompletionView(null);
    }

    private void onCancelOrderError(Throwable e) {
        if (completionSubscription != null) {
            completionSubscription.dispose();
            completionSubscription = null;
        }

        if (completionView != null) {
            completionView.setListElementsClickable(true);
            completionView.setProgressVisible(false);
            completionView.setProgressVisible(false);
        }

        DebugLogger.getInstance().logException(e);
        showViewMessageById(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
    }

    /**
     * prepareRestart runs before the restart request. The list stays locked and the progress
     * visible until onPayButtonResult or onCancelOrderError runs.
     */
    private void restartPaymentFlow() {
        if (completionView != null) {
            completionView.setProgressVisible(true);
            completionView.setListElementsClickable(false);
        }

        PaymentManager.getInstance().prepareRestart();
        // Stored outside disposables4, so disposeAll does not cancel a restart in progress.
        completionSubscription = PaymentManager.getInstance().restartOrder()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(success -> onPayButtonResult((boolean) success), e -> onCancelOrderError(e));
    }

    private void finishPaymentSuccess() {
        dismissProgressDialog();
        hideInvoiceViews();

        // Orders for which isPaidByBonusOnly is true get no success snackbar.
        if (!isPaidByBonusOnly()) {
            showViewMessageById(rootView, R.string.activity_finish_order_payment_success, false);
        }

        refreshOrderState();
        hideWaitFlap();
        disposeAll();

        payRequestActive = false;
        // MainActivity starts 750 ms later through exitToMainScreen. This path does not run
        // finishOrderCleanup.
        new Handler().postDelayed(() -> exitToMainScreen(), 750);
    }

    private void exitToMainScreen() {
        if (CrewManager.getInstance().isSelectionActive()) {
            CrewManager.getInstance().setSelectionActive(false);
            CrewManager.getInstance().save();
        }

        MainActivity.startFromShortcut(this);
        finish();
    }

    private void showWaitFlap() {
        if (userDataWaitFlap != null) {
            userDataWaitFlap.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets allowBackPress to false, the same as disableBackPress.
     */
    private void allowBackPressAgain() {
        allowBackPress = false;
    }

    @Override
    public void onFinished() {
        // Clears state in OrderManager and PaymentManager, then leaves.
        OrderManager.getInstance().clearOrderState();
        PaymentManager.getInstance().clearCards();
        PaymentManager.getInstance().clearTransactions();
        Analytics.getInstance().logOrderClosed();
        hideWaitFlap();
        clearPaymentStatus();
        disposeAll();
        clearCurrentOrderId();
        // Tip analytics read the current order and crew type, so they run before clearCurrentOrder
        // below.
        applyTipsIfRequired();
        resetOrderPayment();
        SessionManager.getInstance().onLogin();
        PaymentManager.getInstance().setOrderClosed(true);

        if (CrewManager.getInstance().isSelectionActive()) {
            CrewManager.getInstance().setSelectionActive(false);
            CrewManager.getInstance().save();
        }

        clearCurrentOrderId();
        // The current order is cleared last, after every step that reads it.
        OrderManager.getInstance().clearCurrentOrder();

        MainActivity.startFromShortcut(this);
        finish();
    }

    private void finishPaymentAndExit() {
        // checkOrderAndPay may finish the activity for an unfinished order. The snackbar and state
        // refresh below still run in that case.
        disposeAll();
        dismissProgressDialog();
        checkOrderAndPay();

        if (!isPaidByBonusOnly()) {
            showViewMessageById(rootView, R.string.activity_finish_order_payment_success, false);
        }

        refreshOrderState();
        hideWaitFlap();
        Analytics.getInstance().logPaymentSuccess();
        payRequestActive = false;
    }

    private void hideWaitFlap() {
        if (userDataWaitFlap != null) {
            userDataWaitFlap.setVisibility(View.GONE);
        }
    }

    private void saveOrderIdForNotifications() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            OrderManager.getInstance().saveNotificationOrderId(String.valueOf(order.getId()));
        }
    }

    /**
     * Handles tip statuses polled by checkPaymentStatus. Final statuses close any activity started
     * for result code 351 and stop the poll.
     */
    private void onTipsTransactionStatus(TipsTransaction transaction) {
        if (transaction != null) {
            BaseTransaction.Status status = transaction.getStatus();

            if (status == BaseTransaction.Status.SUCCESS) {
                finishActivity(351);

                if (tipsSubscription != null) {
                    tipsSubscription.dispose();
                    tipsSubscription = null;
                }

                if (completionView != null) {
                    completionView.setActionButtonEnabled(true);
                    completionView.setActionButtonInProgress(false);
                    completionView.setProgressVisible(false);
                    completionView.showAwardComplete();
                    completionView.setAwardLinkClickable(false);
                }

                applyAwardPayment();

            } else if (status == BaseTransaction.Status.FAILED || status == BaseTransaction.Status.CANCELLED) {
                finishActivity(351);

                if (tipsSubscription != null) {
                    tipsSubscription.dispose();
                    tipsSubscription = null;
                }

                if (completionView != null) {
                    completionView.setActionButtonEnabled(true);
                    completionView.setActionButtonInProgress(false);
                    completionView.setProgressVisible(false);
                    completionView.resetTips();
                    completionView.setAwardLinkClickable(true);
                }

                showRepeatPaymentDialog();

            } else if (status == BaseTransaction.Status.WAITING_CONFIRM) {
                // The confirmation screen opens only once per tip. A waiting status without
                // confirmation data leaves the poll subscription in place.
                if (!TextUtils.isEmpty(transaction.getConfirmation()) && !TextUtils.isEmpty(transaction.getConfirmationPath())) {
                    if (!authDialogShown) {
                        authDialogShown = true;
                        PaymentManager.getInstance().setConfirmationPath(transaction.getConfirmationPath());
                        PaymentAuthActivity.startAuthFlowWithRequest(this);
                    }
                }
            }
        }
    }

    private void applyAwardPayment() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        double awardAmount = completionView != null ? completionView.getAwardAmount() : 0;

        // Stores the award only when there is an order and a positive amount on the completion
        // view.
        if (order != null && awardAmount > 0) {
            OrderManager.getInstance().saveAward(order.getId(), awardAmount);
        }
    }

    @Override
    public void onInvoiceRestore() {
        // Fades any partly transparent invoice view back to full over 150 ms. After 150 ms it
        // marks the panel shown through setInvoiceVisible(true).
        if (invoiceAmountBackground.getAlpha() < 1f) {
            invoiceAmountBackground.animate().alpha(1f).setDuration(150).start();
        }

        if (invoiceAmountContainer.getAlpha() < 1f) {
            invoiceAmountContainer.animate().alpha(1f).setDuration(150).start();
        }

        if (invoiceView.getAlpha() < 1f) {
            invoiceView.animate().alpha(1f).setDuration(150).start();
        }

        if (draggableContainer.getAlpha() < 1f) {
            draggableContainer.animate().alpha(1f).setDuration(150).start();
        }

        new Handler().postDelayed(() -> onInvoiceShowAnimationEnd(), 150);
    }

    @Override
    public void onInvoiceDismiss() {
        // Mirror of onInvoiceRestore: fades the views out over 150 ms, then marks the panel
        // hidden.
        if (invoiceAmountBackground.getAlpha() > 0f) {
            invoiceAmountBackground.animate().alpha(0f).setDuration(150).start();
        }

        if (invoiceAmountContainer.getAlpha() > 0f) {
            invoiceAmountContainer.animate().alpha(0f).setDuration(150).start();
        }

        if (invoiceView.getAlpha() > 0f) {
            invoiceView.animate().alpha(0f).setDuration(150).start();
        }

        if (draggableContainer.getAlpha() > 0f) {
            draggableContainer.animate().alpha(0f).setDuration(150).start();
        }

        new Handler().postDelayed(() -> onInvoiceHideAnimationEnd(), 150);
    }

    private void onInvoiceShowAnimationEnd() {
        createInvoiceAnimationListener(true).onAnimationEnd();
    }

    private void onInvoiceHideAnimationEnd() {
        createInvoiceAnimationListener(false).onAnimationEnd();
    }

    @Override
    public void onInvoiceRelease() {
        // Releasing a drag while the container is visible closes the panel.
        if (invoiceAmountContainer.getVisibility() == View.VISIBLE) {
            showInvoice();
        }
    }

    public void showInvoice() {
        // Starts the hide animation from the top margin down to screen height.
        // setInvoiceVisible(false) runs when it ends.
        invoiceAnimating = true;
        draggableHelper.animateHide(createDraggableParams(null, false));
    }

    @Override
    public void onBonusApplied() {
        // Hides the bonus-mode top bar once a bonus is applied.
        topBarView.setVisibility(View.GONE);
    }

    @Override
    public void onInvoiceDragStart() {
        invoiceView.dismissInput();
    }

    @Override
    public void onDismissed() {
        // Prepares the panel for showing: every part is made visible at alpha 0 and the invoice
        // view is attached, then everything animates from screen height up to the top margin.
        // invoiceAnimating stays true until setInvoiceVisible runs.
        invoiceAnimating = true;
        invoiceAmountContainer.setAlpha(0f);
        invoiceAmountContainer.setVisibility(View.VISIBLE);
        invoiceAmountBackground.setAlpha(0f);
        invoiceAmountBackground.setVisibility(View.VISIBLE);
        draggableContainer.setAlpha(0f);
        draggableContainer.setVisibility(View.VISIBLE);
        invoiceView.setAlpha(0f);
        invoiceView.setVisibility(View.VISIBLE);
        attachViewById(R.id.invoice_amnt_container, invoiceView);
        draggableHelper.animateShow(createDraggableParams(null, true));
    }

    @Override
    public void openPhoto(String url, boolean shouldChangeOrderDetails) {
        // Copies the selected image paths. Only when order details may change does the viewer get
        // a callback, which puts these paths on the completion view after it closes.
        ArrayList<String> paths = new ArrayList<>(ImageContentProvider.getInstance().getSelectedImages());
        List<String> imagePaths = paths != null ? new ArrayList<>(paths) : new ArrayList<>();
        MediaViewerActivity.start(this, shouldChangeOrderDetails ? createHistoryCallback(imagePaths) : null, url);
    }

    @Override
    public void showMessage(int messageRes) {
        showViewMessageById(rootView, messageRes, false);
    }

    @Override
    public void onBack() {
        // Opens funds filling. Its callback reloads the options list when the options view exists.
        FundsFillingActivity.launchCreatedOrder(this, () -> onFundsFillingDone());
    }

    private boolean onDraggableTouch(View v, MotionEvent event) {
        // Splits one gesture: a tap stays with the invoice content, and a drag goes to the
        // draggable container. The withheld DOWN is replayed before the first move, so the drag
        // helper sees a whole gesture. Every event is consumed.
        int action = event.getAction();

        if (action == MotionEvent.ACTION_DOWN) {
            // Запоминаем событие и передаем его содержимому счета
            lastTouchEvent = MotionEvent.obtain(event);
            forwardToInvoiceChild(event);
        } else if (action == MotionEvent.ACTION_MOVE) {
            // При первом MOVE передаем в контейнер сохраненный DOWN
            if (lastTouchEvent != null) {
                forwardToDraggable(lastTouchEvent);
                // recycle returns the copy taken with obtain. The field is then nulled so the DOWN
                // is replayed only once.
                lastTouchEvent.recycle();
                lastTouchEvent = null;
            }
            forwardToDraggable(event);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Отдаем финальные события в счет, а затем в контейнер
            forwardToInvoiceChild(event);
            forwardToDraggable(event);
            if (lastTouchEvent != null) {
                lastTouchEvent.recycle();
            }
            lastTouchEvent = null;
        }

        return true;
    }

    private void forwardToInvoiceChild(MotionEvent event) {
        if (event == null) return;
        // Only the container's first child gets the event; with no child, the event is dropped.
        if (invoiceAmountContainer.getChildCount() <= 0) return;
        View child = invoiceAmountContainer.getChildAt(0);
        if (child != null) {
            child.dispatchTouchEvent(event);
        }
    }

    private boolean onInvoiceTouch(View v, MotionEvent event) {
        // The background passes every event to the draggable container and consumes it.
        forwardToDraggable(event);
        return true;
    }

    private boolean onContainerTouch(View v, MotionEvent event) {
        // Each event builds fresh params for the hide direction and lets InvoiceAnimator track the
        // drag; this activity receives its callbacks.
        draggableHelper.handleDrag(createDraggableParams(event, false), FinishOrderActivity.this);
        return true;
    }

    private void forwardToDraggable(MotionEvent event) {
        if (event != null) {
            draggableContainer.dispatchTouchEvent(event);
        }
    }

    private InvoiceAnimator.AnimationParams createDraggableParams(MotionEvent event, boolean show) {
        // Converts the top margin dimension to pixels. Show runs from screen height to the margin,
        // and hide from the margin to screen height. Example: with a 2000 px screen and a 120 px
        // margin, show moves from 2000 to 120.
        int topMargin = ((int) getResources().getDimension(R.dimen.invoice_request_top_margin));
        return new InvoiceAnimator.AnimationParams(
                invoiceAmountBackground,
                invoiceAmountContainer,
                invoiceView,
                draggableContainer,
                show ? DisplayUtils.getScreenHeight() : topMargin,
                show ? topMargin : DisplayUtils.getScreenHeight(),
                event,
                createInvoiceAnimationListener(show)
        );
    }

    private AnimationUtils.AnimationCallback createInvoiceAnimationListener(boolean show) {
        // When the animation ends, visibility is settled for the given direction.
        return () -> setInvoiceVisible(show);
    }

    @Override
    public void onErrorMessage(String paymentMethod) {
        // With no payment method, a card gate is created first and onCardGateCreated decides what
        // opens. With a method, the add-card screen opens for it.
        if ((paymentMethod == null) || (paymentMethod.isEmpty())) {
            CardForGate cardForGate = new CardForGate("", "", "", "");
            Disposable disposable = PaymentManager.getInstance().createCardGate(cardForGate)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(card -> onCardGateCreated(paymentMethod, card), e -> onCardGateError(e));
            disposables4.add(disposable);

        } else {
            AddCardActivity.start(this, paymentMethod);
        }
    }

    private void onCardGateCreated(String paymentMethod, BankCardInfo paymentCard) throws Exception {
        CardForGate card;
        // Any result that is not a CardForGate is treated as absent and leads to the add-card
        // screen.
        if (paymentCard instanceof CardForGate) {
            card = (CardForGate) paymentCard;
        } else {
            card = null;
        }

        // When needToOpenSBOL is true and the authorization path is non-empty, the path opens
        // through EmailSender.openLink and the returning-from-bank flag is set for onResume. An
        // empty path opens nothing. Otherwise the add-card screen opens.
        if (card != null && card.needToOpenSBOL()) {
            if ((card.getAuthorizationPath() != null) && (!card.getAuthorizationPath().isEmpty())) {
                EmailSender.openLink(this, card.getAuthorizationPath(), DebugLogger.getInstance());
                PaymentManager.getInstance().setReturningFromBank(true);
            }

        } else {
            AddCardActivity.start(this, paymentMethod);
        }
    }

    private void onCardGateError(Throwable e) throws Exception {
        // A failed gate request still opens the add-card screen, without a method.
        AddCardActivity.start(this, null);
        DebugLogger.getInstance().logException(e);
    }

    private boolean isCashlessPaymentAvailable(Order order) {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions options = paymentManager.getPaymentOptions();
        boolean googlePayFlow = paymentManager.isGooglePayFlow();
        boolean waitingConfirmation = options.isConfirmationPending();
        boolean cashlessAvailable = options.isCashlessSelected();

        // Example: a Google Pay flow with confirmation pending passes. A cashless selection passes
        // only after a payment has started during this visit, as recorded in paymentStarted.
        return (waitingConfirmation && googlePayFlow) || (cashlessAvailable && paymentStarted);
    }

    private Publisher<Order> loadCardsForOrder(Order order) throws Exception {
        // Turns the single check into a Flowable so that flatMap can use it.
        return checkTipsBeforePayment(order)
                .toFlowable();
    }

    private Single<Order> checkTipsBeforePayment(Order order) {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions options = paymentManager.getPaymentOptions();
        if (options == null) {
            return Single.just(order);
        }

        // The card id comes from the options, or else from the id saved for the order. With
        // neither, the order passes unchanged.
        String cardId = paymentManager.getPaymentOptions().getCardId();
        if (TextUtils.isEmpty(cardId)) {
            cardId = paymentManager.getSavedCardId(order.getId());
            if (TextUtils.isEmpty(cardId)) {
                return Single.just(order);
            }
        }

        boolean hasCashlessPart = options.hasCashlessPart();
        double cashlessSum = options.getCashlessAmount();
        // No cashless part together with a cashless sum of 0 or less also passes unchanged.
        // Otherwise the sum is held on the card, for example cashless 250 with a saved card.
        if (!hasCashlessPart && !(cashlessSum > 0)) {
            return Single.just(order);
        }

        return paymentManager.holdCashless(order, cardId, cashlessSum);
    }

    private static SingleSource<CardPayment> createPaymentRequest(Order order) throws Exception {
        PaymentManager paymentManager = PaymentManager.getInstance();
        // Requests the payment state for the order with the flag true.
        return paymentManager.requestPaymentState(order, true);
    }

    /**
     * Handles the result of a tip paid with a card. Only success falls through to save the award.
     * Waiting polls the status, and failure and unknown statuses return before it.
     */
    private void onTipsTransaction(TipsTransaction transaction) {
        if (transaction != null) {
            BaseTransaction.Status status = transaction.getStatus();

            if (status == BaseTransaction.Status.SUCCESS) {
                finishActivity(351);

                if (completionView != null) {
                    completionView.setActionButtonEnabled(true);
                    completionView.setActionButtonInProgress(false);
                    completionView.setProgressVisible(false);
                    completionView.showAwardComplete();
                    completionView.setAwardLinkClickable(false);
                }

            } else if (status == BaseTransaction.Status.FAILED || status == BaseTransaction.Status.CANCELLED) {
                finishActivity(351);

                if (completionView != null) {
                    completionView.setActionButtonEnabled(true);
                    completionView.setActionButtonInProgress(false);
                    completionView.setProgressVisible(false);
                    completionView.resetTips();
                    completionView.setAwardLinkClickable(true);
                }

                return;

            } else if (status == BaseTransaction.Status.WAITING_CONFIRM) {
                if (!TextUtils.isEmpty(transaction.getConfirmation()) && !TextUtils.isEmpty(transaction.getConfirmationPath())) {
                    if (!authDialogShown) {
                        authDialogShown = true;
                        PaymentManager.getInstance().setConfirmationPath(transaction.getConfirmationPath());
                        PaymentAuthActivity.startAuthFlowWithRequest(this);
                    }
                }

                // A waiting status also polls the tip status, whether or not the confirmation
                // screen opened.
                checkPaymentStatus(transaction.getPaymentId());
                return;

            } else {
                checkPaymentStatus(transaction.getPaymentId());
                return;
            }

            applyAwardPayment();
        }
    }

    @Override
    public void onPaymentAmountsChanged(double value, double awardValue, double bonusValue, double loyaltyValue) {
        // Progress shows while the amounts are distributed. On completion, the dialog closes and
        // the options view is placed again.
        showProgressIfNeeded();
        distributePayment(value, awardValue, bonusValue, loyaltyValue, () -> onPaymentDistributed());
    }

    private void onPaymentDistributed() {
        dismissProgressDialog();
        showPaymentOptions();
    }

    @Override
    public void onBonusModeEntered() {
        // Shows the top bar titled for bonus mode. Back or the bar's button hides it again.
        topBarView.setVisibility(View.VISIBLE);
        setTitleAndShowTopBar(R.string.select_payment_options_bonus);
        sendPaymentDistributionAnalytics();
    }

    @Override
    public void onPaymentOptionSelected(PaymentOptionsListView.PaymentType paymentType) {
        // Null does nothing. CASH sets the cash flag and submits, leaving the flag set. CASHLESS
        // and QR toggle the QR message, and CARD and GP refresh the options statistics after 500
        // ms; these four then submit and clear the cash flag. Any other type does nothing.
        if (paymentType != null) {
            switch (paymentType) {
                case CASH:
                    PaymentManager.getInstance().setCashSelected(true);
                    if (paymentOptionsView != null) {
                        paymentOptionsView.setQrMessageVisible(false);
                    }
                    applySelectedPaymentMethod();
                    return;
                case CASHLESS:
                    if (paymentOptionsView != null) {
                        paymentOptionsView.setQrMessageVisible(false);
                    }
                    break;
                case QR:
                    if (paymentOptionsView != null) {
                        paymentOptionsView.setQrMessageVisible(true);
                    }
                    break;
                case CARD:
                case GP:
                    new Handler().postDelayed(() -> hidePaymentOptionsView(), 500);
                    break;
                default:
                    return;
            }

            applySelectedPaymentMethod();
            PaymentManager.getInstance().setCashSelected(false);
        }
    }

    @Override
    public void onPaymentModeRestored() {
        // Restoring payment mode resizes the window for the keyboard, while bonus limit entry pans
        // it instead. Both start with the keyboard hidden.
        Window window = getWindow();

        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
    }

    @Override
    public void onBonusLimitRequested() {
        Window window = getWindow();

        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN |
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
    }

    /**
     * Completed offline payments go straight to submission. A saved SberPay card runs the
     * card-token chain, and a bound card the card chain (payWithCashless). For Google Pay, the
     * pay button is disabled and the payment sheet is requested.
     */
    @Override
    public void onConfirmStarted() {
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();

        // Cash, confirmed cash, QR or cashless choices have nothing to charge here, so they go
        // straight to submission with progress.
        if (options.isCashSelected() || options.isCashConfirmed() || options.isQrSelected() || options.isCashlessSelected()) {
            showProgressIfNeeded();
            startAwardPayment();
            return;
        }

        if (options.isSavedCardSelected()) {
            authDialogShown = false;
            payWithGooglePay();
            return;
        }

        if (options.isCardPayment()) {
            authDialogShown = false;
            payWithCashless();

        } else if (options.isGooglePaySelected()) {
            if (paymentOptionsView != null) {
                paymentOptionsView.setPayButtonState(false);
            }

            // The pay button is turned off before the request; handlePaymentResult,
            // handlePaymentError and onActivityResult turn it on again.
            requestPayment();
        }
    }

    private void onPaymentCancelSuccess() throws Exception {
        boolean cashConfirmed = PaymentManager.getInstance().getPaymentOptions().isCashConfirmed();
        PaymentManager.getInstance().setCashConfirmed(cashConfirmed);
        // The order stream restarts so that it reads the newly submitted method.
        disposeCardsRequest();
        subscribeToOrderState();
    }

    /**
     * Every error shows a message and restarts the order stream.
     */
    private void processCancelOrderError(Throwable throwable) throws Exception {
        showViewMessageById(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
        DebugLogger.getInstance().logException(throwable);
        disposeCardsRequest();
        subscribeToOrderState();
    }

    /**
     * Both outcomes of the client info load hide the wait flap; the loaded list itself is not
     * read.
     */
    private void onPaymentOptionsError(Throwable e) throws Exception {
        FinishOrderPaymentOptionsView finishOrderPaymentOptionsView = this.paymentOptionsView;
        if (finishOrderPaymentOptionsView != null) {
            finishOrderPaymentOptionsView.showPaymentOptionsReady();
        }
        hideWaitFlap();
        DebugLogger.getInstance().logException(e);
    }

    private void onPaymentOptionsLoaded(List clients) throws Exception {
        FinishOrderPaymentOptionsView finishOrderPaymentOptionsView = this.paymentOptionsView;
        if (finishOrderPaymentOptionsView != null) {
            finishOrderPaymentOptionsView.showPaymentOptionsLoaded();
        }
        hideWaitFlap();
    }

    private void onFundsFillingDone() {
        if (paymentOptionsView != null) {
            showPaymentOptionsList();
        }
    }

    public void showPaymentOptionsList() {
        showWaitFlap();

        if (paymentOptionsView != null) {
            paymentOptionsView.reload();
        }

        Disposable disposable = ClientInfoRepository.getInstance().loadClientInfos()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(paymentOptions -> onPaymentOptionsLoaded(paymentOptions), e -> onPaymentOptionsError(e));
        disposables4.add(disposable);
    }

    /**
     * Pays with the selected card. An empty card id shows the error message. A payment url already
     * stored for the order skips creation and checks that payment instead.
     */
    private void payWithCashless() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions options = paymentManager.getPaymentOptions();
        String paymentMethod = options.getCardId();

        saveCardIdForOrder(paymentMethod);
        setPaymentInProgress(false);

        if (TextUtils.isEmpty(paymentMethod)) {
            showPaymentErrorMessage();
            return;
        }

        showProgressIfNeeded();

        Order order = OrderManager.getInstance().getCurrentOrder();
        String url = paymentManager.getPaymentUrl(order != null ? order.getId() : 0);

        if (!TextUtils.isEmpty(url)) {
            paymentUrl = url;
            continuePayment();
            return;
        }

        // The amount is the cashless amount if it is above 0, else the prepaid amount. A pending
        // hold always uses prepaid, and so does a split with bonus, a 0 sum, and SMS-code payment
        // or no cards. Example: cashless 0 and prepaid 200 gives 200.
        double sum = options.getCashlessAmount() > 0 ? options.getCashlessAmount() : options.getPrepaidAmount();

        if (options.isHoldPending()) {
            sum = options.getPrepaidAmount();
        }

        if (sum == 0 && options.isSplitPayment() && options.getBonusAmount() > 0 && (paymentManager.isSmsCodePayment() || paymentManager.hasNoCards())) {
            sum = options.getPrepaidAmount();
        }

        final double currentFinalPayedValue = sum;

        // Creates the payment, drops invalid ones, charges the card, then confirms the order
        // payment; each confirmation result reaches handlePaymentResult. An invalid payment ends
        // the chain with no result callback.
        paymentSubscription = paymentManager.createPayment(order, false).toFlowable()
                .filter(CardPayment::isValid)
                .flatMap(cardPayment -> createTransactionForCard(paymentMethod, currentFinalPayedValue, cardPayment))
                .flatMap(paymentRecord -> chainPaymentSubscription(paymentManager, order, paymentRecord))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(paymentRecord -> handlePaymentResult(paymentRecord), e -> handlePaymentError(e));
        disposables4.add(paymentSubscription);

        // The flags are set after subscribing. Because the chain starts on io, its results arrive
        // on the main thread after these lines have run.
        paymentStarted = true;
        paymentRetryPending = false;
        payRequestActive = true;
        paymentInProgress = true;
    }

    private Publisher<CardPayment> createTransactionForCard(String cardId, double amount, CardPayment cardPayment) throws Exception {
        // The created payment only orders the steps; the charge uses the card id and amount.
        return createPaymentTransaction(cardId, amount);
    }

    private static Publisher<CardPayment> chainPaymentSubscription(PaymentManager paymentManager, Order order, CardPayment paymentRecord) throws Exception {
        return paymentManager.confirmOrderPayment(order, true);
    }

    /**
     * Clients for which isIndividualWithEmployeeName is true pay through the gate owner id with
     * the card. Every other case, including no order, a client id of 0 or no info, pays by the
     * card directly.
     */
    private Flowable<CardPayment> createPaymentTransaction(String cardId, double amount) {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            int clientId = order.getClientId();
            if (clientId > 0) {
                ClientInfo info = ClientInfoRepository.getInstance().getClientInfo(clientId);
                if (info != null) {
                    if (info.isIndividualWithEmployeeName()) {
                        String ownerId = info.getPaymentGateOwnerId();
                        return PaymentManager.getInstance().payByOwnerCard(ownerId, cardId, amount);
                    }
                    return PaymentManager.getInstance().payByCard(cardId, amount);
                }
            }
        }
        return PaymentManager.getInstance().payByCard(cardId, amount);
    }

    private void payWithCard() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions options = paymentManager.getPaymentOptions();

        setPaymentInProgress(true);

        // The amount is the cashless amount if above 0, else the prepaid amount if above 0, else
        // total minus bonus. Example: total 500, bonus 120 and the rest 0 gives 380.
        double sum = options.getCashlessAmount() > 0 ? options.getCashlessAmount()
                : (options.getPrepaidAmount() > 0 ? options.getPrepaidAmount() : options.getTotalCost() - options.getBonusAmount());
        showProgressIfNeeded();

        final double currentFinalPayedValue = sum;

        // Works like payWithCashless, except that the card id comes from a Google Pay transaction
        // created after the payment. Errors go to onPayWithCardError, which also clears the
        // payment options.
        cashlessSubscription = paymentManager.createPayment(order, false).toFlowable()
                .filter(CardPayment::isValid)
                .flatMap(cardPayment -> chainCardPayment(paymentManager, cardPayment))
                .flatMap(transaction -> createCardPaymentTransaction(currentFinalPayedValue, transaction))
                .flatMap(paymentRecord -> chainFinalPaymentSteps(paymentManager, order, paymentRecord))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(paymentRecord -> handlePaymentResult(paymentRecord), e -> onPayWithCardError(e));
        disposables4.add(cashlessSubscription);

        paymentRetryPending = false;
        payRequestActive = true;
        paymentStarted = true;
        paymentInProgress = true;
    }

    private Publisher<CardPayment> createCardPaymentTransaction(double amount, GpayTransaction transaction) throws Exception {
        return createPaymentTransaction(transaction.getCardId(), amount);
    }

    private static Publisher<GpayTransaction> chainCardPayment(PaymentManager paymentManager, CardPayment paymentRecord) throws Exception {
        return paymentManager.createGpayTransaction().toFlowable();
    }

    private static Publisher<CardPayment> chainFinalPaymentSteps(PaymentManager paymentManager, Order order, CardPayment paymentRecord) throws Exception {
        return paymentManager.confirmOrderPayment(order, true);
    }

    /**
     * Errors after the screen goes inactive are ignored. The stream was already disposed in
     * onConnectionLost.
     */
    private void onPayWithCardError(Throwable e) throws Exception {
        if (isScreenActive()) {
            clearPaymentMethodForOrder();
            clearPaymentOptionsForOrder();
            handlePaymentError(e);
        }
    }

    /**
     * Uses the same guards and amount rules as payWithCashless. The card id for the charge comes
     * from a card transaction created after the payment, and errors clear only the payment method.
     */
    private void payWithGooglePay() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions options = paymentManager.getPaymentOptions();
        String paymentMethod = options.getCardId();

        saveCardIdForOrder(paymentMethod);
        setPaymentInProgress(false);

        if (TextUtils.isEmpty(paymentMethod)) {
            showPaymentErrorMessage();
            return;
        }

        showProgressIfNeeded();

        Order order = OrderManager.getInstance().getCurrentOrder();
        String url = paymentManager.getPaymentUrl(order != null ? order.getId() : 0);

        if (!TextUtils.isEmpty(url)) {
            paymentUrl = url;
            continuePayment();
            return;
        }

        double sum = options.getCashlessAmount() > 0 ? options.getCashlessAmount() : options.getPrepaidAmount();

        if (options.isHoldPending()) {
            sum = options.getPrepaidAmount();
        }

        if (sum == 0 && options.isSplitPayment() && options.getBonusAmount() > 0 && (paymentManager.isSmsCodePayment() || paymentManager.hasNoCards())) {
            sum = options.getPrepaidAmount();
        }

        showProgressIfNeeded();

        final double currentFinalPayedValue = sum;

        cashlessSubscription = paymentManager.createPayment(order, false).toFlowable()
                .filter(CardPayment::isValid)
                .flatMap(cardPayment -> chainCashlessPayment(paymentManager, cardPayment))
                .flatMap(gPayTransaction -> createGooglePayTransaction(currentFinalPayedValue, gPayTransaction))
                .flatMap(paymentRecord -> chainPaymentSteps(paymentManager, order, paymentRecord))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(status -> handlePaymentResult(status), e -> onPayWithGoogleError(e));

        disposables4.add(cashlessSubscription);
        paymentStarted = true;
        paymentRetryPending = false;
        payRequestActive = true;
        paymentInProgress = true;
    }

    private Publisher<CardPayment> createGooglePayTransaction(double amount, GpayTransaction transaction) throws Exception {
        return createPaymentTransaction(transaction.getCardId(), amount);
    }

    private static Publisher<GpayTransaction> chainCashlessPayment(PaymentManager paymentManager, CardPayment paymentRecord) throws Exception {
        return paymentManager.createCardTransaction().toFlowable();
    }

    private static Publisher<CardPayment> chainPaymentSteps(PaymentManager paymentManager, Order order, CardPayment paymentRecord) throws Exception {
        return paymentManager.confirmOrderPayment(order, true);
    }

    private void onPayWithGoogleError(Throwable e) throws Exception {
        if (isScreenActive()) {
            clearPaymentMethodForOrder();
            handlePaymentError(e);
        }
    }

    private void checkPaymentStatus(String paymentId) {
        // An empty payment id starts no poll. Each call replaces tipsSubscription, and
        // onTipsTransactionStatus disposes it on a final status.
        if (!TextUtils.isEmpty(paymentId)) {
            tipsSubscription = PaymentManager.getInstance().getTipsStatus(paymentId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(status -> onTipsTransactionStatus(status), e -> onPaymentFailed(e));

            disposables4.add(tipsSubscription);
        }
    }

    private void checkPaymentStatusForId(String code) {
        Disposable paymentRequest = PaymentManager.getInstance().confirmCode(paymentUrl, code)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(paymentRecord -> handlePaymentResult(paymentRecord), e -> handlePaymentError(e));

        disposables4.add(paymentRequest);
    }

    private void continuePayment() {
        // Checks the payment stored in paymentUrl and handles the result like any other payment
        // update.
        Disposable paymentRequest = PaymentManager.getInstance().checkPayment(paymentUrl)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(paymentRecord -> handlePaymentResult(paymentRecord), e -> handlePaymentError(e));

        disposables4.add(paymentRequest);
    }

    private void handlePaymentResult(CardPayment payment) {
        // A null payment puts the options back and stops the card chains.
        if (payment == null) {
            showPaymentOptionsAndHide();
            disposeTransactionRequest();
            disposeCardPaymentRequest();
            return;
        }

        Order order = OrderManager.getInstance().getCurrentOrder();
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions options = paymentManager.getPaymentOptions();

        // The first waiting status opens confirmation. Later ones are ignored until
        // authDialogShown is reset.
        if (payment.isWaitingConfirm() && !authDialogShown) {
            authDialogShown = true;
            handleConfirmation(payment);

        } else if (payment.isSuccess() && !options.isHoldPending()) {
            // Success without a pending hold closes activities started for result codes 525 and
            // 351, drops the pending transaction, submits the method and stops all payment chains.
            finishActivity(525);
            finishActivity(351);

            options.setPendingTransaction(null);

            startAwardPayment();
            disposeTransactionRequest();
            disposeCardPaymentRequest();
            disposeOrderRequest();

            paymentInProgress = false;
            paymentManager.setLastOrder(order);

        } else if (payment.isFailed()) {
            // Failure closes those activities, shows the options again, stops the chains, shows
            // one error message, turns the pay button on, and clears the chosen method and
            // options.
            finishActivity(525);
            finishActivity(351);

            showPaymentOptionsAndHide();

            disposeTransactionRequest();
            disposeCardPaymentRequest();
            disposeOrderRequest();

            paymentInProgress = false;

            paymentManager.setLastOrder(order);
            dismissProgressDialog();
            if (!paymentRetryPending) {
                paymentRetryPending = true;
                showPaymentErrorMessage();
            }

            if (paymentOptionsView != null) {
                paymentOptionsView.setPayButtonState(true);
            }

            clearPaymentMethodForOrder();
            clearPaymentOptionsForOrder();

        } else if (payment.isPending()) {
            // A pending payment is only marked as started. A success with a pending hold changes
            // nothing beyond the fee.
            paymentManager.markPaymentStarted(order);
        }

        // Сохраняем комиссию, если сервер ее вернул
        String fee = payment.getCommission();

        // Example: a fee string of 12.5 sets the commission to 12.5. Text that does not parse
        // keeps the old value.
        if (!TextUtils.isEmpty(fee)) {
            try {
                options.setCommission(Double.parseDouble(fee));
            } catch (NumberFormatException e) {
                // При ошибке разбора комиссия не меняется
            }
        }
    }

    private void handlePaymentError(Throwable e) {
        // Ignored once the screen is inactive. Otherwise it stops the card chains, shows one error
        // message, refreshes the order state in PaymentManager and turns the pay button on again.
        if (isScreenActive()) {
            disposeTransactionRequest();
            disposeCardPaymentRequest();
            dismissProgressDialog();
            DebugLogger.getInstance().logException(e);
            if (!paymentRetryPending) {
                paymentRetryPending = true;
                showPaymentErrorMessage();
            }
            refreshOrderState();
            payRequestActive = false;
            if (paymentOptionsView != null) {
                paymentOptionsView.setPayButtonState(true);
            }
            paymentInProgress = false;
        }
    }

    private void handleConfirmation(CardPayment payment) {
        // The payment id becomes paymentUrl for a later confirmCode or checkPayment. Type amount
        // asks for a code in CardAuthDialog, and web_form opens the bank page. Any other type does
        // nothing, though authDialogShown stays true.
        paymentUrl = payment.getId();
        String confirmation = payment.getConfirmationType();

        if ("amount".equals(confirmation)) {
            CardAuthDialog authDialog = new CardAuthDialog();
            authDialog.setListener(this);
            authDialog.setCancelable(false);
            authDialog.show(getSupportFragmentManager(), "CARD_AUTH_DIALOG_TAG");

        } else if ("web_form".equals(confirmation)) {
            PaymentManager.getInstance().setConfirmationPath(payment.getConfirmationUrl());
            PaymentAuthActivity.startAuthFlow(this);
        }
    }

    private void onPaymentFailed(Throwable e) {
        // Logs the error, restores the action button and award link, and offers a retry.
        DebugLogger.getInstance().logException(e);
        if (completionView != null) {
            completionView.setActionButtonEnabled(true);
            completionView.setActionButtonInProgress(false);
            completionView.setProgressVisible(false);
            completionView.setAwardLinkClickable(true);
        }
        showRepeatPaymentDialog();
    }

    private void showPaymentErrorMessage() {
        showViewMessageById(rootView, R.string.activity_finish_order_payment_error, false);
    }

    private void distributePayment(double value, double awardValue, double bonusValue, double loyaltyValue, Callback callback) {
        // The callback runs on the main thread after distribution completes.
        Disposable requestPayment = PaymentManager.getInstance().distributePayment(value, awardValue, bonusValue, loyaltyValue, false)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback::onComplete, e -> onPaymentDistributionError(e));
        disposables4.add(requestPayment);
    }

    private void onPaymentDistributionError(Throwable e) throws Exception {
        dismissProgressDialog();
        // An already-paid error is not shown. Instead, the order stream stops and the order state
        // is checked again.
        if (!PaymentManager.getInstance().isOrderAlreadyPaidError(e)) {
            DebugLogger.getInstance().logException(e);
            showViewMessageById(rootView, R.string.activity_finish_order_distribution_error, false);
        } else {
            disposeCardsRequest();
            checkOrderAndPay();
        }
    }

    private OrdersHistoryActivity.CloseListener createHistoryCallback(List<String> imagePaths) {
        return () -> setHistoryItems(imagePaths);
    }

    @Override
    public void onDetailsOpened() {
        // Runs only with a current order. The saved history list is emptied and reloaded, and
        // onOrdersHistoryLoaded opens the matching entry.
        if (OrderManager.getInstance().getCurrentOrder() != null) {
            OrderHistoryManager.getInstance().saveHistoryList(null);
            Disposable disposable = OrderHistoryManager.getInstance().loadHistory()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(ordersHistoryItems -> onOrdersHistoryLoaded(ordersHistoryItems), e -> onHistoryError(e));
            disposables4.add(disposable);
        }
    }

    private void onOrdersHistoryLoaded(List<OrdersHistoryItem> items) {
        if (items == null || items.isEmpty()) {
            return;
        }

        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order == null) return;
        long orderId = order.getId();

        OrdersHistoryItem current = null;
        // Takes the first item with the current order id, shows it on the completion view and
        // opens the history screen. loadHistoryAndOpen runs when that screen closes.
        for (OrdersHistoryItem item : items) {
            if (item != null && item.getOrderId() == orderId) {
                completionView.setCurrentHistoryItem(item);
                current = item;
                break;
            }
        }

        if (current != null) {
            OrderHistoryManager.getInstance().setSelectedOrder(current);
            OrdersHistoryActivity.start(this, true, () -> loadHistoryAndOpen());
        }
    }

    private void onHistoryError(Throwable e) {
        DebugLogger.getInstance().logException(e);
    }

    private void trackScreenOpen() {
        Analytics.getInstance().trackScreen(this, ActivityNames.finishOrderActivity, getClass(), new Bundle());
    }

    /**
     * Lets distributePayment call back after completion without passing a value.
     */
    private interface Callback {
        void onComplete();
    }

}
