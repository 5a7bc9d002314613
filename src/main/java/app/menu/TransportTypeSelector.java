/*
 * Shows crew types in a pager inherited from CrewGroupDetailView and turns the page on screen into
 * a selection on the order. onReadyToShow records the pager's current page and reloads the types.
 * clearSelection then commits the type on that page to OrderManager, but only if isJaldaTo holds
 * for it, and resets the stored page to -1.
 */
package app.menu;

import android.content.Context;

import order.OrderManager;
import order_map.OrderScreenState;

import java.util.List;

import app.crew.CrewManager;
import ui.widgets.CrewGroupDetailView;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

public class TransportTypeSelector extends CrewGroupDetailView {

    public TransportTypeSelector(Context context) {
        super(context);
        initViews();
    }

    /**
     * Uses the same getCrewTypesByFlag(false) list as the pager, so currentPage indexes it; a page
     * out of range, or a type for which isJaldaTo is false, leaves crewType null.
     */
    private void selectCurrentType() {
        List<CrewType> crewTypes = CrewManager.getInstance().getCrewTypesByFlag(false);
        if (crewTypes != null && currentPage < crewTypes.size()) {
            CrewType selected = crewTypes.get(currentPage);
            if (selected != null && selected.isJaldaTo()) {
                this.crewType = selected;
                return;
            }
        }
        this.crewType = null;
    }

    private void reloadCrewTypes() {
        List<CrewType> crewTypes = CrewManager.getInstance().getCrewTypesByFlag(false);
        if (crewTypes == null) {
            return;
        }
        adapter.setCrewTypes(crewTypes);

        // The indicator is bound only when there is at least one type.
        if (indicator != null && crewTypes.size() > 0) {
            indicator.setupWithViewPager(pager, true);
        }

        adapter.notifyDataSetChanged();

        fixTabIndicatorMargins();
    }

    @Override
    public void onReadyToShow() {
        this.currentPage = pager.getCurrentItem();
        this.crewType = null;

        reloadCrewTypes();
    }

    /**
     * Returns true only when a listener is set and the view is shown.
     */
    public boolean trySelectAvailable() {
        if (listener != null) {
            if (!isShown()) return false;
            listener.onCrewGroupSelected(OrderScreenState.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
            return true;
        }
        return false;
    }

    /**
     * After one call currentPage is -1, so a second call commits nothing until onReadyToShow runs
     * again.
     */
    public void clearSelection() {
        if (currentPage >= 0) {
            selectCurrentType();
            if (crewType != null) {
                OrderManager.getInstance().addCrewType(crewType.getTypeId());
                OrderManager.getInstance().setReady(true);
            }
        }
        this.crewType = null;
        this.currentPage = -1;
    }
}
