/*
 * Pages through crew types in a pager, either to choose the type for a new order or to change the
 * crew group of an order being edited. getCrewTypesList builds the list for the current view mode
 * and is called afresh by reloadCrewTypes, onReadyToShow and confirmSelection, which all index it
 * through currentPage. confirmSelection reads the type at the current page and, in USUAL mode,
 * updates the crew and order managers, while in ORDER_EDIT mode it writes the type id into the
 * order and syncs requirements. The adapter, pager, indicator, currentPage, crewType, listener and
 * swipe subscription come from the parent view.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import app.crew.CrewManager;
import app.order3.Order2;
import order.OrderManager;
import app.requirements.RequirementsManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.PlaceholderCrewType;
import ui.widgets.CrewGroupDetailView;

import routes.RouteManager;

import java.util.ArrayList;
import java.util.List;

public class CrewGroupDetailInfoPagerView extends CrewGroupDetailView {
    /**
     * Order being edited in ORDER_EDIT mode; when it is null, every step that uses it is skipped.
     */
    private Order2 updatedOrder;
    private ViewMode workMode = ViewMode.USUAL;

    public CrewGroupDetailInfoPagerView(Context context) {
        super(context);
        initViews();
    }

    public CrewGroupDetailInfoPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void notifyOrderOpened() {
        if (updatedOrder != null) {
            updatedOrder.clearRequirementLists();
        }
    }

    private void notifyOrderClosed() {
        if (updatedOrder != null) {
            updatedOrder.applyRequirementValues();
        }
    }

    @Nullable
    private List<CrewType> filterAvailableCrewTypes(@Nullable List<CrewType> crewTypes) {
        // Null or empty input is returned as it is; otherwise a new list is built without nulls
        // and without types in a super group, so [A, null, B in a super group] gives [A].
        if (crewTypes == null || crewTypes.isEmpty()) {
            return crewTypes;
        }

        final List<CrewType> resultList = new ArrayList<>();
        for (final CrewType type : crewTypes) {
            if (type != null && !type.isInSuperGroup()) {
                resultList.add(type);
            }
        }
        return resultList;
    }

    private void selectCrewType(final CrewType type) {
        applyTypeSettings(type);
        // Runs before CrewManager.selectCrewType below, because it compares against the
        // still-current type to copy requirements from it.
        onCrewTypeChanged(type);

        // Read before the selection is applied, so this is the previous type.
        final CrewType prevSelectedType = CrewManager.getInstance().getCurrentCrewType();
        if (prevSelectedType != null) {
            // Changing between special transport and another family, or between normal/bus and the
            // rest, marks the crew as selected; changing between special transport and
            // partner/delivery also starts address selection.
            if (prevSelectedType.isJaldaTo() && !type.isJaldaTo()
                    || !prevSelectedType.isJaldaTo() && type.isJaldaTo()) {
                OrderManager.getInstance().setCrewSelected(true);

                if (prevSelectedType.isJaldaTo() && type.isPartnerOrDelivery()
                        || prevSelectedType.isPartnerOrDelivery() && type.isJaldaTo()) {
                    OrderManager.getInstance().setSelectingAddress(true);
                }
            } else if (prevSelectedType.isNormalOrBuses() && !type.isNormalOrBuses()
                    || !prevSelectedType.isNormalOrBuses() && type.isNormalOrBuses()) {
                OrderManager.getInstance().setCrewSelected(true);
            } else if (prevSelectedType.isBuses()) {
                CrewManager.getInstance().selectCrewType(type);
                OrderManager.getInstance().setCrewSelected(true);
                return;
            }
        }
        // Reached in every other case, including when there is no previous type, in which case no
        // order flags change.
        CrewManager.getInstance().selectCrewType(type);
    }

    private void applyTypeSettings(CrewType type) {
        if (type != null) {
            // Only the JaldaTo family makes the order active and every other type clears it; a
            // null type leaves the flag unchanged.
            boolean isActive = type.isJaldaTo() ? true : false;
            OrderManager.getInstance().setActive(isActive);
        }
    }

    private void applyOrderEditType(CrewType type) {
        // In edit mode JaldaTo types are ignored, as is any call made without an order.
        if (updatedOrder == null || type.isJaldaTo()) {
            return;
        }

        updatedOrder.setCrewGroup(type.getTypeId());
        RequirementsManager.getInstance().syncRequirements(type);

        // Right after syncing requirements for the new type, the order's requirement lists are
        // cleared and the values then applied, in that order.
        notifyOrderOpened();
        notifyOrderClosed();
    }

    private void onCrewTypeChanged(CrewType selectedType) {
        CrewType prevSelectedType = CrewManager.getInstance().getCurrentCrewType();
        // Requirements are carried over only when the type really changes; reselecting the same
        // type, or having no previous type, keeps them as they are.
        if (prevSelectedType != null && !prevSelectedType.equals(selectedType)) {
            RequirementsManager.getInstance().clearRequirements();
            RequirementsManager.getInstance().copyRequirements(prevSelectedType, selectedType);
        }
    }

    private void reloadCrewTypes() {
        final List<CrewType> crewTypes = getCrewTypesList();
        // Null keeps the adapter's previous list; an empty list is still given to the adapter but
        // leaves the indicator unbound.
        if (crewTypes == null) {
            return;
        }

        adapter.setCrewTypes(crewTypes);
        adapter.notifyDataSetChanged();

        // The indicator is bound only when there is at least one type and no route exists.
        if (indicator != null && crewTypes.size() > 0 && !RouteManager.getInstance().hasRoute()) {
            indicator.setupWithViewPager(pager, true);
        }

        adapter.notifyDataSetChanged();
        fixTabIndicatorMargins();
    }

    @Nullable
    private List<CrewType> getCrewTypesList() {
        // USUAL shows every type from getCrewTypes(false, true) except those in a super group;
        // ORDER_EDIT restricts the choice to the family of the order's current type, and any other
        // case returns null, leaving the pager unchanged.
        if (workMode == ViewMode.USUAL) {
            return filterAvailableCrewTypes(CrewManager.getInstance().getCrewTypes(false, true));
        } else if (workMode == ViewMode.ORDER_EDIT) {
            if (updatedOrder != null) {
                final CrewType crewType = updatedOrder.getCrewType();
                if (crewType != null) {
                    if (crewType.isDelivery()) {
                        final List<CrewType> crewTypes = CrewManager.getInstance().getCrewTypes(false, true);

                        if (crewTypes == null || crewTypes.isEmpty()) {
                            return null;
                        }

                        final List<CrewType> resultList = new ArrayList<>();
                        for (final CrewType currentCrewType : crewTypes) {
                            if (currentCrewType != null && currentCrewType.isDelivery()) {
                                resultList.add(currentCrewType);
                            }
                        }

                        return resultList;
                    } else if (crewType.isNormalOrBuses() || crewType.isSuperGroup() || crewType instanceof PlaceholderCrewType) {
                        final List<CrewType> crewTypes = CrewManager.getInstance().getSystemCrewTypes();

                        if (crewTypes == null || crewTypes.isEmpty()) {
                            return null;
                        }

                        final List<CrewType> resultList = new ArrayList<>();
                        for (final CrewType currentCrewType : crewTypes) {
                            // Keeps normal and super-group system types but drops buses, so from
                            // [normal, bus, superGroup] it keeps normal and superGroup.
                            if (currentCrewType != null && !currentCrewType.isBuses() && (currentCrewType.isNormalOrBuses() || currentCrewType.isSuperGroup())) {
                                resultList.add(currentCrewType);
                            }
                        }

                        return resultList;
                    }
                }
            }
        }

        return null;
    }

    @Override
    public void onReadyToShow() {
        reloadCrewTypes();

        // Without a preselected crew type the pager stays on its current page.
        if (crewType == null) {
            return;
        }

        final List<CrewType> crewTypes = getCrewTypesList();
        if (crewTypes == null) {
            return;
        }

        // The first type with a matching id sets both currentPage and the pager; with no match
        // currentPage is unchanged.
        for (int i = 0, size = crewTypes.size(); i < size; i++) {
            final CrewType currentCrewType = crewTypes.get(i);
            if (currentCrewType != null && currentCrewType.getTypeId().equals(crewType.getTypeId())) {
                currentPage = i;
                pager.setCurrentItem(currentPage);
                break;
            }
        }
    }

    /**
     * Returns true when the back press is consumed by dismissing the visible view through the
     * listener; otherwise it disposes any pending swipe subscription and returns false so the
     * caller handles back.
     */
    public boolean handleBackPress() {
        if (listener != null && isShown()) {
            listener.onDismiss();
        } else {
            if (swipeSubscription != null && !swipeSubscription.isDisposed()) {
                swipeSubscription.dispose();
                swipeSubscription = null;
            }
            return false;
        }
        return true;
    }

    public void reloadAll() {
        setupAdapter();
        setupPageListener();
    }

    public void confirmSelection() {
        final List<CrewType> crewTypes = getCrewTypesList();
        // currentPage is checked against a freshly built list, so a page that is out of range
        // after the list shrank is ignored.
        if (crewTypes == null || currentPage < 0 || currentPage >= crewTypes.size()) {
            return;
        }

        final CrewType selectedType = crewTypes.get(currentPage);
        if (selectedType != null) {
            if (workMode == ViewMode.USUAL) {
                selectCrewType(selectedType);
            } else if (workMode == ViewMode.ORDER_EDIT) {
                applyOrderEditType(selectedType);
            }
        }
    }

    public Order2 getUpdatedOrder() {
        return updatedOrder;
    }

    public void setUpdatedOrder(Order2 order) {
        updatedOrder = order;
    }

    public void setWorkMode(ViewMode workMode) {
        // Read each time the list is built, so set it before onReadyToShow or confirmSelection.
        this.workMode = workMode;
    }

    public enum ViewMode {
        USUAL, ORDER_EDIT
    }
}
