/*
 * Shows a scrolling list of crew types, or of routes turned into bus crew types in route mode, and
 * turns a tap into selection changes across the order, crew, requirement and route managers.
 * getWorkingList picks the source from route mode and the time-limited and card-only flags.
 * updateAdapter applies a list only when needToUpdateList is set or isListChanged finds a
 * difference. Preliminary-info updates arrive through a debounced Rx subscription and call
 * refreshList on the main thread. A tap flows from the adapter callback through selectCrewType
 * into setSelectedCrewType, then scrolls the list unless the user is scrolling it.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.analytics.Analytics;

import app.crew.CrewManager;
import app.rx.schedulers.DebugLogger;
import order.OrderManager;
import app.order.payment.PaymentManager;
import app.requirements.RequirementsManager;
import app.util.CollectionUtils;
import app.util.DisplayUtils;

import clientinfo.ClientInfoRepository;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.view.adapters.CrewTypeAdapter;
import ru.zenrenix.taxophone.view.adapters.CustomLayoutManager;

import transit.Route;

import routes.RouteManager;

import ui.widgets.OverScrollView;
import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class MenuSelectCrewTypeView extends OverScrollView implements
        CrewTypeAdapter.CrewTypeSelectionListener {

    /**
     * Holds the preliminary-info subscription and the loading timers; cleared by disposeAll and
     * not on detach.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    private Listener listener;

    private RecyclerView recyclerView;
    private CustomLayoutManager layoutManager;
    private CrewTypeAdapter adapter;

    private View topDivider;
    private MenuSelectCrewGroupsViewPlaceholder placeholder;

    /**
     * True while the user scrolls the list and for 500 ms after it goes idle; programmatic scrolls
     * are skipped while it is set.
     */
    private boolean userScrolling;
    /**
     * The scroll listener is added lazily, once, on the first scrollToCrewType call.
     */
    private boolean scrollListenerAdded;

    private boolean selectable;

    /**
     * When set, taps on JaldaTo, partner or delivery types outside a super group are ignored, and
     * deselect callbacks are dropped.
     */
    private boolean partialSelectable;
    /**
     * When set, bus types are removed from getWorkingList and deselect callbacks are dropped.
     */
    private boolean needToFilterBuses;

    /**
     * Makes the next updateAdapter apply its list even if isListChanged sees no change; cleared
     * after each applied update. It starts true, so the first update always applies.
     */
    private boolean needToUpdateList = true;

    private Vibrator vibrator;

    private Disposable subscription;

    /**
     * Snapshot of the preliminary costs taken at the last applied update, compared with fresh
     * costs in isListChanged.
     */
    private final List<OrderPreliminaryInfo.Cost> preliminaryCosts = new ArrayList<>();
    /**
     * First height recorded by onSizeChanged, used as a floor in getViewOriginalHeight.
     */
    private int viewHeight;

    public MenuSelectCrewTypeView(Context context) {
        super(context);
        initViews();
    }

    private void disposeSubscription() {
        if (subscription != null) {
            subscription.dispose();
            subscription = null;
        }
    }

    /**
     * When getWorkingList returns null, the adapter gets an empty list directly, bypassing
     * updateAdapter and its change check. That happens outside route mode when neither the
     * time-limited nor the card-only flag is set. The scroll position is then realigned to the
     * selection.
     */
    private void refreshList() {
        List<CrewType> crewTypes = getWorkingList();

        if (crewTypes != null) {
            updateAdapter(crewTypes);
        } else {
            adapter.setCrewTypes(new ArrayList<>());
            adapter.notifyDataSetChanged();
        }

        updateScrollTarget();
    }

    /**
     * Null routes are skipped, and a null or empty input yields an empty list.
     */
    private List<CrewType> mapToCrewTypes(List<Route> routes) {
        List<CrewType> modifiedCrewTypes = new ArrayList<>();

        if (routes != null && !routes.isEmpty()) {

            for (Route route : routes) {
                if (route == null) continue;

                CrewType crewType = adapter.createBusCrewType(route);
                modifiedCrewTypes.add(crewType);
            }
        }

        return modifiedCrewTypes;
    }

    /**
     * While the order manager is active, the input is ignored. The result is then either empty,
     * when there is no client or the client cannot use JaldaTo, or the single info crew type built
     * for the client. Otherwise JaldaTo types and nulls are removed.
     */
    private List<CrewType> filterCrewTypes(List<CrewType> crewTypes) {
        List<CrewType> modifiedCrewTypes = new ArrayList<>();

        if (OrderManager.getInstance().isActive()) {
            ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();

            if (clientInfo == null || !clientInfo.canUseJaldaTo()) {
                return new ArrayList<>();
            } else {
                CrewType infoCrewType = CrewManager.getInstance()
                        .getInfoCrew(clientInfo);

                modifiedCrewTypes.add(infoCrewType);
            }
        } else if (!CollectionUtils.isEmptyList(crewTypes)) {

            for (CrewType crewType : crewTypes) {
                if (crewType == null) continue;

                if (!crewType.isJaldaTo()) {
                    modifiedCrewTypes.add(crewType);
                }
            }
        }

        return modifiedCrewTypes;
    }

    /**
     * Because && binds tighter than ||, the target is returned unchanged in card-only mode, for
     * JaldaTo types, or for normal or bus types outside a super group. Otherwise the current
     * adapter selection is kept if its super group name equals the target's name. Failing that,
     * the first sibling type is used, and then the target itself.
     */
    private CrewType findPreferredCrewType(CrewType targetCrewType) {
        if (OrderManager.getInstance().isCardOnly() || targetCrewType.isJaldaTo()
                || !targetCrewType.isInSuperGroup() && targetCrewType.isNormalOrBuses()) {
            return targetCrewType;
        }

        CrewType selectedCrewType = adapter.getSelectedCrewType();
        if (selectedCrewType != null && (
                selectedCrewType.isSuperGroup()
                || selectedCrewType.isInSuperGroup()
        ) && selectedCrewType.getSuperGroupName() != null
                && selectedCrewType.getSuperGroupName().equals(targetCrewType.getName())) {

            return selectedCrewType;
        }

        List<CrewType> siblingTypes = CrewManager.getInstance()
                .getSiblingTypes(targetCrewType);

        if (!siblingTypes.isEmpty()) {
            CrewType crewType = siblingTypes.get(0);
            if (crewType != null) {
                return crewType;
            }
        }

        return targetCrewType;
    }

    private void initViews() {
        inflate(getContext(), R.layout.layout_menu_select_crew_type_view_new, this);

        recyclerView = findViewById(R.id.recycler);

        topDivider = findViewById(R.id.departure_address_title_divider);

        placeholder = findViewById(R.id.placeholder);

        vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);

        // The recycler must exist and have its adapter before overscroll is set up on it and
        // before preliminary-info refreshes can reach the adapter.
        setupRecycler();
        setupOverScroll(recyclerView);

        subscribeToPreliminaryInfo();

        if (listener != null) {
            listener.onInitialized();
        }
    }

    private void setupRecycler() {
        adapter = new CrewTypeAdapter();

        layoutManager = new CustomLayoutManager(getContext(),
                0, false);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        adapter.setSelectionListener(this);
    }

    /**
     * Has the throws Exception signature required by the Rx completion callback; runs on the main
     * thread when the 300 ms timer ends.
     */
    private void setListenerLoading() throws Exception {
        listener.setLoading(true);
    }

    private void onPreliminaryInfo(OrderPreliminaryInfo item) throws Exception {
        if (item != null) {
            refreshList();
        }
    }

    /**
     * Returns true at the first difference found, checking in order: adapter loading or
     * placeholders, size, case-insensitive string form, minimum cost, multi-select, preliminary
     * costs, then base price. Route mode forces both multi-select values to false. A multi-select
     * mismatch also updates the adapter's flag before returning.
     */
    private boolean isListChanged(List<CrewType> crewTypes) {
        if (adapter.isLoading() || adapter.isPlaceholdersShown())
            return true;

        if (crewTypes == null)
            crewTypes = new ArrayList<>();

        List<CrewType> oldList = adapter.getCrewTypes();
        if (oldList == null)
            oldList = new ArrayList<>();

        if (oldList.size() != crewTypes.size())
            return true;

        String newListString = oldList.toString();
        String oldListString = crewTypes.toString();

        if (!newListString.equalsIgnoreCase(oldListString))
            return true;

        double minCost = PaymentManager.getInstance().getPaymentOptions().getMinCost();

        if (adapter.getMinCost() != minCost)
            return true;

        OrderPreliminaryInfo preliminaryInfo = OrderManager.getInstance().getPreliminaryInfoValue();

        boolean isMultiSelect = preliminaryInfo != null && preliminaryInfo.isPrize();
        boolean adapterMultiSelect = adapter.isMultiSelect();

        if (RouteManager.getInstance().isRouteMode()) {
            isMultiSelect = false;
            adapterMultiSelect = false;
        }

        if (isMultiSelect != adapterMultiSelect) {
            adapter.setMultiSelect(isMultiSelect);
            return true;
        }

        List<OrderPreliminaryInfo.Cost> costs = new ArrayList<>();
        if (preliminaryInfo != null) {
            costs = preliminaryInfo.getCosts();
        }

        List<OrderPreliminaryInfo.Cost> preliminaryCosts = this.preliminaryCosts;
        if (preliminaryCosts == null)
            preliminaryCosts = new ArrayList<>();

        if (costs.size() != preliminaryCosts.size()) {
            return true;
        }

        // Only pairs at the same index with the same crew group id are compared, and then a
        // different cost or tariff kind reports a change. For example, saved (group 2, cost 300)
        // against current (group 2, cost 350) returns true. Pairs with different group ids or null
        // entries do not count here.
        int size = costs.size();
        for (int i = 0; i < size; i++) {
            OrderPreliminaryInfo.Cost currentCost = costs.get(i);
            OrderPreliminaryInfo.Cost savedCost = preliminaryCosts.get(i);
            if (currentCost != null && savedCost != null &&
                    currentCost.getCrewGroupId() == savedCost.getCrewGroupId() &&
                    (currentCost.getCost() != savedCost.getCost() || currentCost.getTariffKind() != savedCost.getTariffKind())) {
                return true;
            }
        }

        // When all other checks match, the answer rests on whether the payment distance equals the
        // adapter's base price.
        return PaymentManager.getInstance().getPaymentDistance() != adapter.getBasePrice();
    }

    /**
     * True when the order is linked or needs a check; setSelectedCrewType then turns loading off
     * and back on.
     */
    private boolean isCostChangePending() {
        boolean isLinkedOrder = OrderManager.getInstance().isOrderLinked();
        boolean isCheckOrder = OrderManager.getInstance().isOrderCheckNeeded();

        return isLinkedOrder || isCheckOrder;
    }

    private void sendCrewGroupClick(CrewType crewType) {
        Bundle bundle = new Bundle();
        // trim requires a non-null name on the tapped crew type.
        bundle.putString("crew_group", crewType.getName().trim());
        Analytics.getInstance().logCustomEvent("on_crew_group_click", bundle);
    }

    /**
     * In time-limited mode, a selected non-JaldaTo super group or super-group member is mapped
     * through findMatchingType before the scroll, and the scroll targets the mapped type.
     */
    private void updateScrollTarget() {
        CrewType crewType = adapter.getSelectedCrewType();

        if (OrderManager.getInstance().isCrewTimeLimited()
                && crewType != null && !crewType.isJaldaTo()
                && (crewType.getCrewGroupProperties() == CrewType.CrewGroupProperties.SUPER_GROUP
                || crewType.isInSuperGroup())) {

            crewType = CrewManager.getInstance().findMatchingType(crewType);
        }

        if (crewType != null) {
            scrollToCrewType(crewType);
        }
    }

    private void selectCrewType(CrewType crewType) {
        // The manager state changes first, then the adapter is refreshed with its current list,
        // then the list scrolls, then analytics is logged.
        setSelectedCrewType(crewType);
        updateAdapter(adapter.getCrewTypes());

        scrollToCrewType(crewType);

        sendCrewGroupClick(crewType);
    }

    private RecyclerView.OnScrollListener getOnScrollListener() {
        return new RecyclerView.OnScrollListener() {

            private void clearUserScrolling() {
                userScrolling = false;
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // A new Handler binds to the calling thread's looper, and RecyclerView
                    // delivers scroll callbacks on the main thread. The 500 ms delay keeps
                    // automatic scrolling off briefly after a fling settles.
                    Handler handler = new Handler();
                    handler.postDelayed(this::clearUserScrolling, 500);
                } else {
                    userScrolling = true;
                }
            }
        };
    }

    private void subscribeToPreliminaryInfo() {
        // The debounce passes an item only after 1500 ms with no newer one. For example, three
        // updates 500 ms apart give a single refresh 1.5 s after the last. Errors are logged, and
        // under Rx rules an error ends the subscription.
        Disposable disposable = OrderManager.getInstance().getPreliminaryInfoSubject()
                .debounce(1500L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onPreliminaryInfo, DebugLogger.getInstance()::logException);

        disposables.add(disposable);
    }

    /**
     * Skips only when the flag is clear and isListChanged finds nothing. The current costs are
     * then copied into preliminaryCosts, so later checks compare against this snapshot.
     */
    private void updateAdapter(List<CrewType> crewTypes) {
        if (!needToUpdateList && !isListChanged(crewTypes)) {
            return;
        }

        needToUpdateList = false;

        adapter.setCrewTypes(crewTypes);

        OrderPreliminaryInfo preliminaryInfo = OrderManager.getInstance().getPreliminaryInfoValue();

        List<OrderPreliminaryInfo.Cost> costs = new ArrayList<>();
        if (preliminaryInfo != null) {
            costs = preliminaryInfo.getCosts();
        }

        preliminaryCosts.clear();
        preliminaryCosts.addAll(costs);

        adapter.notifyDataSetChanged();
    }

    /**
     * Entries are matched by name and then by type id, so names and type ids in the list must be
     * non-null. When nothing matches, targetPosition stays at size, one past the last index.
     */
    private void scrollToCrewType(CrewType newCrewType) {
        List<CrewType> crewTypes = getWorkingList();

        if (crewTypes == null || crewTypes.isEmpty()) {
            return;
        }

        int size = crewTypes.size();
        int targetPosition = size;
        for (int i = 0; i < size; i++) {
            CrewType currentCrewType = crewTypes.get(i);

            if (currentCrewType == null) continue;

            String oldCrewTypeName = currentCrewType.getName();
            String newCrewTypeName = newCrewType.getName();

            if (!oldCrewTypeName.equals(newCrewTypeName))
                continue;

            Integer oldCrewTypeTypeId = currentCrewType.getTypeId();
            Integer newCrewTypeTypeId = newCrewType.getTypeId();

            if (oldCrewTypeTypeId.equals(newCrewTypeTypeId)) {
                targetPosition = i;
                break;
            }
        }

        if (!scrollListenerAdded) {
            scrollListenerAdded = true;

            recyclerView.addOnScrollListener(getOnScrollListener());
        }

        if (!userScrolling) {
            recyclerView.smoothScrollToPosition(targetPosition);
        }
    }

    private void vibrate() {
        // A short 15 ms pulse, only on devices that report a vibrator.
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(15);
        }
    }

    /**
     * In time-limited mode the preferred type is swapped in first. When the old and new types
     * differ, requirements are cleared and copied from the old type to the new one. The remaining
     * steps run in order and read the same old and new values.
     */
    private void setSelectedCrewType(CrewType crewType) {
        CrewType oldCrewType = adapter.getSelectedCrewType();

        if (OrderManager.getInstance().isCrewTimeLimited()) {
            crewType = findPreferredCrewType(crewType);
        }

        if (oldCrewType != null && crewType != null && !oldCrewType.equals(crewType)) {
            RequirementsManager.getInstance().clearRequirements();
            RequirementsManager.getInstance().copyRequirements(oldCrewType, crewType);
        }

        // Both branches select the type in the crew manager; only the else branch also selects and
        // announces the matching route in route mode.
        if (oldCrewType != null && crewType != null) {
            if (crewType.isSuperGroup() &&
                    oldCrewType.getSuperGroupName() != null && !oldCrewType.getSuperGroupName().isEmpty() &&
                    oldCrewType.isSuperGroup() &&
                    crewType.getSuperGroupName() != null && !crewType.getSuperGroupName().isEmpty() &&
                    !oldCrewType.getSuperGroupName().equals(crewType.getSuperGroupName())) {
                CrewManager.getInstance().selectCrewType(crewType);
            } else {
                CrewManager.getInstance().selectCrewType(crewType);

                if (RouteManager.getInstance().isRouteMode()) {
                    Route route = RouteManager.getInstance().getRoute(crewType.getTypeId());
                    RouteManager.getInstance().selectRoute(route);
                    RouteManager.getInstance().notifyRouteChanged();
                }
            }
        }

        boolean isOldCrewType = oldCrewType != null && crewType != null;

        // Location tracking is turned on only when both types exist and their ids differ.
        Analytics.getInstance().setLocationTracking(isOldCrewType && !oldCrewType.getTypeId().equals(crewType.getTypeId()));

        boolean isSpecialCrewType = crewType != null && crewType.isJaldaTo();
        // The active flag follows whether the new type is JaldaTo, and filterCrewTypes reads this
        // flag on the next list build.
        OrderManager.getInstance().setActive(isSpecialCrewType);

        if (oldCrewType != null && crewType != null) {

            // Switching into or out of JaldaTo marks the crew as selected and the draft as changed
            // now. A switch between JaldaTo and partner or delivery also starts address selection.
            if (oldCrewType.isJaldaTo() && !crewType.isJaldaTo() || !oldCrewType.isJaldaTo() && crewType.isJaldaTo()) {

                OrderManager.getInstance().setCrewSelected(true);
                OrderManager.getInstance().getOrderDraft().setChanged(true);
                OrderManager.getInstance().getOrderDraft().setChangeDate(new Date());

                if (oldCrewType.isJaldaTo() && crewType.isPartnerOrDelivery() || oldCrewType.isPartnerOrDelivery() && crewType.isJaldaTo()) {
                    OrderManager.getInstance().setSelectingAddress(true);
                }

                boolean isCostChangePending = isCostChangePending();

                // While a cost change is pending, loading is switched off now and switched back on
                // 300 ms later on the main thread through setListenerLoading.
                if (isCostChangePending && listener != null) {
                    listener.setLoading(false);

                    Disposable disposable = Completable.timer(300, TimeUnit.MILLISECONDS)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(this::setListenerLoading, DebugLogger.getInstance()::logException);

                    disposables.add(disposable);
                }

            } else if (oldCrewType.isNormalOrBuses() && !crewType.isNormalOrBuses()
                    || !oldCrewType.isNormalOrBuses() && crewType.isNormalOrBuses()) {
                OrderManager.getInstance().setCrewSelected(true);
            }
        }

        // A delivery type marks the order as created; a delivery or partner type also clears and
        // resets the draft.
        boolean isDelivery = crewType != null && crewType.isDelivery();
        OrderManager.getInstance().setOrderCreated(isDelivery);

        if (isDelivery || crewType != null && crewType.isPartner()) {
            OrderManager.getInstance().clearDraft();
            OrderManager.getInstance().getOrderDraft().reset();
        }

        if (listener != null) {
            listener.onSelectionUpdated();
        }
    }

    @Override
    public void onReadyToShow() {
        refreshList();
    }

    /**
     * The adapter's deselect callback is forwarded to the listener as a selection, along with a
     * double-click event. This happens only when the view is selectable, has a listener, and
     * neither partialSelectable nor needToFilterBuses is set.
     */
    @Override
    public void onCrewTypeDeselected(CrewType crewType) {
        if (!selectable || listener == null) return;

        if (partialSelectable || needToFilterBuses)
            return;

        listener.onCrewTypeSelected(crewType);
        sendDoubleClickEvent();
    }

    public void clearSelection() {
        adapter.clearSelectedType();
    }

    @Override
    public void onCrewTypeSelectionStarted() {
        disposeSubscription();
    }

    /**
     * Refreshing first lets the scroll in selectCrewType search the current working list.
     */
    public void selectCrewTypeAndRefresh(CrewType crewType) {
        refreshList();
        selectCrewType(crewType);
    }

    public void sendDoubleClickEvent() {
        Analytics.getInstance().logCustomEvent("on_crew_group_double_click", new Bundle());
    }

    public void reloadCrewTypes() {
        refreshList();
    }

    public void resizeLayout() {
        ConstraintLayout constraintLayout = findViewById(R.id.root);

        ViewGroup.LayoutParams params = constraintLayout.getLayoutParams();

        // Uses the larger of the measured height and the original height, so the root never
        // shrinks below the first recorded size.
        params.height = Math.max(AnimationUtils.measureHeight(this),
                getViewOriginalHeight());

        constraintLayout.setLayoutParams(params);
        constraintLayout.requestLayout();
    }

    /**
     * Matches by name only, unlike scrollToCrewType, which also checks the type id. The type comes
     * from the crew manager rather than from the adapter.
     */
    public void scrollToSelectedCrew() {
        List<CrewType> crewTypes = getWorkingList();

        CrewType selectedCrewType = CrewManager.getInstance().getCurrentCrewType();

        if (selectedCrewType != null && selectedCrewType.isInSuperGroup() && OrderManager.getInstance().isCrewTimeLimited()) {
            selectedCrewType = CrewManager.getInstance().findMatchingType(selectedCrewType);
        }

        if (crewTypes == null || crewTypes.isEmpty() || selectedCrewType == null) {
            return;
        }

        int size = crewTypes.size();
        int targetPosition = size;
        for (int i = 0; i < size; i++) {
            CrewType currentCrewType = crewTypes.get(i);

            if (currentCrewType == null) continue;

            String oldCrewTypeName = currentCrewType.getName();
            String newCrewTypeName = selectedCrewType.getName();

            if (!oldCrewTypeName.equals(newCrewTypeName))
                continue;

            targetPosition = i;
            break;
        }

        if (!userScrolling) {
            recyclerView.smoothScrollToPosition(targetPosition);
        }
    }

    /**
     * Runs only for clients allowed JaldaTo. It replaces the adapter's selection with the client's
     * info crew type and then refreshes, without the manager changes made by setSelectedCrewType.
     */
    public void selectClientCrew() {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();

        if (clientInfo == null || !clientInfo.canUseJaldaTo()) {
            return;
        }

        CrewType infoCrewType = CrewManager.getInstance()
                .getInfoCrew(clientInfo);

        adapter.clearSelectedType();
        adapter.selectCrewType(infoCrewType);

        refreshList();
    }

    public void disposeAll() {
        disposables.clear();
    }

    public void showPlaceholder() {
        if (placeholder != null) {
            placeholder.setVisibility(View.VISIBLE);
            placeholder.startPlaceholderAnimations();
        }
    }

    public void hidePlaceholder() {
        if (placeholder != null) {
            placeholder.setVisibility(View.GONE);
            placeholder.startPlaceholderAnimations();
        }
    }

    public View getTopDivider() {
        return topDivider;
    }

    /**
     * The dimension resource is a floor for the height recorded in onSizeChanged.
     */
    public int getViewOriginalHeight() {
        int dimension = (int) getContext().getResources().getDimension(R.dimen.crew_types_container_approximate_height);

        return Math.max(viewHeight, dimension);
    }

    /**
     * In route mode the routes are mapped to types. A time-limited order uses the sorted types,
     * and a card-only order uses getCrewTypes(true, true), both filtered; otherwise the result is
     * null. Buses and nulls are removed only when needToFilterBuses is set and the list is
     * non-empty.
     */
    public List<CrewType> getWorkingList() {
        if (RouteManager.getInstance().isRouteMode()) {
            List<Route> routes = RouteManager.getInstance().getRoutes();
            return mapToCrewTypes(routes);
        }

        List<CrewType> filteredCrewTypes = null;

        List<CrewType> prefferedCrewTypes = null;

        if (OrderManager.getInstance().isCrewTimeLimited()) {
            prefferedCrewTypes = CrewManager.getInstance().getSortedTypes();
            filteredCrewTypes = filterCrewTypes(prefferedCrewTypes);
        } else if (OrderManager.getInstance().isCardOnly()) {
            prefferedCrewTypes = CrewManager.getInstance()
                    .getCrewTypes(true, true);

            filteredCrewTypes = filterCrewTypes(prefferedCrewTypes);
        }

        if (filteredCrewTypes == null || filteredCrewTypes.isEmpty() || !needToFilterBuses) {
            return filteredCrewTypes;
        }

        List<CrewType> modifiedCrewTypes = new ArrayList<>();

        for (CrewType crewType : filteredCrewTypes) {
            if (crewType == null || crewType.isBuses()) {
                continue;
            }

            modifiedCrewTypes.add(crewType);
        }

        return modifiedCrewTypes;
    }

    /**
     * Positions the list without animation on attach. The selected type is mapped through
     * findMatchingType for time-limited super-group members, then found by name and id and offset
     * so a 152.5 dp card sits centred. For example, at density 3 on a 1080 px screen the card is
     * 457.5 px wide, and the offset is 540 - 228.75, giving 311.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        List<CrewType> crewTypes = getWorkingList();

        CrewType selected = adapter.getSelectedCrewType();

        String selectedCrewTypeName = selected != null ? selected.getName() : "";
        int selectedCrewTypeId = selected != null ? selected.getTypeId() : -1;

        if (OrderManager.getInstance().isCrewTimeLimited() && selected != null && selected.isInSuperGroup()) {
            CrewType selectedCrewType = CrewManager.getInstance().findMatchingType(selected);

            if (selectedCrewType != null) {
                selectedCrewTypeName = selectedCrewType.getName();
                selectedCrewTypeId = selectedCrewType.getTypeId();
            }
        }

        // The early return comes after the mapping, so a null selection skips the scroll even
        // though default name and id were set.
        if (crewTypes == null || crewTypes.isEmpty() || selected == null) {
            return;
        }

        int size = crewTypes.size();
        int targetPosition = size;
        for (int i = 0; i < size; i++) {
            CrewType crewType = crewTypes.get(i);

            if (crewType == null) continue;

            String oldCrewTypeName = crewType.getName();
            String newCrewTypeName = selectedCrewTypeName;

            if (!oldCrewTypeName.equals(newCrewTypeName))
                continue;

            Integer oldCrewTypeTypeId = crewType.getTypeId();
            Integer newCrewTypeTypeId = selectedCrewTypeId;

            if (oldCrewTypeTypeId.equals(newCrewTypeTypeId)) {
                targetPosition = i;
                break;
            }
        }

        if (layoutManager != null) {
            float cardWidthPixels = DisplayUtils.dpToPixels(152.5F);

            float screenCenter = DisplayUtils.getScreenWidth() / 2f;
            float offset = screenCenter - cardWidthPixels / 2f;

            int targetOffset = (int) offset;
            layoutManager.scrollToPositionWithOffset(targetPosition, targetOffset);

            recyclerView.requestLayout();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Forcing the flag makes updateAdapter reapply the adapter's own list and take a fresh
        // cost snapshot.
        needToUpdateList = true;
        updateAdapter(adapter.getCrewTypes());

        hidePlaceholder();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Only the first size is recorded; later resizes leave viewHeight unchanged.
        if (viewHeight == 0)
            viewHeight = getHeight();
    }

    public void setIndeterminateCostState(boolean indeterminateCostState) {
        // While the adapter is loading, isListChanged always reports a change.
        adapter.setLoading(indeterminateCostState);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setNeedToFilterBuses(boolean needToFilterBuses) {
        this.needToFilterBuses = needToFilterBuses;
    }

    public void setNeedToUpdateList(boolean needToUpdateList) {
        this.needToUpdateList = needToUpdateList;
    }

    public void setPartialSelectable(boolean partialSelectable) {
        this.partialSelectable = partialSelectable;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    @Override
    public void onCrewTypeSelected(CrewType crewType) {
        // A null type or a non-selectable view ignores the tap. With partialSelectable, JaldaTo,
        // partner and delivery types outside a super group are also ignored.
        if (!selectable || crewType == null) return;

        if (crewType != null && partialSelectable &&
                !crewType.isInSuperGroup() && (
                crewType.isJaldaTo() ||
                        crewType.isPartner() ||
                        crewType.isDelivery()
        )
        ) {
            return;
        }

        // Forces the following updateAdapter in selectCrewType to apply even without a detected
        // change.
        needToUpdateList = true;

        selectCrewType(crewType);

        if (isAttachedToWindow()) {
            vibrate();
        }
    }

    /**
     * setLoading gets false and then true around a pending cost change; onInitialized is called
     * from initViews only when a listener is already set.
     */
    public interface Listener {

        void onCrewTypeSelected(CrewType crewType);

        void onSelectionUpdated();

        void setLoading(boolean cleared);

        void onInitialized();
    }
}
