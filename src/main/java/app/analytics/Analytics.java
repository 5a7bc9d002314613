/*
 * Records app analytics through Firebase: it sends events and user properties, keeps usage
 * counters in PrefsStore, and builds two share links when the class loads. The single instance
 * comes from getInstance, which creates it lazily, and many public methods quietly do nothing
 * while that instance is null. Counters and the orders total are stored as a value plus a change
 * time. The update methods read them, bump them, stamp the current time, store them and push the
 * value as a user property, while the refresh methods only push the stored value. Custom events
 * wait in a shared queue and reach Firebase through logEvent in batches or when flushed.
 */
package app.analytics;

import android.content.Context;
import android.os.Bundle;

import analytics.AnalyticsProxy;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.util.StringUtils;

import auth.AuthManager;

import prefs.PrefsStore;

import app.rx.schedulers.DebugLogger;

import clientinfo.ClientInfoRepository;

import metrics.Accumulator;
import metrics.Counter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;

public class Analytics implements AnalyticsProxy {
    /**
     * Each counter uses a pair of preference keys: one for the value and one for the
     * epoch-millisecond time it last changed, which the update methods set with
     * System.currentTimeMillis().
     */
    private static final String OrdersCountPrefsKey = "OrdersCounter";
    private static final String OrdersCountLastChangeTimePrefsKey = "OrdersCounterChangeTs";
    private static final String OrdersTotalAmountPrefsKey = "OrdersTotalAmount";
    private static final String OrdersTotalChangeTimePrefsKey = "OrdersTotalAmountChangeTs";
    private static final String PromoApplyCountPrefKey = "PromoApplyCounter";
    private static final String PromoApplyCountLastChangeTimePrefKey = "PromoApplyCounterChangeTs";
    private static final String ReferralShareCountPrefKey = "ReferralShareCounter";
    private static final String ReferralShareLastChangeTimePrefKey = "ReferralShareCounterChangeTs";
    /**
     * The Google Pay keys are read and written inline in getGPayCounter and updateGPayCounter
     * rather than through the store and get helpers.
     */
    private static final String GPayCountPrefKey = "GPayCounter";
    private static final String GPayCountLastChangeTimePrefKey = "GPayCounterChangeTs";

    /**
     * Both links are built once in the static block from string resources and the package name,
     * and never change afterwards.
     */
    public static final String promoLink;
    public static final String appLink;

    private static Analytics instance;

    private final FirebaseAnalytics firebaseAnalytics;

    static {
        // Loading this class calls TaxophoneApplication.instance(), so the application must
        // already exist before anything touches Analytics or its link fields.
        Context app = TaxophoneApplication.instance();

        // The outer link carries the inner deep link in its link parameter. The inner query is
        // percent-encoded (%3D for =, %26 for &) so it stays inside that one value. The apn, isi
        // and ibi parameters follow unencoded, and the data value is the literal marker ###*###.
        promoLink = "https://" + app.getString(R.string.associated_domain) + "/" + "?link=https://" +
                normalizeDomain(app.getString(R.string.deep_link_domain)) + "/?item%3Dpromo%26data%3D" + "###*###" + "%26content%3Dfblink" +
                "&apn=" + getAppPackageName() + "&isi=" + app.getString(R.string.itunes_connect_application_id) + "&ibi=" + getIosBundleId();

        // Same shape as promoLink, but the inner link carries item=app and no data value.
        appLink = "https://" + app.getString(R.string.associated_domain) + "/" + "?link=https://" +
                normalizeDomain(app.getString(R.string.deep_link_domain)) + "/?item%3Dapp%26content%3Dfblink" +
                "&apn=" + getAppPackageName() + "&isi=" + app.getString(R.string.itunes_connect_application_id) + "&ibi=" + getIosBundleId();
    }

    /**
     * Each store helper writes one preference; the public save methods pair a count write with a
     * change-time write.
     */
    private void storePromoApplyCount(int count) {
        PrefsStore.putInt(PromoApplyCountPrefKey, count);
    }

    private void storePromoApplyChangeTime(long timestamp) {
        PrefsStore.putLong(PromoApplyCountLastChangeTimePrefKey, timestamp);
    }

    private void storeOrdersCount(int count) {
        PrefsStore.putInt(OrdersCountPrefsKey, count);
    }

    private void storeOrdersChangeTime(long timestamp) {
        PrefsStore.putLong(OrdersCountLastChangeTimePrefsKey, timestamp);
    }

    /**
     * The total is narrowed to float for storage, so a sum keeps only float precision.
     */
    private void storeOrdersTotalAmount(double val) {
        PrefsStore.putFloat(OrdersTotalAmountPrefsKey, (float) val);
    }

    private void storeOrdersTotalChangeTime(long timestamp) {
        PrefsStore.putLong(OrdersTotalChangeTimePrefsKey, timestamp);
    }

    /**
     * Writes the same key as storePromoApplyCount; savePromoApplyCounter goes through this pair of
     * helpers.
     */
    private void savePromoApplyCount(int count) {
        PrefsStore.putInt(PromoApplyCountPrefKey, count);
    }

    private void savePromoApplyChangeTime(long timestamp) {
        PrefsStore.putLong(PromoApplyCountLastChangeTimePrefKey, timestamp);
    }

    private void storeReferralShareCount(int count) {
        PrefsStore.putInt(ReferralShareCountPrefKey, count);
    }

    private void storeReferralShareChangeTime(long timestamp) {
        PrefsStore.putLong(ReferralShareLastChangeTimePrefKey, timestamp);
    }

    /**
     * Private, so instances come only from init; it binds the Firebase client to the application
     * context.
     */
    private Analytics() {
        firebaseAnalytics = FirebaseAnalytics.getInstance(TaxophoneApplication.instance());
    }

    /**
     * The outer null check skips the lock once the instance exists. The inner check stops two
     * threads that both saw null from each creating an instance.
     */
    public static void init() {
        if (instance == null) {
            synchronized (Analytics.class) {
                if (instance == null) {
                    instance = new Analytics();
                }
            }
        }
    }

    /**
     * Reads default to 0, so a counter never stored starts at count 0 with change time 0.
     */
    private int getPromoApplyCount() {
        return PrefsStore.getInt(PromoApplyCountPrefKey, 0);
    }

    private long getPromoApplyChangeTime() {
        return PrefsStore.getLong(PromoApplyCountLastChangeTimePrefKey, 0L);
    }

    private int getOrdersCount() {
        return PrefsStore.getInt(OrdersCountPrefsKey, 0);
    }

    private long getOrdersChangeTime() {
        return PrefsStore.getLong(OrdersCountLastChangeTimePrefsKey, 0L);
    }

    private double getOrdersTotalAmount() {
        return PrefsStore.getDouble(OrdersTotalAmountPrefsKey, 0.0);
    }

    private long getOrdersTotalChangeTime() {
        return PrefsStore.getLong(OrdersTotalChangeTimePrefsKey, 0L);
    }

    private int readPromoApplyCount() {
        return PrefsStore.getInt(PromoApplyCountPrefKey, 0);
    }

    private long readPromoApplyChangeTime() {
        return PrefsStore.getLong(PromoApplyCountLastChangeTimePrefKey, 0L);
    }

    private int getReferralShareCount() {
        return PrefsStore.getInt(ReferralShareCountPrefKey, 0);
    }

    private long getReferralShareChangeTime() {
        return PrefsStore.getLong(ReferralShareLastChangeTimePrefKey, 0L);
    }

    private static String normalizeDomain(String domain) {
        if (domain != null) {
            if (domain.contains("https://")) {
                domain = domain.replaceAll("https://", "");
            }

            if (domain.contains("http://")) {
                domain = domain.replaceAll("http://", "");
            }

            boolean hasWww = domain.contains("www.");

            if (hasWww) {
                domain = domain.replaceAll("www.", "");
            }

            domain = StringUtils.urlEncode(domain);

            if (hasWww) {
                domain = "www." + domain;
            }
        }

        return domain;
    }

    /**
     * Creates the instance on the first call, so callers need not call init first; every later
     * call returns the same object.
     */
    public static Analytics getInstance() {
        init();
        return instance;
    }

    /**
     * Prefers the trimmed ios_bundle_id resource and derives an id from the package name only when
     * that is blank. Only a package of exactly four dot-separated parts gives a derived id:
     * ab.cd.ef.gh becomes com.example.app.gh. A three- or five-part name, or an empty one, gives
     * com.example.app.id0000.
     */
    private static String getIosBundleId() {
        Context app = TaxophoneApplication.instance();

        String result = app.getString(R.string.ios_bundle_id).trim();
        if (!result.isEmpty()) {
            return result;
        }

        String packageName = app.getPackageName();
        String iOSBundleID = "com.example.app";
        String defaultSuffix = "id0000";

        if (packageName == null || packageName.isEmpty()) {
            return iOSBundleID + "." + defaultSuffix;
        }

        String[] packagePart = packageName.split("\\.");
        if (packagePart.length != 4 || packagePart[3] == null) {
            return iOSBundleID + "." + defaultSuffix;
        }

        return String.format("%s.%s", iOSBundleID, packagePart[3]);
    }

    private static String getAppPackageName() {
        Context app = TaxophoneApplication.instance();
        return app.getPackageName();
    }

    /**
     * Builds a fresh Accumulator from the stored total and change time on every call; changes to
     * it persist only after saveOrdersTotal.
     */
    public Accumulator getOrdersTotal() {
        double total = getOrdersTotalAmount();
        long ts = getOrdersTotalChangeTime();
        return new Accumulator(total, ts);
    }

    /**
     * Sends one event straight to Firebase and echoes it to DebugLogger; queued events reach
     * Firebase through this method too. An empty name, or a call before the instance exists, sends
     * nothing.
     */
    public void logEvent(String name, Bundle params) {
        if (instance == null || name.isEmpty()) {
            return;
        }

        // Firebase reads the bundle on its own thread; a copy keeps the loop below from racing it.
        firebaseAnalytics.logEvent(name, new Bundle(params));

        DebugLogger.getInstance().debugMessage("google_event", name);

        // Parameter logging stops here when the bundle has no keys; the event itself has already
        // been sent.
        if ((params.keySet() == null) || params.keySet().isEmpty()) {
            return;
        }

        // Pairs are appended with no separator, so keys a and b with values 1 and 2 log as a = 1b
        // = 2.
        StringBuilder paramsSnapshot = new StringBuilder();

        for (String key : params.keySet()) {
            paramsSnapshot
                    .append(key)
                    .append(" = ")
                    .append(params.get(key));
        }

        String paramsLog = paramsSnapshot.toString();

        if (paramsLog.isEmpty()) {
            return;
        }

        // The parameter line is framed by --- lines under the same google_event tag.
        DebugLogger.getInstance().debugMessage("google_event", "---");
        DebugLogger.getInstance().debugMessage("google_event", paramsLog);
        DebugLogger.getInstance().debugMessage("google_event", "---");
    }

    /**
     * Like the other save methods, this writes only when the counter is non-null and
     * hasTimestamp() is true; otherwise the previously stored pair stays.
     */
    public void savePromoApply(Counter counter) {
        if ((counter != null) && counter.hasTimestamp()) {
            storePromoApplyCount(counter.getCount());
            storePromoApplyChangeTime(counter.getTimestamp());
        }
    }

    public void saveOrdersCounter(Counter counter) {
        if ((counter != null) && counter.hasTimestamp()) {
            storeOrdersCount(counter.getCount());
            storeOrdersChangeTime(counter.getTimestamp());
        }
    }

    public void saveOrdersTotal(Accumulator accumulator) {
        if ((accumulator != null) && accumulator.hasTimestamp()) {
            storeOrdersTotalAmount(accumulator.getTotal());
            storeOrdersTotalChangeTime(accumulator.getTimestamp());
        }
    }

    public void savePromoApplyCounter(Counter counter) {
        if ((counter != null) && counter.hasTimestamp()) {
            savePromoApplyCount(counter.getCount());
            savePromoApplyChangeTime(counter.getTimestamp());
        }
    }

    public void saveReferralShareCounter(Counter counter) {
        if ((counter != null) && counter.hasTimestamp()) {
            storeReferralShareCount(counter.getCount());
            storeReferralShareChangeTime(counter.getTimestamp());
        }
    }

    /**
     * Sets tm_authorized to the string true; markUnauthorized sets false, so the property holds
     * whichever of the two ran last.
     */
    public void markAuthorized() {
        if (instance != null) {
            firebaseAnalytics.setUserProperty("tm_authorized", "true");
        }
    }

    public void markUnauthorized() {
        if (instance != null) {
            firebaseAnalytics.setUserProperty("tm_authorized", "false");
        }
    }

    /**
     * Negative values are clamped to 0 before conversion: -12.5 is sent as 0.0, while 7.25 is sent
     * as 7.25. Unlike most methods here, this does not check the instance.
     */
    public void setDoubleProperty(String name, double dval) {
        String tmValue = String.valueOf(Math.max(dval, 0.0));
        firebaseAnalytics.setUserProperty(name, tmValue);
    }

    /**
     * Ints get the same clamp: -3 is sent as 0.
     */
    public void setIntProperty(String name, int ival) {
        String tmValue = String.valueOf(Math.max(ival, 0));
        firebaseAnalytics.setUserProperty(name, tmValue);
    }

    /**
     * Null or empty values are skipped, so the property keeps whatever value it had before.
     */
    public void setStringProperty(String name, String val) {
        if (val != null && !val.isEmpty()) {
            firebaseAnalytics.setUserProperty(name, val);
        }
    }

    /**
     * Reloads the counter from PrefsStore, increments it, stamps it, stores it and publishes it: a
     * stored 4 becomes 5, and g_pay_counter is set to 5. It writes the preferences directly rather
     * than through a save method, so it has no hasTimestamp check.
     */
    public void updateGPayCounter() {
        if (instance != null) {
            Counter counter = getGPayCounter();
            if (counter != null) {
                counter.increment();
                counter.setTimestamp(System.currentTimeMillis());
                PrefsStore.putInt(GPayCountPrefKey, counter.getCount());
                PrefsStore.putLong(GPayCountLastChangeTimePrefKey, counter.getTimestamp());
                setIntProperty("g_pay_counter", counter.getCount());
            }
        }
    }

    public void updateOrdersCounter() {
        if (instance != null) {
            Counter counter = getOrdersCounter();
            if (counter != null) {
                counter.increment();
                // The timestamp is set before saving, since saveOrdersCounter writes only when
                // hasTimestamp() is true.
                counter.setTimestamp(System.currentTimeMillis());
                saveOrdersCounter(counter);
                setIntProperty("orders_counter", counter.getCount());
            }
        }
    }

    public void updatePromoApplyCounter() {
        if (instance != null) {
            Counter counter = getPromoApplyCounter();
            if (counter != null) {
                counter.increment();
                counter.setTimestamp(System.currentTimeMillis());
                savePromoApplyCounter(counter);
                setIntProperty("promo_apply_counter", counter.getCount());
            }
        }
    }

    public void updateReferralShareCounter() {
        if (instance != null) {
            Counter counter = getReferralShareCounter();
            if (counter != null) {
                counter.increment();
                counter.setTimestamp(System.currentTimeMillis());
                saveReferralShareCounter(counter);
                setIntProperty("referral_share_counter", counter.getCount());
            }
        }
    }

    /**
     * Adds val to the stored total, so a stored 100.0 plus 25.5 is saved and published as 125.5. A
     * negative val lowers the stored total, but the published property never drops below 0 because
     * setDoubleProperty clamps it.
     */
    public void updateOrdersTotal(double val) {
        if (instance != null) {
            Accumulator accumulator = getOrdersTotal();
            if (accumulator != null) {
                accumulator.add(val);
                accumulator.setTimestamp(System.currentTimeMillis());
                saveOrdersTotal(accumulator);
                setDoubleProperty("orders_total_amount", accumulator.getTotal());
            }
        }
    }

    /**
     * Publishes the bonus balance of the first client marked selected. Without an access token, or
     * with no selected client, bonus_sum is left unchanged.
     */
    public void updateBonusSum() {
        if (instance == null) {
            return;
        }

        if (!AuthManager.getInstance().hasAccessToken()) {
            return;
        }

        List<ClientInfo> clients = ClientInfoRepository.getInstance().getClients();

        ClientInfo selectedClient = null;

        if (clients != null && !clients.isEmpty()) {
            for (ClientInfo client : clients) {
                if (client != null && client.isSelected()) {
                    selectedClient = client;
                    break;
                }
            }
        }

        if (selectedClient != null) {
            double bonus = selectedClient.getBonusBalance();
            setDoubleProperty("bonus_sum", bonus);
        }
    }

    /**
     * The refresh methods republish stored values without changing the values or their timestamps.
     */
    public void refreshGPayCounter() {
        if (instance != null) {
            Counter counter = getGPayCounter();
            if (counter != null) {
                setIntProperty("g_pay_counter", counter.getCount());
            }
        }
    }

    public void refreshOrdersCounter() {
        if (instance != null) {
            Counter counter = getOrdersCounter();
            if (counter != null) {
                setIntProperty("orders_counter", counter.getCount());
            }
        }
    }

    public void refreshPromoApplyCounter() {
        if (instance != null) {
            Counter counter = getPromoApplyCounter();
            if (counter != null) {
                setIntProperty("promo_apply_counter", counter.getCount());
            }
        }
    }

    public void refreshReferralShareCounter() {
        if (instance != null) {
            Counter counter = getReferralShareCounter();
            if (counter != null) {
                setIntProperty("referral_share_counter", counter.getCount());
            }
        }
    }

    public void refreshOrdersTotal() {
        if (instance != null) {
            Accumulator accumulator = getOrdersTotal();
            if (accumulator != null) {
                setDoubleProperty("orders_total_amount", accumulator.getTotal());
            }
        }
    }

    /**
     * The getters build a fresh Counter from the stored pair on every call, so mutating one has no
     * effect until it is saved.
     */
    public Counter getOrdersCounter() {
        int count = getOrdersCount();
        long ts = getOrdersChangeTime();
        return new Counter(count, ts);
    }

    public FirebaseAnalytics getFirebaseAnalytics() {
        return firebaseAnalytics;
    }

    public Counter getGPayCounter() {
        int count = PrefsStore.getInt(GPayCountPrefKey, 0);
        long ts = PrefsStore.getLong(GPayCountLastChangeTimePrefKey, 0L);
        return new Counter(count, ts);
    }

    public Counter getPromoApplyCounter() {
        int count = readPromoApplyCount();
        long ts = readPromoApplyChangeTime();
        return new Counter(count, ts);
    }

    public Counter getReferralShareCounter() {
        int count = getReferralShareCount();
        long ts = getReferralShareChangeTime();
        return new Counter(count, ts);
    }

    // Custom events wait in a queue and go out in batches of BATCH_SIZE, or when flushed.
    private static final int BATCH_SIZE = 10;
    /**
     * Used only by flushTipEvents; it matches any queued event whose name contains tips.
     */
    private static final String TIP_EVENT_MARK = "tips";

    /**
     * Holds name and bundle pairs as two-element arrays, and every access holds its lock. Bundles
     * are kept by reference, so a caller that changes a bundle after queuing it changes what is
     * later sent.
     */
    private final List<Object[]> pendingEvents = new ArrayList<>();

    /**
     * The size check happens under the lock, but flush runs after the lock is released, so
     * logEvent never runs while the queue is locked. Adding the tenth event sends all ten. If two
     * threads both see a full queue, the second flush sends whatever remains, possibly nothing.
     */
    @Override
    public void logCustomEvent(String name, Bundle params) {
        boolean full;
        synchronized (pendingEvents) {
            pendingEvents.add(new Object[]{name, params});
            full = pendingEvents.size() >= BATCH_SIZE;
        }
        if (full) {
            flush();
        }
    }

    /**
     * Queues a parameterless event under the given name, so every one-line helper below that calls
     * this waits for the batch like any custom event.
     */
    private void track(String name) {
        logCustomEvent(name, new Bundle());
    }

    // Sends the events waiting in the queue whose name has the given mark (all when null).
    private void send(String mark) {
        // Matching events are moved out under the lock and sent after it is released. Other
        // threads can keep queuing meanwhile, and anything they add waits for the next send.
        List<Object[]> ready = new ArrayList<>();
        synchronized (pendingEvents) {
            Iterator<Object[]> it = pendingEvents.iterator();
            while (it.hasNext()) {
                Object[] event = it.next();
                // The match is a substring test on the event name; a null mark takes every event.
                if (mark == null || ((String) event[0]).contains(mark)) {
                    ready.add(event);
                    it.remove();
                }
            }
        }
        for (Object[] event : ready) {
            logEvent((String) event[0], (Bundle) event[1]);
        }
    }

    /**
     * flush and sendPendingEvents both send the whole queue.
     */
    public void flush() {
        send(null);
    }

    public void sendPendingEvents() {
        send(null);
    }

    /**
     * Sends only events whose names contain tips and leaves the rest queued.
     */
    public void flushTipEvents() {
        send(TIP_EVENT_MARK);
    }

    // Drops the queued events unsent (sign-out, no access token).
    public void flushPendingEvents() {
        synchronized (pendingEvents) {
            pendingEvents.clear();
        }
    }

    /**
     * Screen views skip the queue and go to Firebase at once. The caller's bundle is modified in
     * place with the screen name and the simple class name, and context is not used.
     */
    @Override
    public void trackScreen(Context context, String screenName, Class<?> screenClass, Bundle params) {
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
        params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, screenClass.getSimpleName());
        logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
    }

    public void logScreenView(Context context, String screenName, Class<?> screenClass, Bundle params) {
        trackScreen(context, screenName, screenClass, params);
    }

    /**
     * Unlike trackScreen, this goes through the queue as an on_screen event carrying only the
     * screen name.
     */
    @Override
    public void logScreenName(String screenName) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
        logCustomEvent("on_screen", params);
    }

    public void logRateAction(String action) {
        Bundle params = new Bundle();
        params.putString("action", action);
        logCustomEvent("on_rate_action", params);
    }

    public void trackRating(int rating) {
        Bundle params = new Bundle();
        params.putInt("rating", rating);
        logCustomEvent("on_rating", params);
    }

    public void logRatingSent(int rating) {
        Bundle params = new Bundle();
        params.putInt("rating", rating);
        logCustomEvent("on_rating_send", params);
    }

    public void setBalance(double balance) {
        setDoubleProperty("balance", balance);
    }

    /**
     * Sends the string true when at least one card exists: 2 cards give true, 0 give false.
     */
    public void setHasBankCard(int cardsCount) {
        setStringProperty("has_bank_card", String.valueOf(cardsCount > 0));
    }

    public void setLocationTracking(boolean enabled) {
        setStringProperty("location_tracking", String.valueOf(enabled));
    }

    public void setNotificationsEnabled(boolean enabled) {
        setStringProperty("notifications_enabled", String.valueOf(enabled));
    }

    /**
     * Each of these helpers queues one fixed-name event with an empty bundle.
     */
    public void logAppLaunch() {
        track("on_app_launch");
    }

    @Override
    public void logTariffChanged() {
        track("on_tariff_change");
    }

    public void logSupportOpened() {
        track("on_support_open");
    }

    public void logProfileEdited() {
        track("on_profile_edit");
    }

    public void logPaymentMethodAdded() {
        track("on_payment_method_add");
    }

    public void logAddressSaved() {
        track("on_address_save");
    }

    @Override
    public void logRideRated() {
        track("on_ride_rate");
    }

    public void logReferralOpened() {
        track("on_referral_open");
    }

    public void logPromoOpened() {
        track("on_promo_open");
    }

    public void logOrderCompleted() {
        track("on_order_complete");
    }

    public void logSharingShown() {
        track("on_sharing_show");
    }

    public void logPaymentOptionsShown() {
        track("on_payment_options_show");
    }

    public void logOrderClosed() {
        track("on_order_close");
    }

    public void logPaymentSuccess() {
        track("on_payment_success");
    }

    public void logPaymentFailed() {
        track("on_payment_fail");
    }

    public void logCarSelected() {
        track("on_car_select");
    }

    public void logCallDriver() {
        track("on_call_driver");
    }

    public void logDriverCalled() {
        track("on_driver_call");
    }

    public void logTripStarted() {
        track("on_trip_start");
    }

    public void logTripEnded() {
        track("on_trip_end");
    }

    public void logPromoApplied() {
        track("on_promo_apply");
    }

    public void logDriverArrived() {
        track("on_driver_arrive");
    }

    public void logTariffsOpened() {
        track("on_tariffs_open");
    }

    public void logRouteChanged() {
        track("on_route_change");
    }

    public void logStopMarkerClick() {
        track("on_stop_marker_click");
    }

    public void logArrivalMarkerClick() {
        track("on_arrival_marker_click");
    }

    public void logDepartureMarkerClick() {
        track("on_departure_marker_click");
    }

    public void logNotificationsToggled() {
        track("on_notifications_toggle");
    }

    public void logInvoiceRequested() {
        track("on_invoice_request");
    }

    public void trackBlackListAdded() {
        track("on_black_list_add");
    }

    public void trackFavoriteAdded() {
        track("on_favorite_add");
    }

    public void logDriverBlacklisted() {
        track("on_driver_blacklist");
    }

    public void logDriverFavorited() {
        track("on_driver_favorite");
    }

    @Override
    public void logPriceChecked() {
        track("on_price_check");
    }

    // A caught error goes to the crash reports.
    public void logException(Throwable throwable) {
        // Recorded immediately, not through the event queue.
        FirebaseCrashlytics.getInstance().recordException(throwable);
    }

    /**
     * Only queues an on_crash event; it records no exception.
     */
    public void logCrash() {
        track("on_crash");
    }

    public void logClientComing() {
        track("on_client_coming");
    }

    public void logOrderReset() {
        track("on_order_reset");
    }

    public void logNotificationOpened() {
        track("on_notification_open");
    }

    public void logPushReceived() {
        track("on_push_receive");
    }

    public void logSessionStart() {
        track("on_session_start");
    }

    public void logPurchase() {
        track("on_purchase");
    }

    public void onReferralCodeAdded() {
        track("on_referral_code_add");
    }

    public void onPromoCodeAdded() {
        track("on_promo_code_add");
    }

    public void logAddressEditClick() {
        track("on_address_edit_click");
    }

    public void logAddressDeleted() {
        track("on_address_delete");
    }

    public void logPartnerClick() {
        track("on_partner_click");
    }

    public void logPartnerSelected() {
        track("on_partner_select");
    }

    public void logFramePartnerSelected() {
        track("on_frame_partner_select");
    }

    public void logAppRated() {
        track("on_app_rate");
    }

    public void logPaymentMethodRemoved() {
        track("on_payment_method_remove");
    }

    public void logTrackOpened() {
        track("on_track_open");
    }

    public void logOrderShared() {
        track("on_order_share");
    }

    public void logMapZoomed() {
        track("on_map_zoom");
    }

    public void logAutoAssignChanged() {
        track("on_auto_assign_change");
    }

    public void logDocumentUploaded() {
        track("on_document_upload");
    }

    public void logBookingStarted() {
        track("on_booking_start");
    }

    /**
     * Queued like the others, so it reaches Firebase only when the batch fills or the queue is
     * flushed.
     */
    public void sendOrderFinished() {
        track("on_order_finished");
    }
}
