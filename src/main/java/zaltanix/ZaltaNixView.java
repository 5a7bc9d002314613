/*
 * View contract for the bundle history screens: loading and empty states, messages, a header, the
 * order list and bundle details. Callbacks use Kotlin function types, where Function0<Unit> takes
 * no argument and Function1 takes one value, an Integer in showBundleItems and a Long in
 * showBundleDetails.
 */
package zaltanix;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Unit;

import app.ui.base.Callback;

import freight.FreightOrder;

import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import ru.zenrenix.taxophone.ui.bundles_history.views.BundlesHistoryDetailView;

public interface ZaltaNixView {
    void hideLoading();

    void setLoadingVisible(boolean visible);

    void showHeader(Callback listener);

    void showMessage(String title, String message, Function0<Unit> call);

    void showEmptyState();

    BundlesHistoryDetailView.DisplayMode getAnimationState();

    void setButtonsEnabled(boolean blockClosing, boolean blockCancelling);

    /**
     * Takes the selected order, its entries, the current and available work types and a map from
     * each OrderBundle to its JaldaToOrder list, plus two callbacks.
     */
    void showBundleDetails(FreightOrder orderDetail, List<? extends JaldaToOrder> orderEntries, Function0<Unit> call, WorkType type, List<? extends WorkType> types, ConcurrentHashMap<OrderBundle, List<JaldaToOrder>> bundleJaldaToOrderMap, Function1<? super Long, Unit> call2);

    void setAnimationState(BundlesHistoryDetailView.DisplayMode mode);

    void showBundleItems(List<? extends FreightOrder> orders, Function1<? super Integer, Unit> call, Function0<Unit> com2);
}
