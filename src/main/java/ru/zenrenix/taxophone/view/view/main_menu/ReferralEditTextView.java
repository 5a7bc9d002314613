/*
 * A custom scroll view that lets a user type a promo or referral code, checks it with PromoManager
 * once typing pauses, and shows the outcome in status, hint and used-code labels. User edits enter
 * through the TextWatcher into inputSubject. The chain built on attach debounces them, drops short
 * codes, shows a spinner and calls the server. It then routes results through onCheckSuccess and
 * handleCodeType, and failures through handleCheckError. State is shared with the PromoManager,
 * ClientInfoRepository and AuthManager singletons. onReadyToShow must run before the field is
 * enabled and the watcher is attached.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ui.widgets.OverScrollView;

import com.google.android.material.textfield.TextInputLayout;

import promocode.PromoCode;
import promocode.PromoStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.util.MathUtils;
import app.util.StringUtils;

import auth.AuthManager;

import app.promo.PromoManager;

import app.analytics.Analytics;

import clientinfo.ClientInfoRepository;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.activities.base.PermissionsActivity;

import io.reactivex.Completable;
import io.reactivex.Single;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.processors.PublishProcessor;
import app.rx.schedulers.DebugLogger;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import static androidx.core.content.ContextCompat.getColor;

/**
 * A <i>ReferralEditTextView</i> view allows a user to add promo code
 */

public class ReferralEditTextView extends OverScrollView {
    private ImageView icon;
    private ImageView removeButton;
    private EditText editText;
    private ProgressBar progressBar;
    private TextInputLayout editLayout;
    private TextView status;
    private TextView usedView;
    private TextView hintView;
    /**
     * Notified after a bonus or valid-referral message is shown, so the host can refresh its bonus
     * display; may be null, and every call site checks.
     */
    private ReferralListener referralListener;

    /**
     * Last value passed to setInteractionEnabled; updateInterface reapplies it once the user is
     * authorized, so an authorization refresh does not override the caller's choice.
     */
    private boolean interactionEnabled = true;

    /**
     * Placed on the EditText while text is set programmatically; onTextChanged checks it through
     * isNonUserEditing and ignores those changes.
     */
    private final static String TAG_NON_USER_EDITING = "TAG_NON_USER_EDITING";

    /**
     * Told when a code was applied or removed; success and clearing call both onCodeUpdated and
     * onCodeCleared, in an order that differs by path.
     */
    private CodeAddListener codeAddListener;

    /**
     * True when the next successful check may log the code-input analytics event; sendCodeInput
     * clears it and a one-second timer sets it back.
     */
    private boolean codeInputPending = true;

    /**
     * Prevents registering the TextWatcher twice, which would push every edit into inputSubject
     * more than once.
     */
    private boolean textWatcherAdded = false;

    // disposables bag
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Receives each user edit of the field. Being a publish processor, it keeps no history, so
     * edits made while no subscription exists are not replayed.
     */
    private final PublishProcessor<String> inputSubject = PublishProcessor.create();

    /**
     * The text watcher is not attached here; updateInterface attaches it only once the user is
     * authorized.
     */
    public ReferralEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    @Override
    public void onReadyToShow() {
        editText.setText("");
        status.setText("");
        status.setVisibility(View.GONE);
        updateInterface();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        subscribeToInput();
    }

    @Override
    protected void onDetachedFromWindow() {
        hideKeyboard(editText);
        // clear() disposes the current subscriptions but keeps the container usable, so the next
        // attach can add a fresh subscription.
        if (disposables != null) disposables.clear();
        super.onDetachedFromWindow();
    }

    // subscribe and send check codes
    private void subscribeToInput() {
        // Waits for 500 ms without edits, resets the text colour, and drops codes under three
        // characters. It then shows the spinner and waits for a further 2000 ms of quiet before
        // asking the server. For example, typing A, B, C quickly emits only ABC after 500 ms; it
        // passes the filter, and the check starts about 2.5 s after the last keystroke.
        // switchMapSingle cancels a check still in flight when a newer code arrives. An error ends
        // this subscription, which is why handleCheckError subscribes again.
        Disposable inputSubscription = inputSubject
                .debounce(500, TimeUnit.MILLISECONDS)
                .subscribeOn(AndroidSchedulers.mainThread())
                .onBackpressureLatest()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(this::onInputStarted)
                .filter(ReferralEditTextView::isLongEnough)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(this::showProgress)
                .debounce(2000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnTerminate(this::hideProgress)
                .switchMapSingle(this::checkCode)
                .subscribe(ReferralEditTextView::ignoreResult,
                        this::handleCheckError
                );

        // Kept in the shared bag so a detach stops pending debounces and server calls.
        disposables.add(inputSubscription);
    }

    private void sendCodeInput() {
        // The first successful check logs the event and starts the timer; further successes within
        // the next second are not logged.
        if (codeInputPending) {
            codeInputPending = false;
            Analytics.getInstance().logEvent("on_code_input", new Bundle());
            scheduleDelayedAllow();
        }
    }

    private void showErrorMessage(int messageRes) {
        // Messages can only be shown through the hosting activity; in any other context the call
        // does nothing.
        if (getContext() instanceof PermissionsActivity) {
            ((PermissionsActivity) getContext()).showLayoutMessageById(messageRes);
        }
    }

    private Single<PromoStatus> checkCode(String inputCode) {
        // The lookup runs on the io scheduler, and results come back on the main thread because
        // both following steps touch views. onCheckSuccess runs first, hiding the spinner and
        // logging analytics; then handleCodeType updates the labels and passes the status on.
        return PromoManager.getInstance().getPromoResult(inputCode)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(this::onCheckSuccess)
                .map(this::handleCodeType);
    }

    // updating bonus labels with sending analytics
    private PromoStatus handleCodeType(PromoStatus result) {
        if (result != null) {
            // Only the three types below change the labels; any other type string leaves the
            // status text alone, but the visibility rule and refreshes below still run.
            switch (result.getType()) {
                case "referral": {
                    ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
                    // A client who already used an invite code gets the used-code error instead of
                    // a second referral; a missing client counts as not used.
                    boolean referralApplied = client != null && client.isInviteReferralCodeUsed();
                    if (referralApplied) {
                        showRefUsedError();
                    } else {
                        Analytics.getInstance().onReferralCodeAdded();
                        showReferralCodeValid();
                        // For a referral the listener hears onCodeCleared before onCodeUpdated;
                        // the promo branch below calls them in the opposite order.
                        if (codeAddListener != null) {
                            codeAddListener.onCodeCleared();
                        }
                        if (codeAddListener != null) {
                            codeAddListener.onCodeUpdated();
                        }
                        showBalanceBonus();
                    }
                    break;
                }
                case "promo": {
                    // When isPresent is true, only the promo bonus message is shown, with no
                    // listener calls or analytics.
                    boolean isPromoPage = result.isPresent();
                    if (isPromoPage) {
                        showPromoBonus((int) result.getBonus());
                    } else {
                        if (codeAddListener != null) {
                            codeAddListener.onCodeUpdated();
                        }
                        // The bonus is cast to int, so a fractional bonus such as 2.9 is shown as
                        // 2.
                        showReferralBonus((int) result.getBonus());

                        Analytics.getInstance().logEvent("on_promo_code_enter", new Bundle());
                        Analytics.getInstance().onPromoCodeAdded();

                        if (codeAddListener != null) {
                            codeAddListener.onCodeCleared();
                        }

                        // The balance hint is refreshed only for a positive bonus; otherwise it
                        // stays as onCheckSuccess left it, hidden.
                        if (result.getBonus() > 0) {
                            showBalanceBonus();
                        }
                    }
                    break;
                }
                case "unknown":
                    showWrongCodeError();
                    break;
            }

            // Runs after every branch, so with an empty field the status stays hidden even if a
            // branch just made it visible.
            status.setVisibility(TextUtils.isEmpty(editText.getText()) ? View.GONE : View.VISIBLE);

            // Profile and order cost are refreshed after any non-null result, including an unknown
            // code.
            AuthManager.getInstance().refreshProfile();
            AuthManager.getInstance().refreshOrderCost();
        }

        return result;
    }

    private void onCheckSuccess(PromoStatus promoStatus) throws Exception {
        // The spinner is hidden here for each result because the doOnTerminate in the input chain
        // fires only when that whole stream ends.
        progressBar.setVisibility(GONE);
        hintView.setText(null);
        hintView.setVisibility(View.GONE);

        // Only referral codes log the apply event, with the code as a parameter.
        if (promoStatus.getType().equals("referral")) {
            sendReferralApply(promoStatus);
        }

        sendCodeInput();
    }

    private void sendReferralApply(PromoStatus promoStatus) {
        Bundle params = new Bundle();
        params.putString("referral_code", promoStatus.getCode());
        Analytics.getInstance().logEvent("on_ref_code_apply", params);
    }

    private void allowCodeInput() throws Exception {
        // Called by the timer from scheduleDelayedAllow on the main thread, reopening the
        // analytics throttle.
        codeInputPending = true;
    }

    // shows the code hint or the available bonus balance
    private void showBalanceBonus() {
        // With an empty field, the hint shows the promo currency text and is hidden if that text
        // is empty. With text present, it shows the client's bonus balance only when that balance
        // is positive and bonus payment is available; otherwise the hint is hidden.
        boolean bonusTextHide = TextUtils.isEmpty(editText.getText());

        if (bonusTextHide) {
            String promoCurrency = PromoManager.getInstance().getPromoCurrency();
            hintView.setText(promoCurrency);
            hintView.setVisibility(TextUtils.isEmpty(promoCurrency) ? View.GONE : View.VISIBLE);
        } else {
            ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();

            double bonus = 0;
            if (client != null) {
                bonus = client.getBonusBalance();
                boolean show = bonus > 0 && client.isBonusPaymentAvailable();
                if (show) {
                    // With balance 12.5 and getDecimalPlaces returning 1, the pattern gets %.1f
                    // and the text shows 12.5, since every comma in it becomes a dot. value is
                    // "12.5", and endPos adds the length of "12" to its index, so only the integer
                    // part is highlighted. A balance of 30.0 gives value "30" because its fraction
                    // is zero.
                    String pattern = formatBonusPattern(R.string.activity_balance_bonus_max, bonus);
                    final String value = formatBonusValue(bonus, bonus - (int) bonus);
                    String text = String.format(pattern, bonus).replace(",", ".");

                    int startPos = text.indexOf(value);
                    int endPos = String.valueOf(((int) bonus)).length() + startPos;

                    int savingsColor = getColor(getContext(), R.color.settings_text_color);

                    hintView.setText(StringUtils.highlightText(text, startPos, endPos, savingsColor));
                    hintView.setVisibility(View.VISIBLE);

                    return;
                }
            }

            hintView.setVisibility(View.GONE);
        }
    }

    private void updateUsedHint() {
        // The used-code message appears only while the field is empty and the promo manager
        // reports an active code; typing hides it.
        boolean bonusTextHide = TextUtils.isEmpty(editText.getText());

        if (bonusTextHide) {
            String usedMessage = getContext().getString(R.string.fragment_referral_code_ref_used, PromoManager.getInstance().getSavedToken());
            usedView.setText(usedMessage);
            usedView.setVisibility(PromoManager.getInstance().isActive() ? View.VISIBLE : View.GONE);
        } else {
            usedView.setVisibility(View.GONE);
        }
    }

    private String formatBonusPattern(int fmtRes, double value) {
        // Builds a specifier such as %.2f from the value's decimal places and substitutes it into
        // the resource string. That string therefore needs a string placeholder where the number
        // goes. The result is then a pattern for formatting the bonus itself.
        String fmt = "%." + MathUtils.getDecimalPlaces((float) value) + "f";
        return String.format(getResources().getString(fmtRes), fmt);
    }

    private String formatBonusValue(double value, double delta) {
        // Gives the integer form when there is no fraction, so 30.0 yields "30" but 12.5 yields
        // "12.5", matching how the formatted text is searched for the highlight.
        return delta == 0 ? String.valueOf((int) value) : String.valueOf(value);
    }

    private void showReferralCodeValid() {
        // Applies only while no code is active, then marks one active; a valid referral arriving
        // while a code is already active shows the wrong-code error instead.
        if (!PromoManager.getInstance().isActive()) {
            status.setTextColor(getColor(getContext(), R.color.vtm_info_text_color));
            final String format = getContext().getString(R.string.code_ref_value_present);
            status.setText(String.format(format, PromoManager.getInstance().getPromoCode()));
            status.setVisibility(View.VISIBLE);

            if (referralListener != null) referralListener.onBonusUpdated();

            PromoManager.getInstance().setActive(true);
        } else {
            showWrongCodeError();
        }
    }

    private void showRefUsedError() {
        final String message = getContext().getString(R.string.fragment_referral_code_ref_used, PromoManager.getInstance().getSavedToken());
        status.setTextColor(getColor(getContext(), android.R.color.holo_red_dark));
        status.setText(message);
        status.setVisibility(View.VISIBLE);
        hintView.setVisibility(View.INVISIBLE);
    }

    /**
     * The error helpers share one pattern: red status text, and the hint made INVISIBLE rather
     * than GONE, so it keeps its space in the layout.
     */
    private void showWrongCodeError() {
        status.setTextColor(getColor(getContext(), android.R.color.holo_red_dark));
        status.setText(R.string.fragment_referral_code_wrong_value);
        status.setVisibility(View.VISIBLE);
        hintView.setVisibility(View.INVISIBLE);
    }

    private void showReferralBonus(int bonus) {
        status.setTextColor(getColor(getContext(), R.color.vtm_info_text_color));

        // Highlights the first occurrence of the number in the formatted text; bonus 150 finds
        // "150" and highlights three characters. A zero or negative bonus uses a fixed no-bonus
        // message.
        if (bonus > 0) {
            final String format = getContext().getString(R.string.fragment_referral_code_promo_bonus_value);
            String text = String.format(format, bonus);

            final String value = String.valueOf(bonus);
            int startPos = text.indexOf(value);
            int endPos = value.length() + startPos;
            int savingsColor = getColor(getContext(), R.color.vtm_info_text_color);
            status.setText(StringUtils.highlightText(text, startPos, endPos, savingsColor));
        } else {
            status.setText(R.string.fragment_referral_code_promo_no_bonus_value);
        }

        status.setVisibility(View.VISIBLE);

        if (referralListener != null) referralListener.onBonusUpdated();
    }

    /**
     * Same steps as showReferralBonus with a different message resource; used when the status
     * reports isPresent.
     */
    private void showPromoBonus(int bonus) {
        status.setTextColor(getColor(getContext(), R.color.vtm_info_text_color));

        if (bonus > 0) {
            final String format = getContext().getString(R.string.code_promo_bonus_present_value);
            String text = String.format(format, bonus);

            final String value = String.valueOf(bonus);
            int startPos = text.indexOf(value);
            int endPos = value.length() + startPos;
            int savingsColor = getColor(getContext(), R.color.vtm_info_text_color);
            status.setText(StringUtils.highlightText(text, startPos, endPos, savingsColor));
        } else {
            status.setText(R.string.fragment_referral_code_promo_no_bonus_value);
        }

        status.setVisibility(View.VISIBLE);

        if (referralListener != null) referralListener.onBonusUpdated();
    }

    private void showValidDateError() {
        status.setTextColor(getColor(getContext(), android.R.color.holo_red_dark));
        status.setText(R.string.promocode_valid_date_passed_error);
        status.setVisibility(View.VISIBLE);
        hintView.setVisibility(View.INVISIBLE);
    }

    private void showMaxApplyError() {
        status.setTextColor(getColor(getContext(), android.R.color.holo_red_dark));
        status.setText(R.string.code_max_apply_error);
        status.setVisibility(View.VISIBLE);
        hintView.setVisibility(View.INVISIBLE);
    }

    private void showMaxApplyForUserError() {
        status.setTextColor(getColor(getContext(), android.R.color.holo_red_dark));
        status.setText(R.string.code_max_apply_for_user_error);
        status.setVisibility(View.VISIBLE);
        hintView.setVisibility(View.INVISIBLE);
    }

    private void showPromoCodesUnavailable() {
        status.setTextColor(getColor(getContext(), android.R.color.holo_red_dark));
        status.setText(R.string.clien_cant_user_promo_codes);
        status.setVisibility(View.VISIBLE);
        hintView.setVisibility(View.INVISIBLE);
    }

    private void onLockedClick(View v) {
        // Reached through the click listener that updateInterface installs on the disabled layout
        // for unauthorized users.
        showErrorMessage(R.string.auth_required);
    }

    public void setInteractionEnabled(boolean value) {
        // The field is enabled immediately even for an unauthorized user, until the next
        // updateInterface call disables it again.
        interactionEnabled = value;
        editText.setEnabled(value);
    }

    public interface ReferralListener {
        void onBonusUpdated();
    }

    public void setListener(ReferralListener referralListener) {
        this.referralListener = referralListener;
    }

    public interface CodeAddListener {
        void onCodeUpdated();

        void onCodeCleared();
    }

    public void setCodeAddListener(CodeAddListener listener) {
        this.codeAddListener = listener;
    }

    // remove button section

    private void setupRemoveClick() {
        removeButton.setOnClickListener(this::onClearClicked);
    }

    private void onClearClicked(View v) {
        // This setText carries no tag, so the watcher treats it as a user edit: labels update and
        // an empty code is emitted, which the length filter drops.
        editText.setText("");
        PromoManager.getInstance().clearSelectedCode();
        PromoManager.getInstance().clearCache();
        if (codeAddListener != null) codeAddListener.onCodeCleared();
        if (codeAddListener != null) codeAddListener.onCodeUpdated();
    }

    // subscribe to content changes

    private void onInputStarted(String inputCode) throws Exception {
        resetInputColor();
    }

    private static boolean isLongEnough(String inputCode) throws Exception {
        // Codes shorter than three characters never reach the server or show the spinner.
        return inputCode.length() >= 3;
    }

    private void showProgress(String inputCode) throws Exception {
        progressBar.setVisibility(VISIBLE);
    }

    private void hideProgress() throws Exception {
        progressBar.setVisibility(GONE);
    }

    /**
     * Results are already handled by doOnSuccess and map inside checkCode.
     */
    private static void ignoreResult(PromoStatus result) throws Exception {
        // do nothing
    }

    /**
     * Server errors are told apart only by the exact message string, so the text must match
     * character for character. A null throwable or null message skips the status update, but the
     * chain is still resubscribed, progress is hidden and the error is logged.
     */
    private void handleCheckError(Throwable e) {
        if (e != null && e.getMessage() != null) {
            if (e.getMessage().equals("170")) {
                setClientAlreadyUsedReferralCode(R.string.client_already_used_referral_code_170);
            } else if (e.getMessage().equals("171")) {
                setClientAlreadyUsedReferralCode(R.string.client_already_used_referral_code_171);
            } else if (e.getMessage().equals("172")) {
                setClientAlreadyUsedReferralCode(R.string.client_already_used_referral_code_172);
            } else if (e.getMessage().equals("173")) {
                setClientAlreadyUsedReferralCode(R.string.client_already_used_referral_code_173);
            } else if (e.getMessage().equals("137")) {
                showValidDateError();
            } else if (e.getMessage().equals("138")) {
                showMaxApplyError();
            } else if (e.getMessage().equals("139")) {
                showMaxApplyForUserError();
            } else if (e.getMessage().equals("168")) {
                showPromoCodesUnavailable();
            }

            // Checked separately after the chain above; the message it matches is not handled
            // there.
            if (e.getMessage().equals("110"))
                showWrongCodeError();
        }

        // The error terminated the previous subscription, so a new one is built and bagged to keep
        // checking later edits.
        subscribeToInput();

        // The error comes from the check inside switchMapSingle, downstream of doOnTerminate, so
        // the spinner is hidden here explicitly.
        progressBar.setVisibility(GONE);
        DebugLogger.getInstance().logException(e);
    }

    // add all caps filter

    private void addAllCapsFilter() {
        // setFilters replaces the whole array, so any existing filters are copied and AllCaps is
        // appended to keep them in effect.
        List<InputFilter> filters = new ArrayList<>(Arrays.asList(editText.getFilters()));
        filters.add(new InputFilter.AllCaps());
        InputFilter[] filterArray = new InputFilter[filters.size()];
        filters.toArray(filterArray);
        editText.setFilters(filterArray);
    }

    // add listener for editText

    private void addTextWatcher() {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Resets the colour before every change, including programmatic ones, since this
                // ignores the tag.
                editText.setTextColor(getColor(getContext(), R.color.vtm_info_text_color));
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text set through setTextWithoutTracking is skipped, so restoring a saved code
                // does not start a server check by itself.
                if (!isNonUserEditing(editText)) {
                    hintView.setVisibility(View.VISIBLE);
                    final String data = s.toString();
                    // Every keystroke goes into the stream; the debounce there decides when a
                    // check actually runs.
                    inputSubject.onNext(data);

                    updateUsedHint();
                    if (data.isEmpty()) {
                        showBalanceBonus();
                    }

                    String oldStatus = status.getText().toString();
                    // Hides the status when the field is emptied or shows one of these error
                    // texts, so those errors vanish on the next edit while other messages stay
                    // until the next check.
                    if (data.isEmpty() ||
                            oldStatus.equals(getResources().getString(R.string.promocode_max_apply_error)) ||
                            oldStatus.equals(getResources().getString(R.string.promocode_valid_date_passed_error)) ||
                            oldStatus.equals(getResources().getString(R.string.code_max_apply_for_user_error)) ||
                            oldStatus.equals(getResources().getString(R.string.fragment_referral_code_wrong_value))) {
                        status.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // do nothing
            }
        });
    }

    // tint icon according to accent color

    private void tintIcon() {
        int accentColor = getColor(getContext(), R.color.accent);
        BitmapUtils.tintImageView(icon, accentColor);
    }

    // view initialization section

    private void initViews() {
        final int viewId = R.layout.layout_referral_edit_text;
        // attachToRoot is true, so the layout goes inside this view and the lookups below find its
        // children.
        final View view = LayoutInflater.from(getContext()).inflate(viewId, this, true);

        icon = view.findViewById(R.id.referral_icon);
        removeButton = view.findViewById(R.id.referral_remove);
        editText = view.findViewById(R.id.referral_edit);
        progressBar = view.findViewById(R.id.referral_progress);
        editLayout = view.findViewById(R.id.referral_edit_layout);
        status = view.findViewById(R.id.referral_status);
        usedView = view.findViewById(R.id.referral_used);
        hintView = view.findViewById(R.id.referral_hint);

        setupRemoveClick();
        addAllCapsFilter();
        tintIcon();
    }

    private static boolean isNonUserEditing(EditText textField) {
        // A null field or a null tag counts as user editing.
        return textField != null && textField.getTag() != null && textField.getTag().equals(TAG_NON_USER_EDITING);
    }

    private void restoreInputText() {
        PromoManager promoManager = PromoManager.getInstance();
        // An expired, inactive promo restores the saved token and pushes it into the check stream
        // by hand, because the tag hides it from the watcher. Otherwise, an enabled promo restores
        // the selected code and its bonus, with 0 when no matching promo is found.
        if (promoManager.isPromoExpired() && !promoManager.isActive()) {
            setTextWithoutTracking(editText, promoManager.getSavedToken());
            inputSubject.onNext(promoManager.getSavedToken());
        } else if (promoManager.isPromoEnabled()) {
            setTextWithoutTracking(editText, promoManager.getSelectedCode());

            PromoCode code = PromoManager.getInstance().findPromo(promoManager.getSelectedCode());
            int bonus = code != null ? (int) code.getBonus() : 0;
            showReferralBonus(bonus);
        } else if (promoManager.isPromoExpired() && !promoManager.isActive()) {
            setTextWithoutTracking(editText, promoManager.getSavedToken());
            showReferralCodeValid();
        } else {
            // Nothing to restore, so the field is emptied without triggering a check.
            setTextWithoutTracking(editText, "");
            resetInputColor();
        }
    }

    private void updateInterface() {
        editLayout.setHint(getResources().getString(R.string.fragment_referral_code_checking_edit_hint));
        // Unauthorized users get a disabled field with all labels hidden; tapping the layout shows
        // the auth-required message.
        if (!AuthManager.getInstance().isAuthorized()) {
            editLayout.setOnClickListener(this::onLockedClick);
            editLayout.setEnabled(false);
            editText.setEnabled(false);
            status.setVisibility(View.GONE);
            usedView.setVisibility(View.GONE);
            hintView.setVisibility(View.GONE);
        } else {
            editLayout.setEnabled(true);
            editText.setEnabled(interactionEnabled);
            // The watcher is attached on the first authorized updateInterface call only.
            if (!textWatcherAdded) {
                addTextWatcher();
                textWatcherAdded = true;
            }

            // Restoring runs after the watcher is attached, but the tag keeps these programmatic
            // changes away from it.
            restoreInputText();
            updateUsedHint();
            showBalanceBonus();
        }
    }

    private void setClientAlreadyUsedReferralCode(int stringRes) {
        // Same red-status pattern as the other errors, with the message resource chosen by
        // handleCheckError.
        status.setTextColor(getColor(getContext(), android.R.color.holo_red_dark));
        status.setText(stringRes);
        status.setVisibility(View.VISIBLE);
        hintView.setVisibility(View.INVISIBLE);
    }

    private void resetInputColor() {
        editText.setTextColor(getColor(getContext(), R.color.vtm_info_text_color));
    }


    // allow the code input event again after a delay

    private void scheduleDelayedAllow() {
        // The timer runs on the io scheduler and the flag reset lands on the main thread, where
        // the flag is read. Clearing the bag also cancels a pending reset.
        Disposable allowSubscription = Completable
                .timer(1000, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::allowCodeInput, DebugLogger.getInstance()::logException);
        disposables.add(allowSubscription);
    }

    // EditText.setText() should not trigger listener.

    private void setTextWithoutTracking(EditText textField, String text) {
        // The watcher runs synchronously inside setText, so the tag must be set before it and
        // removed right after for later user edits to be tracked.
        textField.setTag(TAG_NON_USER_EDITING);
        textField.setText(text);
        textField.setTag(null);

        // Also set here so the colour is right when the watcher is not attached yet.
        textField.setTextColor(getColor(getContext(), R.color.vtm_info_text_color));
    }
}
