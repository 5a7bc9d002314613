package orders_history;

import android.view.View;

import app.ui.base.Callback;

import callbacks.a_2;
import callbacks.l_2;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;

/**
 * View contract for the orders history screen. Callbacks are passed as a_2 (no argument) and l_2
 * (one argument) function objects returning Unit.
 */
public interface OrdersHistoryView {
    String getCommentValue();

    OrdersHistoryItem getEditedHistoryItem();

    String getFavoriteKind();

    int getRatingValue();

    View getRootView();

    boolean isLoading();

    void clearFeedback();

    void hideProgress();

    void setActionsVisible(boolean firstVisible, boolean secondVisible);

    void setChatListener(ChatView.ChatListener chatListener);

    void setFavoriteKind(String favoriteKind);

    void setFeedbackWasSent(boolean feedbackWasSent);

    void setListView(a_2<Unit> callback);

    void setTopBarTitle(String title, String subtitle);

    void setupRating(boolean enabled, l_2<? super Integer, Unit> onRatingChanged);

    void selectStateFilterTab(int position);

    void showEmptyState();

    void showList();

    void showNoData();

    void showOrderActions(OrdersHistoryItem ordersHistoryItem, a_2<Unit> firstAction, a_2<Unit> secondAction, a_2<Unit> thirdAction, l_2<? super String, Unit> onTextEntered);

    void showOrderDetails(OrdersHistoryItem ordersHistoryItem);

    void showOrderInfo(OrdersHistoryItem ordersHistoryItem);

    /**
     * The enabled flags are matched to actions by their position in the parameter list, so
     * reordering arguments at a call site silently rewires the menu.
     */
    void showOrderMenu(OrdersHistoryItem ordersHistoryItem, a_2<Unit> firstAction, a_2<Unit> secondAction, boolean firstOptionEnabled, boolean secondOptionEnabled, a_2<Unit> thirdAction, l_2<? super Integer, Unit> onValueSelected, a_2<Unit> fourthAction, a_2<Unit> fifthAction, a_2<Unit> sixthAction, boolean thirdOptionEnabled, boolean fourthOptionEnabled, boolean fifthOptionEnabled, a_2<Unit> seventhAction, boolean sixthOptionEnabled, a_2<Unit> eighthAction);

    void showOrders(ArrayList<OrdersHistoryItem> orders);

    void showOrderTrack(OrdersHistoryItem ordersHistoryItem);

    void showOrdersHistory(OrdersHistoryItem ordersHistoryItem);

    void showPhoneMenu(String title, String phone, View anchorView);

    void showProgress();

    void showSnackbar(String message, String actionText, a_2<Unit> action);

    void showStates(List<String> states);

    void setupTopBar(TopBarView topBarView, Callback callback, String title);

    void setupOrdersAdapter(l_2<? super Integer, Unit> onItemSelected);

    void setupStateFilterTabs(l_2<? super Integer, Unit> onTabSelected);

    public static final class OrdersHistoryViewDefaults {
        // Биты mask отмечают аргументы, для которых берутся значения по умолчанию
        public static void setTopBarTitleDefault(OrdersHistoryView ordersHistoryView, String title, String subtitle, int mask, Object superCall) {
            if (superCall != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: setTopBarTitle");
            }
            if ((mask & 2) != 0) {
                subtitle = null;
            }
            ordersHistoryView.setTopBarTitle(title, subtitle);
        }

        /**
         * Mask bit 2 makes actionText null and bit 4 makes action null. A non-null superCall
         * always throws.
         */
        public static void showSnackbarDefault(OrdersHistoryView ordersHistoryView, String message, String actionText, a_2 action, int mask, Object superCall) {
            if (superCall != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: showSnackbar");
            }
            if ((mask & 2) != 0) {
                actionText = null;
            }
            if ((mask & 4) != 0) {
                action = null;
            }
            ordersHistoryView.showSnackbar(message, actionText, action);
        }
    }
}
