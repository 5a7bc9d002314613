/*
 * Gathers the app's dialogs and exit paths for activities further down the hierarchy:
 * AppDialogFragment builders with fixed buttons, dialog fragments shown under fixed tags, a
 * snackbar and a progress dialog. Three private flags keep the progress, payment-failure and
 * wrong-auth dialogs from being shown twice at once. Exits go either through ExitActivity or
 * through finishing the task and its affinity and then ending the process. A one-second countdown
 * can drive an OrderCostChangedDialog2 and fire a callback when it runs out. Dialogs queued with
 * enqueueDialog are added on the next onResume.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import app.dialogs.AttributeErrorDialog;
import app.dialogs.BlacklistDialog;
import app.dialogs.InsufficientFundsDialog;
import app.dialogs.KeyErrorDialog;
import app.dialogs.OrderCostChangedDialog;
import app.dialogs.OrderCostChangedDialog2;
import app.dialogs.ProgressDialog2;
import app.events.VirtualServiceManager;
import app.rx.schedulers.DebugLogger;
import app.session.SessionManager;
import app.util.EmailSender;
import app.util.PhoneUtils;

import clientinfo.ClientInfoRepository;

import app.order.repository.CompanyInfo;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import auth.WrongAuthException;

import company.Company;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.view.activities.ExitActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;

import schedulers.IoScheduler;

import io.reactivex.Flowable;

import ui.dialog.AppDialogFragment;
import ui.dialog.BaseDialogFragment;

import schedulers.MainThreadScheduler;

import io.reactivex.disposables.Disposable;

import callbacks.ActivityCallbacks;
import actions.CallAvailability;
import actions.VtmChangeActions;

/**
 * Activity, которое умеет показывать диалоговые окна приложения.
 */
public class DialogsActivity extends ViewContainerActivity implements BlacklistDialog.BlacklistListener {

    /**
     * Subscription of the running countdown. It is cleared when the countdown reaches its end, or
     * in onDestroy.
     */
    protected Disposable countdownDisposable;
    /**
     * Set while the payment-failure dialog is up. It is cleared 750 ms after that dialog is
     * dismissed, or at once by dismissPaymentFailureDialog.
     */
    private boolean paymentFailureShown;
    /**
     * Blocks a second progress dialog until toggleProgressDialog(false, ...) resets it.
     */
    private boolean progressDialogShown;
    /**
     * Set when the wrong-auth dialog first shows and not cleared anywhere in this class, so that
     * dialog appears at most once per activity instance.
     */
    private boolean wrongAuthShown;

    protected void startExitActivity() {
        Intent intent = new Intent(this, ExitActivity.class);
        // CLEAR_TOP closes any activities above an existing ExitActivity in the task instead of
        // stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void exitAppWithResult() {
        startExitActivity();
        // Result code 1 reaches the caller only if this activity was started for a result.
        setResult(1);
        finish();
    }

    private void dismissSnackbar(View v) {
        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }
    }

    private void clearPaymentFlag() {
        paymentFailureShown = false;
    }

    private void delayClearPaymentFlag() {
        // The flag stays set for 750 ms after dismissal, so any showPaymentFailureDialog call in
        // that window is ignored.
        new Handler().postDelayed(() -> clearPaymentFlag(), 750L);
    }

    /**
     * Empty here. The deprecated-version dialog's only button calls it, so any action on that
     * button must come from an override.
     */
    public void onDeprecatedVersionDismissed() {
    }

    private void exitAppWithResultOnMobileDenied() {
        // Same steps as exitAppWithResult; used by the mobile-app-not-allowed dialog.
        startExitActivity();
        setResult(1);
        finish();
    }

    /**
     * All three of these helpers skip a null callback, so showRouteErrorDialog callers may pass
     * null for any button.
     */
    private static void runPositiveCallback(BaseActivity.ActionCallback callback) {
        if (callback != null) callback.execute();
    }

    private static void runNegativeCallback(BaseActivity.ActionCallback callback) {
        if (callback != null) callback.execute();
    }

    private static void runNeutralCallback(BaseActivity.ActionCallback callback) {
        if (callback != null) callback.execute();
    }

    private static void killProcess() {
        // Ends the process with status 0; nothing after this call runs.
        Runtime.getRuntime().exit(0);
    }

    private Long tickCountdown(androidx.fragment.app.DialogFragment dialog, Runnable callback, Long tick) throws Exception {
        // Interval ticks start at 0, so the time shown is 5 - tick: 5, 4, ..., 0. The seventh
        // tick, about 7 s after the start, gives -1.
        return updateCountdown(dialog, 5 - tick, callback);
    }

    private long updateCountdown(androidx.fragment.app.DialogFragment dialog, long time, Runnable callback) {
        // Only an OrderCostChangedDialog2 reacts. For any other dialog the value is just returned,
        // and the interval keeps running until onDestroy disposes it.
        if (dialog instanceof OrderCostChangedDialog2) {
            OrderCostChangedDialog2 costDialog = (OrderCostChangedDialog2) dialog;
            // At -1 the dialog closes, the callback runs once and the interval is disposed.
            // updateTimeout below still receives -1 for this last tick.
            if (time == -1) {
                if (dialog.getDialog() != null) {
                    dialog.getDialog().dismiss();
                }
                if (callback != null) callback.run();
                if (countdownDisposable != null) {
                    countdownDisposable.dispose();
                    countdownDisposable = null;
                }
            }
            costDialog.updateTimeout((int) time);
        }
        return time;
    }

    private boolean hasSupportEmail() {
        Company service = VirtualServiceManager.getInstance().getSelectedServiceOrNull();
        if (service != null) {
            // Reads the selected service's order subtitle as the support email address. With no
            // selected service there is no email.
            String email = CompanyInfo.getInstance().getOrderSubtitle(service);
            return CompanyInfo.getInstance().isEmailValid(email);
        }
        return false;
    }

    @Override
    public void onAcknowledged() {
        // Blacklist dialog listener: acknowledging the dialog closes this activity.
        finish();
    }

    public void exitApp() {
        // Finishes the task and every activity of its affinity, then ends the process as well.
        finishAndRemoveTask();
        androidx.core.app.ActivityCompat.finishAffinity(this);
        killProcess();
    }

    public void callSupportAndExit() {
        // Tries the office phone first. When it is null or empty, falls back to the selected
        // service's order phone.
        String phoneNumber = CompanyInfo.getInstance()
                .getTaxiOfficePhone();
        if (phoneNumber == null || phoneNumber.isEmpty()) {
            Company service = VirtualServiceManager.getInstance().getSelectedServiceOrNull();
            phoneNumber = CompanyInfo.getInstance().getOrderPhone(service);
        }
        if (phoneNumber != null && !phoneNumber.isEmpty()) {
            PhoneUtils.callPhone(this, phoneNumber);
        }
        // The exit happens whether or not a number was found and a call was started.
        finishAndRemoveTask();
        androidx.core.app.ActivityCompat.finishAffinity(this);
        killProcess();
    }

    /*
        shows a dialog proposing a user to change vtm settings
    * */
    protected void showVtmChangeDialog(VtmChangeActions actionsVtmChange) {
        new AppDialogFragment.Builder(this)
                .setTitleRes(R.string.dialog_change_vtm_title)
                .setMessageRes(R.string.dialog_change_vtm_msg)
                .setFirstButton(R.string.dialog_change_vtm_btn, actionsVtmChange::apply)
                .setSecondButton(R.string.app_cancel, null)
                .setCancelable(false)
                .show(AppDialogFragment.Builder.randomTag());
    }

    protected void showNotRegisteredDialog() {
        new AppDialogFragment.Builder(this)
                .setTitleRes(R.string.dialog_alert_title)
                .setMessageRes(R.string.activity_start_client_not_registered_error)
                .setFirstButton(R.string.app_error_dialog_btn, () -> exitAppWithResult())
                .setCancelable(false)
                .show(AppDialogFragment.Builder.randomTag());
    }

    /**
     * Показывает или скрывает диалог прогресса.
     *
     * @param show    Показываем диалог или убираем.
     * @param message Текст диалога.
     */
    protected void toggleProgressDialog(boolean show, String message) {
        if (show) {
            // While the flag is set, a second show call is ignored, even one with a different
            // message.
            if (!progressDialogShown) {
                progressDialogShown = true;
                ProgressDialog2 progressDialog = new ProgressDialog2();
                progressDialog.setCancelable(false);
                progressDialog.setMessage(message);
                progressDialog.showSafely(getSupportFragmentManager(), "TAXOPHONE_PROGRESS_DIALOG_TAG", this);
                // Runs the add at once, so a dismissByTag with the same tag right afterwards can
                // find the dialog.
                getSupportFragmentManager().executePendingTransactions();
            }
        } else {
            BaseDialogFragment.dismissByTag(getSupportFragmentManager(), "TAXOPHONE_PROGRESS_DIALOG_TAG");
            // The flag is reset whether or not a dialog with that tag was found.
            progressDialogShown = false;
        }
    }

    /**
     * Показывает Snackbar с сообщением о смене типа экипажа
     */
    protected void showCrewTypeChangedSnackbar(View v) {
        // Dismisses any earlier snackbar first, so the shared snackbar field tracks only the
        // newest one.
        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }
        // setDuration(8000) replaces the length passed here, so the snackbar stays about 8 seconds
        // unless its action dismisses it sooner.
        snackbar = Snackbar.make(v, R.string.crew_type_change_msg, 0)
                .setAction(R.string.user_photo_select_dialog_negative, (view) -> dismissSnackbar(view))
                .setDuration(8000)
                .setActionTextColor(getResources().getColor(R.color.accent))
                .addCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        if (snackbar != null) snackbar.dismiss();
                    }
                });
        snackbar.show();
    }


    /**
     * Показывает окно об устаревшей версии приложения
     */
    protected void showDeprecatedVersionDialog() {
        new AppDialogFragment.Builder(this)
                .setTitleRes(R.string.dialog_confirmation_title)
                .setMessageRes(R.string.deprecated_version_dialog_message)
                .setFirstButton(R.string.deprecated_version_dialog_negative_btn, () -> onDeprecatedVersionDismissed())
                .setCancelable(false)
                .show(AppDialogFragment.Builder.randomTag());
    }

    /**
     * Показывает окно неверной авторизации, если ошибка связана с ней.
     * Возвращает false, если ошибка уже обработана.
     */
    protected boolean handleWrongAuthError(Throwable error) {
        // Only WrongAuthException is handled here. Any other error returns true, so the caller
        // must handle it itself.
        if (error instanceof WrongAuthException) {
            showWrongAuthDialog();
            return false;
        }
        return true;
    }

    /**
     * Показывает окно об ошибке отмены заказа
     */
    protected void showCannotCancelOrderDialog() {
        new AppDialogFragment.Builder(this)
                .setTitleRes(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessageRes(R.string.available_crews_status_unavailable_status)
                .setFirstButton(R.string.app_ok, null)
                .setCancelable(true)
                .show(AppDialogFragment.Builder.randomTag());
    }

    /**
     * Показывает окно с клиентским чс
     */
    protected void showBlackListDialog() {
        BlacklistDialog dialog = new BlacklistDialog();
        // This activity is the listener: acknowledging finishes it, and a call request goes to
        // onCallRequested.
        dialog.setListener(this);
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "BLACK_LIST_DIALOG_TAG");
    }

    /**
     * Показывает окно с ошибкой значения аттрибута заказа
     */
    protected void showAttributeValueErrorDialog(String message, boolean isShowOkBtn, boolean isShowCancelBtn,
                                                 AttributeErrorDialog.AttributeErrorListener listener) {
        AttributeErrorDialog dialog = new AttributeErrorDialog();
        // A null or empty message is not passed on, so the dialog keeps its own text.
        if (message != null && !message.isEmpty()) {
            dialog.setMessage(message);
        }
        dialog.setPositiveVisible(isShowOkBtn);
        // The cancel-button flag is passed to the dialog as its select mode.
        dialog.setSelectMode(isShowCancelBtn);
        dialog.setListener(listener);
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "ATTRIBUTE_VALUE_ERROR_DIALOG_TAG");
    }

    /**
     * Показывает окно о недостаточности средств
     */
    protected void showInsufficientFundsDialog(boolean isTopUpAllowed, boolean isBonusAllowed,
                                               boolean isCashlessAllowed,
                                               InsufficientFundsDialog.InsufficientFundsListener listener) {
        InsufficientFundsDialog dialog = new InsufficientFundsDialog();
        dialog.setCancelable(false);
        dialog.setTopUpAllowed(isTopUpAllowed);
        dialog.setBonusAllowed(isBonusAllowed);
        // Uses the current client's account name, or null when no client is loaded.
        dialog.setClientName(getClientName());
        dialog.setCashlessAllowed(isCashlessAllowed);
        dialog.setListener(listener);
        dialog.show(getSupportFragmentManager(), "INSUFFICIENT_FUNDS_DIALOG_TAG");
    }

    /**
     * Показывает окно для ошибки оплаты заказанной поездки.
     */
    protected void showPaymentFailureDialog() {
        // Ignored while the flag is set; delayClearPaymentFlag decides how long it stays set after
        // dismissal.
        if (!paymentFailureShown) {
            paymentFailureShown = true;
            AppDialogFragment.Builder builder = new AppDialogFragment.Builder(this)
                    .setTitleRes(R.string.finish_order_activity_payment_failure_title)
                    .setMessageRes(R.string.no_internet_connection);
            // The call button appears only when CallAvailability allows it. The exit button is
            // always added.
            if (CallAvailability.isAvailable()) {
                builder.setFirstButton(R.string.call_and_exit_dialog_call_btn, DialogsActivity.this::callSupportAndExit);
            }
            builder.setSecondButton(R.string.app_error_dialog_btn, DialogsActivity.this::exitApp)
                    .setCancelable(false)
                    .setOnDismissListener(this::delayClearPaymentFlag)
                    .show("5148abae-e89a-445e-8d32-ac6d2b1be4ea");
        }
    }

    /**
     * Показывает окно с запретом использования мобильного приложения для клиента.
     */
    protected void showMobileAppNotAllowedDialog() {
        new AppDialogFragment.Builder(this)
                .setTitleRes(R.string.dialog_alert_title)
                .setMessageRes(R.string.activity_start_mobile_app_not_allowed)
                .setFirstButton(R.string.app_error_dialog_btn, () -> exitAppWithResultOnMobileDenied())
                .setCancelable(false)
                .show(AppDialogFragment.Builder.randomTag());
    }

    public void showNetworkErrorDialog(ActivityCallbacks callbacks) {
        AppDialogFragment.Builder builder = new AppDialogFragment.Builder(this)
                .setTitleRes(R.string.dialog_alert_title)
                .setMessageRes(R.string.dialog_network_error_msg)
                .setFirstButton(R.string.dialog_network_error_neutral_btn, callbacks::closeScreen);
        // The call button appears only when an office phone is set. The city-offer button appears
        // only when the service manager has selected or any addresses. Retry and close always
        // appear.
        if (!TextUtils.isEmpty(CompanyInfo.getInstance().getTaxiOfficePhone())) {
            builder.setThirdButton(R.string.call_and_exit_dialog_call_btn, () -> callbacks.onCall());
        }
        if (VirtualServiceManager.getInstance().hasSelectedAddresses() || VirtualServiceManager.getInstance().hasAddresses()) {
            builder.setFourthButton(R.string.dialog_city_offer_btn, () -> callbacks.onCityOffer());
        }
        builder
                .setSecondButton(R.string.dialog_network_error_positive_btn, () -> callbacks.onRetry())
                .setCancelable(false)
                .show(AppDialogFragment.Builder.randomTag());
    }

    protected void showOrderCostChangedDialog(OrderCostChangedDialog.OrderCostChangedDialogListener listener) {
        androidx.fragment.app.DialogFragment dialog = new OrderCostChangedDialog(listener);
        // Not cancelable, so a back press or an outside tap does not close it.
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "ORDER_COST_CHANGED_DIALOG_TAG");
    }

    protected void showRouteErrorDialog(OrderForCreatingResponse.Data data, BaseActivity.ActionCallback positiveCallback,
                                        BaseActivity.ActionCallback negativeCallback, BaseActivity.ActionCallback neutralCallback) {
        // When data or its route info is null, nothing is shown and none of the callbacks run.
        if (data != null && data.getRouteInfo() != null) {
            AppDialogFragment.Builder builder = new AppDialogFragment.Builder(this)
                    .setTitleRes(R.string.dialog_alert_title)
                    .setMessage(data.message)
                    .setSecondButton(R.string.validate_dialog_positive_btn, () -> runPositiveCallback(positiveCallback));
            // The negative button appears only when the response allows creating the order anyway.
            if (data.canCreateOrder) {
                builder.setThirdButton(R.string.validate_dialog_negative_btn, () -> runNegativeCallback(negativeCallback));
            }
            builder.setFirstButton(R.string.app_error_dialog_btn, () -> runNeutralCallback(neutralCallback))
                    .setCancelable(false)
                    .show(AppDialogFragment.Builder.randomTag());
        }
    }

    protected void showAppExitDialog() {
        // Key error dialog whose action ends the process through killProcess.
        androidx.fragment.app.DialogFragment dialog = new KeyErrorDialog(DialogsActivity::killProcess);
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), KeyErrorDialog.TAG);
    }

    protected void showWrongAuthDialog() {
        if (!wrongAuthShown) {
            wrongAuthShown = true;
            new AppDialogFragment.Builder(this)
                    .setTitleRes(R.string.dialog_alert_title)
                    .setMessageRes(R.string.wrong_auth_dialog_msg)
                    .setFirstButton(R.string.error_dialog_service_temporarily_unavailable_msg, this::onPhotoTaken)
                    .setCancelable(false)
                    .show(AppDialogFragment.Builder.randomTag());
        }
    }

    protected void startCountdown(androidx.fragment.app.DialogFragment dialog, Runnable callback) {
        // First emits after one second, then every second, on the background scheduler. Results
        // are handled on the main thread, where updateCountdown works on the dialog.
        countdownDisposable = Flowable.interval(1000L, 1000L, TimeUnit.MILLISECONDS)
                .map(tick -> tickCountdown(dialog, callback, tick))
                .subscribeOn(IoScheduler.backgroundScheduler())
                .observeOn(MainThreadScheduler.mainThreadScheduler())
                .subscribe();
    }

    @Override
    public void onCallRequested() {
        Company service = VirtualServiceManager.getInstance().getSelectedServiceOrNull();
        // Sends an email when the service's subtitle is a valid address; otherwise places a call.
        // A null phone number does nothing.
        if (hasSupportEmail()) {
            EmailSender.sendEmail(this, String.format("mailto:%s", CompanyInfo.getInstance().getOrderSubtitle(service)));
        } else {
            String phoneNumber = CompanyInfo.getInstance()
                    .getOrderPhone(service);
            if (phoneNumber != null) {
                PhoneUtils.callPhone(this, phoneNumber);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Stops a running countdown so it cannot touch the dialog or run its callback after the
        // activity is destroyed.
        if (countdownDisposable != null) {
            countdownDisposable.dispose();
            countdownDisposable = null;
        }
        super.onDestroy();
    }

    /**
     * Dialogs waiting for the next onResume, added in the order they were queued.
     */
    private final ArrayList<androidx.fragment.app.DialogFragment> pendingFragments = new ArrayList<>();

    @Override
    protected void onResume() {
        super.onResume();
        if (pendingFragments != null) {
            try {
                while (!pendingFragments.isEmpty()) {
                    // Taken from the head, so dialogs show in first-in, first-out order.
                    // commitAllowingStateLoss commits even when the state has already been saved.
                    androidx.fragment.app.DialogFragment pendingFragment = pendingFragments.remove(0);
                    getSupportFragmentManager()
                            .beginTransaction()
                            .add(pendingFragment, null)
                            .commitAllowingStateLoss();
                }
            } catch (IllegalStateException e) {
                // If a commit still throws, the loop stops and the remaining dialogs stay queued
                // for the next onResume.
                DebugLogger.getInstance().logException(e);
            }
        }
    }

    public void enqueueDialog(androidx.fragment.app.DialogFragment fragment) {
        // Shows nothing by itself; the fragment appears on the next onResume.
        pendingFragments.add(fragment);
    }

    protected void logoutToInitial() {
        // Clears the service selection and the session before starting the initial screen, so
        // InitialActivity starts without the previous session.
        VirtualServiceManager.getInstance().reset();
        SessionManager.getInstance().onLogout();
        InitialActivity.startInitial(this);
        finish();
    }

    protected void dismissPaymentFailureDialog() {
        // Closes the dialog by its fixed tag and clears the flag at once, skipping the 750 ms
        // delay.
        BaseDialogFragment.dismissByTag(getSupportFragmentManager(), "5148abae-e89a-445e-8d32-ac6d2b1be4ea");
        paymentFailureShown = false;
    }

    private String getClientName() {
        ClientInfo clientInfo = ClientInfoRepository.getInstance()
                .getCurrentClient();
        return clientInfo != null ? clientInfo.getAccountName() : null;
    }
}
