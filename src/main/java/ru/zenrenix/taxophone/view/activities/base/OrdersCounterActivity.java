package ru.zenrenix.taxophone.view.activities.base;

import android.widget.TextView;

import order.OrderManager;

import ru.zenrenix.taxophone.view.activities.AppFinishActivity;

/**
 * Base of the order screens (main, crew selection, special transport, finish): the counter of the
 * client's live orders shown on their orders button; back twice leaves the app (AppFinishActivity).
 */
public abstract class OrdersCounterActivity extends AppFinishActivity {
    private static final int MAX_SHOWN_COUNT = 99;

    /**
     * Orders that are neither finished nor aborted.
     */
    protected int getActiveOrdersCount() {
        return OrderManager.getInstance().getActiveOrdersCount();
    }

    /**
     * Writes the count into the badge; anything above 99 reads "99+", as the news badge does.
     */
    protected void setCounterText(int count, TextView counterView) {
        if (counterView == null) {
            return;
        }
        counterView.setText(count > MAX_SHOWN_COUNT ? MAX_SHOWN_COUNT + "+" : String.valueOf(count));
    }

    /**
     * True while the screen is in front of the user and not on its way out.
     */
    protected boolean isScreenActive() {
        return isScreenResumed() && !isFinishing();
    }
}
