/*
 * Lets the user pick a promo or referral code from the list held by PromoManager, with a code
 * input field above it. onReadyToShow starts an asynchronous reload of the client's codes on an IO
 * thread, and without waiting refreshes the list from what the manager already holds; the reload
 * is delivered on the main thread. While the reload runs, a spinner and an overlay are shown, and
 * inputEnabled makes the list swallow touches. Picking or clearing a code is reported through
 * ReferralCodeViewListener, and the subscriptions are disposed when the view leaves the window.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.analytics.Analytics;

import app.promo.PromoManager;

import app.rx.schedulers.DebugLogger;

import app.util.DisplayUtils;

import promocode.PromoCode;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.view.activities.PaymentOptionsActivity;
import ru.zenrenix.taxophone.view.adapters.ChatAdapter;
import ru.zenrenix.taxophone.view.adapters.PromoCodeAdapter;

import clientinfo.ClientInfoRepository;

import ui.widgets.OverScrollView;
import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class ReferralCodeView extends OverScrollView implements ReferralEditTextView.CodeAddListener {
    @Nullable private ReferralCodeViewListener listener;
    /**
     * False while codes load; the list's touch listener intercepts every event while it is false.
     */
    private boolean inputEnabled = true;

    private TextView titleView;
    private ReferralEditTextView referralEdit;
    private TextView availableMessage;
    private RecyclerView codesList;
    private ProgressBar checkWaitBar;
    private View checkBackground;

    private PromoCodeAdapter codesAdapter;

    /**
     * The in-flight codes request; it is replaced on each load and disposed on detach.
     */
    private Disposable codeSubscription;
    private Disposable extraSubscription;

    public ReferralCodeView(Context context) {
        super(context);
        initViews();
    }

    /**
     * Clears the manager's selection before requesting, and disposes an unfinished earlier request
     * so that only the latest result is applied. Success and failure both end in hideLoading.
     */
    private void loadCodes() {
        showLoading();
        PromoManager.getInstance().clearSelection();
        if (codeSubscription != null && !codeSubscription.isDisposed()) {
            codeSubscription.dispose();
        }
        codeSubscription = buildCodesRequest()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCodesLoaded, this::onLoadError);
    }

    /**
     * Drops the selected code when the list is empty or the code is no longer in it. The match
     * ignores case, so a selection of "abc" survives a listed "ABC". An empty selection with a
     * non-empty list is left as is.
     */
    private void clearInvalidSelection() {
        String selected = PromoManager.getInstance().getSelectedCode();
        List<PromoCode> codes = PromoManager.getInstance().getPromos();

        if (codes == null || codes.isEmpty()) {
            PromoManager.getInstance().setSelectedPromoCode("");
            return;
        }

        if (!selected.isEmpty()) {
            for (PromoCode code : codes) {
                if (code != null && code.getCode() != null && code.getCode().equalsIgnoreCase(selected)) {
                    return;
                }
            }
            PromoManager.getInstance().setSelectedPromoCode("");
        }
    }

    private void showLoading() {
        checkWaitBar.setVisibility(VISIBLE);
        checkBackground.setVisibility(VISIBLE);
        referralEdit.setInteractionEnabled(false);
        inputEnabled = false;
    }

    private void hideLoading() {
        checkWaitBar.setVisibility(GONE);
        checkBackground.setVisibility(GONE);
        referralEdit.setInteractionEnabled(true);
        inputEnabled = true;
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_code_input_view, this, true);

        titleView = findViewById(R.id.view_title);
        referralEdit = findViewById(R.id.payment_options_referral_edit);
        referralEdit.setCodeAddListener(this);

        availableMessage = findViewById(R.id.payment_options_referral_available_msg);
        codesList = findViewById(R.id.payment_options_referral_codes_available);

        checkWaitBar = findViewById(R.id.code_check_wait_bar);
        checkBackground = findViewById(R.id.code_check_background);

        // The adapter is created and filled before the RecyclerView is wired to it in
        // setupRecyclerView.
        setupAdapter();
        setupRecyclerView();
        adjustMessageMargin();
    }

    private void setupAdapter() {
        codesAdapter = new PromoCodeAdapter();
        refreshCodes();
        codesAdapter.setOnItemClickListener(this::onCodeClicked);
    }

    private void setupRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        codesList.setLayoutManager(layoutManager);
        codesList.setAdapter(codesAdapter);

        // Returning true while loading intercepts every touch, so list items cannot be tapped
        // until hideLoading runs.
        codesList.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                return !inputEnabled;
            }
        });

        int spacing = (int) getResources().getDimension(R.dimen.pre_screen_position_pin_padding);
        ChatAdapter.ItemSpacingDecoration decoration =
                new ChatAdapter.ItemSpacingDecoration(spacing, 0);
        codesList.addItemDecoration(decoration);
    }

    /**
     * Cleans up the selection before refreshing the list, then re-enables input and refreshes the
     * code field.
     */
    private void onCodesLoaded() throws Exception {
        clearInvalidSelection();
        refreshCodes();
        updateAvailableMessage();
        hideLoading();
        referralEdit.onReadyToShow();
    }

    private void onLoadError(Throwable throwable) throws Exception {
        hideLoading();
        DebugLogger.getInstance().logException(throwable);
    }

    /**
     * Out-of-range positions are ignored for selection, but the listener is still notified.
     */
    private void onCodeClicked(int position) {
        if (position < PromoManager.getInstance().getPromos().size() && position >= 0) {
            applySelectedCode(position);
            logCodeSelected();
        }
        if (listener != null) {
            listener.onCodeSelected();
        }
    }

    private void logCodeSelected() {
        Bundle params = new Bundle();
        Analytics.getInstance().logCustomEvent("on_code_selected", params);
    }

    private void scrollToSelectedCode() {
        int position = getSelectedCodePosition();
        if (position > -1) {
            codesList.scrollToPosition(position);
        }
    }

    /**
     * Sets the message's top margin to 1/2.5 of the space left after the header and the bottom
     * minimum height. For example, a 1920 px screen with a 160 px header and a 400 px minimum
     * gives (1920 - 160 - 400) / 2.5 = 544 px.
     */
    private void adjustMessageMargin() {
        int height = DisplayUtils.getScreenHeight();
        ViewGroup.MarginLayoutParams params =
                (ViewGroup.MarginLayoutParams) availableMessage.getLayoutParams();

        if (params != null) {
            int headerHeight = (int) getResources().getDimension(R.dimen.header_view_height);
            int minHeight = (int) getResources().getDimension(R.dimen.pre_screen_bottom_min_height);
            params.topMargin = (int) ((height - headerHeight - minHeight) / 2.5);
            availableMessage.setLayoutParams(params);
            availableMessage.requestLayout();
        }
    }

    private void updateAvailableMessage() {
        List<PromoCode> codes = PromoManager.getInstance().getPromos();
        if (codes != null && !codes.isEmpty()) {
            availableMessage.setText(R.string.link_to_payment_option_promo_available_msg);
            availableMessage.setVisibility(VISIBLE);
        } else {
            availableMessage.setText(null);
            // INVISIBLE rather than GONE keeps the message's space in the layout.
            availableMessage.setVisibility(INVISIBLE);
        }
    }

    private void updateTitle() {
        titleView.setText(R.string.link_to_payment_option_promo_title_plurals);
        // The title is hidden when this view's context is PaymentOptionsActivity.
        if (getContext() instanceof PaymentOptionsActivity) {
            titleView.setVisibility(GONE);
        } else {
            titleView.setVisibility(VISIBLE);
        }
    }

    /**
     * Hands the manager's current list to the adapter, redraws all rows, and reports whether the
     * list now overflows its height.
     */
    private void refreshCodes() {
        List<PromoCode> codes = PromoManager.getInstance().getPromos();
        codesAdapter.setItems(codes);
        codesAdapter.notifyDataSetChanged();
        notifyListScrollable();
    }

    /**
     * Without a current client the request completes at once, so onCodesLoaded runs on the codes
     * already held.
     */
    private Completable buildCodesRequest() {
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        if (client != null) {
            return PromoManager.getInstance().loadPromos(client.getClientId()).ignoreElement();
        }
        return Completable.complete();
    }

    private void notifyListScrollable() {
        if (listener != null) {
            listener.onScrollableChanged(isListScrollable());
        }
    }

    /**
     * Returns the index of the first case-insensitive match. Returns -1 when no code is selected,
     * the list is empty, or nothing matches.
     */
    private int getSelectedCodePosition() {
        String selected = PromoManager.getInstance().getSelectedCode();
        List<PromoCode> codes = PromoManager.getInstance().getPromos();

        if (codes == null || codes.isEmpty() || selected.isEmpty()) {
            return -1;
        }

        int position = -1;
        int size = codes.size();

        for (int i = 0; i < size; i++) {
            PromoCode code = codes.get(i);
            if (code.getCode() != null && code.getCode().equalsIgnoreCase(selected)) {
                position = i;
                break;
            }
        }

        return position;
    }

    @Override
    protected void onReadyToShow() {
        // loadCodes only starts the request; the calls after it work on the manager's current
        // list, and onCodesLoaded refreshes again when the result arrives.
        loadCodes();
        updateCodeInputVisibility();
        updateAvailableMessage();
        refreshCodes();
        scrollToSelectedCode();
        updateTitle();
    }

    @Override
    public void onCodeUpdated() {
        refreshCodes();
        updateAvailableMessage();
    }

    /**
     * The list is scrollable when its total vertical scroll range exceeds its own height.
     */
    @SuppressWarnings("RedundantIfStatement")
    public boolean isListScrollable() {
        int contentHeight = codesList.computeVerticalScrollRange();
        int viewHeight = codesList.getHeight();

        if (contentHeight > viewHeight) {
            return true;
        }

        return false;
    }

    /**
     * Consumes back only when the view is shown and a listener exists, and leaves navigation to
     * the listener.
     */
    public boolean handleBackPress() {
        if (listener != null && isShown()) {
            listener.onBackRequested();
            return true;
        }
        return false;
    }

    /**
     * A "referral" code becomes the pending promo and clears the selected code. A "promo" code
     * becomes the selected code and clears the pending promo. Other kinds change nothing in the
     * manager but still redraw the list and refresh the input. Codes that are null or empty and
     * positions out of range are ignored.
     */
    public void applySelectedCode(int position) {
        PromoManager manager = PromoManager.getInstance();
        List<PromoCode> codes = manager.getPromos();

        if (position < codes.size() && position >= 0) {
            PromoCode code = codes.get(position);
            if (code != null && !TextUtils.isEmpty(code.getCode())) {
                if (code.getKind().equals("referral")) {
                    manager.setPendingPromo(code.getCode());
                    manager.clearSelectedCode();
                } else if (code.getKind().equals("promo")) {
                    manager.setSelectedPromoCode(code.getCode());
                    manager.setPendingPromo("");
                }
                codesAdapter.notifyDataSetChanged();
                referralEdit.onReadyToShow();
            }
        }
    }

    /**
     * The input is hidden when the client cannot use promo codes and either cannot use referral
     * codes or already has a promo selected. A missing client counts as allowed neither. For
     * example, with referral allowed, promo not allowed and a promo selected, the input is hidden.
     */
    public void updateCodeInputVisibility() {
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();

        boolean hasPromo = client != null && client.canUsePromoCodes();
        boolean hasReferral = client != null && client.canUseReferralCodes();

        boolean promoSelected = PromoManager.getInstance().isPromoSelected();

        if (!hasPromo && (!hasReferral || promoSelected)) {
            referralEdit.setVisibility(GONE);
        } else {
            referralEdit.onReadyToShow();
            referralEdit.setVisibility(VISIBLE);
        }
    }

    /**
     * Disposes both subscriptions and clears the references, so RxJava delivers no further
     * callbacks to this view after detach.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (codeSubscription != null && !codeSubscription.isDisposed()) {
            codeSubscription.dispose();
            codeSubscription = null;
        }

        if (extraSubscription != null && !extraSubscription.isDisposed()) {
            extraSubscription.dispose();
            extraSubscription = null;
        }

        super.onDetachedFromWindow();
    }

    @Override
    public void onCodeCleared() {
        if (listener != null) {
            listener.onCodeSelected();
        }
    }

    public void setListener(@Nullable ReferralCodeViewListener listener) {
        this.listener = listener;
    }

    public interface ReferralCodeViewListener {
        void onBackRequested();

        void onScrollableChanged(boolean scrollable);

        void onCodeSelected();
    }
}
