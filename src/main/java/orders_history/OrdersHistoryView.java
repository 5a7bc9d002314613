/*
 * Lists what the orders history screen can be told to show: the list with state filter tabs and
 * chips, order details, track, chat, chat map, feedback and comment forms, the top bar, snackbars,
 * and loading or empty states. It also hands back what the user entered, such as rating, comment
 * text, favorite kind and the item being edited. Each user choice returns through a lambda, so a
 * lambda's position in a signature decides which action it carries.
 */
package orders_history;

import android.view.View;

import app.ui.base.Callback;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;

/**
 * View contract for the orders history screen. Callbacks are passed as Function0 (no argument) and
 * Function1 (one argument) function objects returning Unit.
 */
public interface OrdersHistoryView {
    String getCommentValue();

    OrdersHistoryItem getEditedHistoryItem();

    String getFavoriteKind();

    int getRatingValue();

    View getOrderCommentView();

    boolean isDetailEditing();

    void applyCommentToFeedback();

    void resetDetailView();

    void setLoading(boolean isLoading, boolean isFullScreen);

    void setChatListener(ChatView.ChatListener chatListener);

    void setFavoriteKind(String favoriteKind);

    void setFeedbackWasSent(boolean feedbackWasSent);

    void setListView(Function0<Unit> callback);

    void setTopBarTitle(String title, String subtitle);

    /**
     * Shows a title with no subtitle by passing null.
     */
    default void setTopBarTitle(String title) {
        setTopBarTitle(title, null);
    }

    /**
     * The chosen filter reaches onFilterSelected as an Integer.
     */
    void showFilterChips(boolean showFilters, Function1<? super Integer, Unit> onFilterSelected);

    void selectStateFilterTab(int position);

    void showEmptyState();

    void hideEmptyState();

    void hideDetails();

    void showFeedback(OrdersHistoryItem ordersHistoryItem, Function0<Unit> firstAction, Function0<Unit> secondAction, Function0<Unit> thirdAction, Function1<? super String, Unit> onTextEntered);

    void showComment(OrdersHistoryItem ordersHistoryItem);

    void showChatMap(OrdersHistoryItem ordersHistoryItem);

    /**
     * Takes eight actions, one value listener and six flags, with flags placed between the
     * actions; most share a type, so arguments in the wrong position still compile but wire the
     * wrong option or enable the wrong state.
     */
    void showOrderDetails(OrdersHistoryItem ordersHistoryItem, Function0<Unit> firstAction, Function0<Unit> secondAction, boolean firstOptionEnabled, boolean secondOptionEnabled, Function0<Unit> thirdAction, Function1<? super Integer, Unit> onValueSelected, Function0<Unit> fourthAction, Function0<Unit> fifthAction, Function0<Unit> sixthAction, boolean thirdOptionEnabled, boolean fourthOptionEnabled, boolean fifthOptionEnabled, Function0<Unit> seventhAction, boolean sixthOptionEnabled, Function0<Unit> eighthAction);

    void setOrdersList(ArrayList<OrdersHistoryItem> orders);

    void showTrack(OrdersHistoryItem ordersHistoryItem);

    void showChat(OrdersHistoryItem ordersHistoryItem);

    void showDetailDialog(String title, String phone, View anchorView);

    void dismissSnackbar();

    void showSnackbar(String message, String actionText, Function0<Unit> action);

    /**
     * Shows only a message: both the action text and the action are null.
     */
    default void showSnackbar(String message) {
        showSnackbar(message, null, null);
    }

    void setFeedbackFiles(List<String> states);

    void initTopBar(TopBarView topBarView, Callback callback, String title);

    void setupOrdersAdapter(Function1<? super Integer, Unit> onItemSelected);

    void setupStateFilterTabs(Function1<? super Integer, Unit> onTabSelected);

    public static final class OrdersHistoryViewDefaults {
        // Биты mask отмечают аргументы, для которых берутся значения по умолчанию
        public static void setTopBarTitleDefault(OrdersHistoryView ordersHistoryView, String title, String subtitle, int mask, Object superCall) {
            // Throws for any non-null superCall; otherwise bit 2 of mask replaces subtitle with
            // null before delegating, so mask 2 turns setTopBarTitle(t, "x") into
            // setTopBarTitle(t, null).
            if (superCall != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: setTopBarTitle");
            }
            if ((mask & 2) != 0) {
                subtitle = null;
            }
            ordersHistoryView.setTopBarTitle(title, subtitle);
        }

        public static void showSnackbarDefault(OrdersHistoryView ordersHistoryView, String message, String actionText, Function0 action, int mask, Object superCall) {
            // Same scheme with two optional arguments: bit 2 clears actionText and bit 4 clears
            // action, so mask 6 shows a bare message and mask 4 keeps the text but drops the
            // action.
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
