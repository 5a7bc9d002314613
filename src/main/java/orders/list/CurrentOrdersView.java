package orders.list;

import android.view.View;

import app.order3.OrderEntity;
import app.ui.base.Callback;

import kotlin.jvm.functions.Function1;
import callbacks.UnitCallback;

import com.google.android.material.tabs.TabLayout;

import java.util.List;

import kotlin.Unit;

import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * Screen contract driven by CurrentOrdersPresenter.
 */
public interface CurrentOrdersView {

    void setOrdersAdapterContent(List<? extends OrderEntity> content);

    void setBundlesAdapterContent(List<? extends OrderBundle> content);

    /**
     * Callbacks take an Integer and return Unit, so Kotlin lambdas fit them directly.
     */
    void setupOrdersAdapter(Function1<? super Integer, Unit> showAction);

    void setupBundlesAdapter(Function1<? super Integer, Unit> showBundleInfoAction);

    void setupTopBar(TopBarView topBar, Callback onBackPressed, String title);

    /**
     * Visibility, the tab change listener and the order and bundle counts are set in one call.
     */
    void setupTabs(boolean visible, TabLayout.d_2 tabChangeListener, int orders, int bundles);

    void setupChipGroup(boolean quickAction, Function1<? super Integer, Unit> processAction);

    int getSelectedChip();

    void selectChip(int position);

    /**
     * Chips and the action button are enabled independently of each other.
     */
    void setButtonsEnabled(boolean chipsEnabled, boolean actionEnabled);

    void setActionButtonState(boolean isEnabled);

    List<OrderEntity> getCurrentOrders();

    List<OrderBundle> getCurrentBundles();

    List<View> getAllTabs();

    void showDialog(String message, String title, UnitCallback<Unit> listener);

    void showConfirm(String message, UnitCallback<Unit> listener);

    void scrollToTop();

    void showMessage(String message);

    void showProgress();

    void hideProgress();

}
