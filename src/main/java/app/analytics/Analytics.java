package app.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.util.StringUtils;

import auth.AuthManager;

import prefs.PrefsStore;

import app.rx.schedulers.DebugLogger;

import clientinfo.ClientInfoRepository;

import metrics.Accumulator;
import metrics.Counter;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;

public class Analytics {
    private static final String OrdersCountPrefsKey = "OrdersCounter";
    private static final String OrdersCountLastChangeTimePrefsKey = "OrdersCounterChangeTs";
    private static final String OrdersTotalAmountPrefsKey = "OrdersTotalAmount";
    private static final String OrdersTotalChangeTimePrefsKey = "OrdersTotalAmountChangeTs";
    private static final String PromoApplyCountPrefKey = "PromoApplyCounter";
    private static final String PromoApplyCountLastChangeTimePrefKey = "PromoApplyCounterChangeTs";
    private static final String ReferralShareCountPrefKey = "ReferralShareCounter";
    private static final String ReferralShareLastChangeTimePrefKey = "ReferralShareCounterChangeTs";

    public static final String promoLink;
    public static final String appLink;

    private static Analytics instance;

    private final FirebaseAnalytics firebaseAnalytics;

    static {
        Context app = TaxophoneApplication.instance();

        promoLink = "https://" + app.getString(R.string.associated_domain) + "/" + "?link=https://" +
                normalizeDomain(app.getString(R.string.deep_link_domain)) + "/?item%3Dpromo%26data%3D" + "###*###" + "%26content%3Dfblink" +
                "&apn=" + getAppPackageName() + "&isi=" + app.getString(R.string.itunes_connect_application_id) + "&ibi=" + getIosBundleId();

        appLink = "https://" + app.getString(R.string.associated_domain) + "/" + "?link=https://" +
                normalizeDomain(app.getString(R.string.deep_link_domain)) + "/?item%3Dapp%26content%3Dfblink" +
                "&apn=" + getAppPackageName() + "&isi=" + app.getString(R.string.itunes_connect_application_id) + "&ibi=" + getIosBundleId();
    }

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

    private void storeOrdersTotalAmount(double val) {
        PrefsStore.putFloat(OrdersTotalAmountPrefsKey, (float) val);
    }

    private void storeOrdersTotalChangeTime(long timestamp) {
        PrefsStore.putLong(OrdersTotalChangeTimePrefsKey, timestamp);
    }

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

    private Analytics() {
        firebaseAnalytics = FirebaseAnalytics.getInstance(TaxophoneApplication.instance());
    }

    public static void init() {
        if (instance == null) {
            synchronized (Analytics.class) {
                if (instance == null) {
                    instance = new Analytics();
                }
            }
        }
    }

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

    public static Analytics getInstance() {
        return instance;
    }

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

    public Accumulator getOrdersTotal() {
        double total = getOrdersTotalAmount();
        long ts = getOrdersTotalChangeTime();
        return new Accumulator(total, ts);
    }

    public void logEvent(String name, Bundle params) {
        if (instance == null || name.isEmpty()) {
            return;
        }

        firebaseAnalytics.logEvent(name, params);

        DebugLogger.getInstance().debugMessage("google_event", name);

        if ((params.keySet() == null) || params.keySet().isEmpty()) {
            return;
        }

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

        DebugLogger.getInstance().debugMessage("google_event", "---");
        DebugLogger.getInstance().debugMessage("google_event", paramsLog);
        DebugLogger.getInstance().debugMessage("google_event", "---");
    }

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

    public void setDoubleProperty(String name, double dval) {
        String tmValue = String.valueOf(Math.max(dval, 0.0));
        firebaseAnalytics.setUserProperty(name, tmValue);
    }

    public void setIntProperty(String name, int ival) {
        String tmValue = String.valueOf(Math.max(ival, 0));
        firebaseAnalytics.setUserProperty(name, tmValue);
    }

    public void setStringProperty(String name, String val) {
        if (val != null && !val.isEmpty()) {
            firebaseAnalytics.setUserProperty(name, val);
        }
    }

    public void updateGPayCounter() {
        if (instance != null) {
            Counter counter = getGPayCounter();
            if (counter != null) {
                counter.increment();
                counter.setTimestamp(System.currentTimeMillis());
                savePromoApply(counter);
                setIntProperty("g_pay_counter", counter.getCount());
            }
        }
    }

    public void updateOrdersCounter() {
        if (instance != null) {
            Counter counter = getOrdersCounter();
            if (counter != null) {
                counter.increment();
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
            double bonus = selectedClient.getBonus();
            setDoubleProperty("bonus_sum", bonus);
        }
    }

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

    public Counter getOrdersCounter() {
        int count = getOrdersCount();
        long ts = getOrdersChangeTime();
        return new Counter(count, ts);
    }

    public FirebaseAnalytics getFirebaseAnalytics() {
        return firebaseAnalytics;
    }

    public Counter getGPayCounter() {
        int count = getPromoApplyCount();
        long ts = getPromoApplyChangeTime();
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

}
