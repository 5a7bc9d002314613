/*
 * Holds one process-wide payment state and routes card loading and deletion, per-order and
 * per-client selections, the split of a fare into bonus, cash, cashless and card sums, Google Pay
 * transactions, tips and payment-status polling through it. The mutable PaymentOptions in options
 * holds the current draft. Choices that outlive it are keyed by order id, service name or client
 * id in the static PaymentSelection store, and card lists are kept in PaymentTypeCache. Most
 * network calls are wrapped in lazy Rx sources (fromCallable, defer, interval) that run only once
 * subscribed. Card loading and card deletion instead start at once and report through
 * PublishSubjects, which callers must fetch after starting them. Most boolean queries just combine
 * PaymentSettings, ClientPaymentState and the current client from ClientInfoRepository.
 */
package app.order.payment;

import android.content.Context;
import android.text.TextUtils;

import androidx.core.util.Pair;

import order.OrderManager;
import app.order3.Order;
import app.orderstate.OrderStateChecks;
import app.payment.GatewayConfig;
import app.payment.GooglePayRequests;
import payment.CardApi;
import payment.AuthTextLoader;
import payment2.ClientPaymentState;
import app.payment2.PaymentRequestSender;
import payment2.PaymentSelection;
import payment2.PaymentSettings;
import payment2.PaymentTypeCache;
import app.promo.PromoManager;
import app.crew.CrewManager;
import app.events.VirtualServiceManager;
import app.rx.schedulers.DebugLogger;
import aggregator.PaymentApi;
import payment.aggregator.PaymentHelper;
import payment.aggregator.PaymentRequests;
import payment.aggregator.OrderPaymentSubmitter;
import auth.AuthManager;
import clientinfo.ClientInfoRepository;
import language.LanguageManager;

import com.google.android.gms.wallet.PaymentsClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.client_info_provider.models.PlainClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.payment_provider.models.BankCard;
import ru.zenrenix.taxophone.provider.payment_provider.models.BankCardInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardPayment;
import ru.zenrenix.taxophone.provider.payment_provider.models.CashlessTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.ClientInvoice;
import ru.zenrenix.taxophone.provider.payment_provider.models.EditablePaymentOptions;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayRequest;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentCancelRequest;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentDetails;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentRecord;
import ru.zenrenix.taxophone.provider.payment_provider.models.TipsTransaction;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.ObservableSource;
import io.reactivex.Single;

import io.reactivex.subjects.PublishSubject;

import org.reactivestreams.Publisher;

/**
 * Основной класс управления платежной системой.
 * Используется как синглтон.
 */
public class PaymentManager {

    /**
     * Инстанс
     */
    private static volatile PaymentManager instance = null;
    /**
     * Static, so it is shared through every reference to the class, and resetAll does not touch
     * it; isTestMode, isGooglePayMode, isSberRequired and canRequestPayment read it.
     */
    private static boolean testMode;
    /**
     * Подписчик на изменение состояния удаления карты
     */
    private PublishSubject<Boolean> deleteSubject;
    /**
     * Подписчик на изменение состояния загрузки карт
     */
    private PublishSubject<Boolean> fetchSubject;
    /**
     * Клиент
     */
    private GooglePayRequests client;
    /**
     * Платежный клиент Google
     */
    private PaymentsClient paymentsClient;
    /**
     * Set by setFlagQ and read by isFlagQ; resetPaymentFlags clears it, but resetAll leaves it as
     * it is.
     */
    private boolean flagQ;
    /**
     * When true, processCardList takes the card-sync branch in driver mode even for an empty card
     * list; it is set through setDriverFlag or setCardFlag and cleared by resetAll.
     */
    private boolean driverFlag;
    /**
     * flagM counts only in fetchCardTransaction, and there only while isPaymentCapable is true;
     * flagL and flagP are read back through isFlagL and isFlagP. resetAll clears all three,
     * resetPaymentFlags clears flagL and flagP.
     */
    private boolean flagL, flagM, flagP;
    /**
     * Written by setCardToken and set back to null by resetAll.
     */
    private String cardToken;
    /**
     * Only holds what setLastCardId stored, returned by getLastCardIdValue; resetAll sets it to
     * null.
     */
    private String lastCardId;
    /**
     * Последний город
     */
    private String lastCity;
    /**
     * Идет загрузка карт
     */
    private boolean loadingCards;
    /**
     * Опции системы
     */
    private PaymentOptions options;
    /**
     * Created once in the constructor and kept across resetAll; getOptionsCount returns its
     * precision digits.
     */
    private PaymentHelper priceHolder;
    /**
     * Handed out by getDeleteState; resetAll swaps in a new subject, so callers that kept the old
     * one must fetch it again to share the current one.
     */
    private PublishSubject<Boolean> optionsSubject;
    /**
     * Идет удаление карты
     */
    private boolean deletingCard;
    /**
     * Флаги экранов: меню и список способов оплаты перечитываются после изменения карт/опций
     */
    private boolean menuRefreshNeeded;
    /**
     * Raised together with menuRefreshNeeded and familyRefreshNeeded each time onCardsLoaded runs
     * and each time onCardDeleteResult succeeds; only the public setters lower these flags, so a
     * screen must clear its flag after reloading.
     */
    private boolean paymentMethodsUpdateNeeded;
    private boolean familyRefreshNeeded;
    /**
     * Raised by setOptionsFromCard after it copies editable options into options; only
     * setPaymentOptionsChanged lowers it.
     */
    private boolean paymentOptionsChanged;
    /**
     * Клиент ушел в приложение банка и еще не вернулся
     */
    private boolean returningFromBank;
    private boolean bonusesEnabled;
    /**
     * First of the three conditions in isPaymentLocked; resetPaymentFlags clears it, resetAll does
     * not.
     */
    private boolean orderClosed;
    /**
     * Starts true and gates hasFamilyPayment; clearFamilyPayment and resetFamilyPayment toggle it,
     * and resetAll leaves it unchanged.
     */
    private boolean familyPayment = true;
    /**
     * Together with lastOrderId, lets isPaymentLocked look for a card payment in progress;
     * setLastOrder keeps both in step, while setLastOrderId changes only the id and keeps any
     * stored order.
     */
    private Order lastOrder;
    private long lastOrderId;

    /**
     * Приватный конструктор синглтона
     */
    private PaymentManager() {
        // The gateway ids are read from PaymentSettings once here, and the config is set on client
        // before createPaymentsClient is called; resetAll repeats these steps in the same order to
        // pick up changed settings.
        this.priceHolder = new PaymentHelper();
        this.options = new PaymentOptions();
        this.optionsSubject = PublishSubject.create();
        this.client = new GooglePayRequests();
        this.client.setGatewayConfig(createAuthConfig());
        this.paymentsClient = client.createPaymentsClient();
    }

    public static PaymentManager getInstance() {
        // Double-checked locking: the volatile field lets the unlocked first check see a fully
        // built object, and the second check under the lock stops two threads that both saw null
        // from each creating an instance.
        if (instance == null) {
            synchronized (PaymentManager.class) {
                if (instance == null) {
                    instance = new PaymentManager();
                }
            }
        }
        return instance;
    }

    public void clearOrderWithBonus(long id) {
        PaymentSelection.clearOrderWithBonus(id);
    }

    public Single<GpayTransaction> getGpayTransactionFlow() {
        PaymentManager manager = getInstance();
        // Without chat support, the card transaction is built only when isCardAvailable is false,
        // isCashlessEnabled is true and isGpayActive is true. Expanding those methods, that means
        // the sber-pay setting is on, options.isCardSelectionValid is true and the sber-pay
        // confirmation is not required; every other case yields GpayTransaction.EMPTY_TRAN.
        return OrderManager.getInstance().isChatSupported() ? manager.createGpayTransaction() : (manager.isCardAvailable() || !manager.isCashlessEnabled() || !manager.isGpayActive()) ? Single.just(GpayTransaction.EMPTY_TRAN) : manager.createCardTransaction();
    }

    public boolean isValidId(long id) {
        // Ids of zero or below answer false without reading PaymentSelection.
        return id > 0 ? PaymentSelection.isOrderPayByGoogle(id) : false;
    }

    public void setBonusesAmount(double amount) {
        PaymentOptions paymentOptions = this.options;
        if (paymentOptions != null) {
            // options is never null here or elsewhere in this class, because each assignment to it
            // stores a new PaymentOptions; the null checks only guard against that changing.
            paymentOptions.applyBonusSum(amount);
        }
    }

    public void saveLastCard() {
        // The cleared entry is keyed by the current order id as a string plus the selected virtual
        // service name; with no current order nothing is written.
        Order orderCurrentOrder = OrderManager.getInstance().getCurrentOrder();
        if (orderCurrentOrder != null) {
            PaymentSelection.clearCashlessChanged(String.valueOf(orderCurrentOrder.getId()), VirtualServiceManager.getInstance().getSelectedServiceName());
        }
    }

    public String getCardIdFor(String orderId, String serviceName) {
        return PaymentSelection.getSelectedCardIdByKeys(orderId, serviceName);
    }

    public boolean isPaymentAvailable(EditablePaymentOptions editablePaymentOptions) {
        // True only when both option objects exist and options.isChangedFrom reports a difference;
        // a null argument counts as not available.
        return (editablePaymentOptions == null || this.options == null || !this.options.isChangedFrom(editablePaymentOptions)) ? false : true;
    }

    public void clearLastCard() {
        Order orderCurrentOrder = OrderManager.getInstance().getCurrentOrder();
        if (orderCurrentOrder != null) {
            // Marks the current order through PaymentSelection.setOrderWithBonus; hasCashlessCard
            // reads the mark, and clearOrderWithBonus or saveOrderIds removes it.
            PaymentSelection.setOrderWithBonus(orderCurrentOrder.getId());
        }
    }

    public void saveCardToken(long id, String serviceName) {
        PaymentSelection.clearCashlessChanged(String.valueOf(id), serviceName);
    }

    public boolean isCardAvailable() {
        // Needs the sber-pay confirmation to be required, while isCashlessEnabled needs it not to
        // be, so while isGpayActive holds the two methods never both return true.
        return isGpayActive() && PaymentSettings.isSberpayConfirmationRequired();
    }

    public String getPaymentGatewayKey() {
        return PaymentSettings.getPaymentCurrency();
    }

    public boolean canPayWithInfo(ClientInfo clientInfo) {
        // A null client always passes. For a real client the result is false only when
        // isDriverMode is true, the client has no cards, does not use the cashless account and
        // isSingleDriver is false; every other mix returns true through the first or the last
        // check.
        if (clientInfo == null) {
            return true;
        }
        if (!isDriverMode() && !clientInfo.isUseCashlessAccount() && !isSingleDriver()) {
            return true;
        }
        return hasCardsForClient(clientInfo) || clientInfo.isUseCashlessAccount() || isSingleDriver();
    }

    public void setDriverFlag(boolean driverFlag) {
        this.driverFlag = driverFlag;
    }

    public void saveLastCardId() {
        Order orderCurrentOrder = OrderManager.getInstance().getCurrentOrder();
        if (orderCurrentOrder != null) {
            PaymentSelection.clearNonAutoPaymentCash(String.valueOf(orderCurrentOrder.getId()), VirtualServiceManager.getInstance().getSelectedServiceName());
        }
    }

    public String getGatewayToken() {
        return PaymentSettings.getCurrencyFormat();
    }

    public boolean isApplicationMode() {
        // Exact, case-sensitive match of the register card type against "application".
        return PaymentSettings.getRegisterCardType().equals("application");
    }

    public void markPaymentStarted(Order order) {
        if (order != null) {
            // The in-progress mark set here is read by isCardSaved and isPaymentLocked;
            // saveOrderDefault, clearPaymentStatus, onPaymentFailed and a failed poll result in
            // handlePaymentResult clear it.
            PaymentSelection.setCardPaymentInProgress(order.getId());
        }
    }

    public void saveCardIdForClient(long id, String serviceName) {
        // Null or empty service names and ids of zero or below are ignored, so nothing is cleared
        // for them.
        if (serviceName == null || serviceName.isEmpty() || id <= 0) {
            return;
        }
        PaymentSelection.clearNonAutoPaymentCash(String.valueOf(id), serviceName);
    }

    public Completable getPaymentCost() {
        PaymentManager manager = getInstance();
        OrderManager orderProvider = OrderManager.getInstance();
        GpayTransaction gpayTransaction = manager.getPaymentOptions().getGpayTransaction();
        // The default-card call runs when options is in Google Pay mode with a current order,
        // hasCashlessOrder is false and a transaction is stored, or in the same card case as
        // getGpayTransactionFlow. fetchDefaultCard is built now, and its Boolean is dropped by
        // ignoreElement, so only an error reaches the caller.
        return ((manager.getPaymentOptions().isGpayPaymentType() && orderProvider.getCurrentOrder() != null && !manager.hasCashlessOrder() && gpayTransaction != null) || (!manager.isCardAvailable() && manager.isCashlessEnabled() && manager.isGpayActive())) ? manager.fetchDefaultCard().ignoreElement() : Completable.complete();
    }

    public boolean isWebformMode() {
        String registerCardType = PaymentSettings.getRegisterCardType();
        return registerCardType != null && registerCardType.equals("webform");
    }

    public void setOrderId(long id) {
        if (id > 0) {
            // Clears the pay-by-Google mark that setGooglePayUsed sets and isValidId reads; ids of
            // zero or below are skipped.
            PaymentSelection.clearOrderPayByGoogle(id);
        }
    }

    public PublishSubject<Boolean> getDeleteSubject() {
        return this.deleteSubject;
    }

    public boolean hasGpayCard() {
        // False whenever isGpayActive is off; otherwise true as soon as a non-null cached card
        // reports isSberPay, for example one matching card among five is enough.
        if (!isPaymentCapable()) {
            return false;
        }
        Iterator<BankCard> it = getCardsList().iterator();
        while (it.hasNext()) {
            BankCard next = it.next();
            if (next != null && next.isSberPay()) {
                return true;
            }
        }
        return false;
    }

    public void setPaymentAmountCapped(double amount) {
        if (this.options != null) {
            // The limit never exceeds the total: amount 500 with total 300 stores 300, while
            // amount 200 with total 300 stores 200.
            this.options.setPaymentLimit(Math.min(amount, this.options.getTotalSum()));
        }
    }

    public void setTariffId(long id) {
        if (id > 0) {
            // Clears the per-order card id that saveCardIdForOrder stores and getCardNumber reads;
            // resetOrderPayment calls this together with setOrderId.
            PaymentSelection.clearOrderPayCardId(id);
        }
    }

    public PaymentRecord getTipsRegistration() {
        PaymentOptions paymentOptions = this.options;
        if (paymentOptions != null) {
            return paymentOptions.getSettings();
        }
        return null;
    }

    public boolean isDefaultCardSelected() {
        // Finds the card saved for the current order and service and returns that card's
        // isSberPay; a missing order, service, saved id or card list, or a saved id absent from
        // the cache, all give false.
        Order orderCurrentOrder = OrderManager.getInstance().getCurrentOrder();
        String selectedServiceName = VirtualServiceManager.getInstance().getSelectedServiceName();
        if (orderCurrentOrder == null || selectedServiceName == null) {
            return false;
        }
        String cardIdFor = getCardIdFor(String.valueOf(orderCurrentOrder.getId()), selectedServiceName);
        if (cardIdFor == null || cardIdFor.isEmpty()) {
            return false;
        }
        List<BankCard> cardsList = getCardsList();
        if (cardsList == null || cardsList.isEmpty()) {
            return false;
        }
        for (BankCard bankCard : cardsList) {
            // Ids are matched ignoring case, and the first match decides the result.
            if (bankCard.getId().equalsIgnoreCase(cardIdFor)) {
                return bankCard.isSberPay();
            }
        }
        return false;
    }

    public void setOptions(PaymentRecord paymentRecord) {
        PaymentOptions paymentOptions = this.options;
        if (paymentOptions != null) {
            paymentOptions.setSettings(paymentRecord);
        }
    }

    public Single<CardPayment> fetchPaymentRequest(final String first, final String second) {
        // fetchPaymentByIds runs on subscription, and its CardPayment is handed to
        // PaymentApi.watchPaymentStatus, whose Single becomes the result; confirmCode is the same
        // call.
        return Single.fromCallable(() -> fetchPaymentByIds(first, second)).flatMap(PaymentApi::watchPaymentStatus);
    }

    public double getPaymentAmountWithCost(double amount) {
        PaymentOptions paymentOptions = this.options;
        // Amounts of zero or below come back as given, for example -5 stays -5, without consulting
        // options.
        return (paymentOptions == null || amount <= 0.0d) ? amount : paymentOptions.getRemainingSum(amount);
    }

    public boolean isBonusActiveMain() {
        Order orderCurrentOrder = OrderManager.getInstance().getCurrentOrder();
        if (orderCurrentOrder != null) {
            return PaymentSelection.isSelectedBonusesFor(String.valueOf(orderCurrentOrder.getId()));
        }
        return false;
    }

    public Single<String> fetchFirstCardToken() {
        // AuthTextLoader.fetchAuthText runs on each subscription, on whatever thread the
        // subscriber uses.
        return Single.fromCallable(AuthTextLoader::fetchAuthText);
    }

    public void setTestMode(boolean testMode) {
        // Writes the static flag, so the change is seen through every reference to the class and
        // outlives resetAll.
        PaymentManager.testMode = testMode;
    }

    public String formatAmount(double amount) {
        return PaymentHelper.formatDuration(amount);
    }

    public double getPaymentAmountPair(double amount, double extra) {
        PaymentOptions paymentOptions = this.options;
        return (paymentOptions == null || amount <= 0.0d) ? amount : paymentOptions.getRemainingAfterBonus(amount, extra);
    }

    public boolean isBonusOnFinishEnabled() {
        if (this.options == null) {
            return false;
        }
        // Needs both the settings permission to change the bonus sum at finish and
        // options.isBonusApplicable.
        return isPaymentEnabled() && this.options.isBonusApplicable();
    }

    public Flowable<List<BankCard>> fetchCardList(boolean refresh) {
        String paymentGateOwnerId;
        // Only family members who pay with the owner's bank card and carry a non-empty gate owner
        // id get a load, one per such client, keyed by that owner id.
        List<ClientInfo> clients = ClientInfoRepository.getInstance().getClients();
        if (clients != null && !clients.isEmpty()) {
            ArrayList clientCardLoads = new ArrayList();
            for (ClientInfo clientInfo : clients) {
                if (clientInfo != null && clientInfo.isIndividualWithEmployeeName() && clientInfo.isFamilyAccountUseBankCard() && (paymentGateOwnerId = clientInfo.getPaymentGateOwnerId()) != null && !paymentGateOwnerId.isEmpty()) {
                    clientCardLoads.add(loadCardsForClient(refresh, paymentGateOwnerId));
                }
            }
            if (!clientCardLoads.isEmpty()) {
                // Single.merge subscribes to all loads together and emits each client's list as it
                // completes, so the order of lists follows completion rather than the client
                // order, and one failed load ends the whole stream with that error.
                return Single.merge(clientCardLoads);
            }
        }
        // With no qualifying client the stream emits one empty list and completes, so subscribers
        // still get a value.
        return Flowable.just(new ArrayList());
    }

    public void capPaymentAmount() {
        PaymentOptions paymentOptions = this.options;
        if (paymentOptions != null) {
            // The limit is the smaller of the effective bonus sum and the total: a bonus of 200
            // against a total of 150 stores 150.
            paymentOptions.setPaymentLimit(Math.min(paymentOptions.getEffectiveBonusSum(), this.options.getTotalSum()));
        }
    }

    public Single<CashlessTransaction> payTipsWithGooglePay(PaymentOptions.GpayCardInfo gpayCardInfo, final String text, double amount) {
        // The PaymentDetails is built now, from the current order's active bid and id, or null and
        // 0 with no order; only the network call waits for subscription.
        final PaymentDetails paymentDetailsBuildGpayPaymentWithOrder = PaymentRequests.buildGpayPaymentWithOrder(gpayCardInfo, text, amount, OrderManager.getInstance().getCurrentOrder() != null ? OrderManager.getInstance().getCurrentOrder().getActiveBid() : null, OrderManager.getInstance().getCurrentOrder() != null ? OrderManager.getInstance().getCurrentOrder().getId() : 0L);
        return Single.fromCallable(() -> fetchCashlessNoReason(paymentDetailsBuildGpayPaymentWithOrder));
    }

    public String getCurrency() {
        return PaymentSettings.getFloatFormat();
    }

    public boolean isPayable() {
        // Dereferences options directly, which relies on it never being null in this class.
        return this.options.isClientUseBankCard() && !PaymentSettings.isCardConfirmationRequired();
    }

    public Single<List<BankCard>> fetchCardsAsync(final boolean refresh) {
        // fetchCards runs on subscription, and processCardList then adjusts the payment mode,
        // stores the list in PaymentTypeCache and may preselect a card before the list is emitted.
        return Single.fromCallable(() -> fetchCards(refresh)).map(cards -> processCardList(cards));
    }

    public void setCashSelected(boolean enabled) {
        Order orderCurrentOrder = OrderManager.getInstance().getCurrentOrder();
        if (orderCurrentOrder != null) {
            PaymentSelection.setNonAutoPaymentCash(String.valueOf(orderCurrentOrder.getId()), VirtualServiceManager.getInstance().getSelectedServiceName(), enabled);
        }
    }

    public String formatPriceText(double amount) {
        // Uses the currency format from settings and the system locale with one Double argument;
        // String.format throws if the configured format expects a different argument.
        return String.format(LanguageManager.getInstance().getSystemLocale(), getGatewayToken(), Double.valueOf(amount));
    }

    public void startCardsLoad() {
        // A new subject is created on every call, so subscribers to an earlier one never see this
        // load; callers must call getFetchSubject after starting and subscribe at once, because a
        // PublishSubject replays nothing.
        this.loadingCards = true;
        this.fetchSubject = PublishSubject.create();
        final int paymentTypesCount = PaymentTypeCache.getPaymentTypesCount();
        // The wait for cards runs on the io scheduler and onCardsLoaded on the main thread;
        // doOnError lowers loadingCards on failure, while onCardsLoaded lowers it on success and
        // before its own failure.
        Observable.fromCallable(() -> fetchWithTimeout(paymentTypesCount)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).map(pair -> onCardsLoaded(pair)).doOnError(error -> this.loadingCards = false).subscribe(this.fetchSubject);
    }

    public void setFlagL(boolean flagL) {
        this.flagL = flagL;
    }

    public int getOptionsCount() {
        // Delegates to the PaymentHelper created in the constructor.
        return this.priceHolder.getPrecisionDigits();
    }

    public void setGooglePayUsed(long id, boolean enabled) {
        if (id > 0) {
            // Ids of zero or below are ignored; isValidId reads the stored mark and setOrderId
            // clears it.
            PaymentSelection.setOrderPayByGoogle(id, enabled);
        }
    }

    public PaymentsClient getPaymentsClient() {
        return this.paymentsClient;
    }

    public boolean isGpayEnabledForClient() {
        // False when the repository has no available clients or no current client; otherwise the
        // client must disallow cash and isPaymentEnabledForClient must hold.
        if (!ClientInfoRepository.getInstance().hasAvailableClients()) {
            return false;
        }
        ClientInfo clientInfoCurrentClient = ClientInfoRepository.getInstance().getCurrentClient();
        if (clientInfoCurrentClient == null) {
            return false;
        }
        return clientInfoCurrentClient.isNoCashPayment() && isPaymentEnabledForClient();
    }

    public void setAddingSberPay(boolean flagM) {
        this.flagM = flagM;
    }

    public GooglePayRequests getClient() {
        return this.client;
    }

    public boolean isBonusOfferEnabled() {
        ClientInfo clientInfoCurrentClient = ClientInfoRepository.getInstance().getCurrentClient();
        // A family member whose account does not allow bonuses is refused outright; everyone else
        // needs the bonus-balance hint enabled, isOnlineAllowed true and options not already using
        // bonuses.
        if (clientInfoCurrentClient != null && clientInfoCurrentClient.isIndividualWithEmployeeName() && !clientInfoCurrentClient.isFamilyAccountUseBonus()) {
            return false;
        }
        return PaymentSettings.shouldShowBonusBalanceHint() && isOnlineAllowed() && !this.options.isUseBonus();
    }

    public void setBonusesSelected(boolean enabled) {
        if (OrderManager.getInstance().getCurrentOrder() != null) {
            PaymentSelection.setSelectedBonuses(enabled);
        }
    }

    public Single<GpayTransaction> createGpayTransaction() {
        // The request type is fixed now: the default cost request when there is no current order,
        // the options request otherwise; storeGpayTransaction then keeps the result only while
        // options is in Google Pay mode.
        final GpayRequest gpayRequestBuildGpayCostRequest = OrderManager.getInstance().getCurrentOrder() == null ? getGpayRequestDefault() : getGpayRequest();
        return Single.fromCallable(() -> fetchGpayTransaction(gpayRequestBuildGpayCostRequest)).map(transaction -> storeGpayTransaction(transaction));
    }

    public boolean isWebPayAvailable() {
        // When the bonus-balance hint is off, both operands read
        // ClientPaymentState.isPaymentRequired, so the result is just that value; with the hint on
        // it also needs areBonusesEnabled.
        return (PaymentSettings.shouldShowBonusBalanceHint() ? areBonusesEnabled() : isOnlineAllowed()) && ClientPaymentState.isPaymentRequired();
    }

    public Single<Boolean> fetchPaymentFromGate(final ClientInvoice clientInvoice) {
        return Single.fromCallable(() -> sendInvoice(clientInvoice));
    }

    public boolean isCashlessFlow() {
        ClientInfo clientInfoCurrentClient = ClientInfoRepository.getInstance().getCurrentClient();
        // Needs a current client who uses the cashless account and options set to cashless
        // payment.
        return clientInfoCurrentClient != null && this.options.isCashlessPayment() && clientInfoCurrentClient.isUseCashlessAccount();
    }

    public void saveSelectedCard(String cardId, int clientId) {
        // Null or empty card ids are ignored, so an existing selection for the client is kept.
        if (cardId == null || cardId.isEmpty()) {
            return;
        }
        PaymentSelection.setSelectedCardIdForClient(cardId, clientId);
    }

    public Single<CashlessTransaction> payTipsWithCardInfo(PaymentOptions.GpayCardInfo gpayCardInfo, final String text, double amount) {
        // The details are built with a null text and the text is passed to the tips call instead;
        // the payment system is then set to the lower-cased literal.
        final PaymentDetails paymentDetailsBuildGpayPaymentWithOrder = PaymentRequests.buildGpayPaymentWithOrder(gpayCardInfo, null, amount, OrderManager.getInstance().getCurrentOrder() != null ? OrderManager.getInstance().getCurrentOrder().getActiveBid() : null, OrderManager.getInstance().getCurrentOrder() != null ? OrderManager.getInstance().getCurrentOrder().getId() : 0L);
        paymentDetailsBuildGpayPaymentWithOrder.setPaymentSystem("SberPay".toLowerCase());
        return Single.fromCallable(() -> fetchCashlessWithText(paymentDetailsBuildGpayPaymentWithOrder, text));
    }

    public String getCardNumber(long id) {
        // Ids of zero or below return an empty string instead of reading PaymentSelection.
        return id > 0 ? PaymentSelection.getOrderPayCardId(id) : "";
    }

    public boolean isSmsPaymentEnabled() {
        return ClientPaymentState.isCashOnly();
    }

    public void saveCardForRide(String paymentType, int clientId) {
        PaymentSelection.setSelectedPaymentTypeFor(paymentType, clientId);
    }

    public Single<GpayTransaction> createCardTransaction() {
        // Mirrors createGpayTransaction with the sber-pay requests, and storeGpayTransactionAlt
        // keeps the result only while options.isCardSelectionValid holds.
        final GpayRequest gpayRequestBuildSberPayCostRequest = OrderManager.getInstance().getCurrentOrder() == null ? buildGpayRequestSber() : getGpayRequestAlt();
        return Single.fromCallable(() -> fetchGpayTransactionNoLog(gpayRequestBuildSberPayCostRequest)).map(transaction -> storeGpayTransactionAlt(transaction));
    }

    public Single<Order> holdCashless(final Order order, final String cardId, final double amount) {
        // The card payment is created on subscription; applyPaymentAmount copies its commission
        // into options and returns the order argument unchanged, so the Single's value is that
        // same order.
        return Single.fromCallable(() -> createCardPayment(cardId, amount)).map(cardPayment -> applyPaymentAmount(order, cardPayment));
    }

    public void setBonusesUsed(boolean useBonus) {
        if (this.options != null) {
            this.options.setUseBonus(useBonus);
        }
    }

    public Single<CardPayment> fetchPaymentWithFlag(final Order order, final boolean needException) {
        // Builds the order payment lookup through fetchPaymentFor on subscription and then waits
        // on PaymentApi.watchPaymentStatus; requestPaymentState is the same call.
        return Single.fromCallable(() -> fetchPaymentOption(order, needException)).flatMap(PaymentApi::watchPaymentStatus);
    }

    public void resetPaymentOptions() {
        if (this.options != null) {
            this.options.resetSelectedCard();
        }
    }

    public boolean isSmsEnabled() {
        return OrderStateChecks.canShowOrderDialog();
    }

    public Flowable<TipsTransaction> getTipsStatus(final String id) {
        // defer creates a fresh three-second poll for each subscriber, and each one keeps polling
        // until disposed or until a request fails.
        return Flowable.defer(() -> fetchTipsDelayed(id));
    }

    public Flowable<CardPayment> payByCard(final String id, final double amount) {
        // defer postpones PaymentApi.payByCardId to subscription time; each subscriber triggers
        // its own payment call.
        return Flowable.defer(() -> fetchSumAsync(id, amount));
    }

    public boolean isOrderStateRequested() {
        return OrderStateChecks.canRequestPayment();
    }

    public Single<TipsTransaction> payTips(final String id, final double amount) {
        return Single.fromCallable(() -> createTips(id, amount));
    }

    public Flowable<CardPayment> confirmOrderPayment(final Order order, final boolean flag) {
        // Polls fetchPaymentFor every three seconds without handlePaymentResult, so unlike
        // observePaymentState it leaves the cached payment id and the in-progress mark untouched.
        return Flowable.defer(() -> pollPayment(order, flag));
    }

    public Flowable<CardPayment> payByOwnerCard(final String id, final String cardId, final double amount) {
        return Flowable.defer(() -> fetchCardSumAsync(id, cardId, amount));
    }

    public boolean isCalcCompleted() {
        Order orderCurrentOrder = OrderManager.getInstance().getCurrentOrder();
        // Needs the order-state check to allow confirming and the current order's state to equal
        // "calc_completed" exactly.
        return OrderStateChecks.canConfirmOrder() && orderCurrentOrder != null && "calc_completed".equals(orderCurrentOrder.getState());
    }

    public void deleteCard(final BankCard bankCard) {
        // deletingCard stays true until onCardDeleteResult or the error handler lowers it; the
        // subject is replaced on each call, so getDeleteSubject must be read after starting the
        // delete.
        this.deletingCard = true;
        this.deleteSubject = PublishSubject.create();
        // The gate call runs on the io scheduler and the result handling on the main thread; a
        // false result becomes an IOException that reaches subscribers as onError.
        Observable.fromCallable(() -> deleteCardOnGate(bankCard)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).map(result -> onCardDeleteResult(bankCard, result)).doOnError(error -> this.deletingCard = false).subscribe(this.deleteSubject);
    }

    public PaymentOptions getPaymentOptions() {
        return this.options;
    }

    /** An error that came while the order's payment already succeeded: the order is paid. */
    public boolean isOrderAlreadyPaidError(Throwable error) {
        // Neither the type nor the message of the Throwable is examined: any non-null error counts
        // once options reports a successful payment.
        return error != null && options != null && options.isPaymentSucceeded();
    }

    public void resetTaxoOptions() {
        if (this.options != null) {
            this.options.resetCrewTypes();
        }
    }

    public boolean isAutoFillAllowed() {
        return OrderStateChecks.canAcceptOffer();
    }

    public void clearCache() {
        PaymentTypeCache.resetPaymentTypes();
    }

    public void resetOptionsDefault() {
        // No null check is needed because options is never null in this class.
        this.options.resetStoredSettings();
    }

    public boolean isCostFinal() {
        return OrderStateChecks.isPaymentDone();
    }

    public boolean isSberBankEnabled() {
        return PaymentSettings.isGpayEnabled();
    }

    public Single<Boolean> fetchDefaultCard() {
        PaymentOptions paymentOptions = getInstance().getPaymentOptions();
        // Without a stored Google Pay transaction this answers TRUE at once and sends nothing.
        if (paymentOptions == null || paymentOptions.getGpayTransaction() == null) {
            return Single.just(Boolean.TRUE);
        }
        final PaymentCancelRequest paymentCancelRequest = createPaymentRequest();
        // The cancel request is built now, the call runs on subscription, and a true answer makes
        // onDefaultCardResult clear the stored transaction for the current order.
        return Single.fromCallable(() -> cancelPayment(paymentCancelRequest)).map(result -> onDefaultCardResult(result));
    }

    public String getSelectedPaymentTypeFor(int clientId) {
        return PaymentSelection.getSelectedPaymentTypeFor(clientId);
    }

    public void clearAllCaches() {
        PaymentTypeCache.resetPaymentTypes();
        PaymentTypeCache.clearPaymentTypesByKey();
    }

    public boolean isSingleDriver() {
        // The negation of the hidden-cash setting; isCashEnabled returns this value and
        // isOnlyCashlessAllowed its opposite.
        return !PaymentSettings.isCashIndividualHidden();
    }

    public boolean isCashlessAllowed() {
        return PaymentSettings.isQrPaymentEnabled();
    }

    public void resetAll() {
        // The fresh options drops any draft, and callers that kept the old object from
        // getPaymentOptions keep editing the discarded one.
        this.options = new PaymentOptions();
        this.lastCardId = null;
        this.cardToken = null;
        this.lastCity = null;
        this.loadingCards = false;
        // Both subjects become null, so getFetchSubject, restartOrder and getDeleteSubject return
        // null until the next load or delete starts.
        this.fetchSubject = null;
        this.deletingCard = false;
        this.deleteSubject = null;
        this.client = new GooglePayRequests();
        // The gateway config is rebuilt from current settings before the new Google Pay client is
        // created, in the same order as the constructor.
        this.client.setGatewayConfig(createAuthConfig());
        this.paymentsClient = client.createPaymentsClient();
        this.driverFlag = false;
        this.optionsSubject = PublishSubject.create();
        this.flagL = false;
        this.flagM = false;
        this.flagP = false;
    }

    public String getCardForClient(int clientId) {
        if (clientId > 0) {
            // Client ids of zero or below return null without reading PaymentSelection.
            return PaymentSelection.getSelectedCardIdFromKey(String.valueOf(clientId));
        }
        return null;
    }

    public void clearPaymentResult(long id) {
        PaymentSelection.clearCachedPaymentId(id);
    }

    public Single<BankCardInfo> fetchSberPayCard(final CardForGate cardForGate) {
        // The deep-link string is read from resources at call time; the bind runs on subscription,
        // and a null result turns into an IOException through checkTransaction.
        final String sberDeeplink = TaxophoneApplication.getApplication().getString(R.string.sber_deeplink);
        return Single.fromCallable(() -> fetchCardTransaction(cardForGate, sberDeeplink)).map(cardInfo -> checkTransaction(cardInfo));
    }

    public boolean isGpayActive() {
        return PaymentSettings.isSberpayEnabled();
    }

    public void resetPaymentOptionsSimple() {
        this.options = new PaymentOptions();
    }

    public void saveOrderDefault(Order order) {
        if (order != null) {
            PaymentSelection.clearCardPaymentInProgress(order.getId());
        }
    }

    /**
     * Сбрасывает сохраненный тип оплаты у всех клиентов
     */
    public void updateClientsCards() {
        // Also called after a successful card deletion by onCardDeleteResult and through
        // resetPaymentType; each client's type is cleared both in PaymentSelection and in options.
        if (ClientInfoRepository.getInstance().hasAvailableClients()) {
            List<ClientInfo> clients = ClientInfoRepository.getInstance().getClients();
            if (clients != null) {
                if (!clients.isEmpty()) {
                    for (ClientInfo clientInfo : clients) {
                        int clientId = clientInfo.getClientId();
                        PaymentSelection.clearSelectedPaymentTypeFor(clientId);
                        options.clearPaymentTypeFor(clientId);
                    }
                }
            }
        }
    }

    public void refreshPaymentInfo() {
        boolean autoPay;
        ClientInfo clientInfoCurrentClient = ClientInfoRepository.getInstance().getCurrentClient();
        // Nothing happens without a current client, and also when options.isUseBonus is false,
        // since the flag is only written inside the bonus branch.
        if (this.options == null || clientInfoCurrentClient == null) {
            return;
        }
        double totalSum = this.options.getTotalSum();
        boolean useBonus = this.options.isUseBonus();
        double effectiveBonusSum = this.options.getEffectiveBonusSum();
        double availableBonusSum = clientInfoCurrentClient.getAvailableBonusSum();
        if (useBonus) {
            // Exact equality decides: a total of 350 with an effective bonus sum of 350 sets the
            // flag true, while 350 against an effective 200 and an available 500 sets it false.
            if (totalSum != effectiveBonusSum && totalSum != availableBonusSum) {
                autoPay = false;
                setAutoPayFlag(autoPay);
            } else {
                autoPay = true;
                setAutoPayFlag(autoPay);
            }
        }
    }

    public Single<PaymentRecord> fetchPaymentOptionsAsync(final String clientId) {
        // Registration runs only when the configured payment system matches the one literal
        // checked in isTipsRegistrationRequired; otherwise an empty record is returned and options
        // is left alone.
        if (isTipsRegistrationRequired()) {
            return Single.fromCallable(() -> fetchPaymentOptions(clientId)).map(record -> setPaymentOptionsAndSave(record));
        }
        return Single.just(PaymentRecord.createEmpty());
    }

    public Double getPaymentAmount() {
        // Returns the total boxed, and getTotalWithTips and getBasePrice unbox it again.
        return this.options.getTotalSum();
    }

    public void saveClientCards() {
        // Clears both the saved card id and the saved payment type of the current client; with no
        // current client nothing changes.
        ClientInfo clientInfoCurrentClient = ClientInfoRepository.getInstance().getCurrentClient();
        if (clientInfoCurrentClient != null) {
            saveClientCardId(clientInfoCurrentClient.getClientId());
            saveCardFlag(clientInfoCurrentClient.getClientId());
        }
    }

    public Single<Boolean> verifyCardAsync(final String cardId, final boolean available) {
        // An empty or null card id fails fast with IllegalArgumentException, so no request is
        // sent.
        if (TextUtils.isEmpty(cardId)) {
            return Single.error(new IllegalArgumentException("empty card id error"));
        }
        // On a true answer applyCardState updates familyAvailable on the cards with this id in the
        // list from getCardsList.
        return Single.fromCallable(() -> verifyCard(cardId, available)).map(result -> applyCardState(cardId, available, result));
    }

    public Flowable<CashlessTransaction> fetchCashlessFromGate(final String id) {
        return Flowable.defer(() -> fetchCashlessDelayed(id));
    }

    public void clearOptions() {
        if (this.options != null) {
            this.options.resetModes();
        }
    }

    public double getTotalWithTips() {
        // Adds the card commission that applyPaymentAmount stored: a total of 500 with a
        // commission of 15 gives 515.
        return getPaymentAmount().doubleValue() + this.options.getCardCommission();
    }

    public void saveClientCardId(int clientId) {
        if (clientId > 0) {
            PaymentSelection.clearSelectedCardId(String.valueOf(clientId));
        }
    }

    public void setOptionsFromCard(EditablePaymentOptions editablePaymentOptions) {
        // Null input or a null options leaves everything as it was, and paymentOptionsChanged is
        // raised only after the copy.
        if (editablePaymentOptions == null || this.options == null) {
            return;
        }
        this.options.copyFrom(editablePaymentOptions);
        this.paymentOptionsChanged = true;
    }

    public Single<CashlessTransaction> fetchCashlessHelper(PaymentOptions.GpayCardInfo gpayCardInfo, final String text, double amount) {
        // Unlike the tips methods this builds the details without order id or bid.
        final PaymentDetails paymentDetailsBuildGpayPayment = PaymentRequests.buildGpayPayment(gpayCardInfo, text, amount);
        return Single.fromCallable(() -> fetchCashlessFromRequest(paymentDetailsBuildGpayPayment));
    }

    public Single<BankCard> fetchCardAsync(final CardForGate cardForGate, final String text) {
        // The card is authorized on subscription, and onCardFetched adds it to PaymentTypeCache or
        // fails with IOException on null.
        return Single.fromCallable(() -> fetchCardOnGate(cardForGate, text)).map(bankCard -> onCardFetched(bankCard));
    }

    public Single<Boolean> checkCardOrCashless() {
        PaymentManager manager = getInstance();
        // Same case split as getGpayTransactionFlow: chat support or the card-transaction case
        // sends the request, every other case answers TRUE without a call.
        return OrderManager.getInstance().isChatSupported() ? getInstance().requestPayments() : (manager.isCardAvailable() || !manager.isCashlessEnabled() || !manager.isGpayActive()) ? Single.just(Boolean.TRUE) : getInstance().requestPayments();
    }

    public void saveCardFlag(int clientId) {
        if (clientId > 0) {
            PaymentSelection.clearSelectedPaymentTypeFor(clientId);
        }
    }

    public Single<Boolean> requestPayments() {
        // The request object is built now, from the state at call time; only the send waits for
        // subscription.
        final PaymentCancelRequest paymentCancelRequest = buildGpayRequest();
        return Single.fromCallable(() -> cancelOrderPayment(paymentCancelRequest));
    }

    public boolean isPaymentEnabled() {
        return PaymentSettings.canChangeBonusSumAtFinish();
    }

    public PublishSubject<Boolean> getDeleteState() {
        // Returns optionsSubject, not deleteSubject; the delete result is published through
        // getDeleteSubject.
        return this.optionsSubject;
    }

    public PublishSubject<Boolean> getFetchSubject() {
        return this.fetchSubject;
    }

    public boolean isBonusPaymentAllowed() {
        return PaymentSettings.canChangePaymentType() && isPrepaidAllowed();
    }

    public String getPaymentType() {
        return PaymentSettings.getPaymentAgreementName();
    }

    public String getCardDisplayName(Context context) {
        return PaymentHelper.getUserAgent(context);
    }

    public boolean isTipsRegistrationRequired() {
        // Exact match of the configured payment system against one fixed name; other values,
        // including null, give false.
        return "bisys".equals(PaymentSettings.getPaymentSystem());
    }

    public boolean isCardFlow() {
        return PaymentSettings.canChangePersonalAccount();
    }

    public String getLastCardIdValue() {
        return this.lastCardId;
    }

    public boolean isGooglePayFlow() {
        // Needs Google Pay mode in options and the Google Pay confirmation setting off.
        return this.options.isGpayPaymentType() && !hasCashlessOrder();
    }

    public void resetCardState() {
        // Order: clear the current client's saved cash choice, switch to cashless if options
        // requires it, clear the stored options, then switch to cashless again for clients whose
        // default is cashless.
        cleanupPaymentState();
        resetIfNeeded();
        resetOptions();
        updateOptionsIfNeeded();
    }

    public boolean isCashlessOnly() {
        return PaymentSettings.isPaymentAgreementRequired();
    }

    public boolean hasCardOptions() {
        if (this.options != null) {
            return this.options.isPaymentChoiceAvailable();
        }
        return false;
    }

    public double getPaymentDistance() {
        ClientInfo defaultClientOptions = getClientOrDefault();
        // Returns -1 when the client does not use auction orders, and otherwise the limit stored
        // for the current crew type id, which is 0 when no crew type is chosen.
        return (this.options == null || !defaultClientOptions.isUseAuctionOrders()) ? -1.0d : this.options.getCrewTypeLimit(getCrewTypeId());
    }

    private ClientInfo getClientOrDefault() {
        // Falls back to a new PlainClientInfo, so callers always get a client object to query.
        ClientInfo clientInfoCurrentClient = ClientInfoRepository.getInstance().getCurrentClient();
        if (clientInfoCurrentClient == null) {
            clientInfoCurrentClient = new PlainClientInfo();
        }
        return clientInfoCurrentClient;
    }

    public boolean hasCashlessOrder() {
        return PaymentSettings.isGpayConfirmationRequired();
    }

    public void resetPayment() {
        resetOptions();
    }

    public boolean isRideSmsPaid() {
        return getPaymentOptions().isCardPayment() && !PaymentSettings.isCardConfirmationRequired();
    }

    public boolean isSberRequired() {
        // All three of access token, enabled bank setting and test mode are needed; then a missing
        // client or an individual client qualifies.
        boolean hasAccessToken = AuthManager.getInstance().hasAccessToken();
        ClientInfo clientInfoCurrentClient = ClientInfoRepository.getInstance().getCurrentClient();
        PaymentManager manager = getInstance();
        if (hasAccessToken && manager.isSberBankEnabled() && manager.isTestMode()) {
            return clientInfoCurrentClient == null || clientInfoCurrentClient.getClientType() == ClientInfo.ClientType.INDIVIDUAL;
        }
        return false;
    }

    public double getAmountForCrew(CrewType crewType) {
        if (this.options == null || !getClientOrDefault().isUseAuctionOrders()) {
            return -1.0d;
        }
        // A null crew type reads the limit stored under id 0.
        return this.options.getCrewTypeLimit(crewType != null ? crewType.getTypeId().intValue() : 0);
    }

    public boolean isSecureCardEnabled() {
        if (this.options == null || !getClientOrDefault().isUseAuctionOrders()) {
            return false;
        }
        return this.options.isCrewTypeEnabled(getCrewTypeId());
    }

    public void resetSubscriptions() {
        PaymentLimiter.applyPaymentLimits();
    }

    public boolean isDriverMode() {
        return PaymentSettings.hasPaymentSystem();
    }

    /**
     * Google Pay ответил, что готов к оплате
     */
    public boolean isGooglePayMode() {
        return isTestMode();
    }

    public String getLastCity() {
        return this.lastCity;
    }

    public boolean hasPrivilegeCost(CrewType crewType) {
        if (this.options == null || !getClientOrDefault().isUseAuctionOrders()) {
            return false;
        }
        return this.options.isCrewTypeEnabled(crewType != null ? crewType.getTypeId().intValue() : 0);
    }

    public boolean isCardOnly() {
        return this.options.isClientUseBankCard() && PaymentSettings.isCardConfirmationRequired();
    }

    public boolean isOnlineAllowed() {
        return ClientPaymentState.isPaymentRequired();
    }

    public int getFractionDigits() {
        return PaymentHelper.parsePrecision(PaymentSettings.getFloatFormat());
    }

    public boolean isFlagQ() {
        return this.flagQ;
    }

    public void setCashConfirmed(boolean changed) {
        Order orderCurrentOrder = OrderManager.getInstance().getCurrentOrder();
        if (orderCurrentOrder != null) {
            PaymentSelection.setCashlessChanged(changed, String.valueOf(orderCurrentOrder.getId()), VirtualServiceManager.getInstance().getSelectedServiceName());
        }
    }

    public boolean isCardRequired() {
        // Every condition must hold: bank card mode, no card confirmation required, neither QR nor
        // sber-pay system, and no sber-pay card chosen for the current order.
        return this.options.isClientUseBankCard() && !PaymentSettings.isCardConfirmationRequired() && !this.options.isQrPaySystem() && !this.options.isSberPayPaySystem() && !isDefaultCardSelected();
    }

    public boolean isPaymentEnabledForClient() {
        int savedClientId = ClientInfoRepository.getInstance().getSavedClientId();
        // -1 means no saved client, and then the general cash check decides instead of the
        // per-client one.
        if (savedClientId != -1) {
            return ClientPaymentState.isCashPaymentAllowedForClient(savedClientId);
        }
        return ClientPaymentState.isCashPaymentAllowed();
    }

    public boolean isLastCardDefault() {
        Order orderCurrentOrder = OrderManager.getInstance().getCurrentOrder();
        if (orderCurrentOrder != null) {
            // Reads the mark that setAutoPayFlag writes for the current order; no current order
            // gives false.
            return PaymentSelection.isBonusOptionMax(orderCurrentOrder.getId());
        }
        return false;
    }

    public boolean isFlagP() {
        return this.flagP;
    }

    public void saveTariffType(String value) {
        PaymentSelection.setDeviceInfo(value);
    }

    public boolean isGpayOnly() {
        return this.options.isGpayPaymentType() && !PaymentSettings.isGpayConfirmationRequired();
    }

    public boolean isPrepaidAllowed() {
        return !PaymentSettings.isPaymentMethodHidden();
    }

    public double getOrderAmount() {
        PaymentOptions paymentOptions = this.options;
        if (paymentOptions != null) {
            return paymentOptions.getEffectiveBonusSum();
        }
        return 0.0d;
    }

    public boolean hasSavedCard() {
        Order orderCurrentOrder = OrderManager.getInstance().getCurrentOrder();
        if (orderCurrentOrder != null) {
            // Reads the mark saveCardForOrder sets; clearBonusOrderFinished and saveOrderIds
            // remove it.
            return PaymentSelection.isBonusOrderFinished(orderCurrentOrder.getId());
        }
        return false;
    }

    public boolean isCashlessEnabled() {
        // All three must hold: sber-pay active, a valid card selection in options and no sber-pay
        // confirmation required.
        return isGpayActive() && this.options.isCardSelectionValid() && !PaymentSettings.isSberpayConfirmationRequired();
    }

    public boolean isCorporateCashlessVisible() {
        return isGpayAvailableFor(ClientInfoRepository.getInstance().getCurrentClient());
    }

    public double getCashlessAvailableAmount() {
        return ClientPaymentState.getBalance();
    }

    public boolean isTipsSet() {
        if (this.options != null) {
            return this.options.hasBonusForClient();
        }
        return false;
    }

    public void saveCardIdForOrder(long id, String cardId) {
        // Ids of zero or below and null or empty card ids are ignored, keeping any earlier entry.
        if (id <= 0 || cardId == null || cardId.isEmpty()) {
            return;
        }
        PaymentSelection.setOrderPayCardId(id, cardId);
    }

    public boolean isGpayOnlyNoSms() {
        return this.options.isSberPayPaySystem() && !PaymentSettings.isSberpayConfirmationRequired();
    }

    public boolean isGpayAvailableFor(ClientInfo clientInfo) {
        PaymentManager manager = getInstance();
        // Needs an access token and a client. Individuals need QR payment enabled, must not be a
        // family member and must allow cashless payment; entities need the same QR and cashless
        // conditions; any other client type gets false.
        if (!AuthManager.getInstance().hasAccessToken() || clientInfo == null) {
            return false;
        }
        if (clientInfo.isIndividual()) {
            return (!manager.isCashlessAllowed() || clientInfo.isIndividualWithEmployeeName() || clientInfo.isNoCashPayment()) ? false : true;
        }
        return clientInfo.isEntity() && manager.isCashlessAllowed() && !clientInfo.isNoCashPayment();
    }

    public String getClientName(long id) {
        return PaymentSelection.getCachedPaymentId(id);
    }

    public boolean hasCashlessCard() {
        Order orderCurrentOrder = OrderManager.getInstance().getCurrentOrder();
        if (orderCurrentOrder != null) {
            return PaymentSelection.isOrderWithBonus(orderCurrentOrder.getId());
        }
        return false;
    }

    public boolean isPaymentCapable() {
        return isGpayActive();
    }

    public String getPaymentFlag() {
        return PaymentSettings.getCommissionLabel();
    }

    public boolean hasCardsForClient(ClientInfo clientInfo) {
        // Family members are checked against the cards cached under their gate owner id, and
        // everyone else against the whole card cache.
        if (clientInfo == null) {
            return false;
        }
        if (clientInfo.isIndividualWithEmployeeName()) {
            List<BankCard> cardsForOrder = getCardsForOrder(clientInfo.getPaymentGateOwnerId());
            if (cardsForOrder == null || cardsForOrder.isEmpty()) {
                return false;
            }
        } else {
            List<BankCard> cardsList = getCardsList();
            if (cardsList == null || cardsList.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public Single<CashlessTransaction> fetchCashlessByTariff(final String id, final double amount) {
        return Single.fromCallable(() -> fetchCashlessSum(id, amount));
    }

    public Observable<CardPayment> checkPayment(final String id) {
        // The status call runs on subscription, and its value is delivered three seconds later;
        // delay does not hold back error notifications.
        return Observable.defer(() -> fetchPaymentResult(id)).delay(3000L, TimeUnit.MILLISECONDS);
    }

    public int getCardLimit() {
        return PaymentSettings.getCardLimit();
    }

    public Completable distributePayment(final double bonusSum, final double cashSum, final double cashlessSum, final double cardSum, final boolean refresh) {
        // Sends with the last submit argument true; doOnComplete stores the sums in options only
        // after the send succeeds, then the promo reload runs. buildCostCall is evaluated here, so
        // the current client at call time decides whether promos are reloaded.
        return Completable.fromAction(() -> submitAppliedSums(bonusSum, cashSum, cashlessSum, cardSum, refresh))
                .doOnComplete(() -> setPaymentOptions(cashSum, cashlessSum, cardSum, bonusSum))
                .andThen(buildCostCall(refresh));
    }

    public Single<CardPayment> createPayment(final Order order, final boolean needException) {
        return Single.fromCallable(() -> fetchPaymentForOrder(order, needException));
    }

    public boolean isDriverFlagEnabled() {
        return this.driverFlag;
    }

    public Completable sendCostOptions(final boolean refresh, boolean flag) {
        final double effectiveBonusSum;
        final double cashSum;
        final double cashlessSum;
        final double cardSum;
        // The sums are computed at call time, not on subscription. Once a mode is set or the bonus
        // was touched, the part not covered by bonuses goes to a single method; otherwise the
        // stored sums are sent as they are.
        if (this.options.isAnyMode() || this.options.isBonusTouched()) {
            final double effectiveBonusSum2 = this.options.getEffectiveBonusSum();
            if (this.options.isCardMode() && this.options.isClientUseBankCard()) {
                effectiveBonusSum = effectiveBonusSum2;
                // For example a total of 1000 with an effective bonus sum of 200 in card mode
                // sends card 800, cash 0 and cashless 0.
                cardSum = this.options.getTotalSum() - effectiveBonusSum2;
                cashSum = 0.0d;
                cashlessSum = 0.0d;
            } else if (!this.options.isCashlessMode()) {
                // Outside card and cashless modes, other mode sends the remainder as cash; any
                // remaining mode keeps the stored cash, cashless and card sums.
                if (this.options.isOtherMode()) {
                    effectiveBonusSum = effectiveBonusSum2;
                    cashSum = this.options.getTotalSum() - effectiveBonusSum2;
                    cashlessSum = 0.0d;
                    cardSum = 0.0d;
                } else {
                    effectiveBonusSum = effectiveBonusSum2;
                    cashSum = this.options.getCashSum();
                    cashlessSum = this.options.getCashlessSum();
                    cardSum = this.options.getCardSum();
                }
            } else {
                cardSum = 0.0d;
                effectiveBonusSum = effectiveBonusSum2;
                cashSum = 0.0d;
                // Cashless mode sends the remainder as cashless: a total of 1000 with 200 in
                // bonuses sends cashless 800.
                cashlessSum = this.options.getTotalSum() - effectiveBonusSum2;
            }
        } else {
            effectiveBonusSum = this.options.getEffectiveBonusSum();
            cashSum = this.options.getCashSum();
            cashlessSum = this.options.getCashlessSum();
            cardSum = this.options.getCardSum();
        }
        // Unlike distributePayment, the computed split is only sent and not written back to
        // options.
        return Completable.fromAction(() -> submitSums(effectiveBonusSum, cashSum, cashlessSum, cardSum, refresh, flag)).andThen(buildCostCall(refresh));
    }

    public Flowable<CardPayment> observePaymentState(final Order order, final boolean flag) {
        // Polls every three seconds from subscription on; handlePaymentResult records each answer,
        // and the stream never completes on its own, so the subscriber must dispose it.
        return Flowable.defer(() -> fetchPaymentDelayed(order, flag));
    }

    public List<BankCard> getCardsList() {
        // Never returns null; a missing cache gives a new empty list, and changes to that list are
        // not stored anywhere.
        List<BankCard> paymentTypes = PaymentTypeCache.getPaymentTypes();
        return paymentTypes == null ? new ArrayList<>() : paymentTypes;
    }

    public boolean isCardSaved(Order order) {
        if (order != null) {
            return PaymentSelection.isCardPaymentInProgress(order.getId());
        }
        return false;
    }

    public void setLastCardId(String lastCardId) {
        this.lastCardId = lastCardId;
    }

    public List<BankCard> getCardsForOrder(String ownerId) {
        // A null or empty owner id gives a new empty list without reading the cache.
        if (ownerId == null || ownerId.isEmpty()) {
            return new ArrayList<>();
        }
        return PaymentTypeCache.getPaymentTypesForKey(ownerId);
    }

    public boolean isCardLimitError(Throwable error) {
        // Only an error whose message equals "158", ignoring case, counts; a null error or message
        // gives false.
        return (error == null || error.getMessage() == null || !error.getMessage().equalsIgnoreCase("158")) ? false : true;
    }

    public void setDriverCardFlag(boolean enabled) {
        // Writes only for clients that use auction orders, under the current crew type id, or 0
        // when no crew type is chosen.
        if (this.options == null || !getClientOrDefault().isUseAuctionOrders()) {
            return;
        }
        this.options.setCrewTypeEnabled(enabled, getCrewTypeId());
    }

    public void clearDeviceInfo(String value) {
        PaymentSelection.clearDeviceInfo(value);
    }

    public int getCardCount() {
        return PaymentTypeCache.getPaymentTypesCount();
    }

    public boolean isCardSelected() {
        Order orderCurrentOrder = OrderManager.getInstance().getCurrentOrder();
        if (orderCurrentOrder != null) {
            return PaymentSelection.isCashlessChanged(String.valueOf(orderCurrentOrder.getId()), VirtualServiceManager.getInstance().getSelectedServiceName());
        }
        return false;
    }

    public void setTariffAmount(double amount) {
        if (this.options == null || !getClientOrDefault().isUseAuctionOrders()) {
            return;
        }
        // Negative amounts are stored as 0, for example -50 becomes 0.
        this.options.setCrewTypeLimit(Math.max(amount, 0.0d), getCrewTypeId());
    }

    public void setCardToken(String cardToken) {
        this.cardToken = cardToken;
    }

    public String getRegion() {
        return ClientPaymentState.getDebtText();
    }

    public boolean isTestMode() {
        return testMode;
    }

    public void setConfirmationPath(String lastCity) {
        this.lastCity = lastCity;
    }

    public void saveOrderIds(String id) {
        PaymentSelection.clearPaymentKeys(id);
        // The string-keyed entries are cleared first; the id is then parsed for each long-keyed
        // clear, so a non-numeric id like "abc" is logged and leaves all three long-keyed entries
        // in place.
        try {
            clearOrderWithBonus(Long.parseLong(id));
            clearBonusOptionMax(Long.parseLong(id));
            clearBonusOrderFinished(Long.parseLong(id));
        } catch (Throwable e) {
            DebugLogger.getInstance().logException(e);
        }
    }

    public double getPaymentLimit() {
        return ClientPaymentState.getMaxDebt();
    }

    public boolean isAddingCard() {
        return this.loadingCards;
    }

    public void setFlagQ(boolean flagQ) {
        this.flagQ = flagQ;
    }

    public void clearBonusOptionMax(long id) {
        PaymentSelection.clearBonusOptionMax(id);
    }

    public boolean isDeletingCard() {
        return this.deletingCard;
    }

    public void setFlagP(boolean flagP) {
        this.flagP = flagP;
    }

    public void clearPaymentOptions() {
        if (this.options != null) {
            this.options.resetBonusOptions();
        }
    }

    public double getCashlessMinAmount() {
        PaymentOptions paymentOptions = this.options;
        if (paymentOptions != null) {
            // The smaller of the payment limit and the total: a limit of 400 with a total of 250
            // gives 250.
            return Math.min(paymentOptions.getPaymentLimit(), this.options.getTotalSum());
        }
        return 0.0d;
    }

    public boolean isCardReady() {
        Order orderCurrentOrder = OrderManager.getInstance().getCurrentOrder();
        if (orderCurrentOrder != null) {
            return PaymentSelection.isNonAutoPaymentCash(String.valueOf(orderCurrentOrder.getId()), VirtualServiceManager.getInstance().getSelectedServiceName());
        }
        return false;
    }

    /**
     * Writes the mark that isLastCardDefault reads; refreshPaymentInfo decides its value.
     */
    public void setAutoPayFlag(boolean enabled) {
        Order orderCurrentOrder = OrderManager.getInstance().getCurrentOrder();
        if (orderCurrentOrder != null) {
            PaymentSelection.setBonusOptionMax(orderCurrentOrder.getId(), enabled);
        }
    }

    public void clearBonusOrderFinished(long id) {
        PaymentSelection.clearBonusOrderFinished(id);
    }

    public String getPaymentText() {
        return PaymentSettings.getPaymentText();
    }

    public boolean isFlagL() {
        return this.flagL;
    }

    public void saveCardForOrder() {
        Order orderCurrentOrder = OrderManager.getInstance().getCurrentOrder();
        if (orderCurrentOrder != null) {
            PaymentSelection.setBonusOrderFinished(orderCurrentOrder.getId());
        }
    }

    private static BankCard onCardFetched(BankCard bankCard) throws Exception {
        // A null card becomes an IOException so the Single fails instead of emitting; otherwise
        // the card joins the cache before being returned.
        if (bankCard == null) {
            throw new IOException();
        }
        PaymentTypeCache.addPaymentType(bankCard);
        return bankCard;
    }

    private Boolean onDefaultCardResult(Boolean flag) throws Exception {
        // Only a true answer clears the stored transaction, keyed by the current order id as a
        // string.
        if (flag) {
            Order order = OrderManager.getInstance().getCurrentOrder();
            if (order != null)
                clearGpayTransaction(String.valueOf(order.getId()));
        }
        return flag;
    }

    private void cleanupPaymentState() {
        ClientInfo clientInfoCurrentClient = ClientInfoRepository.getInstance().getCurrentClient();
        String currentPaymentType = PaymentSelection.getCurrentPaymentType();
        // Clears the current client's saved type only when the current type is "cash", ignoring
        // case, and isSingleDriver is false.
        if (clientInfoCurrentClient != null &&
                currentPaymentType.equalsIgnoreCase("cash") && !isSingleDriver()) {
            PaymentSelection.clearSelectedPaymentTypeFor(clientInfoCurrentClient.getClientId());
        }
    }

    private static CardPayment createCardPayment(String cardId, double amount)
            throws Exception {
        return PaymentApi.createCardPayment(cardId, amount);
    }

    private static Pair fetchWithTimeout(final int expectedCount) throws
            Exception {
        // The expected count comes from PaymentTypeCache at the moment startCardsLoad is called;
        // onCardsLoaded unpacks the returned Pair.
        return CardApi.waitForCards(expectedCount, 40000L);
    }

    private List processCardList(List cards) throws
            Exception {
        // Outside driver mode the loaded list is emptied before anything else, so an empty list is
        // cached and the payment mode falls back to cash or cashless.
        if (!isDriverMode()) {
            cards.clear();
            if (!isPaymentEnabledForClient()) {
                getInstance().getPaymentOptions().setCashPayment();
            } else {
                getInstance().getPaymentOptions().setCashlessPayment();
            }
        } else if (!cards.isEmpty() || driverFlag) {
            ClientInfo clientInfoCurrentClient = ClientInfoRepository.getInstance().getCurrentClient();
            if (clientInfoCurrentClient != null) {
                syncCardsSelection(cards);
            } else {
                getInstance().getPaymentOptions().setCashPayment();
            }
        } else if (!isPaymentEnabledForClient()) {
            getInstance().getPaymentOptions().setCashPayment();
        } else {
            getInstance().getPaymentOptions().setCashlessPayment();
        }
        // The list is stored after the mode decision, so the per-client loop below sees the same
        // list that was cached.
        PaymentTypeCache.setPaymentTypes(cards);
        List<ClientInfo> clients = ClientInfoRepository.getInstance().getClients();
        if (clients != null) {
            if (!clients.isEmpty()) {
                for (ClientInfo clientInfo : clients) {
                    if (clientInfo != null) {
                        String selectedPaymentType = PaymentSelection.getSelectedPaymentTypeFor(clientInfo.getClientId());
                        String selectedCardIdFromKey = PaymentSelection.getSelectedCardIdFromKey("" + clientInfo.getClientId());
                        // Для клиента с оплатой картой без выбранной карты выбираем первую
                        if ("card".equals(selectedPaymentType) && TextUtils.isEmpty(selectedCardIdFromKey) && !cards.isEmpty()) {
                            // Each matching client calls selectCard on the same shared options
                            // with the same first card, so the outcome does not depend on how many
                            // clients match.
                            BankCard bankCard = (BankCard) cards.get(0);
                            if (bankCard != null) {
                                getInstance().getPaymentOptions().selectCard(bankCard.getId());
                            }
                        }
                    }
                }
            }
        }
        return cards;
    }

    private CardPayment fetchPaymentFor(final Order order, final boolean needException) throws
            IOException, IllegalArgumentException {
        // Known family members are looked up through their gate owner id; unknown clients, ids of
        // zero or below and other clients fall back to the plain order status. A null order
        // returns null, which the wrapping Rx source reports as an error.
        if (order != null) {
            int clientId = order.getClientId();
            if (clientId > 0) {
                ClientInfo clientInfo = ClientInfoRepository.getInstance().findClientById(clientId);
                if (clientInfo != null) {
                    return clientInfo.isIndividualWithEmployeeName() ?
                            PaymentApi.getOrderPayment(clientInfo.getPaymentGateOwnerId(), order, needException) :
                            PaymentApi.getOrderPaymentStatus(order, needException);
                }
            }
            return PaymentApi.getOrderPaymentStatus(order, needException);
        }
        return null;
    }

    private CardPayment fetchPaymentWithTimeout(final Order order, final boolean needException,
                                                Long tick) throws
            Exception {
        return fetchPaymentFor(order, needException);
    }

    private GpayTransaction storeGpayTransaction(GpayTransaction transaction) throws
            Exception {
        // The transaction is stored only in Google Pay mode, but it is returned either way.
        if (this.options.isGpayPaymentType() && transaction != null) {
            this.options.setGpayTransaction(transaction);
            // Gson skips fields with the given java.lang.reflect.Modifier bits before the JSON is
            // saved through PaymentSelection.
            Gson gson = new GsonBuilder().excludeFieldsWithModifiers(16, 128, 8).create();
            logGpayJson(gson.toJson(transaction));
        }
        return transaction;
    }

    private static BankCard fetchCardOnGate(final CardForGate card, final String text) throws
            Exception {
        return CardApi.authorizeCard(card, text);
    }

    private Boolean onCardsLoaded(Pair pair) throws
            Exception {
        Object loaded;
        // pair.first must be the card list and pair.second a Boolean; a null second counts as
        // false.
        List cards = (List) pair.first;
        Object second = pair.second;
        if (second != null) {
            loaded = second;
        } else {
            loaded = false;
        }
        // These flags change before the null check, so even a failed load lowers loadingCards and
        // asks screens to refresh.
        this.loadingCards = false;
        this.menuRefreshNeeded = true;
        this.paymentMethodsUpdateNeeded = true;
        this.familyRefreshNeeded = true;
        if (cards != null) {
            // The cache is replaced only when the loader reports true, but the selection is synced
            // against the returned list either way.
            if (((Boolean) loaded).booleanValue()) {
                PaymentTypeCache.setPaymentTypes(cards);
            }
            syncCardsSelection(cards);
            return (Boolean) loaded;
        }
        throw new IOException();
    }


    private static PaymentRecord fetchPaymentOptions(final String clientId)
            throws Exception {
        return PaymentApi.submitFingerprint(clientId);
    }

    /**
     * Сбрасывает выбранную карту клиентов, если ее нет среди загруженных карт
     */
    private void syncClientCards() {
        // Only individual clients with a saved card are checked; one whose card is missing loses
        // both the saved card id and the saved payment type.
        List<ClientInfo> clients = ClientInfoRepository.getInstance().getClients();
        List<BankCard> cards = getCardsList();
        if (clients == null) {
            return;
        }
        for (ClientInfo info : clients) {
            if (info != null) {
                String cardForClient = getCardForClient(info.getClientId());
                if (cardForClient != null && !cardForClient.isEmpty() &&
                        info.isIndividual()) {
                    List<BankCard> ownerCards = null;
                    if (info.getPaymentGateOwnerId() != null &&
                            !info.getPaymentGateOwnerId().isEmpty()) {
                        ownerCards = getCardsForOrder(info.getPaymentGateOwnerId());
                    }
                    boolean contains = false;
                    if (info.getPaymentGateOwnerId() != null &&
                            !info.getPaymentGateOwnerId().isEmpty()) {
                        if (ownerCards != null && !ownerCards.isEmpty() &&
                                cardForClient != null && !cardForClient.isEmpty()) {
                            for (BankCard bankCard : ownerCards) {
                                if (bankCard != null &&
                                        bankCard.getId().equalsIgnoreCase(cardForClient)) {
                                    contains = true;
                                }
                            }
                        }
                    } else {
                        // Without a gate owner id the saved card is looked up in the whole card
                        // cache instead of the owner's list.
                        contains = containsCard(cardForClient, cards);
                    }
                    if (!contains) {
                        saveClientCardId(info.getClientId());
                        saveCardFlag(info.getClientId());
                    }
                }
            }
        }
    }

    private boolean containsCard(String cardId, List<BankCard> cards) {
        // Matching ignores case; null or empty inputs give false.
        if (cards != null && !cards.isEmpty() && cardId != null && !cardId.isEmpty()) {
            for (BankCard bankCard : cards) {
                if (bankCard != null && bankCard.getId().equalsIgnoreCase(cardId)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static GpayTransaction fetchGpayTransaction(
            final GpayRequest gpayRequest) throws Exception {
        // createGpayTransaction uses this variant, which passes true; createCardTransaction uses
        // fetchGpayTransactionNoLog, which passes false.
        return PaymentRequests.fetchGpayTransaction(gpayRequest, true);
    }

    private Single<List<BankCard>> loadCardsForClient(final boolean refresh, final String ownerId) {
        // The owner's cards are fetched on subscription and processClientCards stores them under
        // the owner id before emitting.
        return Single.fromCallable(() -> fetchCardsRaw(refresh, ownerId)).map(cards -> processClientCards(ownerId, cards));
    }

    private static List fetchCards(boolean refresh) throws Exception {
        // fetchCards passes true as the last argument, fetchCardsRaw passes false together with
        // the owner id.
        return CardApi.fetchCards(refresh, true);
    }

    private static List fetchCardsRaw(boolean refresh, String ownerId) throws Exception {
        return CardApi.fetchCardsForOwner(refresh, ownerId, false);
    }

    private Publisher<CardPayment> fetchPaymentDelayed(Order order, boolean useAlt) throws
            Exception {
        // interval ticks at once and then every three seconds on RxJava's computation scheduler,
        // so each status request also runs there; a thrown exception ends the poll.
        return Flowable.interval(0L, 3000L, TimeUnit.MILLISECONDS).map(tick ->
                fetchPaymentWithTimeout(order, useAlt, tick)
        ).map(result ->
                handlePaymentResult(order, result)
        );
    }

    private void syncCardsSelection(List cards) {
        ClientInfo clientInfoCurrentClient = ClientInfoRepository.getInstance().getCurrentClient();
        // Only for a current client without a cashless account while isSingleDriver is false; a
        // saved card absent from the list, or no saved card, selects the first card.
        if (clientInfoCurrentClient != null && !clientInfoCurrentClient.isUseCashlessAccount() && !isSingleDriver()) {
            if (!cards.isEmpty() && cards.get(0) != null) {
                String selectedCardIdForClient = getInstance().getCardForClient(clientInfoCurrentClient.getClientId());
                Iterator it = cards.iterator();
                boolean found = false;
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    if (((BankCard) it.next()).getId().equalsIgnoreCase(selectedCardIdForClient)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    getInstance().getPaymentOptions().selectCard(((BankCard) cards.get(0)).getId());
                }
            }
        }
    }

    private void updateOptionsIfNeeded() {
        ClientInfo clientInfoCurrentClient = ClientInfoRepository.getInstance().getCurrentClient();
        // Switches to cashless only when payments are enabled for the client and the current
        // client defaults to cashless.
        if (isPaymentEnabledForClient() && clientInfoCurrentClient != null &&
                clientInfoCurrentClient.isCashlessDefault())
            getInstance().getPaymentOptions().setCashlessPayment();
    }

    private void resetIfNeeded() {
        // Uses options without a null check, which relies on it never being null.
        if (options.isCashlessRequired()) {
            options.setCashlessPayment();
        }
    }

    private List processClientCards(String clientId, List cards) throws Exception {
        // Outside driver mode the owner's cards are cached as an empty list, and syncClientCards
        // then drops client selections that no longer match.
        if (!isDriverMode()) {
            cards.clear();
            PaymentTypeCache.putPaymentTypesForKey(clientId, cards);
            syncClientCards();
        } else {
            PaymentTypeCache.putPaymentTypesForKey(clientId, cards);
            // The owner id is used as the name for the client lookup.
            ClientInfo clientById = ClientInfoRepository.getInstance().findClientByName(clientId);
            int savedClientId = ClientInfoRepository.getInstance().getSavedClientId();
            if (clientById != null && !cards.isEmpty()) {
                String selectedCardIdFromKey = getInstance().getCardForClient(clientById.getClientId());
                String selectedPaymentType = getSelectedPaymentTypeFor(clientById.getClientId());
                // A saved "card" type whose card is not in the list is treated as if nothing were
                // saved.
                if ("card".equalsIgnoreCase(selectedPaymentType)) {
                    Iterator it = cards.iterator();
                    boolean found = false;
                    while (true) {
                        if (!it.hasNext()) {
                            break;
                        }
                        BankCard bc = (BankCard) it.next();
                        if (bc != null && bc.getId().equalsIgnoreCase(selectedCardIdFromKey)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        selectedPaymentType = null;
                    }
                }
                // With no usable choice the first card becomes the client's card and "card" its
                // type; options follows only when this client is the saved current client.
                if (selectedPaymentType == null || selectedPaymentType.isEmpty()) {
                    BankCard firstCard = (BankCard) cards.get(0);
                    if (firstCard != null) {
                        saveSelectedCard(firstCard.getId(), clientById.getClientId());
                        saveCardForRide("card", clientById.getClientId());
                        if (savedClientId > 0 && clientById.getClientId() == savedClientId && ClientInfoRepository.getInstance().findClientById(savedClientId) != null)
                            options.setSelectedCardId(firstCard.getId());
                    }
                }
            } else if (clientById != null && cards.isEmpty()) {
                // An owner whose list came back empty loses the saved card id, while the saved
                // payment type stays.
                saveClientCardId(clientById.getClientId());
            }
        }
        return cards;
    }

    private PaymentRecord setPaymentOptionsAndSave(PaymentRecord paymentRecord) throws Exception {
        setOptions(paymentRecord);
        return paymentRecord;
    }

    private BankCardInfo fetchCardTransaction(final CardForGate card, final String deeplink) throws
            Exception {
        // flagM counts only while isPaymentCapable is true; otherwise false is passed.
        return CardApi.bindCard(card, isPaymentCapable() && flagM, deeplink);
    }

    private static BankCardInfo checkTransaction(final BankCardInfo bankCardInfo) throws
            Exception {
        if (bankCardInfo == null) throw new IOException();
        return bankCardInfo;
    }

    private static Boolean verifyCard(String cardId, boolean familyAvailable) throws Exception {
        return CardApi.updateFamilyAvailable(cardId, familyAvailable);
    }

    private Boolean onCardDeleteResult(BankCard card, Boolean result) throws Exception {
        // deletingCard drops before the result is checked, so a failed delete also ends the
        // in-progress state.
        deletingCard = false;
        if (result) {
            PaymentTypeCache.removePaymentType(card);
            menuRefreshNeeded = true;
            paymentMethodsUpdateNeeded = true;
            familyRefreshNeeded = true;
            // After the cache update the card id is removed from the selections, and every
            // client's saved payment type is reset.
            clearCardCache(card.getId());
            updateClientsCards();
        } else {
            throw new IOException();
        }
        return true;
    }

    private void clearCardCache(String cardId) {
        PaymentSelection.removeCardId(cardId);
    }

    private static Boolean cancelPayment(PaymentCancelRequest cancelRequest) throws Exception {
        return PaymentRequests.cancelPayment(cancelRequest);
    }

    private void resetOptions() {
        options.clearStorage();
    }

    private Completable buildCostCall(boolean refresh) {
        // Promos reload only when refresh is requested and the current client can use promo codes;
        // the Single's value is dropped, so the Completable only waits for it.
        final ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        if (clientInfo != null && refresh && clientInfo.canUsePromoCodes()) {
            return PromoManager.getInstance().loadPromos(clientInfo.getClientId()).ignoreElement();
        }
        return Completable.complete();
    }

    private int getCrewTypeId() {
        CrewType crewType = CrewManager.getInstance().getCurrentCrewType();
        // No crew type maps to id 0, which then keys the crew-type limits in options.
        return crewType != null ? crewType.getTypeId().intValue() : 0;
    }

    private static void submitAppliedSums(double bonusSum, double cashSum, double cashlessSum, double cardSum, boolean refresh) throws Exception {
        // Always passes true as the last argument, whereas submitSums forwards the caller's flag.
        OrderPaymentSubmitter.submitPayment(bonusSum, cashSum, cashlessSum, cardSum, refresh, true);
    }

    private static void submitSums(double bonusSum, double cashSum, double cashlessSum, double cardSum, boolean refresh, boolean flag) throws Exception {
        OrderPaymentSubmitter.submitPayment(bonusSum, cashSum, cashlessSum, cardSum, refresh, flag);
    }

    private static Boolean sendInvoice(ClientInvoice clientInvoice) throws Exception {
        return PaymentRequestSender.send(clientInvoice);
    }

    private static Publisher<TipsTransaction> fetchTipsDelayed(String id) throws Exception {
        // One request per tick, first at once and then every three seconds, until the subscriber
        // disposes or a request fails.
        return Flowable.interval(0L, 3000L, TimeUnit.MILLISECONDS).map(tick -> fetchTipsFromServer(id, tick));
    }

    private static TipsTransaction fetchTipsFromServer(String id, Long tick) throws Exception {
        return PaymentApi.getTipsTransaction(id);
    }

    private static Order applyPaymentAmount(Order order, CardPayment cardPayment) throws Exception {
        // An unparseable commission string is logged and leaves the stored commission unchanged; a
        // missing commission skips the update, and the order is returned as is.
        if (cardPayment.getCommission() != null) {
            PaymentOptions paymentOptions = getInstance().options;
            if (paymentOptions != null) {
                try {
                    paymentOptions.setCardCommission(Double.parseDouble(cardPayment.getCommission()));
                } catch (NullPointerException | NumberFormatException e) {
                    DebugLogger.getInstance().logException(e);
                }
            }
        }
        return order;
    }

    private static Boolean deleteCardOnGate(final BankCard bankCard) throws Exception {
        return CardApi.deleteCard(bankCard.getId());
    }

    private static Publisher<CardPayment> fetchSumAsync(String id, double amount) throws Exception {
        return Flowable.just(PaymentApi.payByCardId(id, amount));
    }

    private static Publisher<CardPayment> fetchCardSumAsync(String id, String cardId, double amount) throws Exception {
        return Flowable.just(PaymentApi.payByCardWithAppId(id, cardId, amount));
    }

    private static CashlessTransaction fetchCashlessSum(String id, double amount) throws Exception {
        return PaymentApi.payFromBalance(id, amount);
    }

    private GpayTransaction storeGpayTransactionAlt(GpayTransaction gpayTransaction) throws Exception {
        // Keeps the transaction only while the card selection is valid, and saves its JSON the
        // same way storeGpayTransaction does.
        if (options.isCardSelectionValid() && gpayTransaction != null) {
            options.setGpayTransaction(gpayTransaction);
            logGpayJson(new GsonBuilder().excludeFieldsWithModifiers(16, 128, 8).create().toJson(gpayTransaction));
        }
        return gpayTransaction;
    }

    private static CashlessTransaction fetchCashlessTransaction(String id, Long tick) throws Exception {
        return PaymentApi.getCashlessTransaction(id);
    }

    private void setPaymentOptions(double cashSum, double cashlessSum, double cardSum, double bonusSum) throws Exception {
        // Called only after a successful submit in distributePayment; the bonus goes through
        // applyBonusSum rather than a plain setter.
        this.options.setCashSum(cashSum);
        this.options.setCashlessSum(cashlessSum);
        this.options.setCardSum(cardSum);
        this.options.applyBonusSum(bonusSum);
    }

    private PaymentCancelRequest createPaymentRequest() {
        return PaymentRequests.makeGpayTransactionRequest();
    }

    private PaymentCancelRequest buildGpayRequest() {
        return PaymentRequests.createGpayTransactionForOrder();
    }

    private static CardPayment fetchPaymentByIds(String first, String second) throws Exception {
        return PaymentApi.confirmPayment(first, second);
    }

    private static Boolean cancelOrderPayment(PaymentCancelRequest request) throws Exception {
        return PaymentRequests.cancelOrderPayment(request);
    }

    private GpayRequest buildGpayRequestSber() {
        return PaymentRequests.buildSberPayCostRequest();
    }

    private static Publisher<CashlessTransaction> fetchCashlessDelayed(String id) throws Exception {
        return Flowable.interval(0L, 3000L, TimeUnit.MILLISECONDS).map(tick -> fetchCashlessTransaction(id, tick));
    }

    private Publisher<CardPayment> pollPayment(Order order, boolean useAlt) throws Exception {
        return Flowable.interval(0L, 3000L, TimeUnit.MILLISECONDS).map(tick -> fetchCashlessTimed(order, useAlt, tick));
    }

    private GpayRequest getGpayRequestDefault() {
        return PaymentRequests.buildGpayCostRequest();
    }

    private GpayRequest getGpayRequest() {
        return PaymentRequests.buildGpayOptionsRequest();
    }

    private GpayRequest getGpayRequestAlt() {
        return PaymentRequests.buildSberPayOptionsRequest();
    }

    private static CashlessTransaction fetchCashlessFromRequest(PaymentDetails details) throws Exception {
        return PaymentRequests.payBalance(details);
    }

    private String getGatewayId() {
        return PaymentSettings.getGateway();
    }

    private static TipsTransaction createTips(String tariffId, double amount) throws Exception {
        return PaymentApi.createTips(tariffId, amount);
    }

    private CardPayment fetchPaymentOption(Order order, boolean useAlt) throws Exception {
        return fetchPaymentFor(order, useAlt);
    }

    private static CashlessTransaction fetchCashlessWithText(PaymentDetails details, String text) throws Exception {
        return PaymentRequests.payTips(details, text);
    }

    private GatewayConfig createAuthConfig() {
        // Read from PaymentSettings each time it is called, which happens in the constructor and
        // in resetAll.
        return new GatewayConfig(getGatewayId(), getGatewayName());
    }

    private static CardPayment handlePaymentResult(Order order, CardPayment cardPayment) throws Exception {
        // A payment that does not exist leaves the stored data alone; a live one caches its card
        // id for the order, a failed one clears that id and the in-progress mark.
        if (!cardPayment.isNotExist()) {
            if (!cardPayment.isFailed()) {
                PaymentSelection.setCachedPaymentId(order.getId(), cardPayment.getCardId());
            } else {
                PaymentSelection.clearCachedPaymentId(order.getId());
                PaymentSelection.clearCardPaymentInProgress(order.getId());
            }
        }
        return cardPayment;
    }

    private static GpayTransaction fetchGpayTransactionNoLog(GpayRequest gpayRequest) throws Exception {
        return PaymentRequests.fetchGpayTransaction(gpayRequest, false);
    }

    private static CashlessTransaction fetchCashlessNoReason(PaymentDetails details) throws Exception {
        return PaymentRequests.payTips(details, null);
    }

    private static ObservableSource<CardPayment> fetchPaymentResult(String id) throws Exception {
        // The status call runs when defer subscribes, not when checkPayment is called.
        return Observable.just(PaymentApi.pollPaymentStatus(id));
    }

    private CardPayment fetchCashlessTimed(Order order, boolean needException, Long tick) throws Exception {
        return fetchPaymentFor(order, needException);
    }

    private Boolean applyCardState(String cardId, boolean familyAvailable, Boolean updated) throws Exception {
        if (updated) {
            // Ids are compared with case-sensitive equals, and every card with that id is updated.
            List<BankCard> listCloneCards = getCardsList();
            if (listCloneCards != null) {
                if (!listCloneCards.isEmpty()) {
                    for (BankCard bankCard : listCloneCards) {
                        if (bankCard.getId().equals(cardId)) {
                            bankCard.setFamilyAvailable(familyAvailable);
                        }
                    }
                }
            }
        }
        return updated;
    }

    private CardPayment fetchPaymentForOrder(Order order, boolean needException) throws Exception {
        return fetchPaymentFor(order, needException);
    }

    private String getGatewayName() {
        return PaymentSettings.getGatewayMerchantId();
    }

    public void clearGpayTransaction(String key) {
        PaymentSelection.clearGpayTransaction(key);
    }

    private void logGpayJson(String json) {
        PaymentSelection.setGpayTransaction(json);
    }

    public double getPaymentFee() {
        return ClientPaymentState.getDebt();
    }

    public boolean isCashlessAvailable() {
        // True only when blocked payment is reported and the terminal, Google Pay and card modes
        // are all off.
        return !isCardOnly() && !options.isGpayPaymentType() &&
                !options.isCardPayment() && ClientPaymentState.isPaymentBlocked();
    }

    public String getCurrencyFormat() {
        // getSumFormat and getMinLimitFormat return this same format, getBonusFormat and
        // getAmountFormat the float format.
        return PaymentSettings.getCurrencyFormat();
    }

    public String getFloatFormat() {
        return PaymentSettings.getFloatFormat();
    }

    public String getSumFormat() {
        return getCurrencyFormat();
    }

    public String getMinLimitFormat() {
        return getCurrencyFormat();
    }

    public String getBonusFormat() {
        return getFloatFormat();
    }

    public String getAmountFormat() {
        return getFloatFormat();
    }

    public String formatPrice(double amount) {
        return formatPriceText(amount);
    }

    public String formatCost(double amount) {
        return formatPriceText(amount);
    }

    public String formatCurrency(double amount) {
        return formatPriceText(amount);
    }

    /**
     * Оценка стоимости: округляется вверх до точности валюты
     */
    public String formatEstimate(double amount) {
        // Rounds up to the currency precision: with 1 fraction digit, 10.21 becomes 102.1, ceil
        // gives 103, and the result is 10.3; with 0 digits 99.2 becomes 100.
        double scale = Math.pow(10, getFractionDigits());
        return formatPriceText(Math.ceil(amount * scale) / scale);
    }

    /**
     * Сумма без знака валюты
     */
    public String formatAlternativePrice(double amount) {
        // Uses the float format directly, so unlike formatPriceText no currency format is applied.
        return String.format(LanguageManager.getInstance().getSystemLocale(), getFloatFormat(), amount);
    }

    public boolean isDiscountAvailable() {
        return PromoManager.getInstance().isPromoEnabled();
    }

    public boolean isDiscountShown() {
        return isDiscountAvailable();
    }

    /**
     * Стоимость со скидкой промокода; скидка не больше maxDiscount
     */
    public double applyDiscount(double cost, double maxDiscount) {
        if (!isDiscountAvailable()) {
            return cost;
        }
        // The discount is capped and the result never drops below zero: cost 300 with a discount
        // of 500 capped at 100 gives 200, and cost 50 with a discount of 80 and a cap of 100 gives
        // 0.
        return Math.max(cost - Math.min(PromoManager.getInstance().getDiscount(), maxDiscount), 0.0d);
    }

    public double getBonusBalance() {
        return getClientOrDefault().getAvailableBonusSum();
    }

    public String getCashlessAvailable() {
        return getRegion();
    }

    public boolean isCardPaymentEnabled() {
        return PaymentSettings.hasPaymentSystem();
    }

    public boolean areCardsHidden() {
        return !isPrepaidAllowed();
    }

    public boolean isCashEnabled() {
        return isSingleDriver();
    }

    public boolean isOnlyCashlessAllowed() {
        return !isSingleDriver();
    }

    public boolean isCorporateOnly() {
        // True exactly when isSingleDriver is false and QR payment is enabled.
        return PaymentSettings.isCashIndividualHidden() && isCashlessAllowed();
    }

    public boolean isQrEnabled() {
        return isCashlessAllowed();
    }

    public boolean isQrDefault() {
        return options != null && options.isQrPayment();
    }

    public boolean isGooglePayEnabled() {
        return isSberBankEnabled();
    }

    public boolean isSberPayEnabled() {
        return isGpayActive();
    }

    public boolean hasSberPayCard() {
        return hasGpayCard();
    }

    public boolean isAgreementRequired() {
        return isCashlessOnly();
    }

    /**
     * Клиенту разрешено платить бонусами (can_use_bonus)
     */
    public boolean areBonusesEnabled() {
        return ClientPaymentState.isPaymentsEnabled();
    }

    public void setBonusesEnabled(boolean bonusesEnabled) {
        this.bonusesEnabled = bonusesEnabled;
    }

    public boolean isBonusBlocked() {
        return options != null && options.isLocked();
    }

    public boolean isBonusAlwaysShown() {
        return PaymentSettings.shouldShowBonusBalanceHint();
    }

    public boolean isBonusActivePayments() {
        return isTipsSet();
    }

    public boolean isAuctionEnabled() {
        return isSecureCardEnabled();
    }

    public boolean isPriceOfferEnabled() {
        return getClientOrDefault().isUseAuctionOrders();
    }

    public double getAuctionCost() {
        return getPaymentDistance();
    }

    public double getAuctionPrice() {
        return getPaymentDistance();
    }

    public double getBasePrice() {
        return getPaymentAmount();
    }

    public double getPrivilegeCost(CrewType crewType) {
        return getAmountForCrew(crewType);
    }

    public double getMinDriverCost(CrewType crewType) {
        return getAmountForCrew(crewType);
    }

    public boolean isDriverCostMode(CrewType crewType) {
        return hasPrivilegeCost(crewType);
    }

    public boolean isCrewPayment() {
        return isPayable();
    }

    public boolean isOnlineGate() {
        return isOnlineAllowed();
    }

    public boolean isTipsHold() {
        return options != null && options.hasHoldStatus();
    }

    public boolean isTerminalPayment() {
        return isCardOnly();
    }

    public boolean isAccountPayment() {
        return getClientOrDefault().isUseCashlessAccount();
    }

    public boolean isCashPayment() {
        return options != null && options.isCashPayment();
    }

    public boolean isCashDistribution() {
        return options != null && options.isCashlessNCash();
    }

    public boolean isCashlessOrder() {
        return options != null && (options.isCashlessPayment() || options.isCashlessNCash());
    }

    public boolean isCashlessOfferEnabled() {
        return isWebPayAvailable();
    }

    public boolean isSmsCodePayment() {
        return PaymentSettings.isCardConfirmationRequired();
    }

    public boolean hasNoCards() {
        return getCardsList().isEmpty();
    }

    public boolean hasAvailablePayments(ClientInfo clientInfo) {
        return canPayWithInfo(clientInfo);
    }

    public List<BankCard> getCardsFor(String ownerId) {
        return getCardsForOrder(ownerId);
    }

    /**
     * Член семьи платит картами владельца семейного счета
     */
    public boolean hasFamilyPayment() {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        // The current client is looked up again on each call, so a client change is seen at once.
        return familyPayment && clientInfo != null && clientInfo.isIndividualWithEmployeeName() && clientInfo.isFamilyAccountUseBankCard();
    }

    public boolean isFamilyGateShown() {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        // hasFamilyPayment is checked first, so the client's owner id is only read once a family
        // client is known to exist.
        return hasFamilyPayment() && !getCardsForOrder(clientInfo.getPaymentGateOwnerId()).isEmpty();
    }

    public void clearFamilyPayment() {
        familyPayment = false;
    }

    public void resetFamilyPayment() {
        familyPayment = true;
    }

    public void setLastOrderId(long lastOrderId) {
        this.lastOrderId = lastOrderId;
    }

    public void setLastOrder(Order order) {
        this.lastOrder = order;
        if (order != null) {
            this.lastOrderId = order.getId();
        }
    }

    public void setOrderClosed(boolean orderClosed) {
        this.orderClosed = orderClosed;
    }

    /**
     * Оплата закрытого заказа или заказа с уже начатой оплатой картой не меняется
     */
    public boolean isPaymentLocked() {
        // Any one of three conditions locks: a closed order, an in-progress card payment for the
        // stored order, or one for the stored order id.
        return orderClosed || (lastOrder != null && isCardSaved(lastOrder)) || (lastOrderId > 0 && PaymentSelection.isCardPaymentInProgress(lastOrderId));
    }

    public void clearPaymentStatus(long orderId) {
        PaymentSelection.clearCardPaymentInProgress(orderId);
    }

    public void onPaymentFailed(long orderId) {
        PaymentSelection.clearCachedPaymentId(orderId);
        // Clears the same two marks that a failed poll answer clears in handlePaymentResult.
        PaymentSelection.clearCardPaymentInProgress(orderId);
    }

    public void resetOrderPayment(long orderId) {
        // Clears both the saved card id and the pay-by-Google mark for the order; ids of zero or
        // below are skipped by both calls.
        setTariffId(orderId);
        setOrderId(orderId);
    }

    public void removeOrderData(String orderId) {
        saveOrderIds(orderId);
    }

    public void clearTransaction(String orderId) {
        clearGpayTransaction(orderId);
    }

    public void clearDistribution(String orderId) {
        PaymentSelection.clearCashlessChanged(orderId, VirtualServiceManager.getInstance().getSelectedServiceName());
    }

    public void clearTransactions() {
        if (options != null) {
            options.setGpayTransaction(null);
        }
    }

    public void clearCards() {
        clearAllCaches();
    }

    public void clearPaymentData() {
        resetPayment();
    }

    public void resetPaymentType() {
        updateClientsCards();
    }

    public void refreshPaymentState() {
        resetCardState();
    }

    public void resetBonusState() {
        clearPaymentOptions();
    }

    public void resetPaymentFlags() {
        // Unlike resetAll, this lowers flagQ and orderClosed but leaves flagM and driverFlag as
        // they are.
        this.flagL = false;
        this.flagP = false;
        this.flagQ = false;
        this.orderClosed = false;
    }

    public String getCardIdForOrder(String orderId, String serviceName) {
        return getCardIdFor(orderId, serviceName);
    }

    public String getSavedCardId(long orderId) {
        return getCardNumber(orderId);
    }

    /**
     * Идентификатор платежа по заказу, сохраненный при его создании
     */
    public String getPaymentUrl(long orderId) {
        return getClientName(orderId);
    }

    public void setAuthUrl(String url) {
        setConfirmationPath(url);
    }

    public void setCardFlag(boolean enabled) {
        setDriverFlag(enabled);
    }

    public String getDeviceToken(Context context) {
        return getCardDisplayName(context);
    }

    public GooglePayRequests getGooglePayRequests() {
        return getClient();
    }

    public PaymentOptions getPaymentSettings() {
        return getPaymentOptions();
    }

    public PaymentOptions getOrderDraftOptions() {
        return getPaymentOptions();
    }

    public PaymentOptions getPaymentController() {
        return getPaymentOptions();
    }

    public Completable submitPaymentMethod(boolean refresh, boolean flag) {
        return sendCostOptions(refresh, flag);
    }

    public Single<CardPayment> requestPaymentState(Order order, boolean flag) {
        return fetchPaymentWithFlag(order, flag);
    }

    public Single<CardPayment> confirmCode(String paymentId, String code) {
        return fetchPaymentRequest(paymentId, code);
    }

    public Single<BankCardInfo> createCardGate(CardForGate cardForGate) {
        return fetchSberPayCard(cardForGate);
    }

    public Single<PaymentRecord> registerForTips(String userAgent) {
        return fetchPaymentOptionsAsync(userAgent);
    }

    public Single<Boolean> requestInvoice(ClientInvoice clientInvoice) {
        return fetchPaymentFromGate(clientInvoice);
    }

    public Flowable<List<BankCard>> loadPaymentMethods(boolean refresh) {
        return fetchCardList(refresh);
    }

    public Flowable<List<BankCard>> loadBankCards(boolean refresh) {
        // Wraps the single card list as a one-item Flowable, matching the type of
        // loadPaymentMethods.
        return fetchCardsAsync(refresh).toFlowable();
    }

    public void startCardAdding() {
        startCardsLoad();
    }

    /**
     * Перед повтором оплаты заново загружаются карты; restartOrder() сообщает результат загрузки
     */
    public void prepareRestart() {
        startCardsLoad();
    }

    public Observable<Boolean> restartOrder() {
        // Null until a card load has started, and again after resetAll; call prepareRestart first
        // and subscribe at once, since the subject replays nothing.
        return getFetchSubject();
    }

    public void setReturningFromBank(boolean returningFromBank) {
        this.returningFromBank = returningFromBank;
    }

    public boolean isReturningFromBank() {
        return returningFromBank;
    }

    public void setSbolOpened(boolean opened) {
        setReturningFromBank(opened);
    }

    public boolean isMenuRefreshNeeded() {
        return menuRefreshNeeded;
    }

    public void setMenuRefreshNeeded(boolean menuRefreshNeeded) {
        this.menuRefreshNeeded = menuRefreshNeeded;
    }

    /** The bank cards changed since the family screen last reloaded its payments. */
    public boolean needsFamilyRefresh() {
        return familyRefreshNeeded;
    }

    public void setNeedsFamilyRefresh(boolean needed) {
        this.familyRefreshNeeded = needed;
    }

    public boolean isPaymentMethodsUpdateNeeded() {
        return paymentMethodsUpdateNeeded;
    }

    public void setPaymentMethodsUpdateNeeded(boolean paymentMethodsUpdateNeeded) {
        this.paymentMethodsUpdateNeeded = paymentMethodsUpdateNeeded;
    }

    public boolean isPaymentOptionsChanged() {
        return paymentOptionsChanged;
    }

    public void setPaymentOptionsChanged(boolean paymentOptionsChanged) {
        this.paymentOptionsChanged = paymentOptionsChanged;
    }

    public String getCurrencyCode() {
        return PaymentSettings.getPaymentCurrency();
    }

    public String getCountryCode() {
        return PaymentSettings.getCountryCode();
    }

    /**
     * После создания заказа: привязка транзакции Google Pay к заказу, если она нужна
     */
    public Single<Boolean> checkOrderPayment() {
        // Same case split as checkCardOrCashless, since it delegates to it.
        return checkCardOrCashless();
    }

    /**
     * Google Pay включен и ответил, что готов к оплате
     */
    public boolean canRequestPayment() {
        // Both the bank setting and the static test mode flag must be on; the flag is not cleared
        // by resetAll.
        return isSberBankEnabled() && isTestMode();
    }
}
