/*
 * Adds order helpers on top of LocationActivity. It reads the preliminary cost from OrderManager
 * and compares it with a stored starting cost, picks the bundle list or the order list, and builds
 * the intent that opens a favorite through InitialActivity.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.content.Intent;

import app.crew.CrewManager;

import order.OrderManager;

import order.OrderManager;

import orders.list.OrderListType;

import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;

public class BaseActivity extends LocationActivity {

    /**
     * Baseline used by getCostDifference. It stays 0.0 until a subclass assigns it.
     */
    protected double costAtStart;

    protected double getPreliminaryCost() {
        OrderPreliminaryInfo p = OrderManager.getInstance().getPreliminaryInfoValue();
        if (p != null) {
            return p.getCurrentCost().getCost();
        }
        return 0.0;
    }

    protected OrderListType getOrderListType() {

        boolean hasActiveBundles = OrderManager.getInstance().getBundleItemCount() > 0;
        boolean hasCrews = CrewManager.getInstance().hasAvailableCrews();

        // Bundles need bundle access plus either active bundles or no available crews. With
        // access, 0 bundles and no crews the result is BUNDLES; without access it is always
        // ORDERS.
        if ((hasActiveBundles && hasBundlesAccess()) || (!hasCrews && hasBundlesAccess())) {
            return OrderListType.BUNDLES;

        } else {
            return OrderListType.ORDERS;
        }

    }

    protected double getCostDifference() {
        // Gives the absolute gap: a preliminary cost of 350 against a costAtStart of 400 gives 50.
        // With no preliminary info the cost reads 0.0, so the result equals costAtStart.
        return Math.abs(getPreliminaryCost() - costAtStart);
    }

    @Override
    protected Intent createFavoriteIntent(long favoriteId) {
        Intent intent = new Intent(this, InitialActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("FAVORITE_ID", favoriteId);
        return intent;
    }

    public interface ActionCallback {
        void execute();
    }

}
