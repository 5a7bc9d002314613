/*
 * Runs a fixed sequence of checks on the current order draft before an order is created, and
 * reports through a ResultCallback whether creation may continue. The first check that fails
 * usually shows a blocking dialog and reports false. The user's answer sets an "accepted" or
 * "answered" flag and calls runOrderChecks again with the stored callback, so the chain restarts
 * from the top and now passes that check. A set of "shown" flags stops the same dialog from
 * stacking on repeated calls; dismiss and cancel listeners clear them after a short delay, and
 * resetAllDialogFlags clears everything after a full pass or a terminal error. Subclasses supply
 * the abstract offer and price hooks and may override the empty button hooks.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import order.OrderManager;

import app.order3.OrderDraft;

import app.order.payment.PaymentManager;

import app.crew.CrewManager;

import app.time.TimeManager;

import app.address2.AddressBeforeCreating;

import app.address2.AddressCode;

import app.orders.OrderListManager;

import app.map.MapSettings;

import app.analytics.Analytics;

import auth.AuthManager;

import clientinfo.ClientInfoRepository;

import app.dialogs.OrderCostChangedDialog2;

import ui.dialog.AppDialogFragment;

import ui.dialog.BaseDialogFragment;

import app.crew5.AssignedCrew;

import app.timezone.DriverTrack;

import bonus.BonusFormatter;

import java.math.BigDecimal;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.view.activities.FireBaseActivity;

/**
 * Abstract base for screens that submit orders. It implements
 * OrderCostChangedDialog2.ActionListener, so the cost-changed dialog reports back through
 * onConfirm and onCancel on this activity.
 */
public abstract class OrderChecksActivity extends FireBaseActivity implements OrderCostChangedDialog2.ActionListener {
    /**
     * canContinue is true only after every check in runOrderChecks passes on one run, or when
     * runAddressChecks lets the address through. Some paths return without calling it at all, such
     * as being offline or showing the offer dialog.
     */
    public interface ResultCallback {
        void onResult(boolean canContinue);
    }

    /**
     * Each tag does two jobs: it is the FragmentManager tag used to show and later dismissByTag
     * the dialog, and it is the switch key in attachDialogListeners that picks which flag the
     * close handlers reset. Java requires the case labels to be distinct, so every tag must differ
     * from the others.
     */
    private static final String ADDRESS_ENTRANCE_DIALOG_TAG = "da245850-ba53-4de4-8df3-54b275bc720c";
    private static final String NON_STRICT_ADDRESS_DIALOG_TAG = "c72a7b28-6939-4abc-b9da-bf556e3b9162";
    private static final String BONUS_HINT_DIALOG_TAG = "f53fbd51-46f5-48f1-b4dd-abe1818262ef";
    private static final String NOT_IN_RADIUS_ENTRANCE_DIALOG_TAG = "1949a6ab-da3d-42e4-bc65-1184f381105a";
    private static final String NOT_IN_RADIUS_DIALOG_TAG = "4a13e6cf-2ea8-407c-b96a-36c3a4ed5fab";
    private static final String CONFIRM_DIALOG_TAG = "713e5e82-9a18-4c9a-8f43-044c62e2f752";
    private static final String CREWS_NOT_FOUND_DIALOG_TAG = "8f2004e9-31c8-4684-bb5b-f20cf614b8c8";
    private static final String PHONE_NUMBER_DIALOG_TAG = "8504cc2e-1654-4e16-8d22-0bdc8c3ce1ae";
    private static final String ORDER_CHANGED_DIALOG_TAG = "c37b43e5-01f7-4413-a7f7-df85a317647a";
    private static final String ADDRESS_CHECK_DIALOG_TAG = "2cbfb6fb-6776-4290-821a-53aeb4d57a0d";
    private static final String PAYMENT_DIALOG_TAG = "300b2b32-753a-4541-85a4-ebcaa1aaad04";
    private static final String COST_CHANGE_DIALOG_TAG = "ORDER_COST_CHANGED_DIALOG_TAG";
    private static final String OFFER_DIALOG_TAG = "5fcb058a-f65b-4062-8d8b-3c4f65db7a0d";
    private static final String PRE_ORDER_ERROR_DIALOG_TAG = "b8227016-a904-49e5-8b03-6c4cea60396e";

    /**
     * The accepted and answered flags record the user's answer, so the next run of runOrderChecks
     * skips the check they belong to. They stay set until resetAllDialogFlags runs.
     */
    private boolean nonStrictAddressesAccepted = false;
    /**
     * The shown flags mean a dialog for that check is open or was just closed. While one is set, a
     * rerun reports false without opening a second copy of the dialog.
     */
    private boolean entranceRequiredDialogShown = false;
    private boolean notInRadiusDialogShown = false;
    private boolean confirmDialogShown = false;
    private boolean bonusAnswered = false;
    private boolean crewsNotFoundDialogShown = false;
    private boolean crewsNotFoundAccepted = false;
    private boolean phoneDialogShown = false;
    private boolean orderConfirmationAnswered = false;
    private boolean orderLocationChangeAccepted = false;
    private boolean paymentMethodsDialogShown = false;
    private boolean costChangeAccepted = false;

    /**
     * Apart from the delayed reset and resetAllDialogFlags, this flag is also cleared at once by
     * acceptOffer and declineOffer, and subclasses can clear it through resetOfferDialogShown.
     */
    private boolean offerDialogShown = false;

    private boolean costChangedDialogShown = false;

    private boolean nonStrictAddressDialogShown = false;
    private boolean bonusHintDialogShown = false;
    private boolean orderChangedDialogShown = false;
    private boolean addressCheckDialogShown = false;
    private boolean addressEntranceDialogShown = false;
    /**
     * This flag works differently from the other shown flags. While it is set, the pre-order
     * auction check is not evaluated at all, so a rerun moves straight on to the later checks.
     */
    private boolean preOrderErrorShown = false;

    /**
     * Holds the callback of the latest runOrderChecks or runAddressChecks call. Dialog button
     * handlers rerun the checks with it, so the caller that started the chain gets the final
     * answer. Each new call replaces it.
     */
    private ResultCallback resultCallback;

    /**
     * Evaluates the checks in order and stops at the first one that fails. A check that needs the
     * user's input shows its dialog, reports false, and waits for a button handler to rerun the
     * whole method. Moving a check changes which dialog the user sees first, and for the terminal
     * checks it changes whether the later dialogs appear at all.
     */
    protected void runOrderChecks(ResultCallback callback) {
        // When offline, the method returns before storing the callback and without calling it, so
        // the caller gets no result for this attempt.
        if (!this.isOnline()) {
            return;
        }
        // The callback is stored before any check runs, so every dialog handler below can rerun
        // with it.
        this.resultCallback = callback;

        OrderManager orderManager = OrderManager.getInstance();
        OrderDraft orderDraft = orderManager.getOrderDraft();

        // While crew data is loading or has failed to load, the method reports false at once and
        // shows no dialog.
        if (CrewManager.getInstance().isLoading()) {
            callback.onResult(false);
            return;
        }

        if (CrewManager.getInstance().hasLoadingError()) {
            callback.onResult(false);
            return;
        }

        // This dialog is cancelable and its only button has a null action, so it just closes. The
        // flag is cleared 750 ms after the dialog is dismissed or cancelled. A rerun before then
        // skips this check and goes on to the next ones.
        if (!preOrderErrorShown && orderDraft.isPreOrder() &&
                (orderManager.isAuctionOrder() || PaymentManager.getInstance().isAuctionEnabled())) {
            preOrderErrorShown = true;
            AppDialogFragment dlg = new AppDialogFragment.Builder(this).
                    setTitleRes(R.string.dialog_alert_title).
                    setMessageRes(R.string.auction_pre_order_error).
                    setSecondButton(R.string.app_error_dialog_btn, null).
                    setCancelable(true).build(PRE_ORDER_ERROR_DIALOG_TAG);
            this.showDialogFragment(dlg, false, PRE_ORDER_ERROR_DIALOG_TAG);
            this.attachDialogListeners(dlg.getDialog(), PRE_ORDER_ERROR_DIALOG_TAG, () -> dlg.dismiss());
            callback.onResult(false);
            return;
        }

        CrewType crewType = CrewManager.getInstance().getCurrentCrewType();
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();

        // The price-range check applies only to auction orders, for a crew type that uses auction
        // orders and a registered client who is not new. Clients who are new or unknown skip it.
        boolean isCashless = PaymentManager.getInstance().isAuctionEnabled() || OrderManager.getInstance().isAuctionOrder();
        if (isCashless && crewType != null && crewType.isUseAuctionOrders()
                && (clientInfo != null) && !clientInfo.isNewClient()) {
            double maxCost = crewType.getMaxCost();
            double minCost = crewType.getMinCost();
            double cost = this.getPreliminaryCost2();
            // A bound of zero or less turns that side of the range off. For example, with minCost
            // 300, maxCost 0 and cost 250, isMinCost is true and the order is rejected. With cost
            // 5000 and the same bounds, isMaxCost stays false because maxCost is 0, so that cost
            // passes.
            boolean isMinCost = cost < minCost && minCost > 0;
            boolean isMaxCost = cost > maxCost && maxCost > 0;
            if (isMinCost || isMaxCost) {
                callback.onResult(false);
                // The caller gets false first, and onPriceOutOfRange runs 250 ms later on the
                // Looper of the calling thread, which the no-argument Handler binds to.
                final Handler handler = new Handler();
                handler.postDelayed(this::onPriceOutOfRange, 250);
                return;
            }
        }

        // The limit is reached when the active count is greater than or equal to the maximum. For
        // example, with a maximum of 3 and 3 active orders, the order is blocked. A maximum of 0
        // blocks every order.
        boolean isOrderLimitReached = orderManager.getActiveOrdersCount() >= orderManager.getMaxOrdersCount();
        if (isOrderLimitReached) {
            orderManager.setOrderCreationInProgress(false);
            // This dialog is shown with a null tag and has no listeners, so no shown flag tracks
            // it. Instead the whole flag set is reset and the draft's payment type is cleared,
            // which ends the attempt.
            new AppDialogFragment.Builder(this).
                    setTitleRes(R.string.dialog_alert_title).
                    setMessageRes(R.string.orders_max_limit_warning).
                    setSecondButton(R.string.app_error_dialog_btn, null).
                    setCancelable(true).show(null);
            this.resetAllDialogFlags();
            callback.onResult(false);
            this.clearOrderListener();
            return;
        }

        // isPreOrderDateValid is true when the pre-order time has already passed
        // (TimeUtils.isOrderExpired); an active draft never counts as passed.
        if (TimeManager.getInstance().isPreOrderDateValid()) {
            // This failure is handled like the order-limit failure: creation is marked as no
            // longer in progress, all flags are reset and the draft's payment type is cleared.
            orderManager.setOrderCreationInProgress(false);
            new AppDialogFragment.Builder(this).
                    setTitleRes(R.string.dialog_alert_title).
                    setMessageRes(R.string.activity_main_order_in_past_warning).
                    setSecondButton(R.string.app_error_dialog_btn, null).
                    setCancelable(true).show(null);
            this.resetAllDialogFlags();
            this.clearOrderListener();
            callback.onResult(false);
            return;
        }

        // Strict addresses block the order until they are fixed; no accept flag can skip this
        // check. The enter-entrance button passes OrderManager's invalid address code to the
        // onAddressTypeChecked hook, and the other button calls onDialogCancelled.
        if (!orderManager.areStrictAddressesValid()) {
            // addressEntranceDialogShown is shared with the auction address check below. Only one
            // of the two dialogs can be pending at a time, because both use the same tag and the
            // same flag.
            if (!addressEntranceDialogShown) {
                addressEntranceDialogShown = true;
                AppDialogFragment dlg = new AppDialogFragment.Builder(this).
                        setTitleRes(R.string.dialog_alert_title).
                        setMessage(this.getStrictAddressesMessage()).
                        setSecondButton(R.string.enter_entrance_msg, () -> this.applyEntranceFromDialog()).
                        setThirdButton(R.string.app_error_dialog_btn, this::onDialogCancelled).
                        setCancelable(false).build(ADDRESS_ENTRANCE_DIALOG_TAG);
                this.showDialogFragment(dlg, false, ADDRESS_ENTRANCE_DIALOG_TAG);
                this.attachDialogListeners(dlg.getDialog(), ADDRESS_ENTRANCE_DIALOG_TAG, () -> dlg.dismiss());
            }
            callback.onResult(false);
            return;
        }

        // This check uses the same tag and flag as the strict-address dialog. Here the
        // enter-entrance button reports the code from findInvalidAddressCode, which depends on
        // whether the departure or the arrival address is incomplete.
        if (this.isAuctionAddressCheckFailed()) {
            if (!addressEntranceDialogShown) {
                addressEntranceDialogShown = true;
                AppDialogFragment dlg = new AppDialogFragment.Builder(this).
                        setTitleRes(R.string.dialog_alert_title).
                        setMessage(this.getAddressErrorMessage()).
                        setSecondButton(R.string.enter_entrance_msg, () -> this.applyAddressTypeFromDialog()).
                        setThirdButton(R.string.app_error_dialog_btn, this::onDialogCancelled).
                        setCancelable(false).build(ADDRESS_ENTRANCE_DIALOG_TAG);
                this.showDialogFragment(dlg, false, ADDRESS_ENTRANCE_DIALOG_TAG);
                this.attachDialogListeners(dlg.getDialog(), ADDRESS_ENTRANCE_DIALOG_TAG, () -> dlg.dismiss());
            }
            callback.onResult(false);
            return;
        }

        // Unlike the strict check, the user can accept non-strict address warnings. The OK button
        // sets nonStrictAddressesAccepted and reruns, and from then on this check is skipped until
        // the flags are reset.
        if (!orderManager.areNonStrictAddressesValid() && !nonStrictAddressesAccepted) {
            if (!nonStrictAddressDialogShown) {
                nonStrictAddressDialogShown = true;
                AppDialogFragment dlg = new AppDialogFragment.Builder(this).
                        setTitleRes(R.string.dialog_alert_title).
                        setMessage(this.getNonStrictAddressesMessage()).
                        setSecondButton(R.string.app_ok, this::onNonStrictAddressesAccepted).
                        setCancelable(true).build(ADDRESS_ENTRANCE_DIALOG_TAG);
                // This is the only check dialog that is shown as cancelable, so back or outside
                // taps close it. Those closes go through the NON_STRICT_ADDRESS_DIALOG_TAG
                // listeners.
                this.showDialogFragment(dlg, true, NON_STRICT_ADDRESS_DIALOG_TAG);
                this.attachDialogListeners(dlg.getDialog(), NON_STRICT_ADDRESS_DIALOG_TAG, () -> dlg.dismiss());
            }
            callback.onResult(false);
            return;
        }

        // The entrance is required and still empty. Neither button sets a flag here:
        // onEntranceRequested opens the editor hook and onEntranceSkipped defaults to nothing. The
        // check keeps failing until an entrance is filled in or the order no longer requires one.
        boolean shouldShowEntranceRequiredDialog = orderManager.isEntranceRequired() && orderManager.isEntranceEmpty();
        if (shouldShowEntranceRequiredDialog) {
            if (!entranceRequiredDialogShown) {
                entranceRequiredDialogShown = true;
                AppDialogFragment entranceDialog = new AppDialogFragment.Builder(this).
                        setTitleRes(R.string.dialog_alert_title).
                        setMessageRes(R.string.address_editable_entrance_required_dialog_msg).
                        setSecondButton(R.string.enter_entrance_msg, this::onEntranceRequested).
                        setThirdButton(R.string.app_error_dialog_btn, this::onEntranceSkipped).
                        setCancelable(false).build(NOT_IN_RADIUS_ENTRANCE_DIALOG_TAG);
                this.showDialogFragment(entranceDialog, false, NOT_IN_RADIUS_ENTRANCE_DIALOG_TAG);
                this.attachDialogListeners(entranceDialog.getDialog(), NOT_IN_RADIUS_ENTRANCE_DIALOG_TAG, () -> entranceDialog.dismiss());
            }
            callback.onResult(false);
            return;
        }

        // The only button calls onDialogCancelled and no flag is accepted, so this check keeps
        // blocking for as long as MapSettings reports the location as not allowed.
        if (!MapSettings.getInstance().isAllowed(true)) {
            if (!notInRadiusDialogShown) {
                notInRadiusDialogShown = true;
                AppDialogFragment notInRadiusDialog = new AppDialogFragment.Builder(this).
                        setTitleRes(R.string.dialog_alert_title).
                        setMessageRes(R.string.not_in_radius_of_taxi).
                        setSecondButton(R.string.app_ok, this::onDialogCancelled).
                        setCancelable(false).build(NOT_IN_RADIUS_DIALOG_TAG);
                this.showDialogFragment(notInRadiusDialog, false, NOT_IN_RADIUS_DIALOG_TAG);
                this.attachDialogListeners(notInRadiusDialog.getDialog(), NOT_IN_RADIUS_DIALOG_TAG, () -> notInRadiusDialog.dismiss());
            }
            callback.onResult(false);
            return;
        }

        PaymentManager paymentManager = PaymentManager.getInstance();
        // Confirmation is needed only when the cashless offer is enabled, only cashless payment is
        // allowed, and the user has not answered yet. Yes selects cashless and No goes to
        // onOrderConfirmationDeclined.
        boolean requiresCashlessConfirmation = paymentManager.isCashlessOfferEnabled() &&
                paymentManager.isOnlyCashlessAllowed() &&
                !orderConfirmationAnswered;
        if (requiresCashlessConfirmation) {
            if (!confirmDialogShown) {
                confirmDialogShown = true;
                AppDialogFragment dlg = new AppDialogFragment.Builder(this).
                        setTitleRes(R.string.dialog_confirmation_title).
                        setMessage(this.getCashlessOfferMessage(ClientInfoRepository.getInstance().getCurrentClient())).
                        setSecondButton(R.string.app_yes, this::onOrderConfirmationAccepted).
                        setThirdButton(R.string.app_no, this::onOrderConfirmationDeclined).
                        setCancelable(false).build(CONFIRM_DIALOG_TAG);
                this.showDialogFragment(dlg, false, CONFIRM_DIALOG_TAG);
                this.attachDialogListeners(dlg.getDialog(), CONFIRM_DIALOG_TAG, () -> dlg.dismiss());
            }
            callback.onResult(false);
            return;
        }

        if (PaymentManager.getInstance().isBonusOfferEnabled() && !bonusAnswered) {
            if (!bonusHintDialogShown) {
                bonusHintDialogShown = true;
                // The bonus step is formatted into the resource string as a double. The result is
                // then passed through String.format once more with the BigDecimal, which fills any
                // format slot still left in that text.
                BigDecimal decimal = BigDecimal.valueOf(BonusFormatter.getBonusStep());
                String message = BonusFormatter.formatWithRes(R.string.dialog_bonus_hint_msg, decimal.doubleValue());
                AppDialogFragment dlg = new AppDialogFragment.Builder(this).
                        setTitleRes(R.string.dialog_confirmation_title).
                        setMessage(String.format(message, decimal)).
                        setSecondButton(R.string.app_yes, this::onBonusAccepted).
                        setFirstButton(R.string.app_no, this::onBonusDeclined).
                        setThirdButton(R.string.app_cancel, () -> this.cancelOrderAndContinue()).
                        setCancelable(false).build(BONUS_HINT_DIALOG_TAG);
                this.showDialogFragment(dlg, false, BONUS_HINT_DIALOG_TAG);
                this.attachDialogListeners(dlg.getDialog(), BONUS_HINT_DIALOG_TAG, () -> dlg.dismiss());
            }
            callback.onResult(false);
            return;
        }

        List<AssignedCrew> assignedCrews = OrderListManager.getInstance().getOrders();
        // This check applies only to orders that are not pre-orders, when OrderManager asks for a
        // crew check and the crew list is non-null and empty. A null list skips the check.
        if (orderDraft != null && !orderDraft.isPreOrder() && orderManager.shouldCheckCrews() && assignedCrews != null && assignedCrews.isEmpty() && !crewsNotFoundAccepted) {
            if (!crewsNotFoundDialogShown) {
                crewsNotFoundDialogShown = true;
                AppDialogFragment dlg = new AppDialogFragment.Builder(this).
                        setTitleRes(R.string.dialog_alert_title).
                        setMessageRes(R.string.crews_not_found_warning_text_2).
                        setSecondButton(R.string.activity_taxi_company_select_button, this::onCrewsNotFoundAccepted).
                        setThirdButton(R.string.app_cancel, this::onDialogCancelled).
                        setCancelable(false).build(CREWS_NOT_FOUND_DIALOG_TAG);
                this.showDialogFragment(dlg, false, CREWS_NOT_FOUND_DIALOG_TAG);
                this.attachDialogListeners(dlg.getDialog(), CREWS_NOT_FOUND_DIALOG_TAG, () -> dlg.dismiss());
            }
            callback.onResult(false);
            return;
        }

        String friendPhoneNumber = orderManager.getPhoneToDial();
        // A phone to dial that is set but not confirmed blocks the order. No accept flag exists
        // for it, so it fails on every run until AuthManager reports the number confirmed.
        if (!TextUtils.isEmpty(friendPhoneNumber) && !AuthManager.getInstance().isPhoneConfirmed(friendPhoneNumber)) {
            if (!phoneDialogShown) {
                phoneDialogShown = true;
                // Creation is marked as no longer in progress only when the dialog first opens. A
                // rerun while it is showing leaves that state alone.
                orderManager.setOrderCreationInProgress(false);
                AppDialogFragment dlg = new AppDialogFragment.Builder(this).
                        setTitleRes(R.string.dialog_about_unable_to_cancel_order_title).
                        setMessageRes(R.string.phone_to_dial_dialog_error).
                        setSecondButton(R.string.phone_to_dial_dialog_error_positive_btn, this::onPhoneDialogConfirmed).
                        setThirdButton(R.string.app_cancel, this::onPhoneDialogCancelledHook).
                        setCancelable(false).build(PHONE_NUMBER_DIALOG_TAG);
                this.showDialogFragment(dlg, false, PHONE_NUMBER_DIALOG_TAG);
                this.attachDialogListeners(dlg.getDialog(), PHONE_NUMBER_DIALOG_TAG, () -> dlg.dismiss());
            }
            callback.onResult(false);
            return;
        }

        if (orderDraft != null &&
                !orderLocationChangeAccepted &&
                orderDraft.isPreOrder() &&
                !TimeManager.getInstance().createZone().equals(orderDraft.getServiceClass())) {
            if (!orderChangedDialogShown) {
                orderChangedDialogShown = true;
                AppDialogFragment dlg = new AppDialogFragment.Builder(this).
                        setTitleRes(R.string.dialog_confirmation_title).
                        setMessage(this.getTimezoneWarningMessage()).
                        setSecondButton(R.string.app_yes, this::onOrderLocationChangeAccepted).
                        setThirdButton(R.string.app_no, this::onDialogCancelled).
                        setCancelable(false).build(ORDER_CHANGED_DIALOG_TAG);
                this.showDialogFragment(dlg, false, ORDER_CHANGED_DIALOG_TAG);
                this.attachDialogListeners(dlg.getDialog(), ORDER_CHANGED_DIALOG_TAG, () -> dlg.dismiss());
            }
            callback.onResult(false);
            return;
        }

        // The payment check fails only when there are no available payments for the client and no
        // payment is selected either. Either one alone is enough to pass.
        if (!PaymentManager.getInstance().hasAvailablePayments(clientInfo) && !PaymentManager.getInstance().getPaymentSettings().hasSelectedPayment()) {
            if (!paymentMethodsDialogShown) {
                paymentMethodsDialogShown = true;
                AppDialogFragment dlg = new AppDialogFragment.Builder(this).
                        setTitleRes(R.string.dialog_about_unable_to_cancel_order_title).
                        setMessageRes(R.string.no_payments_available_dialog_msg).
                        setSecondButton(R.string.nav_item_payments_methods, this::onPaymentMethodsRequested).
                        setThirdButton(R.string.app_cancel, this::onCancelOrderRequested).
                        setCancelable(false).build(PAYMENT_DIALOG_TAG);
                this.showDialogFragment(dlg, false, PAYMENT_DIALOG_TAG);
                this.attachDialogListeners(dlg.getDialog(), PAYMENT_DIALOG_TAG, () -> dlg.dismiss());
            }
            callback.onResult(false);
            return;
        }

        // Unlike the other checks, this one never calls the callback on this run; the result
        // depends on the user's choice. The negative button reruns with the captured callback
        // while offerDialogShown is still true, so the offer is skipped and the chain goes on. The
        // other two buttons clear the flag and go to the subclass hooks.
        if (!offerDialogShown && crewType != null && crewType.hasOffer()) {
            offerDialogShown = true;
            String extUrl = crewType.getClientAgreementOfferUrl();
            AppDialogFragment.Builder dlgBuilder = new AppDialogFragment.Builder(this);
            dlgBuilder.setTitleRes(R.string.offer_dialog_title);
            dlgBuilder.setMessage(crewType.getOfferText());
            dlgBuilder.setThirdButton(R.string.offer_dialog_negative, () -> recheckWithCallback(callback));
            // The accept button is added only when the agreement URL starts with "http". Otherwise
            // the dialog offers only the decline and recheck buttons.
            if (extUrl != null && extUrl.startsWith("http")) {
                dlgBuilder.setFirstButton(R.string.offer_dialog_positive, () -> acceptOffer());
                dlgBuilder.setFirstButtonColor(R.color.dialog_offer_button_text_color);
            }
            dlgBuilder.setSecondButton(R.string.app_error_dialog_btn, () -> declineOffer());
            dlgBuilder.setSecondButtonColor(R.color.dialog_offer_button_text_color);
            dlgBuilder.setCancelable(false);
            AppDialogFragment dlg = dlgBuilder.build(OFFER_DIALOG_TAG);
            this.showDialogFragment(dlg, false, OFFER_DIALOG_TAG);
            this.attachDialogListeners(dlg.getDialog(), OFFER_DIALOG_TAG, () -> dlg.dismiss());
            return;
        }

        // The cost-change dialog appears only when the cost changed with a positive difference, no
        // crews are available, and the user has not already confirmed. costChangedDialogShown is
        // part of this condition itself, so while it is set this check is passed over and the run
        // goes on to the final result.
        if (!costChangeAccepted && !hasAvailableCrews() && OrderManager.getInstance().isCostChanged()
                && this.getCostDifference() > 0
                && !costChangedDialogShown) {
            costChangedDialogShown = true;
            OrderCostChangedDialog2 dlg = new OrderCostChangedDialog2(this.getPreliminaryCost(), this);
            this.showDialogFragment(dlg, false, COST_CHANGE_DIALOG_TAG);
            this.attachDialogListeners(dlg.getDialog(), COST_CHANGE_DIALOG_TAG, dlg::dismiss);
            // startCountdown gets a runnable that clears the shown flag. onConfirm disposes
            // countdownDisposable when the user accepts first.
            this.startCountdown(dlg, () -> this.resetCostChangedDialogShown());
            callback.onResult(false);
            return;
        }

        // All checks passed. Clearing every flag makes the next order attempt ask all its
        // questions again.
        this.resetAllDialogFlags();
        callback.onResult(true);
    }

    /**
     * Reruns with the callback that was captured when the offer dialog was built, not the
     * resultCallback field, so a later call that replaced the field does not change who receives
     * this result.
     */
    private void recheckWithCallback(ResultCallback callback) {
        runOrderChecks(callback);
    }

    /**
     * Returns false while crews are not loaded. Once they are loaded, it is true only for a
     * non-null, non-empty list.
     */
    protected boolean hasAvailableCrews() {
        boolean isAvailable = false;
        if (OrderListManager.getInstance().isCrewsLoaded()) {
            List<AssignedCrew> assignedCrews = OrderListManager.getInstance().getOrders();
            isAvailable = assignedCrews != null && !assignedCrews.isEmpty();
        }
        return isAvailable;
    }

    /**
     * All three parts must hold: auctions are enabled, the auction price is above zero, and
     * isCashlessEligible passes. A price of 0 is enough to make this false.
     */
    protected boolean isBonusPricingApplicable() {
        return PaymentManager.getInstance().isAuctionEnabled()
                && PaymentManager.getInstance().getAuctionPrice() > 0
                && this.isCashlessEligible();
    }

    /**
     * A registered client is required first, so an unknown or new client gives false before the
     * auction flags are checked.
     */
    private boolean isCashlessEligible() {
        boolean hasCashlessPayment = OrderManager.getInstance().isAuctionOrder();
        CrewType crewType = CrewManager.getInstance().getCurrentCrewType();

        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        boolean isClientRegistered = clientInfo != null && !clientInfo.isNewClient();

        if (!isClientRegistered) {
            return false;
        }

        // && binds tighter than ||, so this reads as hasCashlessPayment || (crewType != null &&
        // crewType.isUseAuctionOrders()).
        return hasCashlessPayment || crewType != null && crewType.isUseAuctionOrders();
    }

    /**
     * Unlike isCashlessEligible, this requires both that OrderManager reports an auction available
     * and that the crew type uses auction orders, as well as a registered client.
     */
    protected boolean isCashlessOrderAllowed() {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        boolean isClientRegistered = clientInfo != null && !clientInfo.isNewClient();

        boolean isOrderAllowed = OrderManager.getInstance().isAuctionAvailable();
        CrewType crewType = CrewManager.getInstance().getCurrentCrewType();

        return isClientRegistered
                && isOrderAllowed
                && crewType != null && crewType.isUseAuctionOrders();
    }

    // True when an auction price applies but the departure or arrival address is incomplete.
    private boolean isAuctionAddressCheckFailed() {
        AddressBeforeCreating arrivalAddress = OrderManager.getInstance().getArrivalAddress();
        AddressBeforeCreating departureAddress = OrderManager.getInstance().getDepartureAddress();
        // A null address counts the same as an incomplete one, so a missing arrival address fails
        // this check whenever either auction condition holds.
        return (this.isBonusPricingApplicable() || this.isCashlessOrderAllowed())
                && (arrivalAddress == null || arrivalAddress.isIncomplete()
                || departureAddress == null || departureAddress.isIncomplete());
    }

    /**
     * The departure address is checked first. If it is null or incomplete, the result is ZERO
     * whatever the arrival address is. If the departure is complete and the arrival is not, the
     * result is MINUS_ONE, and if both are complete the result is null. The hook that receives
     * this code must therefore accept null.
     */
    private AddressCode findInvalidAddressCode() {
        AddressBeforeCreating arrivalAddress = OrderManager.getInstance().getArrivalAddress();
        AddressBeforeCreating departureAddress = OrderManager.getInstance().getDepartureAddress();
        if (departureAddress != null && !departureAddress.isIncomplete()) {
            if (arrivalAddress != null && !arrivalAddress.isIncomplete()) {
                return null;
            }
            return AddressCode.MINUS_ONE;
        }
        return AddressCode.ZERO;
    }

    /**
     * Uses the same priority as findInvalidAddressCode: the departure label is named when the
     * departure address is bad, otherwise the arrival label. When both addresses are complete it
     * returns "".
     */
    private String getAddressErrorMessage() {
        AddressBeforeCreating arrivalAddress = OrderManager.getInstance().getArrivalAddress();
        AddressBeforeCreating departureAddress = OrderManager.getInstance().getDepartureAddress();
        String format = getString(R.string.dialog_auction_addresses_check_error);
        if (departureAddress != null && !departureAddress.isIncomplete()) {
            if (arrivalAddress != null && !arrivalAddress.isIncomplete()) {
                return "";
            }
            return String.format(format,
                    getString(R.string.arrival_address_lable).replaceAll("\n", ""));
        }
        return String.format(format,
                getString(R.string.departure_address_lable).replaceAll("\n", ""));
    }

    /**
     * Uses the auction price when it is above 0.0. Otherwise, for an auction order, it uses the
     * preliminary cost for the current crew type, and in all other cases 0.0. For example, with no
     * auction price and no auction order the cost is 0.0, so any minCost above 0 makes
     * runOrderChecks treat the price as too low.
     */
    private double getPreliminaryCost2() {
        double auctionPrice = PaymentManager.getInstance().getAuctionPrice();
        if (auctionPrice > 0.0) {
            return auctionPrice;
        }
        if (OrderManager.getInstance().isAuctionOrder()) {
            OrderPreliminaryInfo preliminaryInfo = OrderManager.getInstance().getPreliminaryInfo();
            CrewType crewType = CrewManager.getInstance().getCurrentCrewType();
            if (preliminaryInfo != null && crewType != null) {
                return preliminaryInfo.findCost(crewType).getCost();
            }
        }
        return 0.0;
    }

    /**
     * Picks the entity text for entity clients. A client who is not the family-account owner and
     * cannot use an active family account gets the individual text, and the family text covers the
     * rest. A null client gives a null message.
     */
    private String getCashlessOfferMessage(ClientInfo clientInfo) {
        if (clientInfo == null) {
            return null;
        }
        String accountName = clientInfo.getAccountName();
        if (clientInfo.getClientType().equals(ClientInfo.ClientType.ENTITY)) {
            return String.format(getString(R.string.dialog_cashless_offer_entity_msg), accountName);
        }
        if (!clientInfo.isFamilyAccountOwner() && (!clientInfo.canUseFamilyAccount() || !clientInfo.isFamilyAccountActive())) {
            return String.format(getString(R.string.dialog_cashless_offer_individual_msg), accountName);
        }
        return String.format(getString(R.string.dialog_cashless_offer_family_msg), accountName);
    }

    /**
     * Used only by runAddressChecks. It puts the departure address label, after a line break, into
     * the strict-address alert template.
     */
    private String getNonStrictAddressesMessageForCheck() {
        return String.format(getString(R.string.dialog_strict_addresses_check_alert),
                "\n" + TaxophoneApplication.instance().getString(R.string.departure_address));
    }

    private String getNonStrictAddressesMessage() {
        // The OrderManager text listing the non-strict addresses is passed as the format argument
        // of the string resource.
        return getString(R.string.dialog_non_strict_addresses_check_alert, OrderManager.getInstance().getNonStrictAddressesText());
    }

    /**
     * The OrderManager text listing the strict addresses goes into the alert template after a line
     * break.
     */
    private String getStrictAddressesMessage() {
        return String.format(getString(R.string.dialog_strict_addresses_check_alert),
                "\n" + OrderManager.getInstance().getStrictAddressesText());
    }

    /**
     * Returns "" when there is no draft or the draft has no service class. Otherwise it formats
     * the scheduled time with TimeManager and the name of the draft's zone.
     */
    private String getTimezoneWarningMessage() {
        OrderDraft orderDraft = OrderManager.getInstance().getOrderDraft();
        if (orderDraft == null) {
            return "";
        }
        DriverTrack driverTrack = orderDraft.getServiceClass();
        if (driverTrack == null) {
            return "";
        }
        TimeManager timeManager = TimeManager.getInstance();
        return String.format(getString(R.string.timezone_dialog_warning_mgs),
                timeManager.formatDisplayTime(orderDraft.getScheduledDate(), true), timeManager.zoneToString(driverTrack));
    }

    //region Callbacks

    private void onCrewsNotFoundDismissed(Runnable onCanceled, DialogInterface dialog) {
        if (onCanceled != null)
            onCanceled.run();
        Handler resetFlagHandler = new Handler();
        resetFlagHandler.postDelayed(this::resetCrewsNotFoundShown, 750);
    }

    private void onCrewsNotFoundCancelled(Runnable onCanceled, DialogInterface dialog) {
        if (onCanceled != null)
            onCanceled.run();
        Handler resetFlagHandler = new Handler();
        resetFlagHandler.postDelayed(this::resetCrewsNotFoundShownOnDismiss, 750);
    }

    /**
     * Records the answer, turns bonuses off in the payment settings, and reruns so the chain moves
     * past the bonus check.
     */
    public void onBonusDeclined() {
        this.bonusAnswered = true;
        PaymentManager.getInstance().getPaymentSettings().setUseBonuses(false);
        this.runOrderChecks(resultCallback);
    }

    private void onNonStrictAddressDismissed(Runnable onCanceled, DialogInterface dialogInterface) {
        Handler handler = new Handler();
        handler.postDelayed(this::resetNonStrictAddressShown, 750);
        if (onCanceled != null)
            onCanceled.run();
    }

    private void onPhoneDialogCancelled(Runnable onCanceled, DialogInterface dialog) {
        if (onCanceled != null)
            onCanceled.run();
        Handler resetFlagHandler = new Handler();
        resetFlagHandler.postDelayed(this::resetPhoneDialogShownOnDismiss, 750);
    }

    /**
     * With no current client it returns without recording an answer, so the bonus check fails
     * again on the next run once its shown flag is cleared.
     */
    public void onBonusAccepted() {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();

        if (clientInfo == null) {
            return;
        }

        this.bonusAnswered = true;

        PaymentManager.getInstance().getPaymentSettings().setUseBonuses(true);

        // The bonus amount is set only when the client has a bonus balance. Otherwise only the
        // use-bonuses switch changes.
        if (clientInfo.hasBonusAmount()) {
            PaymentManager.getInstance().getPaymentSettings().setBonusAmount(clientInfo.getAvailableBonusSum());
        }

        // The rerun comes before the analytics event, so the rest of the check chain runs before
        // the event is logged and flushed.
        this.runOrderChecks(resultCallback);

        Analytics.getInstance().logEvent("on_bonus_active_dialog", new Bundle());
        Analytics.getInstance().flush();
    }

    private void onPhoneDialogDismissed(Runnable onCanceled, DialogInterface dialog) {
        if (onCanceled != null)
            onCanceled.run();
        Handler resetFlagHandler = new Handler();
        resetFlagHandler.postDelayed(this::resetPhoneDialogShown, 750);
    }

    //endregion

    public void onPaymentMethodsRequested() {}
    public void onCancelOrderRequested() {}
    /**
     * Called 250 ms after runOrderChecks has already reported false because the price fell outside
     * the crew type's range.
     */
    protected abstract void onPriceOutOfRange();

    /**
     * Default no-op. Many dialogs use it for their cancel button, so overriding it changes what
     * all of those buttons do.
     */
    public void onDialogCancelled() {}

    /**
     * Clears the order UUID before calling the cancel hook, so an override of onDialogCancelled
     * already sees the UUID cleared.
     */
    private void cancelOrderAndContinue() {
        OrderManager.getInstance().clearOrderUuid();
        this.onDialogCancelled();
    }

    /**
     * The address-check handlers wait only 100 ms, not 750. That shorter window decides how long
     * runAddressChecks keeps letting the address through after its dialog closes.
     */
    private void onAddressCheckCancelled(Runnable onCanceled, DialogInterface dialog) {
        if (onCanceled != null)
            onCanceled.run();
        Handler resetFlagHandler = new Handler();
        resetFlagHandler.postDelayed(this::resetAddressCheckShownOnDismiss, 100);
    }

    private void onAddressCheckDismissed(Runnable onCanceled, DialogInterface dialog) {
        if (onCanceled != null)
            onCanceled.run();
        Handler resetFlagHandler = new Handler();
        resetFlagHandler.postDelayed(this::resetAddressCheckShown, 100);
    }

    /**
     * The confirmation dialog is shown only when only cashless payment is allowed. The cash branch
     * runs only if that setting changed while the dialog was open; then cash is selected and the
     * chain reruns. Otherwise every flag is reset and nothing reruns, so the caller gets no
     * further result.
     */
    public void onOrderConfirmationDeclined() {
        if (!PaymentManager.getInstance().isOnlyCashlessAllowed()) {
            this.orderConfirmationAnswered = true;
            PaymentManager.getInstance().getPaymentSettings().selectCash();
            this.runOrderChecks(resultCallback);
        } else {
            this.resetAllDialogFlags();
        }
    }

    /**
     * Clears the flag before calling the hook, so the offer dialog shows again on the next run of
     * runOrderChecks.
     */
    private void acceptOffer() {
        this.offerDialogShown = false;
        this.onOfferAccepted();
    }

    protected abstract void onOfferAccepted();
    protected abstract void onOfferDeclined();

    /**
     * Clears the flag like acceptOffer does, so a later run asks about the offer again.
     */
    private void declineOffer() {
        this.offerDialogShown = false;
        this.onOfferDeclined();
    }

    /**
     * Records that the user chose to go on without found crews, then reruns so the crew check is
     * skipped.
     */
    public void onCrewsNotFoundAccepted() {
        this.crewsNotFoundAccepted = true;
        this.runOrderChecks(resultCallback);
    }

    private void onBonusHintDismissed(Runnable onCanceled, DialogInterface dialog) {
        Handler handler = new Handler();
        handler.postDelayed(this::resetBonusHintShown, 750);
        if (onCanceled != null)
            onCanceled.run();
    }

    private void onBonusHintCancelled(Runnable onCanceled, DialogInterface dialog) {
        Handler handler = new Handler();
        handler.postDelayed(this::resetBonusHintShownOnDismiss, 750);
        if (onCanceled != null)
            onCanceled.run();
    }

    private void onNonStrictAddressCancelled(Runnable onCanceled, DialogInterface dialogInterface) {
        Handler handler = new Handler();
        handler.postDelayed(this::resetNonStrictAddressShownOnDismiss, 750);
        if (onCanceled != null)
            onCanceled.run();
    }

    private void onPreOrderErrorDismissed(Runnable onCanceled, DialogInterface dialog) {
        if (onCanceled != null)
            onCanceled.run();

        Handler resetFlagHandler = new Handler();
        resetFlagHandler.postDelayed(this::resetPreOrderErrorShown, 750);
    }

    private void onPreOrderErrorCancelled(Runnable onCanceled, DialogInterface dialog) {
        if (onCanceled != null)
            onCanceled.run();

        Handler resetFlagHandler = new Handler();
        resetFlagHandler.postDelayed(this::resetPreOrderErrorShownOnDismiss, 750);
    }

    private void onAddressEntranceDismissed(Runnable onCanceled, DialogInterface dialog) {
        Handler handler = new Handler();
        handler.postDelayed(this::resetAddressEntranceShown, 750);
        if (onCanceled != null)
            onCanceled.run();
    }

    private void onAddressEntranceCancelled(Runnable onCanceled, DialogInterface dialog) {
        Handler handler = new Handler();
        handler.postDelayed(this::resetAddressEntranceShownOnDismiss, 750);
        if (onCanceled != null)
            onCanceled.run();
    }

    private void onEntranceRequiredDismissed(Runnable onCanceled, DialogInterface dialog) {
        Handler handler = new Handler();
        handler.postDelayed(this::resetEntranceRequiredShown, 750);
        if (onCanceled != null)
            onCanceled.run();
    }

    private void onEntranceRequiredCancelled(Runnable onCanceled, DialogInterface dialog) {
        Handler handler = new Handler();
        handler.postDelayed(this::resetEntranceRequiredShownOnDismiss, 750);
        if (onCanceled != null)
            onCanceled.run();
    }

    /**
     * Reports which auction address is incomplete, using the departure-first order of
     * findInvalidAddressCode.
     */
    private void applyAddressTypeFromDialog() {
        this.onAddressTypeChecked(this.findInvalidAddressCode());
    }

    /**
     * Default no-op. Both address dialogs report through it, and the code passed in can be null.
     */
    public void onAddressTypeChecked(AddressCode addressCode) {
    }

    /**
     * Unlike applyAddressTypeFromDialog, the code comes from OrderManager's own strict-address
     * validation.
     */
    private void applyEntranceFromDialog() {
        this.onAddressTypeChecked(OrderManager.getInstance().getInvalidAddressCode());
    }

    private void onNotInRadiusCancelled(Runnable onCanceled, DialogInterface dialog) {
        Handler handler = new Handler();
        handler.postDelayed(this::resetNotInRadiusShownOnDismiss, 750);
        if (onCanceled != null)
            onCanceled.run();
    }

    private void onNotInRadiusDismissed(Runnable onCanceled, DialogInterface dialog) {
        Handler handler = new Handler();
        handler.postDelayed(this::resetNotInRadiusShown, 750);
        if (onCanceled != null)
            onCanceled.run();
    }

    /**
     * Only forwards to openEntranceEditor. The entrance check passes once the entrance is no
     * longer empty.
     */
    public void onEntranceRequested() {
        this.openEntranceEditor();
    }

    protected void openEntranceEditor() {}

    /**
     * Default no-op. Nothing is recorded, so the entrance-required dialog comes back on the next
     * run unless a subclass changes the order's state.
     */
    public void onEntranceSkipped() {}

    /**
     * Records acceptance and reruns, so the non-strict warning is skipped until the flags are
     * reset.
     */
    public void onNonStrictAddressesAccepted() {
        this.nonStrictAddressesAccepted = true;
        this.runOrderChecks(resultCallback);
    }


    /**
     * The reset methods come in pairs, one for the dismiss listener and one for the cancel
     * listener. Both members of a pair clear the same flag.
     */
    private void resetAddressEntranceShown() {
        this.addressEntranceDialogShown = false;
    }

    private void resetNonStrictAddressShown() {
        this.nonStrictAddressDialogShown = false;
    }

    private void resetBonusHintShown() {
        this.bonusHintDialogShown = false;
    }

    /**
     * Selects cashless payment before rerunning, so the later payment checks see the new choice.
     */
    public void onOrderConfirmationAccepted() {
        this.orderConfirmationAnswered = true;
        PaymentManager.getInstance().getPaymentSettings().selectCashless();
        this.runOrderChecks(resultCallback);
    }

    /**
     * Records acceptance of the timezone warning and reruns, so the zone comparison is skipped for
     * this attempt.
     */
    public void onOrderLocationChangeAccepted() {
        this.orderLocationChangeAccepted = true;
        this.runOrderChecks(resultCallback);
    }

    /**
     * Empty hooks for the phone dialog buttons. Neither sets a flag, so the phone check repeats
     * until the number is confirmed.
     */
    public void onPhoneDialogConfirmed() {
    }

    public void onPhoneDialogCancelledHook() {
    }

    /**
     * Closes each tracked dialog by its tag; the offer and pre-order error dialogs are not among
     * them. The shown flags are not touched here, only through the dismiss listeners' delayed
     * resets.
     */
    protected void dismissAllDialogs() {
        BaseDialogFragment.dismissByTag(this.getSupportFragmentManager(), ADDRESS_ENTRANCE_DIALOG_TAG);
        BaseDialogFragment.dismissByTag(this.getSupportFragmentManager(), NON_STRICT_ADDRESS_DIALOG_TAG);
        BaseDialogFragment.dismissByTag(this.getSupportFragmentManager(), BONUS_HINT_DIALOG_TAG);
        BaseDialogFragment.dismissByTag(this.getSupportFragmentManager(), NOT_IN_RADIUS_ENTRANCE_DIALOG_TAG);
        BaseDialogFragment.dismissByTag(this.getSupportFragmentManager(), NOT_IN_RADIUS_DIALOG_TAG);
        BaseDialogFragment.dismissByTag(this.getSupportFragmentManager(), CONFIRM_DIALOG_TAG);
        BaseDialogFragment.dismissByTag(this.getSupportFragmentManager(), CREWS_NOT_FOUND_DIALOG_TAG);
        BaseDialogFragment.dismissByTag(this.getSupportFragmentManager(), PHONE_NUMBER_DIALOG_TAG);
        BaseDialogFragment.dismissByTag(this.getSupportFragmentManager(), ADDRESS_CHECK_DIALOG_TAG);
        BaseDialogFragment.dismissByTag(this.getSupportFragmentManager(), ORDER_CHANGED_DIALOG_TAG);
        BaseDialogFragment.dismissByTag(this.getSupportFragmentManager(), PAYMENT_DIALOG_TAG);
        BaseDialogFragment.dismissByTag(this.getSupportFragmentManager(), COST_CHANGE_DIALOG_TAG);
    }

    /**
     * A departure address that is present and complete passes at once. The first call with a bad
     * address shows the dialog and reports false. A second call while addressCheckDialogShown is
     * still set, before the 100 ms reset after the dialog closes, resets all flags and reports
     * true, so the user gets one warning.
     */
    protected void runAddressChecks(ResultCallback callback) {
        this.resultCallback = callback;
        AddressBeforeCreating addressBeforeCreating = OrderManager.getInstance().getDepartureAddress();
        final boolean canProceed;
        // && binds tighter than ||, so the dialog-shown flag alone is enough to pass, whatever the
        // address.
        if (addressBeforeCreating != null && !addressBeforeCreating.isIncomplete() || addressCheckDialogShown) {
            this.resetAllDialogFlags();
            canProceed = true;
        } else {
            addressCheckDialogShown = true;
            canProceed = false;
            AppDialogFragment dlg = new AppDialogFragment.Builder(this).
                    setTitleRes(R.string.dialog_alert_title).
                    setMessage(this.getNonStrictAddressesMessageForCheck()).
                    setSecondButton(R.string.app_ok, null).
                    setCancelable(false).
                    build(ADDRESS_CHECK_DIALOG_TAG);
            this.showDialogFragment(dlg, false, ADDRESS_CHECK_DIALOG_TAG);
            this.attachDialogListeners(dlg.getDialog(), ADDRESS_CHECK_DIALOG_TAG, () -> dlg.dismiss());
        }
        callback.onResult(canProceed);
    }

    /**
     * Sets the draft's payment type to null when a draft exists; with no draft it does nothing. It
     * runs after the terminal failures in runOrderChecks.
     */
    private void clearOrderListener() {
        OrderDraft orderDraft = OrderManager.getInstance().getOrderDraft();
        if (orderDraft != null) {
            orderDraft.setPaymentType(null);
        }
    }

    /**
     * Left empty; closing the cost dialog is handled by the listeners set in
     * attachDialogListeners.
     */
    @Override
    public void onCancel() {
    }

    /**
     * Records acceptance both here and in OrderManager before rerunning, so the cost check passes.
     * The countdown is disposed only after the rerun returns.
     */
    @Override
    public void onConfirm() {
        this.costChangeAccepted = true;
        OrderManager.getInstance().setCostChangeConfirmed(true);
        this.runOrderChecks(resultCallback);
        if (countdownDisposable != null) {
            countdownDisposable.dispose();
            countdownDisposable = null;
        }
    }

    /**
     * Clears both the answered or accepted flags and every shown flag. It is called after a full
     * pass and on terminal failures, and each new attempt starts from this clean state.
     */
    private void resetAllDialogFlags() {
        nonStrictAddressesAccepted = false;
        bonusAnswered = false;
        orderConfirmationAnswered = false;
        orderLocationChangeAccepted = false;
        crewsNotFoundAccepted = false;
        costChangeAccepted = false;
        addressEntranceDialogShown = false;
        nonStrictAddressDialogShown = false;
        bonusHintDialogShown = false;
        entranceRequiredDialogShown = false;
        notInRadiusDialogShown = false;
        confirmDialogShown = false;
        crewsNotFoundDialogShown = false;
        phoneDialogShown = false;
        addressCheckDialogShown = false;
        orderChangedDialogShown = false;
        paymentMethodsDialogShown = false;
        costChangedDialogShown = false;
        preOrderErrorShown = false;
        offerDialogShown = false;
    }

    private void resetAddressEntranceShownOnDismiss() {
        this.addressEntranceDialogShown = false;
    }

    private void resetNonStrictAddressShownOnDismiss() {
        this.nonStrictAddressDialogShown = false;
    }

    private void resetBonusHintShownOnDismiss() {
        this.bonusHintDialogShown = false;
    }

    private void resetEntranceRequiredShownOnDismiss() {
        this.entranceRequiredDialogShown = false;
    }

    private void resetNotInRadiusShown() {
        this.notInRadiusDialogShown = false;
    }

    private void resetNotInRadiusShownOnDismiss() {
        this.notInRadiusDialogShown = false;
    }

    private void resetConfirmDialogShown() {
        this.confirmDialogShown = false;
    }

    private void resetConfirmDialogShownOnDismiss() {
        this.confirmDialogShown = false;
    }

    private void resetCrewsNotFoundShownOnDismiss() {
        this.crewsNotFoundDialogShown = false;
    }

    private void resetPhoneDialogShown() {
        this.phoneDialogShown = false;
    }

    private void resetPhoneDialogShownOnDismiss() {
        this.phoneDialogShown = false;
    }

    private void resetAddressCheckShown() {
        this.addressCheckDialogShown = false;
    }

    private void resetAddressCheckShownOnDismiss() {
        this.addressCheckDialogShown = false;
    }

    private void resetOrderChangedShown() {
        this.orderChangedDialogShown = false;
    }

    private void resetOrderChangedShownOnDismiss() {
        this.orderChangedDialogShown = false;
    }

    private void resetCrewsNotFoundShown() {
        this.crewsNotFoundDialogShown = false;
    }

    private void resetCostChangedDialogShown() {
        this.costChangedDialogShown = false;
    }

    /**
     * Used after the cost dialog is dismissed. It also stops the countdown, which the cancel
     * path's resetCostChangedDialogShownOnDismiss does not.
     */
    private void resetCostChangedDialogAndCountdown() {
        this.costChangedDialogShown = false;
        if (countdownDisposable != null) {
            countdownDisposable.dispose();
            countdownDisposable = null;
        }
    }

    private void resetCostChangedDialogShownOnDismiss() {
        this.costChangedDialogShown = false;
    }

    private void resetEntranceRequiredShown() {
        this.entranceRequiredDialogShown = false;
    }

    /**
     * Protected, so a subclass can make the offer dialog appear again on the next run.
     */
    protected void resetOfferDialogShown() {
        this.offerDialogShown = false;
    }

    private void resetPreOrderErrorShown() {
        this.preOrderErrorShown = false;
    }

    private void resetPreOrderErrorShownOnDismiss() {
        this.preOrderErrorShown = false;
    }

    // The "shown" flags are cleared with a delay so the same dialog is not reopened right after closing.
    private void attachDialogListeners(Dialog dialog, String dialogTag, Runnable callback) {
        // With a null dialog or an empty tag no listeners are attached, so that dialog's shown
        // flag is cleared only by resetAllDialogFlags.
        if ((dialog == null) || (dialogTag == null) || (dialogTag.isEmpty())) {
            return;
        }

        // showDialogFragment executes pending transactions first, so the fragment's dialog can
        // already exist when getDialog() is read for this call. A tag that matches no case gets no
        // listeners.
        switch (dialogTag) {
            case ADDRESS_ENTRANCE_DIALOG_TAG:
                dialog.setOnDismissListener(dialog1 -> onAddressEntranceDismissed(callback, dialog1));
                dialog.setOnCancelListener(dialog1 -> onAddressEntranceCancelled(callback, dialog1));
                break;

            case NON_STRICT_ADDRESS_DIALOG_TAG:
                dialog.setOnDismissListener(dialog1 -> onNonStrictAddressDismissed(callback, dialog1));
                dialog.setOnCancelListener(dialog1 -> onNonStrictAddressCancelled(callback, dialog1));
                break;

            case BONUS_HINT_DIALOG_TAG:
                dialog.setOnDismissListener(dialog1 -> onBonusHintDismissed(callback, dialog1));
                dialog.setOnCancelListener(dialog1 -> onBonusHintCancelled(callback, dialog1));
                break;

            case NOT_IN_RADIUS_ENTRANCE_DIALOG_TAG:
                dialog.setOnDismissListener(dialog1 -> onEntranceRequiredDismissed(callback, dialog1));
                dialog.setOnCancelListener(dialog1 -> onEntranceRequiredCancelled(callback, dialog1));
                break;

            case NOT_IN_RADIUS_DIALOG_TAG:
                dialog.setOnDismissListener(dialog1 -> onNotInRadiusDismissed(callback, dialog1));
                dialog.setOnCancelListener(dialog1 -> onNotInRadiusCancelled(callback, dialog1));
                break;

            case CONFIRM_DIALOG_TAG:
                dialog.setOnDismissListener(dialog1 -> onConfirmDialogDismissed(callback, dialog1));
                dialog.setOnCancelListener(dialog1 -> onConfirmDialogCancelled(callback, dialog1));
                break;

            case CREWS_NOT_FOUND_DIALOG_TAG:
                dialog.setOnDismissListener(dialog1 -> onCrewsNotFoundDismissed(callback, dialog1));
                dialog.setOnCancelListener(dialog1 -> onCrewsNotFoundCancelled(callback, dialog1));
                break;

            case PHONE_NUMBER_DIALOG_TAG:
                dialog.setOnDismissListener(dialog1 -> onPhoneDialogDismissed(callback, dialog1));
                dialog.setOnCancelListener(dialog1 -> onPhoneDialogCancelled(callback, dialog1));
                break;

            case ADDRESS_CHECK_DIALOG_TAG:
                dialog.setOnDismissListener(dialog1 -> onAddressCheckDismissed(callback, dialog1));
                dialog.setOnCancelListener(dialog1 -> onAddressCheckCancelled(callback, dialog1));
                break;

            case ORDER_CHANGED_DIALOG_TAG:
                dialog.setOnDismissListener(dialog1 -> onOrderChangedDismissed(callback, dialog1));
                dialog.setOnCancelListener(dialog1 -> onOrderChangedCancelled(callback, dialog1));
                break;

            case PAYMENT_DIALOG_TAG:
                dialog.setOnDismissListener(dialog1 -> onPaymentMethodsDismissed(callback, dialog1));
                dialog.setOnCancelListener(dialog1 -> onPaymentMethodsCancelled(callback, dialog1));
                break;

            case COST_CHANGE_DIALOG_TAG:
                dialog.setOnDismissListener(dialog1 -> onCostChangedDismissed(callback, dialog1));
                dialog.setOnCancelListener(dialog1 -> onCostChangedCancelled(callback, dialog1));
                break;

            // The offer dialog gets only a cancel listener. It is not cancelable and its buttons
            // clear the flag themselves, except for the recheck button.
            case OFFER_DIALOG_TAG:
                dialog.setOnCancelListener(dialog1 -> onOfferDialogCancelled(callback, dialog1));
                break;

            case PRE_ORDER_ERROR_DIALOG_TAG:
                dialog.setOnDismissListener(dialog1 -> onPreOrderErrorDismissed(callback, dialog1));
                dialog.setOnCancelListener(dialog1 -> onPreOrderErrorCancelled(callback, dialog1));
                break;
        }
    }

    private void onConfirmDialogDismissed(Runnable onCanceled, DialogInterface dialog) {
        Handler handler = new Handler();
        handler.postDelayed(this::resetConfirmDialogShown, 750);
        if (onCanceled != null)
            onCanceled.run();
    }

    private void onConfirmDialogCancelled(Runnable onCanceled, DialogInterface dialog) {
        Handler handler = new Handler();
        handler.postDelayed(this::resetConfirmDialogShownOnDismiss, 750);
        if (onCanceled != null)
            onCanceled.run();
    }

    private void onOrderChangedDismissed(Runnable onCanceled, DialogInterface dialog) {
        if (onCanceled != null)
            onCanceled.run();
        Handler resetFlagHandler = new Handler();
        resetFlagHandler.postDelayed(this::resetOrderChangedShown, 750);
    }

    private void onOrderChangedCancelled(Runnable onCanceled, DialogInterface dialog) {
        if (onCanceled != null)
            onCanceled.run();
        Handler resetFlagHandler = new Handler();
        resetFlagHandler.postDelayed(this::resetOrderChangedShownOnDismiss, 750);
    }

    private void onPaymentMethodsDismissed(Runnable onCanceled, DialogInterface dialog) {
        if (onCanceled != null)
            onCanceled.run();
        Handler resetFlagHandler = new Handler();
        resetFlagHandler.postDelayed(this::resetPaymentMethodsShown, 750);
    }

    private void resetPaymentMethodsShown() {
        this.paymentMethodsDialogShown = false;
    }

    private void resetPaymentMethodsShownOnDismiss() {
        this.paymentMethodsDialogShown = false;
    }


    private void onPaymentMethodsCancelled(Runnable onCanceled, DialogInterface dialog) {
        if (onCanceled != null)
            onCanceled.run();
        Handler resetFlagHandler = new Handler();
        resetFlagHandler.postDelayed(this::resetPaymentMethodsShownOnDismiss, 750);
    }

    private void onCostChangedDismissed(Runnable onCanceled, DialogInterface dialog) {
        if (onCanceled != null)
            onCanceled.run();
        Handler resetFlagHandler = new Handler();
        // Uses the variant that also disposes the countdown, so a dismissed cost dialog leaves no
        // timer running.
        resetFlagHandler.postDelayed(this::resetCostChangedDialogAndCountdown, 750);
    }

    private void onCostChangedCancelled(Runnable onCanceled, DialogInterface dialog) {
        if (onCanceled != null)
            onCanceled.run();
        Handler resetFlagHandler = new Handler();
        resetFlagHandler.postDelayed(this::resetCostChangedDialogShownOnDismiss, 750);
    }

    private void onOfferDialogCancelled(Runnable onCanceled, DialogInterface dialog) {
        if (onCanceled != null)
            onCanceled.run();
        Handler resetFlagHandler = new Handler();
        resetFlagHandler.postDelayed(this::resetOfferDialogShown, 750);
    }

    /**
     * A null dialog or an empty tag means nothing is shown.
     */
    private void showDialogFragment(BaseDialogFragment dlg, boolean cancelable, String tag) {
        if ((dlg == null) || (TextUtils.isEmpty(tag))) {
            return;
        }

        // With false, back presses and outside taps do not close the dialog, so only its buttons
        // can.
        dlg.setCancelable(cancelable);
        dlg.showWithTransaction(this.getSupportFragmentManager(), tag);
        // Runs the show transaction right away, so callers can attach listeners to the dialog
        // straight after this method returns.
        this.getSupportFragmentManager().executePendingTransactions();
    }
}
