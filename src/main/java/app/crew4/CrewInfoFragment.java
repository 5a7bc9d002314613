/*
 * Shows the assigned crew of one JaldaTo order, found by order id, in a CrewInfoView. newInstance
 * stores the id and looks the order up once, and each refresh looks it up again from the order
 * manager's current lists. The view is made INVISIBLE, keeping its space, when the order, its crew
 * info or a non-empty crew is missing. Otherwise it is shown and given the crew. The subscriptions
 * handed to the view's binder are cleared when the view is destroyed.
 */
package app.crew4;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.fragment.OverScrollFragment;
import order.OrderManager;
import app.crew5.AssignedCrew;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import ru.zenrenix.taxophone.view.view.select_crew.CrewInfoView;

public class CrewInfoFragment extends OverScrollFragment {

    /**
     * Null until onViewCreated binds it; refresh dereferences it, so refresh must run only after
     * that.
     */
    private CrewInfoView crewInfoView;

    /**
     * Given to the view's crew binder; clearing it in onDestroyView disposes whatever the binder
     * added for that view.
     */
    private final io.reactivex.disposables.CompositeDisposable subscriptions = new io.reactivex.disposables.CompositeDisposable();

    private JaldaToOrder transport;

    private long transportId;

    /**
     * Searches the regular items first (skipped when that list is null), then the bundle items,
     * comparing order ids. The first match wins, and null means the id is in neither list.
     */
    private JaldaToOrder findJaldaTo() {

        final OrderManager orderProvider = OrderManager.getInstance();

        final List<JaldaToOrder> transports = orderProvider.getItems();

        if (transports != null) {
            for (JaldaToOrder pojo : transports) {
                if (pojo != null && pojo.getOrderId() == transportId) {
                    return pojo;
                }
            }
        }

        for (JaldaToOrder pojo : orderProvider.getBundleItems()) {
            if (pojo != null && pojo.getOrderId() == transportId) {
                return pojo;
            }
        }

        return null;
    }

    public static CrewInfoFragment newInstance(final long transportId) {
        final CrewInfoFragment fragment = new CrewInfoFragment();
        fragment.setTransportId(transportId);
        // This early lookup is repeated by refresh once the view exists, so only its timing
        // differs.
        fragment.loadTransport();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_crew_info_fragment, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bindCrewInfoView(view);

        refresh();
    }

    @Override
    public void onDestroyView() {
        subscriptions.clear();
        super.onDestroyView();
    }

    private void hideView() {
        crewInfoView.setVisibility(View.INVISIBLE);
    }

    private void showInfoIfAvailable() {
        if (transport == null) {
            return;
        }

        if (transport.getCrewInfo() == null) {
            return;
        }

        showView();
    }

    private void bindCrewInfoView(final View view) {
        crewInfoView = view.findViewById(R.id.crew_info);
        crewInfoView.initCrewBinder(subscriptions);
    }

    private void loadTransport() {
        transport = findJaldaTo();
    }

    private void showView() {
        crewInfoView.setVisibility(View.VISIBLE);
    }

    private void updateCrewInfo() {
        if (transport == null) {
            return;
        }

        final AssignedCrew crew = transport.getCrewInfo();

        if (crew == null) {
            return;
        }

        if (crewInfoView != null) {
            crewInfoView.setAvailableCrew(crew);
            crewInfoView.refreshView();
        }
    }

    public void setTransportId(final long transportId) {
        this.transportId = transportId;
    }

    /**
     * Public so callers can re-sync after the order lists change. It re-reads the order, then
     * hides or fills the view, and it requires a bound crewInfoView.
     */
    public void refresh() {
        loadTransport();

        if (transport == null || transport.getCrewInfo() == null) {
            hideView();
            return;
        }

        if (transport.getCrewInfo().isEmptyCrew()) {
            hideView();
            return;
        }

        // The checks inside showInfoIfAvailable have already passed here, so it simply makes the
        // view visible before the crew is pushed into it.
        showInfoIfAvailable();
        updateCrewInfo();
    }
}
