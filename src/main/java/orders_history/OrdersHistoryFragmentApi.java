/*
 * Declares the type held in OrdersHistoryActivity's presenter field, extending ViewCallback typed
 * with OrdersHistoryView. It reports the current OrdersHistorySection, loading state, analytics
 * and an order options listener. It takes commands to refresh, filter, switch sections and toggle
 * progress or content. Work that belongs to the screen host, such as calls, chat, map, keyboard
 * and the media viewer, goes back through the nested OrdersHistoryCallbacks passed to
 * setCallbacks.
 */
package orders_history;

import android.view.View;

import app.ui.base.Callback;
import app.ui.base.ViewCallback;

import app.analytics.Analytics;

import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

import ui.orders.history.FiscalOptionsDialog;
import ui.orders.history.OrderOptionsDialog;

public interface OrdersHistoryFragmentApi extends ViewCallback<OrdersHistoryView> {

    /**
     * Handed in through setCallbacks, this is the route from the presenter back to its host for
     * actions outside the list itself.
     */
    public interface OrdersHistoryCallbacks {
        void onCallClick();

        void onChatClick();

        void onMapClick();

        void onFeedbackSend(OrdersHistoryItem ordersHistoryItem, FiscalOptionsDialog.FiscalOperationListener fiscalOperationListener);

        void onTrackClick();

        void onItemClick(OrdersHistoryItem ordersHistoryItem);

        void onCommentClick();

        void onDetailClose();

        void onHideKeyboard(View view);

        void onShowKeyboard(View view);

        void onOpenMediaViewer(String mediaPath, boolean isVideo, OrdersHistoryActivity.CloseListener closeListener);

        View getAnchorView();

        /**
         * Shorthand that opens the media as a non-video with no close listener.
         */
        default void onOpenMediaViewer(String mediaPath) {
            onOpenMediaViewer(mediaPath, false, null);
        }

        public static final class OrdersHistoryCallbacksDefaults {
            // Биты mask отмечают аргументы, для которых берутся значения по умолчанию
            public static void onOpenMediaViewerDefault(OrdersHistoryCallbacks ordersHistoryCallbacks, String mediaPath, boolean isVideo, OrdersHistoryActivity.CloseListener closeListener, int mask, Object superCall) {
                // A non-null superCall always throws; otherwise mask bit 2 resets isVideo to false
                // and bit 4 clears closeListener, so mask 6 with isVideo true ends as
                // onOpenMediaViewer(path, false, null), while mask 0 passes all three through.
                if (superCall != null) {
                    throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: onOpenMediaViewer");
                }
                if ((mask & 2) != 0) {
                    isVideo = false;
                }
                if ((mask & 4) != 0) {
                    closeListener = null;
                }
                ordersHistoryCallbacks.onOpenMediaViewer(mediaPath, isVideo, closeListener);
            }
        }
    }

    Analytics getAnalytics();

    OrderOptionsDialog.OrderOptionsListener getOrderOptionsListener();

    OrdersHistorySection getSection();

    boolean isLoading();

    void onBackPressed();

    void refreshOrders();

    void setFilterVisible(boolean visible);

    void bindTopBar(TopBarView topBarView, Callback callback);

    void clearFilters();

    void updateContent();

    void openSection(OrdersHistorySection ordersHistorySection);

    void setCallbacks(OrdersHistoryCallbacks ordersHistoryCallbacks);

    void showContent();

    void showProgress();
}
