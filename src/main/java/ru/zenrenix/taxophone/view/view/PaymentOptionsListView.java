/*
 * Builds a scrollable list of payment methods and writes the user's choice back. The methods are
 * promo code, bonuses, corporate or family cashless, cash, SberPay, QR, Google Pay, saved bank
 * cards, and add-card and add-family buttons. It reads PaymentManager, ClientInfoRepository and
 * PromoManager, and in ORDER_EDIT with an injected EditablePaymentOptions it writes to that copy
 * instead of the shared options. refresh() empties the layout, re-adds every row in a fixed order
 * and then repaints icons, check marks and transparency from the current selection. Attaching to a
 * window starts Rx subscriptions (delayed card fetch, promo load, card-delete state) and detaching
 * ends them. The host hears about clicks, selections and scrolling through Listener, so
 * setViewState and setPaymentOptions should be called before refresh().
 */
package ru.zenrenix.taxophone.view.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;

import app.dialogs.CardAgreementDialog;
import app.analytics.Analytics;
import auth.AuthManager;
import clientinfo.ClientInfoRepository;
import ui.dialog.AppDialogFragment;
import app.rx.schedulers.DebugLogger;
import app.order3.Order;
import order.OrderManager;
import app.order.payment.PaymentManager;
import app.promo.PromoManager;
import order_map.OrderScreenType;
import install.SberbankChecker;
import app.util.EmailSender;

import androidx.appcompat.content.res.AppCompatResources;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.BankCard;
import ru.zenrenix.taxophone.provider.payment_provider.models.BankCardInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import ru.zenrenix.taxophone.provider.payment_provider.models.EditablePaymentOptions;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.activities.FinishOrderActivity;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.view.main_menu.MenuPaymentItemView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectOrderView;

public class PaymentOptionsListView extends BasePaymentView {

    /**
     * Holds the subscriptions that live while the view is attached. onDetachedFromWindow calls
     * clear() rather than dispose(), which leaves the container usable when the view is attached
     * again.
     */
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();
    /**
     * Rows for saved cards, in the same order as the cards field. updateCardViewStates pairs the
     * two lists by index, so rebuildCardViews always rebuilds them together.
     */
    private final List<PaymentOptionView> cardViews = new ArrayList<>();

    /**
     * Copy of the order's options used only in ORDER_EDIT. isOrderEditMode needs it to be
     * non-null, so without it the edit screen falls back to the shared PaymentManager options.
     */
    private EditablePaymentOptions paymentOptions;
    private LinearLayout optionsLayout;
    private MenuPaymentItemView referralView;
    private MenuPaymentItemView bonusView;
    private NestedScrollView scroller;
    private ProgressDialog progressDialog;
    private PaymentOptionView qrView;
    private CashLessItemView cashlessView;
    private CashLessItemView familyView;
    private PaymentOptionView cashView;
    /**
     * Card chosen in onCardRemoveClick and kept until the confirmation dialog calls
     * onCardRemoveConfirmed.
     */
    private BankCard pendingCard;
    private PaymentOptionView addCardView;
    private PaymentOptionView addFamilyView2;
    private PaymentOptionView sberPayView;
    /**
     * Placeholder row with a spinner, shown while a card is being added or deleted.
     * removeCardViews takes it out together with the card rows.
     */
    private PaymentOptionView updatingCardView;
    private Listener listener;
    /**
     * Payment type captured when the view is built. isOptionsChanged compares against it.
     */
    private String initialOptionsId;
    private TextView titleView;
    private PaymentOptionView googlePayView;
    /**
     * Subscription to the card-delete state stream. It is kept outside compositeDisposable and
     * released on its own in disposeCardSubscription.
     */
    private Disposable cardsDisposable;
    /**
     * Delayed card-list fetch started by loadCardsDelayed. Dismissing the progress dialog disposes
     * it through cancelCardsRequest.
     */
    private Disposable balanceDisposable;
    /**
     * Scroll callbacks reach the listener only while this is true. The host sets it, and detaching
     * resets it to false.
     */
    private boolean active;
    /**
     * While false, the balance rows show spinners on the main and edit screens. Attaching resets
     * it, and updateProgressStates sets it once data has arrived.
     */
    private boolean userDataLoaded;
    private OrderScreenType viewState = OrderScreenType.MAIN_SCREEN;
    /**
     * Cards behind the current card rows. It is refreshed by rebuildCardViews and by detaching.
     */
    private List<BankCard> cards = new ArrayList<>();
    /**
     * Re-entrancy guard, so a rebuild that triggers another rebuild does nothing until the first
     * finishes.
     */
    private boolean cardsUpdating;
    /**
     * Kept so a new subscription to the add-card subject can replace the previous one instead of
     * adding a second listener.
     */
    private Disposable addingCardDisposable;
    /**
     * A single listener instance is kept in a field so the same object passed to
     * addOnScrollChangedListener can later be passed to removeOnScrollChangedListener.
     */
    private final ViewTreeObserver.OnScrollChangedListener scrollListener = this::onScrollChanged;

    public PaymentOptionsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Puts the bonus and balance rows into a loading state before a data sync; refreshAfterSync
     * reverses it. The bonus row is marked active with no value only when the shared options
     * exist, bonuses are unused and the bonus amount is exactly 0. The cashless amount is cleared
     * whenever the client may view the balance, but a spinner is shown only on a visible row. The
     * family row gets only the spinner.
     */
    public void refreshBonusState() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = paymentManager.getPaymentOptions();

        if (bonusView != null && paymentOptions != null &&
                !paymentOptions.isBonusUsed() &&
                paymentOptions.getBonusAmount() == 0) {
            bonusView.setValue(null);
            bonusView.setBonusActive(true);
        }

        ClientInfo client = getSelectedClientInfo();
        if (cashlessView != null && client != null &&
                client.isTaxophoneCanViewBalance()) {
            cashlessView.setAmount(null);
            if (cashlessView.getVisibility() == View.VISIBLE) {
                cashlessView.setProgress(true);
            }
        }

        if (familyView != null && client != null &&
                client.isTaxophoneCanViewBalance() &&
                familyView.getVisibility() == View.VISIBLE) {
            familyView.setProgress(true);
        }
    }

    /**
     * Rows appear in the order they are added: promo, bonus, cashless, family, add-family, cash,
     * SberPay, QR, Google Pay, cards, then add-card. The update calls come last because they read
     * the views just created; updateCashlessState uses cashlessView and familyView, which
     * addCashlessView and addFamilyView create on every call. notifyParentScreen needs the view to
     * have a parent.
     */
    @Override
    public void refresh() {
        updateTitleVisibility();
        optionsLayout.removeAllViews();

        addReferralView();
        addBonusView();
        addCashlessView();
        addFamilyView();
        addFamilyAccountView();
        addCashView();
        addSberPayView();
        addQrView();
        addGooglePayView();

        refreshCardsIfNeeded();

        addAddCardView();

        updateAllStates();
        updateProgressFlags();

        notifyParentScreen();

        onListUpdated(this);
    }

    /**
     * Runs after user data has been synced. It fills in the bonus value, swaps the balance
     * spinners for amounts, and may drop a stale promo token, which triggers another refresh.
     */
    public void refreshAfterSync() {
        updateBonusView();
        updateProgressStates();
        checkPendingPayment();
    }

    /**
     * True only when the selected client is an entity, false when there is no client.
     * updateCashlessState uses it to choose the corporate row over the family row.
     */
    public boolean hasCashlessOnlyClient() {
        ClientInfo client = getSelectedClientInfo();
        return client != null ? client.isEntity() : false;
    }

    public boolean isFamilyClient() {
        ClientInfo client = getSelectedClientInfo();
        return client != null ? client.isIndividual() : false;
    }

    /**
     * A null current type counts as unchanged. For example, initial "cash" and current "card"
     * gives true, while initial "cash" and current null gives false.
     */
    public boolean isOptionsChanged() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        String id = paymentManager.getPaymentOptions().getPaymentType();
        if (id != null) {
            return !id.equals(initialOptionsId);
        }
        return false;
    }

    public EditablePaymentOptions getPaymentOptions() {
        return paymentOptions;
    }

    /**
     * With no client, cash is offered. When card payments, client cashless and cash are all
     * disabled, cash is still offered so the list keeps at least this method. Otherwise cash must
     * be enabled and the client must not be flagged for no cash. For example, cash enabled but the
     * client flagged no-cash gives false.
     */
    private boolean isCashAvailable() {
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();

        if (client == null) {
            return true;
        }

        PaymentManager paymentManager = PaymentManager.getInstance();
        boolean cardsEnabled = paymentManager.isCardPaymentEnabled();
        boolean cashlessEnabled = client.isUseCashless();
        boolean cashEnabled = paymentManager.isCashEnabled();

        if (!cardsEnabled && !cashlessEnabled && !cashEnabled) {
            return true;
        }

        return !client.isNoCashPayment() && cashEnabled;
    }

    /**
     * Restricted when there is no client, or when the client does not use cashless and card
     * payment is either disabled or hidden. A client who uses cashless is never restricted here,
     * whatever the card flags say.
     */
    protected boolean isCardsAddRestricted() {
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        PaymentManager paymentManager = PaymentManager.getInstance();

        if (client == null || (!client.isUseCashless()
                && (!paymentManager.isCardPaymentEnabled() || paymentManager.areCardsHidden()))) {
            return true;
        }
        return false;
    }

    /**
     * On the finish and edit screens, looks up the order's client by id in the repository list. It
     * falls back to the current client when there is no order, the id is 0 or less, the list is
     * null or empty, or no entry matches. For example, order client 42 with clients [7, 42]
     * returns client 42, while [7] returns the current client.
     */
    @Override
    protected ClientInfo getSelectedClientInfo() {
        if (viewState == OrderScreenType.FINISH_ORDER_SCREEN || viewState == OrderScreenType.ORDER_EDIT) {
            Order order = OrderManager.getInstance().getCurrentOrder();

            if (order != null) {
                int clientId = order.getClientId();
                if (clientId > 0) {
                    List<ClientInfo> clients = ClientInfoRepository.getInstance().getClients();
                    if (clients == null || clients.isEmpty()) {
                        return ClientInfoRepository.getInstance().getCurrentClient();
                    }

                    for (ClientInfo client : clients) {
                        if (client != null && client.getClientId() == clientId) {
                            return client;
                        }
                    }
                }
            }
        }

        return ClientInfoRepository.getInstance().getCurrentClient();
    }

    /**
     * Resetting userDataLoaded makes the next refresh show balance spinners again. Every
     * subscription started here is released in onDetachedFromWindow.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        userDataLoaded = false;

        subscribeToCardChanges();
        loadCardsDelayed();
        subscribeToUpdates();
        setupScrollListener();
    }

    /**
     * Subscriptions are cleared first so no callback touches the view after it leaves the window.
     * The card list is then read fresh, and only its size is reported to analytics.
     */
    @Override
    protected void onDetachedFromWindow() {
        compositeDisposable.clear();

        dismissProgressDialog();

        cards = getCards();

        Analytics.getInstance().setHasBankCard(cards.size());

        disposeCardSubscription();

        getViewTreeObserver().removeOnScrollChangedListener(scrollListener);

        setActive(false);

        super.onDetachedFromWindow();
    }

    /**
     * Only gates the listener's scroll callbacks in onScrollChanged.
     */
    public void setActive(boolean isActive) {
        active = isActive;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setPaymentOptions(EditablePaymentOptions options) {
        paymentOptions = options;
    }

    public void setUserDataLoadComplete(boolean userDataLoaded) {
        this.userDataLoaded = userDataLoaded;
    }

    /**
     * Stores the screen type without rebuilding; call refresh() afterwards. Nearly every add,
     * update and select method branches on this value.
     */
    public void setViewState(OrderScreenType viewState) {
        this.viewState = viewState;
    }

    /**
     * Deletes the card stored by onCardRemoveClick and replaces the card rows with the
     * placeholder. The delete subject then reports through onCardsDeleted or onDeleteCardError.
     */
    public void onCardRemoveConfirmed() {
        PaymentManager.getInstance().deleteCard(pendingCard);
        showUpdatingCard();
        getDeletingCardUpdates();
    }

    /**
     * The placeholder is appended at the end of the layout, so scrolling to the bottom after 500
     * ms brings it into view once layout has settled.
     */
    public void onAddCardRequested() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        paymentManager.startCardAdding();
        showUpdatingCard();
        getAddingCardUpdates();
        scheduleScrollToBottom();
    }

    /**
     * Posting on the scroller runs the scroll on the UI thread after the given delay, once the
     * scroller has laid out the new row.
     */
    private void scheduleScrollToBottom() {
        if (scroller != null) {
            scroller.postDelayed(this::scrollToBottom, 500);
        }
    }

    private void scrollToBottom() {
        if (scroller != null) {
            scroller.fullScroll(View.FOCUS_DOWN);
        }
    }

    /**
     * Picks a method in the shared options in this priority: cash if enabled, then client
     * cashless, then QR when it is the default, then the first card. If none of these applies, it
     * asks PaymentManager to update the clients' cards. For example, with cash disabled and
     * cashless on, cashless wins even if cards exist. Clients with an employee name use the card
     * list for their account id.
     */
    private void selectDefaultCard() {
        ClientInfo client = getSelectedClientInfo();
        if (client != null) {
            PaymentManager paymentManager = PaymentManager.getInstance();

            List<BankCard> cards;
            if (client.isIndividualWithEmployeeName()) {
                String clientId = client.getAccountId();
                cards = paymentManager.getCardsForOrder(clientId);
            } else {
                cards = paymentManager.getCardsList();
            }

            if (paymentManager.isCashEnabled()) {
                paymentManager.getPaymentOptions().setCashPayment();
            } else if (client.isUseCashless()) {
                paymentManager.getPaymentOptions().setCashlessPayment();
            } else if (paymentManager.isQrDefault()) {
                paymentManager.getPaymentOptions().setQrPayment();
            } else if (cards != null && !cards.isEmpty()) {
                BankCard card = cards.get(0);
                if (card != null) {
                    paymentManager.getPaymentOptions().selectCard(card.getId());
                }
            } else {
                paymentManager.updateClientsCards();
            }
        }
    }

    /**
     * The title shows only while editing an order and is cleared and hidden on every other screen.
     */
    private void updateTitleVisibility() {
        if (viewState == OrderScreenType.ORDER_EDIT) {
            titleView.setText(R.string.nav_item_payments_methods);
            titleView.setVisibility(VISIBLE);
        } else {
            titleView.setText(null);
            titleView.setVisibility(GONE);
        }
    }

    /**
     * Title priority: a selected promo shows the saved token, an enabled promo shows the selected
     * code, an expired promo shows the saved token again, and otherwise the default title is
     * shown. Codes are upper-cased.
     */
    private void updateReferralTitle() {
        if (referralView != null) {
            PromoManager promoManager = PromoManager.getInstance();

            if (promoManager.isPromoSelected()) {
                referralView.setTitle(promoManager.getSavedToken().toUpperCase());
                return;
            }

            if (promoManager.isPromoEnabled()) {
                referralView.setTitle(promoManager.getSelectedCode().toUpperCase());
                return;
            }

            if (promoManager.isPromoExpired()) {
                referralView.setTitle(promoManager.getSavedToken().toUpperCase());
                return;
            }

            referralView.setTitle(R.string.link_to_payment_option_promo_title);
        }
    }

    /**
     * Java gives && precedence over ||, so the bold "used" subtitle appears when the promo is
     * enabled, or when it has expired and a promo code is still stored.
     */
    private void updateReferralSubtitle() {
        if (referralView != null) {
            PromoManager promoManager = PromoManager.getInstance();

            String promo = promoManager.getPromoCode();
            if (promoManager.isPromoExpired() && !TextUtils.isEmpty(promo)
                    || promoManager.isPromoEnabled()) {
                referralView.setSubtitle(R.string.link_to_payment_option_promo_used_subtitle_no_value);
                referralView.setSubtitleTypeFaceBold(true);
            } else {
                referralView.setSubtitle(R.string.menu_payment_item_subtitle);
                referralView.setSubtitleTypeFaceBold(false);
            }
        }
    }

    /**
     * In edit mode each type goes to an edit variant that writes into the injected copy; GP has no
     * case there, so a Google Pay click does nothing while editing. Outside edit mode, CARD and
     * SBER both go through setUseCard, and a null type is ignored.
     */
    private void selectPaymentType(PaymentType type, String id) {
        if (type != null) {
            if (isOrderEditMode()) {
                switch (type) {
                    case CASH:
                        selectCashOrderEdit();
                        break;

                    case CASHLESS:
                        selectCashlessOrderEdit();
                        break;

                    case CARD:
                        setUseCardForOrderEdit(id);
                        break;

                    case SBER:
                        setUseSberForOrderEdit(id);
                        break;

                    case QR:
                        selectQrOrderEdit();
                        break;
                }
            } else {
                switch (type) {
                    case CASH:
                        selectCashPayment();
                        break;

                    case CASHLESS:
                        selectCashless();
                        break;

                    case CARD:
                    case SBER:
                        setUseCard(id);
                        break;

                    case QR:
                        selectQrPayment();
                        break;

                    case GP:
                        selectGooglePay();
                        break;

                }
            }
        }
    }

    /**
     * On the finish screen the cash choice is also put into "other" mode and reported to the
     * listener. On other screens the listener hears only onPaymentOptionsChanged from
     * updateAfterPaymentChange.
     */
    private void selectCashPayment() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        paymentManager.getPaymentOptions().setCashPayment();
        updateAfterPaymentChange();

        if (viewState == OrderScreenType.FINISH_ORDER_SCREEN) {
            paymentManager.getPaymentOptions().setOtherMode();
            if (listener != null) {
                listener.onPaymentTypeSelected(PaymentType.CASH);
            }
        }
    }

    private void selectQrPayment() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        paymentManager.getPaymentOptions().setQrPayment();
        updateAfterPaymentChange();

        if (viewState == OrderScreenType.FINISH_ORDER_SCREEN) {
            paymentManager.getPaymentOptions().setOtherMode();
            if (listener != null) {
                listener.onPaymentTypeSelected(PaymentType.QR);
            }
        }
    }

    /**
     * Cashless selection sets cashless mode, rather than other mode, on the finish screen.
     */
    private void selectCashless() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = paymentManager.getPaymentOptions();
        paymentOptions.setCashlessPayment();
        updateAfterPaymentChange();

        if (viewState == OrderScreenType.FINISH_ORDER_SCREEN) {
            paymentOptions.setCashlessMode();
            if (listener != null) {
                listener.onPaymentTypeSelected(PaymentType.CASHLESS);
            }
        }
    }

    /**
     * Without an access token the user sees a message and the selection is left unchanged. On the
     * finish screen Google Pay is put into card mode, like a bank card.
     */
    private void selectGooglePay() {
        AuthManager authManager = AuthManager.getInstance();
        if (!authManager.hasAccessToken()) {
            showMessage(R.string.auth_required);
            return;
        }

        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = paymentManager.getPaymentOptions();
        paymentOptions.setGpayPayment();

        Analytics analytics = Analytics.getInstance();
        Bundle bundle = new Bundle();
        analytics.logCustomEvent("on_gpay_select", bundle);
        analytics.logDocumentUploaded();

        updateAfterPaymentChange();

        if (viewState == OrderScreenType.FINISH_ORDER_SCREEN) {
            paymentOptions.setCardMode();
            if (listener != null) {
                listener.onPaymentTypeSelected(PaymentType.GP);
            }
        }
    }

    private void setUseCard(String id) {
        PaymentManager paymentManager = PaymentManager.getInstance();
        paymentManager.getPaymentOptions().selectCard(id);
        updateAfterPaymentChange();

        if (viewState == OrderScreenType.FINISH_ORDER_SCREEN) {
            paymentManager.getPaymentOptions().setCardMode();
            if (listener != null) {
                listener.onPaymentTypeSelected(PaymentType.CARD);
            }
        }
    }

    /**
     * Edit variants check the mode again because selectPaymentType is not their only possible
     * caller. Each one writes only the injected copy and notifies the listener on every screen.
     */
    private void selectCashOrderEdit() {
        if (!isOrderEditMode()) {
            return;
        }

        paymentOptions.setCashPayment();
        paymentOptions.setOtherMode();
        updateAfterPaymentChange();

        if (listener != null) {
            listener.onPaymentTypeSelected(PaymentType.CASH);
        }
    }

    private void selectCashlessOrderEdit() {
        if (!isOrderEditMode()) {
            return;
        }

        paymentOptions.setCashlessPayment();
        paymentOptions.setCashlessMode();
        updateAfterPaymentChange();

        if (listener != null) {
            listener.onPaymentTypeSelected(PaymentType.CASHLESS);
        }
    }

    /**
     * Unlike the cash and cashless edit variants, this one sets no mode on the copy.
     */
    private void selectQrOrderEdit() {
        if (!isOrderEditMode()) {
            return;
        }

        paymentOptions.setQrPayment();
        updateAfterPaymentChange();

        if (listener != null) {
            listener.onPaymentTypeSelected(PaymentType.QR);
        }
    }

    private void setUseCardForOrderEdit(String id) {
        if (!isOrderEditMode()) {
            return;
        }

        paymentOptions.selectCard(id);
        updateAfterPaymentChange();

        if (listener != null) {
            listener.onPaymentTypeSelected(PaymentType.CARD);
        }
    }

    /**
     * SberPay cards in edit mode go through selectSberPay instead of selectCard, which is why
     * onCardClick maps them to SBER.
     */
    private void setUseSberForOrderEdit(String id) {
        if (!isOrderEditMode()) {
            return;
        }

        paymentOptions.selectSberPay(id);
        updateAfterPaymentChange();

        if (listener != null) {
            listener.onPaymentTypeSelected(PaymentType.SBER);
        }
    }

    /**
     * The chosen type is applied to the shared options unless they are fixed or an order is being
     * edited. On the finish screen the listener gets onPaymentReset before the rows repaint and an
     * analytics event afterwards. onPaymentOptionsChanged goes out on every screen.
     */
    private void updateAfterPaymentChange() {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();

        if (!paymentOptions.isFixed() && viewState != OrderScreenType.ORDER_EDIT) {
            paymentOptions.applyPaymentType();
        }

        if (viewState == OrderScreenType.FINISH_ORDER_SCREEN) {
            if (listener != null) {
                listener.onPaymentReset();
            }
        }

        updateAllStates();
        updateCardViewStates();

        if (listener != null) {
            listener.onPaymentOptionsChanged();
        }

        if (viewState == OrderScreenType.FINISH_ORDER_SCREEN) {
            logPaymentOptionChange();
        }
    }

    private void logPaymentOptionChange() {
        Analytics analytics = Analytics.getInstance();
        Bundle bundle = new Bundle();
        analytics.logCustomEvent("on_payment_option_change", bundle);
    }

    /**
     * When the view is rebuilt while a card add or delete is still running, the placeholder is
     * shown and the result subject is subscribed again. Otherwise the card rows are rebuilt.
     * Nothing card-related is shown when cards are disabled or hidden.
     */
    private void refreshCardsIfNeeded() {
        PaymentManager paymentManager = PaymentManager.getInstance();

        if (paymentManager.isCardPaymentEnabled() && !paymentManager.areCardsHidden()) {
            if (paymentManager.isAddingCard()) {
                showUpdatingCard();
                getAddingCardUpdates();
            } else if (paymentManager.isDeletingCard()) {
                showUpdatingCard();
                getDeletingCardUpdates();
            } else {
                rebuildCardViews();
            }
        }
    }

    /**
     * SberPay cards map to SBER so that edit mode stores them through selectSberPay.
     */
    private void onCardClick(BankCard card, View v) {
        PaymentType type = card.isSberPay() ? PaymentType.SBER : PaymentType.CARD;
        selectPaymentType(type, card.getId());
    }

    private void onCashClick(View v) {
        selectPaymentType(PaymentType.CASH, null);
    }

    private void onQrClick(View v) {
        selectPaymentType(PaymentType.QR, null);
    }

    private void onGooglePayClick(View v) {
        selectPaymentType(PaymentType.GP, null);
    }

    /**
     * A Handler created with no arguments posts to the looper of the calling thread, here the UI
     * thread, and runs the edit request 100 ms later.
     */
    private void onFamilyEditDelayed() {
        new Handler().postDelayed(this::onFamilyEditClicked, 100);
    }

    private void onFamilyAddClick(View v) {
        getFamilyEditClickListener().execute();
        logAddFamilyAccount();
    }

    private void logAddFamilyAccount() {
        Analytics analytics = Analytics.getInstance();
        Bundle bundle = new Bundle();
        analytics.logCustomEvent("on_add_family_account", bundle);
    }

    /**
     * Stores the card and asks for confirmation, with a SberPay-specific message where it applies.
     * Only "yes" continues to onCardRemoveConfirmed. The context must be an AppCompatActivity for
     * the cast to work.
     */
    private void onCardRemoveClick(BankCard card, View v) {
        pendingCard = card;
        int messageRes = card.isSberPay() ? R.string.dialog_sber_delete_msg : R.string.dialog_card_delete_msg;
        new AppDialogFragment.Builder((AppCompatActivity) getContext())
                .setTitleRes(R.string.dialog_confirmation_title)
                .setMessageRes(messageRes)
                .setSecondButton(R.string.app_yes, this::onCardRemoveConfirmed)
                .setThirdButton(R.string.app_no, null)
                .setCancelable(true)
                .show(AppDialogFragment.Builder.randomTag());
    }

    /**
     * Clears the SberPay flag so the add flow binds a plain card. A limit of 0 means no limit. For
     * example, with a limit of 3 and 3 cards the limit message appears; with 2 cards both add
     * buttons are disabled while the request runs. They are enabled again on cancel, error,
     * missing token or a delete-state emission.
     */
    private void onAddCardClick(PaymentManager paymentManager, View v) {
        PaymentManager.getInstance().setAddingSberPay(false);

        int limit = paymentManager.getCardLimit();
        if (limit != 0 && paymentManager.getCardCount() >= limit) {
            showMessage(R.string.activity_add_card_limit);
        } else {
            updateAddCardButton(false);
            updateSberButton(false);
            addCardOrAuthorize();
        }
    }

    /**
     * Same checks as onAddCardClick, but the flag marks the request as a SberPay binding.
     */
    private void onSberAddClick(PaymentManager paymentManager, View v) {
        PaymentManager.getInstance().setAddingSberPay(true);

        int limit = paymentManager.getCardLimit();
        if (limit != 0 && paymentManager.getCardCount() >= limit) {
            showMessage(R.string.activity_add_card_limit);
        } else {
            updateSberButton(false);
            updateAddCardButton(false);
            addCardOrAuthorize();
        }
    }

    /**
     * Without a token, the buttons that were just disabled are enabled again, because no request
     * will come back to do it.
     */
    private void addCardOrAuthorize() {
        if (!AuthManager.getInstance().hasAccessToken()) {
            showMessage(R.string.auth_required);
            updateAddCardButton(true);
            updateSberButton(true);
            return;
        }

        requestAddCard();
    }

    /**
     * Click handler for the add-funds area of the cashless row. Which listener call it makes
     * depends on whether that row is in family-funds mode.
     */
    private void onFamilyInfoClick(ClientInfo client, View v) {
        if (listener != null && client != null) {
            if (cashlessView.isFamilyFundsMode()) {
                listener.onFamilyFundsRequested();
            } else {
                listener.onAddFundsClicked();
            }
        }
    }

    private void onCashlessClick(View v) {
        selectPaymentType(PaymentType.CASHLESS, null);
    }

    /**
     * Only clients allowed to top up by bank card reach the add-funds screen from the family row.
     */
    private void onFamilyAddFundsClick(ClientInfo client, View v) {
        if (listener != null && client != null && client.isBankCardReplenishAllowed()) {
            listener.onAddFundsClicked();
        }
    }

    private void onFamilyCashlessClick(View v) {
        selectPaymentType(PaymentType.CASHLESS, null);
    }

    /**
     * Every emission counts as a successful delete; the Boolean value is not examined.
     */
    private void onCardsDeleted(Boolean result) throws Exception {
        onCardDeleted();
    }

    /**
     * refresh() creates a new add-card row, so it is hidden afterwards to keep adding unavailable
     * after a failed load.
     */
    private void onCardsLoadError(Throwable throwable) throws Exception {
        dismissProgressDialog();
        DebugLogger.getInstance().logException(throwable);
        refresh();

        if (addCardView != null && addCardView.getVisibility() == VISIBLE) {
            addCardView.setVisibility(GONE);
        }
    }

    /**
     * After a delete the SberPay add row may apply again, so it is re-added when missing; being
     * appended, it lands after the rows already present. A default method is then chosen, because
     * the deleted card may have been the selected one.
     */
    private void onCardDeleted() {
        if (sberPayView == null || sberPayView.getParent() != optionsLayout) {
            addSberPayView();
        }
        rebuildCardViews();
        selectDefaultCard();
        updateAfterPaymentChange();
        showMessage(R.string.activity_delete_card_success);
    }

    private void onDeleteCardError(Throwable throwable) {
        rebuildCardViews();
        showMessage(R.string.activity_delete_card_error);
        DebugLogger.getInstance().logException(throwable);
    }

    /**
     * The first argument is canScrollDown, except when the content cannot scroll either way, in
     * which case it is true. For example, content that fits gives (true, false), and a long list
     * scrolled to the bottom gives (false, true).
     */
    private void onScrollChanged() {
        boolean canScrollDown = scroller.canScrollVertically(1);
        boolean canScrollUp = scroller.canScrollVertically(-1);

        if (listener != null && active) {
            listener.onScrollStateChanged(canScrollDown || canScrollUp ? canScrollDown : true, canScrollUp);
        }
    }

    /**
     * Removing before adding means the calls from initViews and onAttachedToWindow leave exactly
     * one registration.
     */
    private void setupScrollListener() {
        ViewTreeObserver observer = getViewTreeObserver();
        observer.removeOnScrollChangedListener(scrollListener);
        observer.addOnScrollChangedListener(scrollListener);
    }

    /**
     * The promo row is shown only on the main screen when a promo requires payment, and never for
     * clients with an employee name. When there is no bonus row below it, it gets a bottom margin.
     */
    private void addReferralView() {
        if (isOrderEditMode()) {
            return;
        }

        final ClientInfo client = getSelectedClientInfo();
        PromoManager promoManager = PromoManager.getInstance();

        if (promoManager.isPaymentRequired() && viewState == OrderScreenType.MAIN_SCREEN) {
            if (client != null && !client.isIndividualWithEmployeeName()) {
                referralView = new MenuPaymentItemView(getContext());
                updateReferralTitle();
                updateReferralSubtitle();
                referralView.setVisibility(VISIBLE);
                referralView.setIcon(BitmapUtils.getTintedDrawable(R.drawable.icon_referral_code,
                        R.color.accent));
                referralView.setIconPadding(R.dimen.smallest_margin);
                referralView.setLinkIcon(BitmapUtils.getTintedDrawable(R.drawable.ic_attrs_more,
                        R.color.accent));
                referralView.setClickListener(this::onCodesClick);
                optionsLayout.addView(referralView);

                if (!PaymentManager.getInstance().areBonusesEnabled()) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) referralView.getLayoutParams();
                    if (params != null) {
                        params.bottomMargin = (int) getResources().getDimension(R.dimen.small_margin);
                        referralView.setLayoutParams(params);
                        requestLayout();
                    }
                }
            }
        }
    }

    private void onCodesClick() {
        if (listener != null) {
            listener.onCodesClicked();
            Analytics analytics = Analytics.getInstance();
            Bundle bundle = new Bundle();
            analytics.logCustomEvent("on_codes_opened", bundle);
        }
    }

    /**
     * The bonus subtitle reads the injected copy in ORDER_EDIT and the shared options elsewhere.
     * The row is hidden for employee-name clients without bonus rights and in edit mode when the
     * balance is 0 or less. Otherwise it needs a client plus one of: bonuses on the main or edit
     * screen, bonuses allowed on the finish screen, or the always-shown flag.
     */
    private void addBonusView() {
        final ClientInfo client = getSelectedClientInfo();
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions;

        if (viewState == OrderScreenType.ORDER_EDIT) {
            paymentOptions = this.paymentOptions;
        } else {
            paymentOptions = paymentManager.getPaymentOptions();
        }

        if (client != null && client.isIndividualWithEmployeeName() && !client.isBonusAllowed()) {
            bonusView = null;
            return;
        }

        if (client != null && viewState == OrderScreenType.ORDER_EDIT && client.getBonusBalance() <= 0) {
            bonusView = null;
            return;
        }

        if (client != null &&
                ((paymentManager.areBonusesEnabled() &&
                        (viewState == OrderScreenType.MAIN_SCREEN || viewState == OrderScreenType.ORDER_EDIT)) ||
                (paymentManager.areBonusesEnabled() &&
                        viewState == OrderScreenType.FINISH_ORDER_SCREEN &&
                        paymentManager.isBonusOnFinishEnabled() &&
                        paymentManager.isBonusPaymentAllowed()) ||
                paymentManager.isBonusAlwaysShown())) {
            bonusView = new MenuPaymentItemView(getContext());
            bonusView.setTitle(R.string.select_payment_options_bonus);
            bonusView.setSubtitle(R.string.link_to_payment_option_bonuses_unused_subtitle);
            bonusView.setVisibility(VISIBLE);
            bonusView.setIcon(BitmapUtils.getTintedDrawable(R.drawable.ic_bonus,
                    R.color.accent));
            bonusView.setIconPadding(R.dimen.smallest_margin);
            bonusView.setLinkIcon(BitmapUtils.getTintedDrawable(R.drawable.ic_attrs_more,
                    R.color.accent));

            // Both halves must hold. With an amount of 0.5 and unused bonuses, the first half is
            // true but (int) 0.5 is 0, so the "unused" subtitle is shown.
            if (paymentOptions != null && (
                    paymentOptions.isBonusUsed() || paymentOptions.getBonusAmount() > 0) &&
                    ((int) paymentOptions.getBonusAmount() > 0 || paymentOptions.isBonusUsed())) {
                bonusView.setSubtitle(R.string.link_to_payment_option_bonus_used_subtitle);
                bonusView.setSubtitleTypeFaceBold(true);
            } else {
                bonusView.setSubtitle(R.string.link_to_payment_option_bonuses_unused_subtitle);
                bonusView.setSubtitleTypeFaceBold(false);
            }

            bonusView.setClickListener(this::onBonusClick);
            optionsLayout.addView(bonusView);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bonusView.getLayoutParams();
            if (params != null) {
                params.bottomMargin = (int) getResources().getDimension(R.dimen.small_margin);

                // The top margin separates this row from the promo row, which appears under the
                // same promo and main-screen condition.
                if (PromoManager.getInstance().isPaymentRequired() &&
                        viewState == OrderScreenType.MAIN_SCREEN) {
                    params.topMargin = (int) getResources().getDimension(R.dimen.small_margin);
                }

                bonusView.setLayoutParams(params);
                requestLayout();
            }
        }
    }

    /**
     * On the finish screen the bonus row keeps whatever addBonusView set.
     */
    private void updateBonusView() {
        if (bonusView != null && (viewState == OrderScreenType.MAIN_SCREEN || viewState == OrderScreenType.ORDER_EDIT)) {
            bonusView.setBonusActive(false);
            updateBonusValue();
        }
    }

    private void onBonusClick() {
        if (listener != null) {
            listener.onBonusClicked();
            Analytics analytics = Analytics.getInstance();
            Bundle bundle = new Bundle();
            analytics.logCustomEvent("on_bonus_opened", bundle);
        }
    }

    /**
     * The value stays empty when balances are hidden, when bonuses are already used in the shared
     * options or the edit copy, or when no clients are available. A positive balance is shown
     * through the manager's format string. A balance of 0 or less clears the value and switches
     * the subtitle to "no bonus".
     */
    private void updateBonusValue() {
        final ClientInfo client = getSelectedClientInfo();
        if (client != null) {
            if (bonusView == null || !client.isTaxophoneCanViewBalance()) {
                if (bonusView == null) {
                    return;
                }
                bonusView.setValue(null);
                return;
            }

            if (ClientInfoRepository.getInstance().hasAvailableClients()) {
                PaymentOptions paymentOptions1 = PaymentManager.getInstance().getPaymentOptions();
                PaymentOptions paymentOptions2 = getPaymentOptions();

                // && binds tighter than ||: the first options count only through isBonusUsed,
                // while the edit copy also counts a positive amount.
                if (paymentOptions1 != null && paymentOptions1.isBonusUsed() ||
                        paymentOptions2 != null && (paymentOptions2.isBonusUsed() || paymentOptions2.getBonusAmount() > 0)) {
                    bonusView.setValue(null);
                    return;
                }

                double amount = PaymentManager.getInstance().getBonusBalance();
                if (amount > 0) {
                    bonusView.setValue(String.format(PaymentManager.getInstance().getBonusFormat(), amount));
                } else {
                    bonusView.setValue(null);
                    bonusView.setSubtitle(R.string.no_bonus_str);
                }
            } else {
                bonusView.setValue(null);
            }
        }
    }

    /**
     * Both conditions are required, so setting ORDER_EDIT without an options copy behaves like the
     * shared-options screens.
     */
    private boolean isOrderEditMode() {
        return paymentOptions != null && viewState == OrderScreenType.ORDER_EDIT;
    }

    /**
     * The row is created on every refresh even when it will be hidden, because updateCashlessState
     * decides visibility and expects it to exist. The subtitle account name needs available
     * clients. The comment appears only when it is non-empty and balances are visible.
     */
    private void addCashlessView() {
        cashlessView = new CashLessItemView(getContext());
        ClientInfoRepository clientInfoRepository = ClientInfoRepository.getInstance();
        final ClientInfo client = getSelectedClientInfo();

        cashlessView.setTitle(R.string.activity_balance_item_client_type_entity);
        if (clientInfoRepository.hasAvailableClients() && client != null) {
            cashlessView.setSubTitle(client.getAccountName());
        }

        cashlessView.setAddFundsClickListener(v -> onFamilyInfoClick(client, v));
        cashlessView.setClickListener(this::onCashlessClick);
        optionsLayout.addView(cashlessView);

        String comment = getCashLessComment();

        if (!comment.isEmpty() && client != null && client.isTaxophoneCanViewBalance()) {
            cashlessView.setComment(comment);
        } else {
            cashlessView.setComment(null);
        }

        boolean editable = isFamilyAddAvailable() && viewState == OrderScreenType.MAIN_SCREEN;
        cashlessView.setFamilyEdit(editable, getFamilyEditClickListener());
    }

    /**
     * False for entity clients and for current clients who cannot use family accounts. Otherwise
     * true when the current client has a family and is the only client in the list, or when the
     * session client can use families and has one. With no current client, only the session client
     * counts.
     */
    private boolean isFamilyAddAvailable() {
        ClientInfo currentClient = ClientInfoRepository.getInstance().getCurrentClient();

        if (currentClient != null) {
            if (currentClient.isEntity() || !currentClient.canUseFamilyAccount()) {
                return false;
            }
        }

        List<ClientInfo> clients = ClientInfoRepository.getInstance().getClients();
        ClientInfo sessionClient = ClientInfoRepository.getInstance().getSessionClient();
        return (currentClient != null &&
                currentClient.canUseFamilyAccount() &&
                clients != null &&
                clients.size() == 1 &&
                currentClient.hasFamily()) ||
                (sessionClient != null &&
                        sessionClient.canUseFamilyAccount() &&
                        sessionClient.hasFamily());
    }

    /**
     * Mirror of isFamilyAddAvailable for clients who may use family accounts but have no family
     * yet. Unlike that check, the client-list size is not considered.
     */
    private boolean canShowAddFamily() {
        ClientInfo currentClient = ClientInfoRepository.getInstance().getCurrentClient();

        if (currentClient != null) {
            if (currentClient.isEntity() || !currentClient.canUseFamilyAccount()) {
                return false;
            }
        }

        ClientInfo sessionClient = ClientInfoRepository.getInstance().getSessionClient();
        return (currentClient != null && currentClient.canUseFamilyAccount() && !currentClient.hasFamily()) ||
                (sessionClient != null && sessionClient.canUseFamilyAccount() && !sessionClient.hasFamily());
    }

    /**
     * The title names a family when the client has one or has an employee name. On the finish
     * screen amounts are filled in at once, because updateProgressFlags shows spinners only on the
     * main and edit screens.
     */
    private void addFamilyView() {
        familyView = new CashLessItemView(getContext());
        ClientInfoRepository clientInfoRepository = ClientInfoRepository.getInstance();
        final ClientInfo client = getSelectedClientInfo();

        if (clientInfoRepository.hasAvailableClients() && client != null) {
            if (client.hasFamily() || client.isIndividualWithEmployeeName()) {
                familyView.setTitle(R.string.nav_item_favorites_family_msg);
            } else {
                familyView.setTitle(R.string.activity_balance_item_client_type_individual);
            }

            familyView.setSubTitle(client.getAccountName());
        }

        familyView.setClickListener(this::onFamilyCashlessClick);
        familyView.setAddFundsClickListener(v -> onFamilyAddFundsClick(client, v));
        optionsLayout.addView(familyView);

        String comment = getCashLessComment();

        if (!comment.isEmpty() && client != null && client.isTaxophoneCanViewBalance()) {
            familyView.setComment(comment);
        } else {
            familyView.setComment(null);
        }

        if (viewState == OrderScreenType.FINISH_ORDER_SCREEN) {
            updateFamilyAmount();
            updateCashlessAmount();
        }

        boolean editable = isFamilyAddAvailable() && viewState == OrderScreenType.MAIN_SCREEN;
        familyView.setFamilyEdit(editable, getFamilyEditClickListener());
    }

    /**
     * Returns a callback that runs the edit request after the 100 ms delay.
     */
    private BaseActivity.ActionCallback getFamilyEditClickListener() {
        return this::onFamilyEditDelayed;
    }

    private void onFamilyEditClicked() {
        if (listener != null) {
            listener.onFamilyEditRequested();
            logEditFamilyAccount();
        }
    }

    private void logEditFamilyAccount() {
        Analytics analytics = Analytics.getInstance();
        Bundle bundle = new Bundle();
        analytics.logCustomEvent("on_edit_family_account", bundle);
    }

    /**
     * The add-family button is shown only on the main screen, only for clients who can start a
     * family, and not when adding cards is restricted.
     */
    private void addFamilyAccountView() {
        if (viewState != OrderScreenType.MAIN_SCREEN || !canShowAddFamily() || isCardsAddRestricted()) {
            return;
        }

        addFamilyView2 = new PaymentOptionView(getContext());
        updateFamilyAddButton(true);
        addFamilyView2.setClickListener(this::onFamilyAddClick);
        addFamilyView2.setRemoveCardImageVisibility(false);
        addFamilyView2.setRippleBackground();
        optionsLayout.addView(addFamilyView2);
    }

    /**
     * When isPaymentLocked(false) is true, cashView is set to null so updateCashState skips it.
     */
    private void addCashView() {
        if (isPaymentLocked(false)) {
            cashView = null;
            return;
        }

        if (isCashAvailable()) {
            cashView = new PaymentOptionView(getContext());
            cashView.setTitle(R.string.statistics_cash_text);
            cashView.setClickListener(this::onCashClick);
            optionsLayout.addView(cashView);
            cashView.setRemoveCardImageVisibility(false);
        }
    }

    /**
     * Needs a client not flagged for no cash, and Google Pay both enabled and in Google Pay mode.
     */
    private boolean isGooglePayAvailable() {
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();

        if (client == null) {
            return false;
        }

        if (client.isNoCashPayment()) {
            return false;
        }

        return PaymentManager.getInstance().isGooglePayEnabled() && PaymentManager.getInstance().isGooglePayMode();
    }

    /**
     * Hidden in edit mode because selectPaymentType has no edit path for GP.
     */
    private void addGooglePayView() {
        if (isPaymentLocked(true)) {
            googlePayView = null;
            return;
        }

        if (isOrderEditMode()) {
            return;
        }

        if (isGooglePayAvailable()) {
            googlePayView = new PaymentOptionView(getContext());
            googlePayView.setTitle("Google Pay");
            googlePayView.setRemoveCardImageVisibility(false);
            googlePayView.setClickListener(this::onGooglePayClick);
            optionsLayout.addView(googlePayView);

            PaymentManager paymentManager = PaymentManager.getInstance();
            boolean isActive = paymentManager.getPaymentOptions().isGpaySelected();

            googlePayView.setActiveTitle(isActive);
        }
    }

    /**
     * Unlike Google Pay, the QR row also appears in edit mode, where selectQrOrderEdit handles it.
     */
    private void addQrView() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        if (!paymentManager.isQrEnabled()) {
            qrView = null;
            return;
        }

        qrView = new PaymentOptionView(getContext());
        qrView.setTitle(R.string.select_payment_options_qr);
        qrView.setClickListener(this::onQrClick);
        optionsLayout.addView(qrView);
        qrView.setRemoveCardImageVisibility(false);
    }

    /**
     * The SberPay add row needs SberPay enabled, no SberPay card saved yet, canAddCards(), and the
     * Sberbank app installed on the device.
     */
    private void addSberPayView() {
        if (isPaymentLocked(false)) {
            sberPayView = null;
            return;
        }

        PaymentManager paymentManager = PaymentManager.getInstance();

        if (paymentManager.isSberPayEnabled() && !paymentManager.hasSberPayCard() &&
                canAddCards() && new SberbankChecker().isSberbankInstalled(getContext())) {
            sberPayView = new PaymentOptionView(getContext());
            updateSberButton(true);
            sberPayView.setClickListener(view -> onSberAddClick(paymentManager, view));
            sberPayView.setRemoveCardImageVisibility(false);
            sberPayView.setRippleBackground();
            optionsLayout.addView(sberPayView);
        }
    }

    /**
     * Card i is painted into row i, so both lists must come from the same rebuild. Nothing happens
     * when either list is empty.
     */
    private void updateCardViewStates() {
        if (cards.size() == 0 || cardViews.size() == 0) {
            return;
        }

        for (int i = 0; i < cards.size(); i++) {
            updateCardView(cards.get(i), cardViews.get(i));
        }
    }

    private void updateAllStates() {
        updateCashlessState();
        updateCashState();
        updateQrState();
        updateGooglePayState();
    }

    /**
     * Fills in the amounts once data has arrived. Setting userDataLoaded here, even when the
     * family row is hidden, stops later refreshes from showing spinners again.
     */
    private void updateProgressStates() {
        if (cashlessView != null &&
                cashlessView.getVisibility() == VISIBLE) {
            cashlessView.setProgress(false);
            updateCashlessAmount();
        }

        if (familyView != null) {
            userDataLoaded = true;
            if (familyView.getVisibility() == VISIBLE) {
                familyView.setProgress(false);
                updateFamilyAmount();
            }
        }
    }

    /**
     * Spinners appear only before data has loaded, for clients whose balance is visible, on the
     * main and edit screens, and only on rows already visible.
     */
    private void updateProgressFlags() {
        ClientInfo client = getSelectedClientInfo();

        if ((!userDataLoaded) && client != null &&
                client.isTaxophoneCanViewBalance() &&
                (viewState == OrderScreenType.MAIN_SCREEN || viewState == OrderScreenType.ORDER_EDIT)) {
            if (cashlessView != null &&
                    cashlessView.getVisibility() == VISIBLE) {
                cashlessView.setProgress(true);
            }

            if (familyView != null &&
                    familyView.getVisibility() == VISIBLE) {
                familyView.setProgress(true);
            }
        }
    }

    /**
     * Looks two levels up because the enclosing screen view is the grandparent here, not the
     * direct parent.
     */
    private void notifyParentScreen() {
        ViewParent parent = getParent().getParent();
        if (parent instanceof MenuSelectOrderView) {
            ((MenuSelectOrderView) parent).onPaymentOptionsUpdated();
        }
    }

    /**
     * VERSION_CODES.R is API 30, so overscroll effects are turned on only above it.
     */
    private void setupScrollMode() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            scroller.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        } else {
            scroller.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
    }

    private void addAddCardView() {
        PaymentManager paymentManager = PaymentManager.getInstance();

        if (canAddCards()) {
            addCardView = new PaymentOptionView(getContext());
            updateAddCardButton(true);
            addCardView.setClickListener(view -> onAddCardClick(paymentManager, view));
            addCardView.setRemoveCardImageVisibility(false);
            addCardView.setRippleBackground();
            optionsLayout.addView(addCardView);
        }
    }

    /**
     * The remove icon and its handler are added only when isPaymentLocked(false) is false and no
     * order is being edited. A commission note appears when the flag is non-empty and not "0"; for
     * example, "2" adds a note carrying 2.
     */
    private void addCardView(final BankCard card) {
        PaymentOptionView cardView = new PaymentOptionView(getContext());
        cardView.setClickListener(view -> onCardClick(card, view));

        boolean showRemove = (!isPaymentLocked(false)) && viewState != OrderScreenType.ORDER_EDIT;

        if (showRemove) {
            cardView.setRemoveCardClickListener(view -> onCardRemoveClick(card, view));
        }

        cardView.setTitle(card.getTitle());

        PaymentManager paymentManager = PaymentManager.getInstance();
        String commissionStr = paymentManager.getPaymentFlag();
        if (!TextUtils.isEmpty(commissionStr) && !commissionStr.equals("0")) {
            cardView.setComment(getContext().getString(
                    R.string.select_payment_options_card_commission,
                    commissionStr));
        }

        cardView.setRemoveCardImageVisibility(showRemove);

        cardViews.add(cardView);
        optionsLayout.addView(cardView);
    }

    /**
     * Selection is checked as CARD for every card, SberPay ones included. Selected rows get the
     * untinted brand icon, an accent radio mark and full opacity; unselected rows get grey icons
     * and 35% opacity.
     */
    private void updateCardView(final BankCard card, PaymentOptionView view) {
        boolean selected = isPaymentTypeSelected(PaymentType.CARD, card.getId());

        if (card.isVisa()) {
            Drawable visaDrawable = selected
                    ? getResources().getDrawable(R.drawable.ic_visa)
                    : BitmapUtils.getTintedDrawable(R.drawable.ic_visa,
                    R.color.icon_disabled_color);
            view.bindIcon(visaDrawable, true, false);
        } else if (card.isMastercard()) {
            Drawable mcDrawable = selected
                    ? getResources().getDrawable(R.drawable.ic_mastercard)
                    : BitmapUtils.getTintedDrawable(R.drawable.ic_mastercard,
                    R.color.icon_disabled_color);
            view.bindIcon(mcDrawable, true, false);
        } else if (card.isSberPay()) {
            Drawable sberDrawable = selected
                    ? getResources().getDrawable(R.drawable.ic_sberpay_logo_04)
                    : BitmapUtils.getTintedDrawable(R.drawable.ic_sberpay_logo_04,
                    R.color.icon_disabled_color);
            view.bindIcon(sberDrawable, true, false);
        } else {
            Drawable bankDrawable = selected
                    ? BitmapUtils.getDrawable(R.drawable.ic_bank_card)
                    : BitmapUtils.getTintedDrawable(R.drawable.ic_bank_card,
                    R.color.icon_disabled_color);
            view.bindIcon(bankDrawable, false, false);
        }

        view.setActiveTitle(selected);
        Drawable checkMark = selected
                ? BitmapUtils.getAccentTintedDrawable(R.drawable.icon_radio_button_active)
                : ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty);

        view.setCheckIcon(checkMark);
        view.setAlpha(selected ? 1f : 0.35f);
    }

    /**
     * Card rows and any earlier placeholder are removed first, so at most one placeholder is
     * shown.
     */
    private void showUpdatingCard() {
        removeCardViews();

        updatingCardView = new PaymentOptionView(getContext());
        updatingCardView.bindIcon(BitmapUtils.getTintedDrawable(
                R.drawable.ic_bank_card,
                R.color.icon_disabled_color), false, false);
        updatingCardView.setTitle(R.string.select_payment_options_updating_cards);
        updatingCardView.setActiveTitle(false);
        updatingCardView.setCardProgress(true);
        updatingCardView.setRemoveCardImageVisibility(false);
        optionsLayout.addView(updatingCardView);
    }

    /**
     * Only one of the two cashless rows is ever shown. Entity clients get the corporate row,
     * visible per the corporate-cashless flag. Individual clients get the family row when
     * isCashlessAvailable. Other clients get neither. In both shown cases a cashless or account
     * selection counts as selected.
     */
    private void updateCashlessState() {
        if (!hasCashlessOnlyClient()) {
            if (isFamilyClient()) {
                cashlessView.setVisibility(GONE);
                cashlessView.setClickable(false);

                ClientInfo client = getSelectedClientInfo();
                boolean isClientPresent = isCashlessAvailable(client);
                boolean selected = isPaymentTypeSelected(PaymentType.CASHLESS, null);

                familyView.setVisibility(isClientPresent ? VISIBLE : GONE);
                familyView.setIcon(selected
                        ? BitmapUtils.getDrawable(R.drawable.ic_individual)
                        : BitmapUtils.getTintedDrawable(R.drawable.ic_individual,
                        R.color.icon_disabled_color));
                familyView.setActiveTitle(selected);

                Drawable checkMark = selected
                        ? BitmapUtils.getAccentTintedDrawable(R.drawable.icon_radio_button_active)
                        : ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty);

                familyView.setCheckIcon(checkMark);
                familyView.setAlpha(selected ? 1f : 0.35f);
            } else {
                familyView.setVisibility(GONE);
                cashlessView.setVisibility(GONE);
            }

            return;
        }

        familyView.setVisibility(GONE);
        familyView.setClickable(false);

        PaymentManager paymentManager = PaymentManager.getInstance();
        boolean isCashlessPresent = paymentManager.isCorporateCashlessVisible();
        boolean selected = isPaymentTypeSelected(PaymentType.CASHLESS, null);

        cashlessView.setVisibility(isCashlessPresent ? VISIBLE : GONE);
        cashlessView.setIcon(selected
                ? BitmapUtils.getDrawable(R.drawable.ic_acc_business_large)
                : BitmapUtils.getTintedDrawable(R.drawable.ic_acc_business_large,
                R.color.icon_disabled_color));
        cashlessView.setActiveTitle(selected);

        Drawable checkMark = selected
                ? BitmapUtils.getAccentTintedDrawable(R.drawable.icon_radio_button_active)
                : ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty);

        cashlessView.setCheckIcon(checkMark);

        cashlessView.setAlpha(selected ? 1f : 0.35f);
    }

    /**
     * Clients with an employee name need the cashless balance to be both shared and enabled; other
     * clients need only cashless enabled. For example, shared off and cashless on gives false for
     * an employee-name client and true for anyone else.
     */
    public static boolean isCashlessAvailable(ClientInfo info) {
        if (info != null) {
            if (info.isIndividualWithEmployeeName()) {
                if (info.isCashlessShared() && info.isUseCashless()) {
                    return true;
                }
                return false;
            }

            return info.isUseCashless();
        }

        return false;
    }

    /**
     * Needs both the availability check and a row, since the row may have been skipped while
     * payment was locked.
     */
    private void updateCashState() {
        if (!isCashAvailable() || cashView == null) {
            return;
        }

        boolean selected = isPaymentTypeSelected(PaymentType.CASH, null);

        cashView.bindIcon(selected
                ? BitmapUtils.getDrawable(R.drawable.ic_cash)
                : BitmapUtils.getTintedDrawable(R.drawable.ic_cash,
                R.color.icon_disabled_color), true, false);
        cashView.setActiveTitle(selected);

        Drawable checkMark = selected
                ? BitmapUtils.getAccentTintedDrawable(R.drawable.icon_radio_button_active)
                : ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty);

        cashView.setCheckIcon(checkMark);

        cashView.setAlpha(selected ? 1f : 0.35f);
    }

    private void updateQrState() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        if (!paymentManager.isQrEnabled()) {
            return;
        }

        if (qrView == null) {
            return;
        }

        boolean selected = isPaymentTypeSelected(PaymentType.QR, null);

        qrView.bindIcon(selected
                ? BitmapUtils.getDrawable(R.drawable.ic_qr)
                : BitmapUtils.getTintedDrawable(R.drawable.ic_qr,
                R.color.icon_disabled_color), false, false);
        qrView.setActiveTitle(selected);

        Drawable checkMark = selected
                ? BitmapUtils.getAccentTintedDrawable(R.drawable.icon_radio_button_active)
                : ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty);

        qrView.setCheckIcon(checkMark);

        qrView.setAlpha(selected ? 1f : 0.35f);
    }

    /**
     * The unselected Google Pay mark is tinted grey and drawn on a white background.
     */
    private void updateGooglePayState() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        if (!paymentManager.isGooglePayEnabled()) {
            return;
        }

        if (googlePayView == null) {
            return;
        }

        boolean selected = isPaymentTypeSelected(PaymentType.GP, null);

        googlePayView.setActiveTitle(selected);

        Drawable checkMark = selected
                ? BitmapUtils.getAccentTintedDrawable(R.drawable.icon_radio_button_active)
                : ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty);

        googlePayView.setCheckIcon(checkMark);

        Drawable iconDrawable = selected
                ? ContextCompat.getDrawable(getContext(), R.drawable.ic_google_pay_mark_800_gray)
                : BitmapUtils.getTintedDrawableOnBackground(R.drawable.ic_google_pay_mark_800_gray,
                R.color.icon_disabled_color, Color.parseColor("#FFFFFF"));

        googlePayView.bindIcon(iconDrawable, true, false);
        googlePayView.setAlpha(selected ? 1f : 0.35f);
    }

    private void removeCardViews() {
        optionsLayout.removeView(updatingCardView);

        for (View card : cardViews) {
            optionsLayout.removeView(card);
        }

        cardViews.clear();
    }

    /**
     * In edit mode GP has no case and returns false. Outside edit mode SBER has no case and
     * returns false, which is why card rows query CARD. A null type or null shared options also
     * returns false.
     */
    private boolean isPaymentTypeSelected(PaymentType type, String id) {
        if (type != null) {
            PaymentOptions options = null;

            if (isOrderEditMode()) {
                switch (type) {
                    case CASH:
                        return paymentOptions.isCashSelected();

                    case CASHLESS:
                        return paymentOptions.isCashlessSelected() ||
                                paymentOptions.isAccountSelected();

                    case CARD:
                    case SBER:
                        return paymentOptions.isCardSelected(id);

                    case QR:
                        return paymentOptions.isQrSelected();
                }
            } else {
                PaymentManager paymentManager = PaymentManager.getInstance();
                options = paymentManager.getPaymentOptions();
                if (options != null) {
                    switch (type) {
                        case CASH:
                            return options.isCashSelected();

                        case CASHLESS:
                            return options.isCashlessSelected() ||
                                    options.isAccountSelected();

                        case CARD:
                            return options.isCardSelected(id);

                        case GP:
                            return options.isGpaySelected();

                        case QR:
                            return options.isQrSelected();
                    }
                }
            }
        }

        return false;
    }

    /**
     * Builds up to two lines: available funds, shown only when the client's balance is displayed,
     * and the minimum balance when the client uses one. With currency formatting on, both come
     * from formatPrice; otherwise the manager's strings are used. When only the minimum line
     * applies, the result starts with a line break. Returns an empty string with no client, and
     * callers test isEmpty.
     */
    private String getCashLessComment() {
        ClientInfo client = getSelectedClientInfo();
        if (client != null) {
            StringBuilder comment = new StringBuilder();
            PaymentManager paymentManager = PaymentManager.getInstance();

            String cashlessStr = paymentManager.getCashlessAvailable();
            if (!TextUtils.isEmpty(cashlessStr) && client.isAvailableBalanceShown()) {
                String commentStr;

                if (OrderManager.getInstance().isCurrencyFormatEnabled()) {
                    String cashlessPrice = paymentManager.formatPrice(paymentManager.getCashlessAvailableAmount());
                    commentStr = getContext().getString(R.string.activity_balance_cashless_available, cashlessPrice);
                } else {
                    commentStr = getContext().getString(R.string.activity_balance_cashless_available, cashlessStr);
                }

                comment.append(commentStr);
            }

            if (client.isUseMinBalance()) {
                String minLimitStr = String.format(paymentManager.getMinLimitFormat(), client.getMinBalance());
                if (!TextUtils.isEmpty(minLimitStr)) {
                    comment.append("\n");

                    if (OrderManager.getInstance().isCurrencyFormatEnabled()) {
                        String cashlessMinPrice = PaymentManager.getInstance()
                                .formatPrice(PaymentManager.getInstance().getCashlessMinAmount());
                        minLimitStr = getContext().getString(R.string.activity_balance_cashless_min_limit, cashlessMinPrice);
                    } else {
                        minLimitStr = getContext().getString(R.string.activity_balance_cashless_min_limit, minLimitStr);
                    }

                    comment.append(minLimitStr);
                }
            }

            return comment.toString();
        }

        return "";
    }

    /**
     * Only entity clients are handled, and other clients leave the row untouched. With currency
     * formatting on, the price string is shown directly; otherwise the formatted amount is placed
     * into the amount template. A hidden balance clears the amount.
     */
    private void updateCashlessAmount() {
        if (cashlessView != null) {
            ClientInfo client = getSelectedClientInfo();

            if (client != null && client.isEntity()) {
                if (client.isTaxophoneCanViewBalance()) {
                    if (OrderManager.getInstance().isCurrencyFormatEnabled()) {
                        String amount = PaymentManager.getInstance()
                                .formatPrice(client.getBalance());
                        cashlessView.setAmount(amount);
                    } else {
                        String amount = PaymentManager.getInstance()
                                .formatAmount(client.getBalance());

                        Resources resources = getResources();
                        String amountTemplate = resources.getString(R.string.funds_filling_screen_amount_title);
                        cashlessView.setAmount(String.format(amountTemplate, amount));
                    }
                } else {
                    cashlessView.setAmount(null);
                }
            }
        }
    }

    /**
     * Family counterpart of updateCashlessAmount, applied to individual clients.
     */
    private void updateFamilyAmount() {
        if (familyView != null) {
            final ClientInfo client = getSelectedClientInfo();

            if (client != null && client.isIndividual()) {
                if (client.isTaxophoneCanViewBalance()) {
                    if (OrderManager.getInstance().isCurrencyFormatEnabled()) {
                        String amount = PaymentManager.getInstance()
                                .formatPrice(client.getBalance());
                        familyView.setAmount(amount);
                    } else {
                        String amount = PaymentManager.getInstance()
                                .formatAmount(client.getBalance());

                        Resources resources = getResources();
                        String amountTemplate = resources.getString(R.string.funds_filling_screen_amount_title);
                        familyView.setAmount(String.format(amountTemplate, amount));
                    }
                } else {
                    familyView.setAmount(null);
                }
            }
        }
    }

    /**
     * Enabled and disabled states differ in icon tint, title emphasis and clickability. Turning
     * clickability off is what stops repeated taps while a request is running.
     */
    private void updateAddCardButton(boolean enabled) {
        if (addCardView != null) {
            addCardView.setTitle(R.string.select_payment_options_add_card);

            if (enabled) {
                addCardView.bindIcon(BitmapUtils.getDrawable(R.drawable.ic_add_card), false, false);
                addCardView.setActiveTitle(true);
                addCardView.setCheckIcon(BitmapUtils.getAccentTintedDrawable(R.drawable.ic_add_bank_card));
                addCardView.setClickable(true);
            } else {
                addCardView.bindIcon(BitmapUtils.getTintedDrawable(R.drawable.ic_add_card,
                        R.color.icon_disabled_color), false, false);
                addCardView.setActiveTitle(false);
                addCardView.setCheckIcon(BitmapUtils.getTintedDrawable(R.drawable.ic_add_bank_card,
                        R.color.footer_button_view_disabled_color));
                addCardView.setClickable(false);
            }
        }
    }

    private void updateFamilyAddButton(boolean enabled) {
        if (addFamilyView2 != null) {
            addFamilyView2.setTitle(R.string.add_family_acc_item_title);

            if (enabled) {
                addFamilyView2.bindIcon(BitmapUtils.getDrawable(R.drawable.ic_add_family_item),
                        false,
                        false);
                addFamilyView2.setActiveTitle(true);
                addFamilyView2.setCheckIcon(BitmapUtils.getAccentTintedDrawable(R.drawable.ic_add_bank_card));
                addFamilyView2.setClickable(true);
            } else {
                addFamilyView2.bindIcon(
                        BitmapUtils.getTintedDrawable(R.drawable.ic_add_family_item,
                                R.color.icon_disabled_color),
                        false,
                        false);
                addFamilyView2.setActiveTitle(false);
                addFamilyView2.setCheckIcon(BitmapUtils.getTintedDrawable(R.drawable.ic_add_bank_card,
                        R.color.footer_button_view_disabled_color));
                addFamilyView2.setClickable(false);
            }
        }
    }

    /**
     * Each call loads the drawable again and sets its alpha out of 255: 255 when enabled, 75 when
     * dimmed.
     */
    private void updateSberButton(boolean enabled) {
        if (sberPayView != null) {
            sberPayView.setTitle(R.string.add_sber_pay);
            Drawable sberDrawable = AppCompatResources.getDrawable(getContext(), R.drawable.ic_sberpay_logo_04);

            if (enabled) {
                if (sberDrawable != null) {
                    sberDrawable.setAlpha(255);
                }
                sberPayView.bindIcon(sberDrawable, true, true);
                sberPayView.setActiveTitle(true);
                sberPayView.setCheckIcon(BitmapUtils.getAccentTintedDrawable(R.drawable.ic_add_bank_card));
                sberPayView.setClickable(true);
            } else {
                if (sberDrawable != null) {
                    sberDrawable.setAlpha(75);
                }
                sberPayView.bindIcon(sberDrawable, true, true);
                sberPayView.setActiveTitle(false);
                sberPayView.setCheckIcon(BitmapUtils.getTintedDrawable(R.drawable.ic_sberpay_logo_04,
                        R.color.footer_button_view_disabled_color));
                sberPayView.setClickable(false);
            }
        }
    }

    /**
     * Runs only on the main screen. The promo selection is cleared, promos are loaded off the main
     * thread, and the list is rebuilt on the main thread. Errors are only logged.
     */
    private void subscribeToUpdates() {
        if (viewState != OrderScreenType.MAIN_SCREEN) {
            return;
        }

        PromoManager.getInstance().clearSelection();

        Disposable promoDisposable = loadCardsObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::refresh, DebugLogger.getInstance()::logException);

        compositeDisposable.add(promoDisposable);
    }

    /**
     * Completes once promos for the current client have loaded, discarding the loaded value, and
     * completes at once when there is no client.
     */
    private Completable loadCardsObservable() {
        ClientInfo currentClient = ClientInfoRepository.getInstance().getCurrentClient();

        return currentClient != null
                ? PromoManager.getInstance().loadPromos(currentClient.getClientId()).ignoreElement()
                : Completable.complete();
    }

    /**
     * Every emission of the delete-state stream enables both add buttons again, whatever its
     * value.
     */
    private void subscribeToCardChanges() {
        cardsDisposable = PaymentManager.getInstance().getDeleteState()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCardAddingStateChanged, throwable -> logError(throwable));
    }

    private static void logError(Throwable throwable) throws Exception {
        DebugLogger.getInstance().logException(throwable);
    }

    private void onCardAddingStateChanged(Boolean updating) throws Exception {
        updateAddCardButton(true);
        updateSberButton(true);
    }

    /**
     * Subscriptions are released only on detach, so none is started while the view is detached.
     * CompositeDisposable.remove also disposes the old subscription, which leaves a single
     * listener for results.
     */
    private void getAddingCardUpdates() {
        Observable<Boolean> addCardSubject = PaymentManager.getInstance().getFetchSubject();
        if (!isAttachedToWindow() || addCardSubject == null) {
            return;
        }

        if (addingCardDisposable != null) {
            compositeDisposable.remove(addingCardDisposable);
        }

        addingCardDisposable = addCardSubject.observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> onAddCardResult((boolean) result), this::onAddCardError);

        compositeDisposable.add(addingCardDisposable);
    }

    private void getDeletingCardUpdates() {
        Disposable deleteCardDisposable = PaymentManager.getInstance().getDeleteSubject()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCardsDeleted, this::onDeleteCardError);

        compositeDisposable.add(deleteCardDisposable);
    }

    /**
     * The initial payment type is read here, before the user can change anything, to serve as the
     * baseline for isOptionsChanged.
     */
    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.layout_payment_options_list_view, this, true);
        titleView = findViewById(R.id.payments_view_title);
        optionsLayout = findViewById(R.id.payment_options_list_layout);
        scroller = findViewById(R.id.scroller);
        PaymentManager paymentManager = PaymentManager.getInstance();
        initialOptionsId = paymentManager.getPaymentOptions().getPaymentType();
        Analytics.getInstance().logAppRated();
        initProgressDialog();
        setupScrollListener();
        setupScrollMode();
    }

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * The dialog is cancelable, and every dismissal cancels the pending card fetch. After a
     * successful load this also runs, but by then the fetch has already finished.
     */
    private void initProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setMessage(getResources().getString(R.string.payment_option_cards_load_msg));
            progressDialog.setCancelable(true);
            progressDialog.setOnDismissListener(this::onProgressDismissed);
        }
    }

    private void onProgressDismissed(DialogInterface dialog) {
        dismissProgressDialog();
        cancelCardsRequest();
    }

    /**
     * Rebuilding replaces the placeholder with the real card rows before the add buttons are
     * enabled again.
     */
    private void onAddCardError(Throwable throwable) {
        rebuildCardViews();
        showMessage(R.string.activity_add_card_error);
        DebugLogger.getInstance().logException(throwable);
        updateAddCardButton(true);
        updateSberButton(true);
    }

    private void cancelCardsRequest() {
        if (balanceDisposable != null && !balanceDisposable.isDisposed()) {
            balanceDisposable.dispose();
            balanceDisposable = null;
        }
    }

    /**
     * Runs only on the main screen, with card payments on, not in Google Pay mode, and with a
     * token. The progress dialog shows only when no order exists or the order allows it. After the
     * timeout the cards are fetched, then a second fetch runs whose result is ignored; success
     * dismisses the dialog and rebuilds the list.
     */
    private void loadCardsDelayed() {
        if (viewState != OrderScreenType.MAIN_SCREEN) {
            return;
        }

        PaymentManager paymentManager = PaymentManager.getInstance();

        if (paymentManager.isGooglePayMode()) {
            return;
        }

        if (!paymentManager.isCardPaymentEnabled()) {
            return;
        }

        if (!AuthManager.getInstance().hasAccessToken()) {
            return;
        }

        if (isCardBindingAllowed()) {
            showProgress();
        }

        balanceDisposable = Completable.timer(getTimeOut(), TimeUnit.MILLISECONDS)
                .andThen(paymentManager.fetchCardsAsync(false))
                .flatMapCompletable(cardsList -> fetchCardsSingle(paymentManager, cardsList))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::refreshAfterAddCard, this::onCardsLoadError);

        compositeDisposable.add(balanceDisposable);
    }

    private void showProgress() {
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * With no current order, binding counts as allowed.
     */
    private boolean isCardBindingAllowed() {
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();
        return currentOrder == null || currentOrder.isProgressAllowed();
    }

    private void refreshAfterAddCard() throws Exception {
        dismissProgressDialog();
        refresh();
    }

    /**
     * The first fetch's list is passed in but not read; completion depends only on
     * fetchCardList(true).
     */
    private static CompletableSource fetchCardsSingle(
            PaymentManager paymentManager, List previousCards) throws Exception {
        return paymentManager.fetchCardList(true).ignoreElements();
    }

    /**
     * 2000 ms inside FinishOrderActivity and 1000 ms elsewhere.
     */
    private long getTimeOut() {
        return (getContext() instanceof FinishOrderActivity) ? 2000 : 1000;
    }

    /**
     * The bank's app binds the card; the list reloads the cards when the user comes back.
     */
    private void openSberOnline(String authorizationPath) {
        EmailSender.openUrl(getContext(), authorizationPath, DebugLogger.getInstance());
        // Records that the bank app was opened.
        PaymentManager.getInstance().setSbolOpened(true);
    }

    /**
     * A gate card with an agreement required and no bank-app step shows the agreement dialog with
     * its authorization path. A gate card that needs the bank app opens it. Any other gate card
     * hands its path to the listener. A plain BankCard shows the agreement dialog without a link
     * only when an agreement is required, and anything else is ignored.
     */
    private void onCardGateResult(PaymentManager paymentManager, BankCardInfo cardInfo)
            throws Exception {
        String noSberLink = null;
        if (cardInfo instanceof CardForGate) {
            CardForGate cardForPreAuth = (CardForGate) cardInfo;
            if (paymentManager.isAgreementRequired() && !cardForPreAuth.needToOpenSBOL()) {
                noSberLink = cardForPreAuth.getAuthorizationPath();
            } else {
                if (cardForPreAuth.needToOpenSBOL()) {
                    openSberOnline(cardForPreAuth.getAuthorizationPath());
                    return;
                }
                if (listener != null) {
                    listener.onPaymentAuthorization(cardForPreAuth.getAuthorizationPath());
                }
                return;
            }
        } else if (!(cardInfo instanceof BankCard) || !paymentManager.isAgreementRequired()) {
            return;
        }
        showCardAgreement(noSberLink);
    }

    /**
     * Results go to onCardGateResult and failures to onCardGateError, both on the main thread.
     */
    private void requestAddCard() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        Disposable disposable = paymentManager.fetchSberPayCard(new CardForGate("", "",
                        "", ""))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(cardInfo -> onCardGateResult(paymentManager, cardInfo),
                        this::onCardGateError);

        compositeDisposable.add(disposable);
    }

    /**
     * On success the first card in the list is selected. The list is rebuilt in every case, so a
     * failed add still clears the placeholder.
     */
    private void onAddCardResult(boolean result) {
        if (result) {
            showMessage(R.string.activity_add_card_success);
            updateAddCardButton(true);
            updateSberButton(true);
            Analytics analytics = Analytics.getInstance();
            Bundle bundle = new Bundle();
            analytics.logCustomEvent("on_card_add", bundle);
            analytics.logOrderShared();
            setDefaultCard();
        }
        refresh();
    }

    /**
     * Writes to the edit copy in ORDER_EDIT and to the shared options elsewhere. A current client
     * must exist, even though getCards uses the selected client.
     */
    private void setDefaultCard() {
        List<BankCard> cards = getCards();
        if (cards != null && !cards.isEmpty()) {
            BankCard card = cards.get(0);
            ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
            if (card != null && client != null) {
                if (viewState == OrderScreenType.ORDER_EDIT) {
                    if (paymentOptions != null) {
                        paymentOptions.selectCard(card.getId());
                    }
                } else {
                    PaymentManager.getInstance().getPaymentOptions().selectCard(card.getId());
                }
                updateAfterPaymentChange();
            }
        }
    }

    /**
     * Without an agreement requirement the listener is called with a null payment id.
     */
    private void onCardGateError(Throwable e) throws Exception {
        if (PaymentManager.getInstance().isAgreementRequired()) {
            showCardAgreement(null);
        } else if (listener != null) {
            listener.onPaymentAuthorization(null);
        }
        DebugLogger.getInstance().logException(e);
    }

    /**
     * The dialog cannot be dismissed by tapping outside, so it closes only through its listener
     * callbacks. The context must be a FragmentActivity.
     */
    private void showCardAgreement(String noSberLink) {
        CardAgreementDialog agreementDialog = new CardAgreementDialog();
        agreementDialog.setAgreementId(noSberLink);
        agreementDialog.setCancelable(false);
        agreementDialog.setListener(getCardAgreementDialogListener());
        agreementDialog.showWithTransaction(((FragmentActivity) getContext())
                        .getSupportFragmentManager(),
                "CARD_AGREEMENT_DIALOG_TAG");
    }

    /**
     * Cancel enables the add buttons again. Accept passes the resulting payment id on for
     * authorization.
     */
    private CardAgreementDialog.AgreementListener getCardAgreementDialogListener() {
        return new CardAgreementDialog.AgreementListener() {
            @Override
            public void onCancel() {
                updateAddCardButton(true);
                updateSberButton(true);
            }

            @Override
            public void onError(int messageResId) {
                showMessage(messageResId);
            }

            @Override
            public void onAccept(String paymentId) {
                if (listener != null) {
                    listener.onPaymentAuthorization(paymentId);
                }
            }
        };
    }

    /**
     * Clients with an employee name get their account's cards only when they may use cards, and an
     * empty list otherwise. Other clients get the full list, and no client gives an empty list.
     */
    private List<BankCard> getCards() {
        ClientInfo client = getSelectedClientInfo();

        if (client != null) {
            if (client.isIndividualWithEmployeeName()) {
                if (client.canUseCards()) {
                    String clientId = client.getAccountId();
                    return PaymentManager.getInstance().getCardsForOrder(clientId);
                }
                return new ArrayList<>();
            }
            return PaymentManager.getInstance().getCardsList();
        }

        return new ArrayList<>();
    }

    /**
     * A saved promo token with no invite code on the client clears the promo cache and rebuilds
     * the list. For example, token "ABC" with an empty client code triggers this, and a client
     * code "XYZ" does not.
     */
    private void checkPendingPayment() {
        final ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();

        if (client != null) {
            String promoCode = PromoManager.getInstance().getSavedToken();
            String clientPromo = client.getInviteReferralCode();

            if ((clientPromo == null || clientPromo.isEmpty()) &&
                    (promoCode != null && !promoCode.isEmpty())) {
                PromoManager.getInstance().clearCache();
                refresh();
            }
        }
    }

    /**
     * Outside refresh, the new card rows are appended after whatever rows the layout already
     * holds, such as the add-card row.
     */
    private void rebuildCardViews() {
        if (cardsUpdating) {
            return;
        }

        cardsUpdating = true;
        cards = getCards();
        removeCardViews();

        for (BankCard card : cards) {
            addCardView(card);
        }

        updateCardViewStates();
        cardsUpdating = false;
    }

    private void disposeCardSubscription() {
        if (cardsDisposable != null) {
            cardsDisposable.dispose();
            cardsDisposable = null;
        }
    }

    public enum PaymentType {
        CASH,
        CASHLESS,
        CARD,
        QR,
        GP,
        SBER
    }

    /**
     * Callbacks to the hosting screen. The selection callbacks come from the finish screen and
     * from edit mode.
     */
    public interface Listener {
        void onBonusClicked();

        /**
         * The first value is canScrollDown, or true when nothing can scroll; the second is
         * canScrollUp.
         */
        void onScrollStateChanged(boolean enabled, boolean toTop);

        void onPaymentAuthorization(String paymentId);

        void onCodesClicked();

        void onAddFundsClicked();

        void onPaymentTypeSelected(PaymentType type);

        void onFamilyEditRequested();

        void onFamilyFundsRequested();

        void onPaymentOptionsChanged();

        void onPaymentReset();
    }
}
