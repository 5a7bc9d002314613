/*
 * Opens the screen that a tapped push notification points to. initData stores the push's data and
 * type in the shared PushNotificationHandler. setupViews then waits for the session's data-loaded
 * signal and loads location permission, client infos, bank cards and the order state in turn on io
 * threads, and routeByState runs on the main thread. routeByState reads the push kind from the
 * handler and does one of four things: loads an order bundle, opens a dedicated screen (auth,
 * sharing, news, balance, history), restarts through InitialActivity when the company key changed,
 * or goes through the finished-order and crew-selection checks. The routing reads and writes
 * shared singletons such as OrderManager, CrewManager, PaymentManager and VirtualServiceManager.
 */
package ru.zenrenix.taxophone.view.activities.load;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import callbacks.ActivityCallbacks;
import com.tbruyelle.rxpermissions2.Permission;

import clientinfo.ClientInfoRepository;

import city.City;
import company.Company;

import app.order.repository.CompanyInfo;

import app.crew.CrewManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.rx.schedulers.DebugLogger;

import order.OrderManager;

import app.order.payment.PaymentManager;

import push2.PushNotificationHandler;

import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import ru.zenrenix.taxophone.provider.payment_provider.models.BankCard;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;
import ru.zenrenix.taxophone.ui.balance_detail.BalanceDetailActivity;
import ru.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import ru.zenrenix.taxophone.ui.sharing.SharingActivity;
import ru.zenrenix.taxophone.view.activities.NorneRexActivity;
import ru.zenrenix.taxophone.view.activities.FinishOrderActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import ru.zenrenix.taxophone.view.activities.base.ClientOrderActivity;

import app.session.SessionManager;

import order.OrderManager;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import app.util.MathUtils;
import app.util.PhoneUtils;

import app.events.VirtualServiceManager;

import io.reactivex.disposables.Disposable;

/**
 * Every step after initData reads the push data that initData stores, so initData must run before
 * setupViews; onNewIntent calls them in that order when a new push reaches the running activity.
 */
public class PushActivity extends ClientOrderActivity implements ActivityCallbacks {
    /**
     * Latest response from the load chain. It is set to null when a load fails with the message
     * "104" or with no message, so routing then runs without a loaded state.
     */
    private OrderForStateResponse orderState;

    /**
     * Chooses the order screen from OrderManager's bundle map. With exactly one bundle, the bundle
     * screen opens only if that bundle's id equals orderId, and with a different id nothing opens.
     * More than one bundle opens the current orders list. A null or empty map opens the main
     * screen.
     */
    private void openOrderScreen(List<JaldaToOrder> orders, long orderId) {
        Map<OrderBundle, List<JaldaToOrder>> bundledOrders =
                OrderManager.getInstance().getBundleItemsMap();
        if (bundledOrders != null && bundledOrders.size() == 1) {
            OrderManager orderManager = OrderManager.getInstance();
            Set<OrderBundle> bundleSet = orderManager.getBundleItemsMap().keySet();
            if (!bundleSet.isEmpty()) {
                for (OrderBundle orderBundle : bundleSet) {
                    if (orderBundle != null && orderBundle.getId() == orderId) {
                        orderManager.setOrderBundleId(orderId);
                        orderManager.setBundle(orderBundle);
                        // With no orders loaded nothing is selected, and the bundle screen picks
                        // the bundle's first order itself.
                        orderManager.setSelectedItem(orders.isEmpty() ? null : orders.get(0));
                        NorneRexActivity.startScreen(this);
                        break;
                    }
                }
            }
        } else if (bundledOrders != null && bundledOrders.size() > 1) {
            CurrentOrdersActivity.start(this, getOrderListType());
        } else {
            MainActivity.launch(this);
        }
    }

    /**
     * True only when the push names a known client whose info allows viewing the balance; it gates
     * personal balance pushes in routeByState.
     */
    private boolean isBalanceAllowed() {
        ClientInfo clientInfo = findCurrentClient();
        return clientInfo != null && clientInfo.isTaxophoneCanViewBalance();
    }

    /**
     * Uses the same client lookup as isBalanceAllowed, but gates corporate balance pushes on the
     * client's own balance permission.
     */
    private boolean isClientBalanceAllowed() {
        ClientInfo clientInfo = findCurrentClient();
        return clientInfo != null && clientInfo.isClientBalanceAllowed();
    }

    /**
     * Maps the changed balance to the type passed to BalanceDetailActivity: personal gives 1,
     * corporate gives 2, neither gives 0. Personal is checked first, so a push flagged as both
     * yields 1.
     */
    private int getBalanceType() {
        PushNotificationHandler pushHandler = PushNotificationHandler.getInstance();
        if (pushHandler.isPersonalBalanceChanged()) return 1;
        else if (pushHandler.isCorporateBalanceChanged()) return 2;
        else return 0;
    }

    /**
     * Finds the client named by the push's "client_id" value among the clients held by
     * ClientInfoRepository. Returns null when the push data, the client list or the id is missing,
     * or when the parsed id is not positive. For "42" it returns the first client whose id is 42.
     */
    private ClientInfo findCurrentClient() {
        Map<String, String> extra = PushNotificationHandler.getInstance().getData();
        if (extra == null || extra.isEmpty()) return null;
        List<ClientInfo> clients = ClientInfoRepository.getInstance().getClients();
        if (clients == null || clients.isEmpty()) return null;
        String clientExtId = extra.get("client_id");
        if (clientExtId == null || clientExtId.isEmpty()) return null;
        int clientId = MathUtils.parseIntSafe(clientExtId);
        if (clientId <= 0) return null;
        for (ClientInfo client : clients) {
            if (client != null && client.getClientId() == clientId) return client;
        }
        return null;
    }

    /**
     * Promo flag for the news screen. It is 1 when the push's "is_action" value equals "true"
     * ignoring case, so "TRUE" also counts. Any other value, a missing key or no push data gives
     * -1.
     */
    private int getPromoFlag() {
        Map<String, String> extra = PushNotificationHandler.getInstance().getData();
        if (extra != null && !extra.isEmpty()) {
            String action = extra.get("is_action");
            if ("true".equalsIgnoreCase(action)) return 1;
            else return -1;
        }
        return -1;
    }

    /**
     * First step of the load chain: it switches from the session's data-loaded signal to the
     * location permission stream, so the later steps run once per permission emission.
     */
    private ObservableSource<Permission> loadBaseState(Boolean dataLoaded) throws Exception {
        return observeLocationPermissionChanges();
    }

    /**
     * Loads client infos on an io thread once a permission result arrives, and hands the list to
     * the bank card step.
     */
    private static ObservableSource<List<ClientInfo>> loadClientInfo(Permission result) throws Exception {
        return ClientInfoRepository.getInstance().loadClientInfos()
                .toObservable().subscribeOn(Schedulers.io());
    }

    /**
     * Loads bank cards on an io thread after client info; fetchPaymentMethods may replace the
     * request with an empty list.
     */
    private ObservableSource<List<BankCard>> loadPaymentMethods(List<ClientInfo> clientInfoList) throws Exception {
        return fetchPaymentMethods()
                .toObservable().subscribeOn(Schedulers.io());
    }

    /**
     * Last load step: requests the order state on an io thread once bank cards have arrived.
     */
    private ObservableSource<OrderForStateResponse> loadOrderForState(List<BankCard> bankCards) throws Exception {
        return fetchOrderState().subscribeOn(Schedulers.io());
    }

    /**
     * Stores the loaded state and routes. This runs on the main thread because the chain switches
     * to it before subscribe.
     */
    private void onOrderStateLoaded(OrderForStateResponse orderForStateResponse)
            throws Exception {
        this.orderState = orderForStateResponse;
        routeByState();
    }

    /**
     * Logs every error. An error whose message is neither null nor "104" shows the network error
     * dialog. For "104" or a null message, the activity routes anyway with no order state.
     */
    private void onLoadError(Throwable error) throws Exception {
        DebugLogger.getInstance().logException(error);
        if (error.getMessage() != null && !error.getMessage().equals("104")) {
            super.showNetworkErrorDialog(this);
        } else {
            orderState = null;
            routeByState();
        }
    }

    /**
     * Restarts the app flow for the push's company. It picks a city of that company, makes it the
     * current company, resets the session, opens InitialActivity with the same push data and
     * closes this screen. routeByState posts it to the main looper, so it runs after the current
     * routing call returns.
     */
    private void openInitialWithState(PushNotificationHandler pushNotificationHandler) {
        selectRouteById(pushNotificationHandler.getCompanyId());
        VirtualServiceManager.getInstance().setCompanyId(pushNotificationHandler.getCompanyId());
        SessionManager.getInstance().resetSession();
        InitialActivity.startWithExtras(this, pushNotificationHandler.getData());
        finish();
    }

    private void openMain() {
        MainActivity.launch(this);
    }

    /**
     * Success callback of loadBundles on the main thread. The bundle id parsed from the push
     * arrives as orderId, and openOrderScreen compares it with the bundle ids.
     */
    private void onBundlesLoaded(long orderId, List<JaldaToOrder> orders)
            throws Exception {
        openOrderScreen(orders, orderId);
    }

    /**
     * Error callback of loadBundles. The error is only logged, so a failed bundle load leaves this
     * screen open without routing.
     */
    private static void logError(Throwable error) throws Exception {
        DebugLogger.getInstance().logException(error);
    }

    /**
     * Requests bank cards only when the push needs them; otherwise it emits an empty list so the
     * chain still reaches the order state step.
     */
    private Flowable<List<BankCard>> fetchPaymentMethods() {
        if (PushNotificationHandler.getInstance().needsBankCards()) {
            return PaymentManager.getInstance().loadBankCards(true);
        } else {
            return Flowable.just(new ArrayList<>());
        }
    }

    /**
     * When the push has an order id, this loads that order's state and applies it to OrderManager
     * before emitting it. Without an id it emits a new empty response, so routing still runs.
     */
    private Observable<OrderForStateResponse> fetchOrderState() {
        String orderId = PushNotificationHandler.getInstance().getOrderId();
        if (orderId != null && !orderId.isEmpty()) {
            return OrderManager.getInstance()
                    .loadOrderState(orderId).doOnSuccess(OrderManager.getInstance()::applyOrderState).toObservable();
        }
        return Observable.just(new OrderForStateResponse());
    }

    /**
     * Makes the push's order current and opens crew selection or the main screen. A missing id
     * returns without opening anything. An id that fails to parse is logged and left at 0, so
     * "abc" also returns here.
     */
    private void selectCrewOrMain() {
        String orderIdStr = PushNotificationHandler.getInstance().getOrderId();
        if (TextUtils.isEmpty(orderIdStr)) return;
        long orderId = 0;
        try {
            orderId = Long.parseLong(orderIdStr);
        } catch (NumberFormatException error) {
            DebugLogger.getInstance().logException(error);
        }
        if (orderId <= 0) return;
        // When the push is about a different order than the current one, the previous order's
        // state, payment type and crews are cleared and marked for refresh before any screen reads
        // them.
        if (OrderManager.getInstance().getCurrentOrderId() != orderId) {
            OrderManager.getInstance().setCurrentOrderId(orderId);
            OrderManager.getInstance().clearOrderState();
            PaymentManager.getInstance().resetPaymentType();
            CrewManager.getInstance().setNeedsRefresh(true);
            OrderManager.getInstance().setActive(false);
            CrewManager.getInstance().clearCrews();
            OrderManager.getInstance().setOrderChanged(true);
        }
        // A crew-assigned push opens crew selection in its notification mode, a select-crew push
        // opens it normally, and any other push opens the main screen.
        if (PushNotificationHandler.getInstance().isCrewAssignedPush()) {
            SelectCrewActivity.startFromNotification(this);
        } else if (PushNotificationHandler.getInstance().isSelectCrewPush()) {
            SelectCrewActivity.start(this, null);
        } else {
            MainActivity.launch(this);
        }
    }

    /**
     * A set finish-handled flag is cleared once, and routing goes on to selectCrewOrMain.
     * Otherwise a finished order refreshes payment info and opens the finish screen. Any other
     * case also goes to selectCrewOrMain.
     */
    private void handleFinishedOrder() {
        if (OrderManager.getInstance().isFinishHandled()) {
            OrderManager.getInstance().setFinishHandled(false);
        } else if (OrderManager.getInstance().isOrderFinished()) {
            PaymentManager.getInstance().refreshPaymentInfo();
            FinishOrderActivity.start(this);
            return;
        }
        selectCrewOrMain();
    }

    /**
     * Makes sure the current city belongs to the company with the given id, comparing ids as
     * strings. Only the first matching company is checked. If its city list is empty or already
     * holds the current city, nothing changes. Otherwise its first city becomes current and is
     * saved, flagged as changed and announced. An unknown or empty id changes nothing.
     */
    private void selectRouteById(String companyId) {
        if (companyId == null || companyId.isEmpty()) return;
        City currentCity = VirtualServiceManager.getInstance().getCurrentCity();
        for (Company company : VirtualServiceManager.getInstance().getCompanies()) {
            if (company != null && String.valueOf(company.getId()).equals(companyId)) {
                List<City> cities = company.getCities();
                if (cities == null || cities.isEmpty()) return;
                if (cities.contains(currentCity)) return;
                City firstCity = cities.get(0);
                if (firstCity != null) {
                    VirtualServiceManager.getInstance().setCurrentCity(firstCity);
                    VirtualServiceManager.getInstance().saveCity(firstCity);
                    VirtualServiceManager.getInstance().setCityChanged(true);
                    VirtualServiceManager.getInstance().notifyCityChanged(firstCity);
                }
                return;
            }
        }
    }

    /**
     * Loads the orders of the bundle named in the push and opens the matching screen. It waits for
     * the first value of the bundle poll, then requests the bundle's items and delivers them on
     * the main thread. If the poll completes without a value, firstOrError fails and the error is
     * only logged. A non-numeric bundle id is logged and nothing is loaded.
     */
    private void loadBundles() {
        String bundleIdStr = PushNotificationHandler.getInstance().getOrderBundleId();
        if (bundleIdStr == null || bundleIdStr.isEmpty()) return;
        try {
            long bundleId = Long.parseLong(bundleIdStr);
            OrderManager orderManager = OrderManager.getInstance();

            Disposable disposable = orderManager.pollBundles().firstOrError().ignoreElement()
                    .subscribeOn(Schedulers.io())
                    .andThen(orderManager.loadBundleItems(bundleId))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(orders -> onBundlesLoaded(bundleId, orders),
                            error -> logError(error));

            disposables8.add(disposable);
        } catch (NumberFormatException error) {
            DebugLogger.getInstance().logException(error);
        }
    }

    /**
     * Shares the current company's share text through PhoneUtils; a null or empty text shares
     * nothing.
     */
    @Override
    public void onCall() {
        Company currentCompany = VirtualServiceManager.getInstance().getCurrentCompany();
        String message = CompanyInfo.getInstance().getShareText(currentCompany);
        if (!TextUtils.isEmpty(message)) {
            PhoneUtils.shareText(this, message);
        }
    }

    @Override
    public void onCityOffer() {
        super.openNextScreen();
    }

    /**
     * Builds the load chain. Each flatMap starts its step only after the previous one emits, so
     * the order is permission, client infos, bank cards, then order state. Each further emission
     * of the data-loaded subject or the permission stream starts the following steps again. The
     * result and any error are handled on the main thread.
     */
    @Override
    public void setupViews() {
        Disposable disposable = SessionManager.getInstance()
                .getDataLoadedSubject()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(dataLoaded -> loadBaseState(dataLoaded))
                .flatMap(result -> loadClientInfo(result))
                .flatMap(clientInfo -> loadPaymentMethods(clientInfo))
                .flatMap(bankCards -> loadOrderForState(bankCards))
                .observeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(orderForStateResponse -> onOrderStateLoaded(orderForStateResponse),
                        error -> onLoadError(error));
        disposables8.add(disposable);
    }

    @Override
    public void initData() {
        @SuppressWarnings("unchecked")
        HashMap<String, String> extra = (HashMap<String, String>) getIntent().getSerializableExtra("ru.zenrenix.taxophone.push_extra");
        String pushType = extra != null ? extra.get("type") : null;
        PushNotificationHandler.getInstance().setData(extra);
        PushNotificationHandler.getInstance().setEventType(pushType);
        if (VirtualServiceManager.getInstance().needsInitialization()) {
            InitialActivity.startWithExtras(this, extra);
            finish();
        }
    }

    /**
     * Runs the whole load chain again, starting from the data-loaded signal.
     */
    @Override
    public void onRetry() {
        setupViews();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent comes before initData so that initData reads the new push instead of the one
        // that started the activity; loading and routing then run again.
        super.onNewIntent(intent);
        setIntent(intent);
        initData();
        setupViews();
    }

    @Override
    public void closeScreen() {
        finish();
    }

    /**
     * Routes from the order state. With an active order, a push about a known order goes through
     * the finished-order check. Otherwise non-order messages stop here without opening a screen,
     * and an order with crew selection enabled but no crew opens crew selection. With no active
     * order, several orders open the orders list, and no orders clears the current order. Every
     * other case ends on the main screen.
     */
    public void routeToNextScreen() {
        if (OrderManager.getInstance().hasActiveOrder()) {
            if (hasOrderWithId(PushNotificationHandler.getInstance().getOrderId())) {
                handleFinishedOrder();
                return;
            } else {
                if (!PushNotificationHandler.getInstance().isOrderMessage()) return;
                if (OrderManager.getInstance().isCrewSelectionEnabled() && !OrderManager.getInstance().isCrewAssigned()) {
                    SelectCrewActivity.start(this, null);
                    return;
                }
            }
        } else if (OrderManager.getInstance().hasMultipleOrders()) {
            CurrentOrdersActivity.start(this, getOrderListType());
            return;
        } else {
            OrderManager.getInstance().clearCurrentOrder();
        }
        MainActivity.launch(this);
    }

    /**
     * Dispatches the push by kind. Bundle pushes load bundles, and other non order-state pushes
     * open their own screen. A select-crew push under a changed company key restarts through
     * InitialActivity. Order-state pushes end in handleFinishedOrder.
     */
    public void routeByState() {
        PushNotificationHandler pushNotificationHandler = PushNotificationHandler.getInstance();
        if (pushNotificationHandler.isOrderStateWithBundle()) loadBundles();
        else {
            if (!pushNotificationHandler.isOrderStatePush()) {
                // A crew push under another company's key goes to the change-company block below;
                // every other push is dispatched by kind.
                if (!pushNotificationHandler.isVtmKeyChanged() || !pushNotificationHandler.isSelectCrewPush()) {
                    if (pushNotificationHandler.isNeedAuth()) {
                        AuthActivity.start(this);
                    } else if (pushNotificationHandler.handleReferralCode()) {
                        SharingActivity.start(this, SharingActivity.StartMode.PUSH, null);
                    } else if (pushNotificationHandler.handleClientNews()) {
                        NewsActivity.start(this, true, -1, getPromoFlag(), false);
                        finish();
                    } else if (pushNotificationHandler.isPersonalBalanceChanged() && isBalanceAllowed()
                            || pushNotificationHandler.isCorporateBalanceChanged() && isClientBalanceAllowed()) {
                        BalanceDetailActivity.start(this, getBalanceType());
                    } else if (pushNotificationHandler.isEmployeeFinishedOrder()) {
                        OrdersHistoryActivity.start(this, false, () -> openMain());
                    } else {
                        routeToNextScreen();
                    }
                    return;
                }
                // This is reached only when the key-changed and select-crew checks both passed.
                // Without push data nothing opens. The skip flag is set before the restart, and
                // the restart is posted to the main looper instead of running inline.
                if (PushNotificationHandler.getInstance().isVtmKeyChanged()) {
                    if (pushNotificationHandler.getData() != null) {
                        pushNotificationHandler.setSkipVtmCheck(true);
                        new Handler(Looper.getMainLooper()).post(() -> openInitialWithState(pushNotificationHandler));
                    }
                    return;
                }
            }
            // Reached for order-state pushes.
            handleFinishedOrder();
        }
    }

}
