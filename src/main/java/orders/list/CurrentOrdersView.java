/*
 * Contract the current orders screen exposes to its presenter. It fills and sets up the orders and
 * bundles lists, the top bar, tabs and filter chips. It also shows loading, snackbar, action
 * button and empty-state messages.
 */
package orders.list;

import android.view.View;

import app.order3.OrderEntity;
import app.ui.base.Callback;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function0;

import com.google.android.material.tabs.TabLayout;

import java.util.List;

import kotlin.Unit;

import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public interface CurrentOrdersView {

    void setOrdersAdapterContent(List<? extends OrderEntity> content);

    void setBundlesAdapterContent(List<? extends OrderBundle> content);

    void setupOrdersAdapter(Function1<? super Integer, Unit> showAction);

    void setupBundlesAdapter(Function1<? super Integer, Unit> showBundleInfoAction);

    void setupTopBar(TopBarView topBar, Callback onBackPressed, String title);

    void configureTabs(boolean visible, TabLayout.OnTabSelectedListener tabChangeListener, int bundles, int orders);

    void setFilterChipsVisible(boolean quickAction, Function1<? super Integer, Unit> processAction);

    int getSelectedChip();

    void updateFilterChips(int position);

    void setLoading(boolean shouldShow, boolean actionEnabled);

    void setActionButtonState(boolean isEnabled);

    /**
     * These accessors read back what the screen currently holds, so the presenter can inspect the
     * shown orders, bundles and tab views.
     */
    List<OrderEntity> getCurrentOrders();

    List<OrderBundle> getCurrentBundles();

    List<View> getAllTabs();

    void showSnackbar(String message, String title, Function0<Unit> listener);

    void showActionButton(String message, Function0<Unit> listener);

    void clearEmptyMessage();

    void showEmptyMessage(String message);

    void hideActionButton();

    void dismissSnackbar();

}
