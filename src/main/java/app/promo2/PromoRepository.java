/*
 * Caches two values fetched through OrderCancelApi: a cancellation penalty amount and a list of
 * cancel reasons. Each is exposed as an Rx source that fills its cache when it emits. The getters
 * read only the cache, so they return the fallback (0 for the amount, null for the list) until the
 * matching load has emitted. Flags from OrderCancelSettings and the current order from
 * OrderManager decide whether reasons apply.
 */
package app.promo2;

import app.order.OrderCancelApi;
import app.order.OrderCancelSettings;

import order.OrderManager;

import app.order3.Order;

import auth.AuthManager;

import app.events.VirtualServiceManager;

import catalog.Option;

import java.util.List;

import io.reactivex.Completable;
import io.reactivex.Single;

public class PromoRepository {

    private static PromoRepository instance;

    public static PromoRepository getInstance() {
        if (instance == null) {
            synchronized (PromoRepository.class) {
                if (instance == null) {
                    instance = new PromoRepository();
                }
            }
        }
        return instance;
    }

    private final OrderCancelSettings balanceChecker;

    private double bonusBalance;

    private List<Option> cachedPromos;

    private PromoRepository() {
        balanceChecker = new OrderCancelSettings();
        // -1 marks "not loaded yet", and getBonus hides it by clamping to 0.
        bonusBalance = -1;
    }

    /**
     * Drops the shared singleton, so the next getInstance starts over with no cached list and the
     * -1 amount.
     */
    public void clearInstance() {
        instance = null;
    }

    public double getBonus() {
        return Math.max(bonusBalance, 0);
    }

    public List<Option> getPromos() {
        return cachedPromos;
    }

    public boolean isBonusAvailable() {
        return balanceChecker.isOrderCancelReasonsRequired();
    }

    /** The penalty the service charges for cancelling the order orderId now. */
    public Single<Double> loadBonus(long orderId) {
        // The service name is read when loadBonus is called, not at subscription, so a service
        // switch after this call doesn't change the request.
        final String orderIdStr = String.valueOf(orderId);
        final String serviceName = VirtualServiceManager.getInstance().getSelectedServiceName();
        return Single.fromCallable(() -> requestBonus(orderIdStr, serviceName))
                .map(this::storeBonus);
    }

    private static Double requestBonus(String orderIdStr, String serviceName) throws Exception {
        return OrderCancelApi.getCancelOrderPenaltySum(orderIdStr, serviceName, null);
    }

    /**
     * The field keeps the clamped value but the raw value is emitted: a response of -5.0 is stored
     * as 0.0 yet passed downstream as -5.0.
     */
    private Double storeBonus(Double bonusBalance) throws Exception {
        this.bonusBalance = Math.max(bonusBalance, 0.0);
        return bonusBalance;
    }

    public Completable loadPromos() {
        List<Option> promos = cachedPromos;

        // A non-empty cache skips the request, while an empty list is treated like no cache and
        // fetched again.
        if (promos != null && !promos.isEmpty()) {
            return Completable.complete();
        }

        final String token = AuthManager.getInstance().getAccessToken();
        return Single.fromCallable(() -> fetchPromos(token))
                .map(this::storePromos)
                .ignoreElement();
    }

    private static List fetchPromos(String token) throws Exception {
        return OrderCancelApi.getOrderCancelReasons(token);
    }

    private List storePromos(List cancelReasons) throws Exception {
        cachedPromos = cancelReasons;
        return cancelReasons;
    }

    public boolean isPromoEnabled() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order == null) return false;

        boolean isOrderCancelReasonsUsed = balanceChecker.isUseOrderCancelReasons();

        // True when reasons are in use and the order is either a regular order or a preorder that
        // is already overdue.
        return isOrderCancelReasonsUsed && !order.isPreorder()
                || isOrderCancelReasonsUsed && order.isPreorder() && order.isOverdue();
    }

}
