/*
 * Keeps the payload map and event type of the latest push in a lazily created, process-wide
 * singleton, and answers questions about them. Examples: whether the push concerns an ongoing or
 * finished order, a chat, a balance change, a referral code or client news. A caller sets the data
 * and the event type first, and most queries read just those two fields, so their answers change
 * after setData or setEventType. Notifications go through a NotificationController queue, and
 * stored flags and tokens go through PushStorage. Push token registration goes through a
 * PushRegistrar call wrapped in an RxJava Single. Two PublishSubjects are handed out for callers
 * to signal loading and refresh.
 */
package push2;

import android.text.TextUtils;

import app.events.VirtualServiceManager;
import app.history.HistoryRepository;
import order.OrderManager;
import app.promo.PromoManager;
import push.PushRegistrar;
import app.rx.schedulers.DebugLogger;
import push.notification.NotificationController;
import ru.zenrenix.taxophone.provider.news_provider.models.NewsItem;
import io.reactivex.Single;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.disposables.Disposable;

import com.google.firebase.messaging.RemoteMessage;

import storage.OrderBundleUtils;
import storage.PushStorage;

import schedulers.IoScheduler;

import company.Company;

import java.util.HashMap;
import java.util.Map;

public class PushNotificationHandler {
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static PushNotificationHandler instance = null;
    private final NotificationController eventQueue;
    private final PushRegistrar authRepository;
    /**
     * Holds the registration started by subscribeToState until its success or error handler
     * disposes it and sets this back to null.
     */
    private Disposable subscription = null;

    private Map<String, String> data;
    private boolean skipVtmCheck;
    private boolean dataConsumed;
    private String eventType;

    private final PublishSubject<Boolean> loadingSubject;

    private final PublishSubject<Boolean> refreshSubject;

    private PushNotificationHandler() {
        this.loadingSubject = PublishSubject.create();
        this.refreshSubject = PublishSubject.create();
        this.eventQueue = new NotificationController();
        this.authRepository = new PushRegistrar();
    }

    /**
     * The unlocked null test skips locking once the instance exists. The second test inside the
     * lock stops two threads that both saw null from each creating an instance.
     */
    public static PushNotificationHandler getInstance() {
        if (instance == null) {
            synchronized (PushNotificationHandler.class) {
                if (instance == null) {
                    instance = new PushNotificationHandler();
                }
            }
        }
        return instance;
    }

    public void clearStored() {
        PushStorage.clearStored();
    }

    /**
     * Returns -1 when there is no payload, when client_id is missing or empty, or when it is not
     * an int. For example, "42" gives 42, while "12a" logs the NumberFormatException and gives -1.
     */
    public int getClientId() {
        if (data == null) {
            return -1;
        }
        String value = data.get("client_id");
        if (value == null || value.isEmpty()) {
            return -1;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            DebugLogger.getInstance().logException(e);
            return -1;
        }
    }

    public boolean hasStoredToken() {
        return PushStorage.hasStoredToken();
    }

    public void clearQueue() {
        eventQueue.clear();
    }

    /**
     * Keeps the map reference itself and marks it unconsumed. setOrderId and setBundleId later
     * replace it with an altered copy instead of writing into it.
     */
    public void setData(Map<String, String> data) {
        this.data = data;
        dataConsumed = false;
    }

    public boolean hasStoredFlag() {
        return PushStorage.hasStoredFlag();
    }

    public String getStoredValue() {
        return PushStorage.getStoredValue();
    }

    public void show(String title, String text) {
        eventQueue.show(title, text);
    }

    /**
     * Hands the raw message to the notification controller; this does not touch data or eventType.
     */
    public void saveMessage(RemoteMessage data) {
        eventQueue.handleMessage(data);
    }

    public void setStoredFlag(boolean flag) {
        PushStorage.storeFlag(flag);
    }

    public boolean isFamilyAccessOpened() {
        return "family_account_access_opened".equals(eventType);
    }

    public void dropQueue() {
        eventQueue.stop();
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    /**
     * Runs the token registration on the IO scheduler, and both handlers release the subscription
     * when it ends. Calling this again before the first run finishes overwrites the stored
     * reference.
     */
    public void subscribeToState() {
        subscription = createStateObservable(true)
                .subscribeOn(IoScheduler.io())
                .observeOn(IoScheduler.io())
                .subscribe(
                        this::onStateLoaded,
                        this::onError
                );
    }

    public void setSkipVtmCheck(boolean skipVtmCheck) {
        this.skipVtmCheck = skipVtmCheck;
    }

    /**
     * Reads the map passed in, not the stored payload. It is true only for type client_news with a
     * non-empty picture_url.
     */
    public boolean isClientNewsWithPicture(Map<String, String> push) {
        if (push == null) {
            return false;
        }
        String type = push.get("type");
        String url = push.get("picture_url");
        return type != null && type.equals("client_news") && !TextUtils.isEmpty(url);
    }

    /**
     * False for any event other than orderState. For orderState it is true when the payload names
     * a bundle that counts as a different one.
     */
    public boolean isOrderStateWithBundle() {
        if (!"orderState".equals(eventType)) {
            return false;
        }
        return hasOtherOrderBundle();
    }

    public boolean isOrderStatePush() {
        return data != null && "orderState".equals(eventType);
    }

    /**
     * An order-state push for an order that a crew has taken: assigned, at the place or with the
     * client inside.
     */
    public boolean isCrewAssignedPush() {
        // state stays null unless the stored payload is an orderState push, so any other event
        // gives false.
        String state = isOrderStatePush() ? data.get("state") : null;
        return "crew_assigned".equals(state) || "crew_at_place".equals(state) || "client_inside".equals(state);
    }

    /**
     * An order-state or chat push for an order still going on, so the crew screen follows it (and
     * opens the chat for a chat push).
     */
    public boolean isSelectCrewPush() {
        // data.get is reached only after isOrderStatePush or isChatMessage has proved data
        // non-null. An "aborted" state is excluded just like "finished".
        return (isOrderStatePush() || isChatMessage()) && !isFinished() && !"aborted".equals(data.get("state"));
    }

    /**
     * A finished order is paid next, so the bank cards are loaded for it.
     */
    public boolean needsBankCards() {
        return isOrderStatePush() && isFinished();
    }

    /**
     * The id of the company whose service key the push carries, or null when no company has it.
     */
    public String getCompanyId() {
        // A missing vtm_key is passed to the lookup as null.
        Company company = VirtualServiceManager.getInstance().findServiceById(getVtmKey());
        return company != null ? String.valueOf(company.getId()) : null;
    }

    public boolean isCrewAtPlace(Map<String, String> push) {
        if (push == null) {
            return false;
        }
        String state = push.get("state");
        // Matches the state ignoring case, so "CREW_AT_PLACE" also counts, unlike the exact
        // matches in isCrewAssignedPush.
        return isOrderStateType(push) && (state != null) && state.equalsIgnoreCase("crew_at_place");
    }

    public String getOrderBundleId() {
        String value = null;
        // Only orderState events expose a bundle id; other types give null even when the key is
        // present.
        if ("orderState".equals(eventType) && data != null) {
            value = data.get("order_bundle_id");
        }
        return value;
    }

    public boolean isChatMessage() {
        return data != null && "chat_message".equals(eventType);
    }

    public boolean isOrderMessage() {
        // True for the four order-related event types when they carry an order_id, unless the
        // order is finished or belongs to a different bundle. For example, orderState with state
        // "finished" gives false.
        return ("orderState".equals(eventType) || "client_order_message".equals(eventType) || "chat_message".equals(eventType) || "employee_created_order".equals(eventType))
                && data != null && data.get("order_id") != null && !isFinished() && !hasOtherOrderBundle();
    }

    public boolean isClientMessage() {
        return "client_message".equals(eventType);
    }

    public boolean isPersonalBalanceChanged() {
        if ("balance_changed".equals(eventType)) {
            // The account is personal when account_kind is "0" and corporate when it is "1", as
            // checked below. Any other value makes both methods return false.
            String accountKind = data.get("account_kind");
            return accountKind != null && accountKind.equalsIgnoreCase("0");
        }
        return false;
    }

    public boolean isCorporateBalanceChanged() {
        if ("balance_changed".equals(eventType)) {
            String accountKind = data.get("account_kind");
            return accountKind != null && accountKind.equalsIgnoreCase("1");
        }
        return false;
    }

    public boolean isNeedAuth() {
        return "needAuth".equals(eventType);
    }

    private boolean hasOtherOrderBundle() {
        String bundleId = null;
        if (data != null) {
            bundleId = data.get("order_bundle_id");
        }
        // A bundle id of "0" counts as none. Any other id counts as a different bundle only when
        // OrderBundleUtils.isSame, given the bundle and order ids, returns false.
        return bundleId != null && !bundleId.equals("0") && !isSameOrderBundle();
    }

    /**
     * @return true, если это событие о заказе сотрудника с непустым order_id.
     */
    private boolean isEmployeeOrderEvent() {
        // Accepts both employee event types, then applies the same non-empty order_id check as
        // isEmployeeFinishedOrder.
        if (!"employee_finished_order".equals(eventType) && !"employee_created_order".equals(eventType)) {
            return false;
        }
        String orderId = null;
        if (data != null) {
            orderId = data.get("order_id");
        }
        return orderId != null && !orderId.isEmpty();
    }

    public boolean isEmployeeFinishedOrder() {
        if (!"employee_finished_order".equals(eventType)) {
            return false;
        }
        String orderId = null;
        if (data != null) {
            orderId = data.get("order_id");
        }
        return orderId != null && !orderId.isEmpty();
    }

    public boolean handleReferralCode() {
        boolean result = false;
        // On a referralCode event carrying a code, stores it as the last promo and turns on
        // auto-apply. It returns whether a code was found, and false for every other event type.
        if ("referralCode".equals(eventType)) {
            String code = null;
            if (data != null) {
                code = data.get("referral_code");
            }
            if (code != null) {
                PromoManager.getInstance().setLastPromo(code);
                PromoManager.getInstance().setAutoApply(true);
            }
            result = code != null;
        }
        return result;
    }

    public boolean handleClientNews() {
        NewsItem newsItem = null;
        boolean result = false;
        if ("client_news".equals(eventType)) {
            if (data != null) {
                // A parsed item is cached, and the history cursor moves to its item id and service
                // key. The result is true only when parsing gave an item.
                newsItem = HistoryRepository.getInstance().parseAddress(data);
            }
            if (newsItem != null) {
                HistoryRepository.getInstance().cacheItem(newsItem);
                HistoryRepository.getInstance().setCursor(newsItem.getItemId(), newsItem.getVtmKey());
            }
            result = newsItem != null;
        }
        return result;
    }

    public void clearStoredFlag() {
        PushStorage.setFlagStored(false);
    }

    public void removeFromQueue(int index) {
        eventQueue.cancelNotification(index);
    }

    public void flushQueue() {
        // flushQueue starts the notification controller and dropQueue stops it, while clearQueue
        // empties it.
        eventQueue.start();
    }

    public boolean isVtmKeyChanged() {
        String vtmKey = null;
        if (data != null) {
            vtmKey = data.get("vtm_key");
        }
        String selected = VirtualServiceManager.getInstance().getSelectedServiceName();
        // For example, vtm_key "b" with "a" selected is a change. An empty or missing key, or one
        // equal to the selection, is not a change, and in that case skipVtmCheck is also cleared.
        boolean changed = !TextUtils.isEmpty(vtmKey) && !vtmKey.equals(selected);
        if (!changed) {
            setSkipVtmCheck(false);
        }
        return changed;
    }

    public String getOrderId() {
        // Accepts the same four event types as isOrderMessage; any other type gives null whatever
        // the payload holds.
        if (!"orderState".equals(eventType) && !"chat_message".equals(eventType) && !"client_order_message".equals(eventType) && !"employee_created_order".equals(eventType)) {
            return null;
        }
        return data != null ? data.get("order_id") : null;
    }

    /**
     * Replaces (or with null removes) the payload's order id, e.g. once a screen has taken it.
     */
    public void setOrderId(String orderId) {
        putValue("order_id", orderId);
    }

    /**
     * Replaces (or with null removes) the payload's bundle id.
     */
    public void setBundleId(String bundleId) {
        putValue("order_bundle_id", bundleId);
    }

    private void putValue(String key, String value) {
        if (data == null) {
            return;
        }
        // The payload map may be the message's own; a copy is changed instead.
        Map<String, String> copy = new HashMap<>(data);
        if (value == null) {
            copy.remove(key);
        } else {
            copy.put(key, value);
        }
        // Swapping the reference means a map obtained earlier from getData keeps its old values.
        data = copy;
    }

    public String getVtmKey() {
        return data != null ? data.get("vtm_key") : null;
    }

    public Map<String, String> getData() {
        return data;
    }

    private boolean isOrderStateType(Map<String, String> data) {
        // Reads type from the map argument, which may differ from the stored payload.
        return data != null && data.get("type") != null && data.get("type").equals("orderState");
    }

    public boolean isSkipVtmCheck() {
        return skipVtmCheck;
    }

    private boolean isFinished() {
        if (data == null) {
            return false;
        }
        String state = data.get("state");
        // Exact match only, so "Finished" does not count as finished.
        return (state != null) && state.equals("finished");
    }

    public Single<Boolean> createStateObservable(boolean flag) {
        // Deferred: registerPushToken runs only when the Single is subscribed, once per
        // subscription, and any exception it throws becomes the Single's error.
        return Single.fromCallable(() -> fetchFlag(flag));
    }

    private Boolean fetchFlag(boolean flag) throws Exception {
        return authRepository.registerPushToken(flag);
    }

    /**
     * The result value is ignored; only the subscription is released.
     */
    private void onStateLoaded(Boolean isLoaded) throws Exception {
        if (subscription != null) {
            subscription.dispose();
            subscription = null;
        }
    }

    private void onError(Throwable throwable) throws Exception {
        if (subscription != null) {
            subscription.dispose();
            subscription = null;
        }
        // Releases the subscription the same way as on success, then logs the failure.
        DebugLogger.getInstance().logException(throwable);
    }

    public Single<Boolean> fetchFlagForKey(String key, boolean flag) {
        // Works like createStateObservable but calls unregisterPushToken with the key. Nothing
        // here subscribes to it, so the caller must.
        return Single.fromCallable(() -> fetchFlagByKey(key, flag));
    }

    private Boolean fetchFlagByKey(String key, boolean flag) throws Exception {
        return authRepository.unregisterPushToken(key, flag);
    }

    public PublishSubject<Boolean> getLoadingSubject() {
        return loadingSubject;
    }

    private boolean isSameOrderBundle() {
        // Reached only from hasOtherOrderBundle, and only after it has found data non-null.
        return OrderBundleUtils.isSame(data.get("order_bundle_id"), data.get("order_id"));
    }

    public boolean isDeviceRegistered() {
        return PushStorage.isDeviceRegistered();
    }

    public PublishSubject<Boolean> getRefreshSubject() {
        return refreshSubject;
    }

    public boolean isReadyToShow() {
        // Non-employee events can be shown at once. employee_created_order or
        // employee_finished_order with an order_id can be shown only while OrderManager reports a
        // reserved order.
        boolean reservedOrder = OrderManager.getInstance().isOrderReserved();
        if (!isEmployeeOrderEvent()) {
            return true;
        }
        return isEmployeeOrderEvent() && reservedOrder;
    }
}
