/*
 * Runs an address-entry panel with one editable address input, a read-only counterpart, swap, add,
 * favourite and open-map buttons, and a list of either saved addresses or search suggestions.
 * Typed text passes through RxJava pipelines that debounce it, search through MapServiceHelper and
 * filter the results into the list. A list click, a submit or commitAddress writes the chosen
 * address into the OrderManager draft, or into updatedOrder when one is set, and then tells the
 * ComboAddressesListener to return to the route or dismiss. displayType and workMode decide which
 * container holds the input and which route point is edited. The search handlers and commitAddress
 * share the suggestion and selection fields.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.analytics.Analytics;

import app.address2.AddressBeforeCreating;
import app.address2.AddressItem;

import features.AddressFeatureFlags;

import app.model.HistoryAddress;

import app.location.nearby.LocationState;

import app.rx.schedulers.DebugLogger;

import map.MapServiceHelper;

import address.model.StructuredAddress;
import address.model.SuggestedAddress;

import app.order3.Order2;
import app.order3.OrderDraft;

import order_map.DisplayingAddress;
import order_map.PinType;

import order.OrderManager;

import city.City;

import address.search.AddressParser;
import address.search.SearchFacade;

import app.events.VirtualServiceManager;

import ui.widgets.OverScrollView;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.processors.PublishProcessor;
import io.reactivex.schedulers.Schedulers;

import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.LayoutAnimator;
import ru.zenrenix.taxophone.view.adapters.AddressAdapter;

/**
 * The inflated layout supplies the containers, buttons and recycler. The two address views are
 * created in code and moved between containers on each render.
 */
public class MenuComboAddressesView extends OverScrollView {
    //region ENUMERATIONS
    @Keep
    public enum WorkMode {
        /**
         * USUAL writes to the shared OrderManager draft. ORDER_EDIT writes to updatedOrder, lets
         * onReadyToShow render even while the view is hidden, and hides the swap button.
         */
        USUAL, ORDER_EDIT,
    }

    /**
     * Selects which route point the input edits: the first point, an intermediate stop or the last
     * point. getAddressSide maps both STOP and ARRIVAL to the arrival pin.
     */
    @Keep
    public enum DisplayType {
        DEPARTURE, STOP, ARRIVAL
    }
    //endregion

    //region CALLBACKS
    public interface ComboAddressesListener {
        /**
         * Вызывается после того, как нажата кнопка открытия карты для выбора адреса
         */
        void onOpenMapRequested();

        /**
         * Fired after swapAddresses turns a two-point combo route into a round trip.
         */
        void onOrderFilled();

        /**
         * Вызывается после выбора адреса.
         */
        void onAddressSelected();

        /**
         * Возвращение к состоянию на маршруте после завершения редактирования адресов.
         */
        void onReturnToTrack();

        /**
         * Вызывается, когда нажата кнопка добавления в список избранного
         */
        void onFavoriteAdded();

        /**
         * Вызывается, когда адрес изменяется из-за того, что пользователь вводит или выбирает
         * возможный адрес.
         */
        void onRoutePointChanged(City point);

        /**
         * Вызывается, когда в адресе изменячется текст
         */
        void onAddressQueryChanged(PinType pinPos, String query);

        /**
         * Метод, котероый уведомляет о возможности/невоможности скролла в разные стороны
         */
        void onSwipeChanged(boolean bottom, boolean top);

        /**
         * Возвращение к основному состоянию экрана
         */
        void onDismiss();
    }
    //endregion

    //region FIELDS
    private DisplayType displayType = DisplayType.DEPARTURE;
    /**
     * Starts as USUAL. setWorkMode also passes the mode on to both address views.
     */
    private WorkMode workMode = WorkMode.USUAL;
    /**
     * Holds the raw results of the last search. A non-null empty list means a search ran and found
     * nothing, and commitAddress takes that as the cue to keep the typed text as a free-form
     * address. Each commit resets it to null.
     */
    private ArrayList<SuggestedAddress> suggestions;
    /**
     * Holds every subscription made here. Detaching clears it rather than disposing it, so the
     * same composite accepts new subscriptions on the next attach.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Bottom inset last applied to the open-map container. The initial -1 lets the first layout
     * pass apply a margin.
     */
    private int lastKeyboardHeight = -1;
    /**
     * Set by the host. With a ready route in USUAL mode, it makes commitAddress return to the
     * route even after a departure edit.
     */
    private boolean returnToTrack;
    /**
     * When false, commitAddress calls neither onReturnToTrack nor onDismiss.
     */
    private boolean canSendFinishViewEvent = true;
    /**
     * Screen height in pixels, supplied by the host. adjustForKeyboard subtracts the visible frame
     * height from it.
     */
    private int screenHeight;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /**
     * Place id stored by a suggestion click under a provider whose name contains GOOGLE. It is
     * passed to searches and cleared on detach, on clear, on a queryInput error and after
     * queryInput results.
     */
    private String placeId;
    private ComboAddressesListener listener;
    private LayoutAnimator layoutAnimator;
    /**
     * False from the moment a debounced search starts until its results or an error arrive.
     * commitAddress refuses to commit while it is false.
     */
    private boolean searchCompleted;
    /**
     * Set once a list item is clicked. commitAddress then skips applying the typed text, because
     * the click already handled the address.
     */
    private boolean suggestionsShown;
    /**
     * The editable input. findViews always creates it as an AddressInputView, which is why the
     * casts to that type below hold.
     */
    private AddressPresentationView primaryAddressView;
    private ImageView addFavoriteButton;
    private TextView openMapButton;
    private ImageButton swapButton;
    /**
     * Re-search trigger fed by onSuggestionClicked. A new one is created on every attach and set
     * to null on detach.
     */
    private PublishProcessor<String> queryInput;
    /**
     * Existing order being edited. When it is non-null, the address views read from it and
     * clearing writes to it instead of the draft.
     */
    private Order2 updatedOrder;
    private FrameLayout openMapContainer;
    private RecyclerView addressList;
    private AddressAdapter addressAdapter;
    /**
     * Recent addresses after filterAvailable. refreshList shows them before the favourites.
     */
    private List<DisplayingAddress> suggestedAddresses;
    private List<DisplayingAddress> favoriteAddresses;
    private FrameLayout arrivalContainer;
    private AddressPresentationView secondaryAddressView;
    private FrameLayout departureContainer;
    private ImageButton addButton;
    private TextView nothingFoundView;
    /**
     * Structured query built after a street suggestion is picked. It is kept until the typed text
     * no longer contains its city field.
     */
    private StructuredAddress addressQuery;
    /**
     * True while the picked street came from one of the four listed providers. It enables the
     * structured search and the duplicate filtering in filterSuggestions.
     */
    private boolean selectionMade;
    /**
     * Street suggestion that the next search refines. Both result handlers clear it after each
     * search.
     */
    private SuggestedAddress selectedAddress;
    /**
     * Time in milliseconds of the last accepted submit, used to drop repeats within one second.
     */
    private long lastSubmitTime;
    //endregion

    //region CONSTRUCTORS
    public MenuComboAddressesView(Context context) {
        super(context);
        init();
    }

    public MenuComboAddressesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Order matters here: the views must be found before the click listeners and the recycler are
     * wired. The layout listener is only created here and is registered on attach.
     */
    private void init() {
        LayoutInflater.from(getContext())
                .inflate(R.layout.layout_menu_combo_addresses_view, this, true);
        findViews();
        setupClickListeners();

        layoutAnimator = new LayoutAnimator();

        setupRecycler();
        layoutListener = getLayoutListener();
        setupScrollListener();
        setupInfoClick();
    }

    /**
     * Looks up the inflated children and gives the swap, add and open-map icons their state
     * colours. It also builds the two address views in code; only updateAddressViews adds them to
     * containers.
     */
    private void findViews() {
        departureContainer = findViewById(R.id.departure_address_container);
        arrivalContainer = findViewById(R.id.arrival_address_container);
        swapButton = findViewById(R.id.addresses_swap_icon);
        swapButton.setImageDrawable(BitmapUtils.createStateListFromResources(R.drawable.ic_address_swap,
                R.color.order_history_text_color, R.color.settings_text_color));
        addFavoriteButton = findViewById(R.id.add_favorite_address_btn);
        addButton = findViewById(R.id.addresses_add_icon);
        addButton.setImageDrawable(BitmapUtils.createStateListFromResources(R.drawable.icon_add,
                R.color.accent, R.color.accent_darken));
        openMapContainer = findViewById(R.id.open_map_button_container);
        openMapButton = findViewById(R.id.open_map_button);
        openMapButton.setCompoundDrawablesWithIntrinsicBounds(
                BitmapUtils.getAccentTintedDrawable(R.drawable.ic_address_from_map),
                null,
                null,
                null);

        // Read-only view for the other end of the route. Tapping it toggles which side is edited,
        // as wired in setupInfoClick.
        secondaryAddressView = new CompoundSimpleTextView(getContext());
        ((CompoundSimpleTextView) secondaryAddressView).setDisplayMode(CompoundSimpleTextView.DisplayMode.COMBO_ADDR);
        secondaryAddressView.setInteractable(false);

        primaryAddressView = new AddressInputView(getContext());
        primaryAddressView.setInteractable(false);

        addressList = findViewById(R.id.address_recycler);
        nothingFoundView = findViewById(R.id.suggested_nothing_found);
        nothingFoundView.setText(R.string.suggested_nothing_found_msg);
        // Stays hidden until a search returns no results.
        nothingFoundView.setVisibility(GONE);
    }

    /**
     * Wraps adjustForKeyboard in one instance, so the same listener can be added on attach and
     * removed on detach.
     */
    private ViewTreeObserver.OnGlobalLayoutListener getLayoutListener() {
        return () -> adjustForKeyboard();
    }
    //endregion

    //region LISTENERS
    public void setListener(ComboAddressesListener listener) {
        this.listener = listener;
    }
    //endregion

    //region PUBLIC METHODS
    public Order2 getUpdatedOrder() {
        // Before returning, strips empty entries from the edited order's addresses through
        // OrderManager and stores the result back. Callers therefore get only filled addresses, or
        // null when no order is being edited.
        if (updatedOrder != null) {
            List<AddressItem> addresses = updatedOrder.getAddresses();
            if (addresses != null && !addresses.isEmpty()) {
                addresses = OrderManager.getInstance().removeEmptyAddresses(addresses);
                updatedOrder.setAddresses(addresses);
            }
        }

        return updatedOrder;
    }

    public boolean commitAddress() {
        // Without layout, a listener or a finished search, nothing is written. The suggestion
        // state is reset, the keyboard hidden and false returned; a commit made while a debounced
        // search is still running is one example.
        if (!isViewLaidOut() || listener == null || !searchCompleted) {
            suggestions = null;
            suggestionsShown = false;
            hideKeyboard(primaryAddressView);
            return false;
        }

        // Before anything is written, the listener receives the City point found for the current
        // first address, if one exists.
        AddressBeforeCreating firstAddress = OrderManager.getInstance().getFirstAddress();
        City point = LocationState.getInstance().findPointForLocation(firstAddress, true);
        if (point != null) {
            listener.onRoutePointChanged(point);
        }

        OrderManager orderManager = OrderManager.getInstance();
        // The branches below either write the typed text or clear the point for the edited side.
        // Their early false returns leave the panel open without notifying the listener.
        switch (displayType) {
            case DEPARTURE:
                firstAddress = orderManager.getFirstAddress();
                // Free-text fallback. It applies when the flag is unset, text is typed, the stored
                // departure has no title and the last search returned an empty list. The typed
                // title is then added as a plain suggestion and false is returned without hiding
                // the keyboard.
                if (!orderManager.isFeatureFlagSet() && !TextUtils.isEmpty(primaryAddressView.getAddressTitle())) {
                    if (firstAddress == null || TextUtils.isEmpty(firstAddress.getTitle())) {
                        if (suggestions != null && suggestions.isEmpty()) {
                            SuggestedAddress addressToAdd = new SuggestedAddress(primaryAddressView.getAddressTitle());
                            addToOrder(addressToAdd);
                            suggestions = null;
                            suggestionsShown = false;
                            return false;
                        }
                    }
                }

                // An emptied input passes an empty suggestion to addToOrder. When that address
                // counts as empty and the route has more than one point, addToOrder drops the
                // first point.
                if (TextUtils.isEmpty(primaryAddressView.getAddressTitle())) {
                    SuggestedAddress addressToAdd = new SuggestedAddress("");
                    addToOrder(addressToAdd);
                } else if (!suggestionsShown) {
                    if (firstAddress != null && firstAddress.getTitle() != null && !firstAddress.getTitle().equals(primaryAddressView.getAddressTitle())) {
                        applyTypedAddress();
                    }
                }
                break;
            case ARRIVAL:
            case STOP:
                // Index of the point being edited: the larger of the stop error index and the last
                // index. For example, an error index of -1 with three points gives 2; with no
                // points it gives -1, and every edit below is skipped.
                int stopIndex = Math.max(orderManager.getStopErrorIndex(),
                        orderManager.getRouteLength() - 1);
                // From here on, firstAddress holds the point after stopIndex, not the departure.
                firstAddress = orderManager.getOrderDraft().getNextPoint(stopIndex);
                if (stopIndex >= 0) {
                    // Changeable orders that require an address get the same free-text fallback as
                    // the departure branch, applied through applyAddressToOrder.
                    if (orderManager.isOrderChangeAllowed() && orderManager.isAddressRequired()) {
                        if (!orderManager.isFeatureFlagSet() && !TextUtils.isEmpty(primaryAddressView.getAddressTitle())) {
                            if (firstAddress == null || TextUtils.isEmpty(firstAddress.getTitle())) {
                                if (suggestions != null && suggestions.isEmpty()) {
                                    applyAddressToOrder(new AddressBeforeCreating(primaryAddressView.getAddressTitle()));
                                    suggestions = null;
                                    suggestionsShown = false;
                                    return false;
                                }
                            }
                        }


                        // If the input is emptied on an order that may not be cancelled while the
                        // edited point still has a title, the panel closes instead of removing the
                        // point, and false is returned.
                        if (TextUtils.isEmpty(primaryAddressView.getAddressTitle()) && !orderManager.isCancelAllowed()) {
                            if (firstAddress != null && !TextUtils.isEmpty(firstAddress.getTitle())) {
                                hideKeyboard(primaryAddressView);
                                if (listener != null && canSendFinishViewEvent) {
                                    if (OrderManager.getInstance().isRouteReady()) {
                                        listener.onReturnToTrack();
                                    } else {
                                        listener.onDismiss();
                                    }
                                }
                                suggestions = null;
                                suggestionsShown = false;
                                return false;
                            }
                        }
                    } else {
                        // Other orders use the free-text fallback only when the order is not
                        // completable.
                        if (!orderManager.isOrderCompletable() && !TextUtils.isEmpty(primaryAddressView.getAddressTitle())) {
                            if (firstAddress == null || TextUtils.isEmpty(firstAddress.getTitle())) {
                                if (suggestions != null && suggestions.isEmpty()) {
                                    applyAddressToOrder(new AddressBeforeCreating(primaryAddressView.getAddressTitle()));
                                    suggestions = null;
                                    suggestionsShown = false;
                                    return false;
                                }
                            }
                        }
                    }

                    // If no item was clicked, an empty input removes the point at stopIndex and
                    // reports an empty query. Otherwise the typed title replaces a differing
                    // stored title, under the flag conditions below.
                    if (!suggestionsShown) {
                        if (TextUtils.isEmpty(primaryAddressView.getAddressTitle())) {
                            orderManager.getOrderDraft().removePoint(stopIndex);
                            if (listener != null) {
                                listener.onAddressQueryChanged(getAddressSide(), "");
                            }
                        } else {
                            if (orderManager.isAddressRequired()) {
                                if (orderManager.isFeatureFlagSet()) {
                                    if (firstAddress != null && firstAddress.getTitle() != null) {
                                        if (!firstAddress.getTitle().equals(primaryAddressView.getAddressTitle())) {
                                            applyTypedAddress();
                                        }
                                    }
                                }
                            } else if (orderManager.isOrderCompletable()) {
                                if (firstAddress != null && firstAddress.getTitle() != null) {
                                    if (!firstAddress.getTitle().equals(primaryAddressView.getAddressTitle())) {
                                        applyTypedAddress();
                                    }
                                }
                            }
                        }
                    }
                }
                break;
        }

        // Every path that reaches here hides the keyboard, then notifies the listener unless
        // finish events are suppressed.
        hideKeyboard(primaryAddressView);

        if (listener != null && canSendFinishViewEvent) {
            // Returns to the route only for a ready route in USUAL mode, when the host asked for
            // it or a stop or arrival was edited. Every other case dismisses.
            if (OrderManager.getInstance().isRouteReady() && (returnToTrack || displayType != DisplayType.DEPARTURE) && workMode == WorkMode.USUAL) {
                listener.onReturnToTrack();
            } else {
                listener.onDismiss();
            }
        }

        // Reset so the next editing session starts with no stale results or click state.
        suggestions = null;
        suggestionsShown = false;
        return true;
    }

    /**
     * Makes the input focusable but does not request focus.
     */
    public void focusAddressView() {
        primaryAddressView.setFocusable(true);
    }

    public void setCanSendFinishViewEvent(boolean value) {
        this.canSendFinishViewEvent = value;
    }

    public void setDisplayType(DisplayType value) {
        this.displayType = value;
    }

    /**
     * Overridden to pass focusability to the input instead of this container. The null check
     * covers calls made before findViews has created the input.
     */
    @Override
    public void setFocusable(boolean value) {
        if (primaryAddressView != null) {
            primaryAddressView.setFocusable(value);
        }
    }

    public void setReturnToTrack(boolean value) {
        this.returnToTrack = value;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    /**
     * Set this before onReadyToShow so the views read from this order instead of the draft.
     */
    public void setUpdatedOrder(Order2 updatedOrder) {
        this.updatedOrder = updatedOrder;
    }

    /**
     * The mode is also passed to whichever address views already exist.
     */
    public void setWorkMode(WorkMode workMode) {
        this.workMode = workMode;

        if (secondaryAddressView != null) {
            secondaryAddressView.setWorkMode(workMode);
        }

        if (primaryAddressView != null) {
            primaryAddressView.setWorkMode(workMode);
        }
    }

    /**
     * Reloads favourites and recents. With true, the panel is re-rendered once both have arrived.
     */
    public void reloadSavedAddresses(boolean layoutChanged) {
        loadSuggestions(layoutChanged);
    }

    public boolean isComboMode() {
        boolean isComboMode = false;
        OrderDraft draft = OrderManager.getInstance().getOrderDraft();
        if (draft != null) {
            boolean orderFlagged = OrderManager.getInstance().isOrderFlagged();
            boolean orderChangeAllowed = OrderManager.getInstance().isOrderChangeAllowed();
            List<AddressBeforeCreating> addresses = draft.getPoints();

            // Combo mode requires a flagged order that may be changed, USUAL mode, and exactly two
            // points. For example, [A, B] qualifies but [A] or [A, B, C] does not. In combo mode
            // the swap button is rotated and swapping builds a round trip.
            if ((orderFlagged && orderChangeAllowed)
                    && (workMode == WorkMode.USUAL)
                    && (addresses != null && addresses.size() == 2)) {
                isComboMode = true;
            }
        }

        return isComboMode;
    }
    //endregion

    //region AUXILIARY
    private void toggleDisplayType() {
        // Flips between departure and arrival and leaves STOP unchanged. It then re-renders, which
        // moves the input to the other container, and focuses it.
        if (displayType == DisplayType.DEPARTURE) {
            displayType = DisplayType.ARRIVAL;
        } else if (displayType == DisplayType.ARRIVAL) {
            displayType = DisplayType.DEPARTURE;
        }

        onReadyToShow();
        ((AddressInputView) primaryAddressView).getFocus();
    }

    private void refreshList() {
        // When neither saved list holds anything, the list is emptied and hidden. searchCompleted
        // still becomes true, so commits are allowed.
        if ((favoriteAddresses == null || favoriteAddresses.isEmpty())
                && (suggestedAddresses == null || suggestedAddresses.isEmpty())) {
            addressAdapter.setAddresses(new ArrayList<>());
            addressList.setVisibility(GONE);
            searchCompleted = true;
            scheduleScrollCheck();
            return;
        }

        // Recents come first and favourites after. toSuggestions rebuilds the same order, so a
        // click position maps back to the right entry.
        ArrayList<DisplayingAddress> data = new ArrayList<>();
        if (suggestedAddresses != null && !suggestedAddresses.isEmpty()) {
            data.addAll(suggestedAddresses);
        }

        if (favoriteAddresses != null && !favoriteAddresses.isEmpty()) {
            data.addAll(favoriteAddresses);
        }

        addressAdapter.setAddresses(data);
        addressList.setVisibility(VISIBLE);
        addressAdapter.notifyDataSetChanged();
        // The favourite button is made visible once a non-empty saved list is shown.
        addFavoriteButton.setVisibility(VISIBLE);
        searchCompleted = true;
        scheduleScrollCheck();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The processor must exist before setupSearchPipeline subscribes to it. A new one per
        // attach pairs with the fresh subscriptions, since detaching drops the old ones.
        queryInput = PublishProcessor.create();
        registerLayoutListener();
        setupContentChange();
        setupAddressSubmit();
        setupAddressClear();
        setupSearchPipeline();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops every pipeline. clear keeps the composite usable for the next attach.
        if (!disposables.isDisposed()) {
            disposables.clear();
        }
        removeLayoutListener();

        if (listener != null) {
            // Reports both directions as scrollable, so the host's swipe state is reset when the
            // panel leaves the window.
            listener.onSwipeChanged(true, true);
        }

        // Forgets the remembered city and place id, so a later session starts its searches without
        // refinement.
        MapServiceHelper.getInstance().setLastAddress(null);
        placeId = null;
        queryInput = null;
        super.onDetachedFromWindow();
    }

    @Override
    public void onReadyToShow() {
        // Renders only when laid out and shown, but ORDER_EDIT renders even while hidden. Order
        // matters: updateAddressViews places the views in containers, the address setters fill
        // whichever view sits in each container, and the buttons and list follow.
        if (isViewLaidOut() && (isShown() || workMode == WorkMode.ORDER_EDIT)) {
            openMapButton.setText(R.string.open_map_button_text);
            if (nothingFoundView != null) {
                nothingFoundView.setVisibility(GONE);
            }

            updateAddressViews();
            setDepartureAddress(true);
            setArrivalAddress(true);
            updateAddButtonState();
            updateSwapButtonState();
            refreshList();
            scheduleHideActions();
        }
    }

    /**
     * Hides the swap button, the arrival container and the add button. It is only called through
     * scheduleHideActions.
     */
    private void hideActionButtons() {
        swapButton.setVisibility(GONE);
        arrivalContainer.setVisibility(GONE);
        addButton.setVisibility(GONE);
    }

    private void scheduleHideActions() {
        if (OrderManager.getInstance().isActive()) {
            // In special-transport mode the order has no destinations. Hiding is posted so it runs
            // after the layout above. Visibility set earlier in this
            // pass would otherwise override it.
            arrivalContainer.post(() -> hideActionButtons());
        }
    }

    /**
     * Registered on attach and removed on detach, so keyboard tracking runs only while the view is
     * in a window.
     */
    private void registerLayoutListener() {
        if (layoutListener != null) {
            getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
    }

    private void removeLayoutListener() {
        if (layoutListener != null) {
            getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
    }

    private void adjustForKeyboard() {
        // Raises the open-map container above the keyboard with a bottom margin equal to the
        // height hidden from the visible frame. For example, screenHeight 2000 and a visible frame
        // from 0 to 1200 give a margin of 800. This needs setScreenHeight to have been called, and
        // the context must be an AppCompatActivity for the cast.
        if (isShown()) {
            Rect rect = new Rect();
            ((AppCompatActivity) getContext()).getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
            int bottom = screenHeight - (rect.bottom - rect.top);
            // Layout is requested only when the inset changes, because this runs on every global
            // layout pass and each request would start another pass.
            if (bottom != lastKeyboardHeight) {
                MarginLayoutParams params = ((MarginLayoutParams) openMapContainer.getLayoutParams());
                if (params != null) {
                    params.bottomMargin = bottom;
                    openMapContainer.setLayoutParams(params);
                    openMapContainer.requestLayout();
                }
            }

            lastKeyboardHeight = bottom;
        }
    }

    /**
     * new Handler() binds to the calling thread's looper, so this runs on the main thread. The
     * check runs 500 ms later, after the adapter change has had time to lay out.
     */
    private void scheduleScrollCheck() {
        new Handler().postDelayed(() -> checkScrollArrows(), 500);
    }

    private void checkScrollArrows() {
        // Skipped when the panel is detached or hidden by the time the delayed check fires.
        if (isAttachedToWindow() && isShown() && listener != null) {
            // 1 probes scrolling downward and -1 probes scrolling upward.
            boolean downScroll = addressList.canScrollVertically(1);
            boolean upScroll = addressList.canScrollVertically(-1);
            listener.onSwipeChanged(downScroll, upScroll);
        }
    }

    private void updateAddButtonState() {
        // The add-stop button is enabled only when the draft has a last point.
        OrderDraft order = OrderManager.getInstance().getOrderDraft();
        setAddButtonEnabled(order != null && order.getLastPoint() != null);
    }

    /**
     * Swapping needs at least two points. With no draft, the button's state is left as it is.
     */
    private void updateSwapButtonState() {
        OrderDraft order = OrderManager.getInstance().getOrderDraft();
        if (order != null) {
            List<AddressBeforeCreating> addresses = order.getPoints();
            setSwapButtonEnabled(addresses != null && addresses.size() > 1);
        }
    }

    private void setupAddressClear() {
        // Clear events from the input are subscribed on the io scheduler and handled on the main
        // thread. Errors are only logged.
        if (primaryAddressView instanceof AddressInputView) {
            Disposable disp = ((AddressInputView) primaryAddressView)
                    .getAddressClearObservable()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(address -> onAddressCleared(address), DebugLogger.getInstance()::logException);
            disposables.add(disp);
        }
    }

    private void onAddressCleared(SuggestedAddress address) throws Exception {
        // Clearing always resets the place id and hides the empty-result message. Order data
        // changes only when the address is optional or the order may be cancelled.
        placeId = null;
        nothingFoundView.setVisibility(GONE);
        boolean isOrderEditable = OrderManager.getInstance().isCancelAllowed();

        if (!OrderManager.getInstance().isAddressRequired() || isOrderEditable) {
            if (workMode == WorkMode.USUAL) {
                // USUAL mode forgets the remembered city. For the arrival side it also drops the
                // last point, copies stops and disables the buttons; for flagged orders the swap
                // button is hidden instead.
                MapServiceHelper.getInstance().setLastAddress(null);
                if (displayType == DisplayType.ARRIVAL) {
                    OrderDraft order = OrderManager.getInstance().getOrderDraft();
                    if (order != null) {
                        order.setLastPoint(null);
                        OrderManager.getInstance().copyStops();

                        if (OrderManager.getInstance().isOrderFlagged()) {
                            setAddButtonEnabled(false);
                            swapButton.setVisibility(INVISIBLE);
                        } else {
                            setSwapButtonEnabled(false);
                            setAddButtonEnabled(false);
                        }
                    }
                }
            } else if (workMode == WorkMode.ORDER_EDIT && updatedOrder != null) {
                // ORDER_EDIT clears the edited order's first address, or for stop and arrival the
                // entry at getPaymentType. The latter is skipped when that value is negative.
                if (displayType == DisplayType.DEPARTURE) {
                    updatedOrder.updateFirstAddress(null);
                } else if (displayType == DisplayType.ARRIVAL || displayType == DisplayType.STOP) {
                    int type = updatedOrder.getPaymentType();
                    if (type >= 0) {
                        updatedOrder.setAddressAt(null, type);
                    }
                }
            }

            // Dropping the old results lets refreshList show the saved lists again.
            if (suggestions != null) {
                suggestions.clear();
            }

            refreshList();
        }
    }

    private void setupContentChange() {
        // Main search pipeline over input changes. onSearchTextChanged sees every trimmed change
        // before the 500 ms debounce; after it, repeated text is dropped and text shorter than the
        // isLongEnoughForSearch limit is ignored. For example, three quick keystrokes produce one
        // search for the final text, and switchMapSingle drops a running search when newer text
        // arrives.
        if (primaryAddressView instanceof AddressInputView) {
            Disposable disp = ((AddressInputView) primaryAddressView)
                    .getContentChangeObservable()
                    .onBackpressureDrop()
                    .map(String::trim)
                    .doOnNext(text -> onSearchTextChanged(text))
                    .debounce(500, TimeUnit.MILLISECONDS)
                    .distinctUntilChanged()
                    .filter(text -> isLongEnoughForSearch(text))
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(text -> onSearchStarted(text))
                    .doOnNext(text -> showSearchLoading(text))
                    .switchMapSingle(text -> searchAddresses(text))
                    .onErrorReturn(error -> emptyListOnSearchError(error))
                    .doOnNext(results -> filterSuggestions(results))
                    .doOnNext(results -> hideSearchLoading(results))
                    .subscribe(results -> onSearchResults(results), error -> onSearchError(error));
            // The subscription lives until detach. The outer onErrorReturn turns an error into one
            // empty list, after which the stream completes.
            disposables.add(disp);
        }
    }

    /**
     * Allows a search once the trimmed text has at least as many characters as
     * MapServiceHelper.getZoomLevel() returns. The value is read per item.
     */
    private static boolean isLongEnoughForSearch(String text) throws Exception {
        return text.length() >= MapServiceHelper.getInstance().getZoomLevel();
    }

    /**
     * Runs on the main thread for each search that passes the filter. It disables the add button,
     * blocks commits until results arrive and turns off the map helper's auto-update.
     */
    private void onSearchStarted(String ignored) {
        nothingFoundView.setVisibility(GONE);
        setAddButtonEnabled(false);
        searchCompleted = false;
        MapServiceHelper.getInstance().setAutoUpdate(false);
    }

    /**
     * Turns the spinner on while a search runs; hideSearchLoading turns it off when results
     * arrive.
     */
    private void showSearchLoading(String text) throws Exception {
        ((AddressInputView) primaryAddressView).setLoading(true);
    }

    /**
     * Replaces an error that reaches the outer stream with an empty result list.
     */
    private static ArrayList<SuggestedAddress> emptyListOnSearchError(Throwable e) throws Exception {
        return new ArrayList<>();
    }

    /**
     * Second pipeline, fed by queryInput after a click stores a place id. It has no
     * distinctUntilChanged, so resubmitting the same title still searches. Its results and errors
     * clear the place id again.
     */
    private void setupSearchPipeline() {
        Disposable disp = queryInput
                .onBackpressureDrop()
                .map(String::trim)
                .doOnNext(text -> onSearchTextChanged(text))
                .debounce(500, TimeUnit.MILLISECONDS)
                .filter(text -> isLongEnough(text))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(text -> onSearchStarted(text))
                .doOnNext(text -> showLoading(text))
                .switchMapSingle(text -> searchAddresses(text))
                .onErrorReturn(error -> emptyListOnError(error))
                .doOnNext(results -> filterSuggestions(results))
                .doOnNext(results -> hideLoading(results))
                .subscribe(results -> onSuggestionsReceived(results), error -> onSearchErrorClear(error));
        disposables.add(disp);
    }

    /**
     * Same length rule as isLongEnoughForSearch.
     */
    private static boolean isLongEnough(String text) throws Exception {
        return text.length() >= MapServiceHelper.getInstance().getZoomLevel();
    }

    private void showLoading(String text) throws Exception {
        ((AddressInputView) primaryAddressView).setLoading(true);
    }

    private static ArrayList<SuggestedAddress> emptyListOnError(Throwable e) throws Exception {
        return new ArrayList<>();
    }

    private void hideLoading(ArrayList results) throws Exception {
        ((AddressInputView) primaryAddressView).setLoading(false);
    }

    private Single<ArrayList<SuggestedAddress>> searchAddresses(String text) {
        // Strips the words AddressParser ignores before searching.
        String address = AddressParser.removeIgnoredWords(text);

        // The structured query is dropped once the text no longer contains its city field, for
        // example after the user erases the picked street.
        if (addressQuery != null) {
            if (!address.contains(addressQuery.getCity())) {
                selectionMade = false;
                addressQuery = null;
            }
        }

        // After a street pick, the search uses a structured query. The picked title goes into its
        // city field, the derived city name into its house field, and the extractCity result into
        // the street field when it is non-empty. The input's subtitle shows the picked subtitle,
        // or the city name if there is none.
        if (selectedAddress != null && selectionMade) {
            String city = selectedAddress.getCity();
            if (TextUtils.isEmpty(city)) {
                city = AddressParser.findCityName(selectedAddress.getSubtitle());
            }
            addressQuery = new StructuredAddress();
            addressQuery.setHouse(city);
            addressQuery.setCity((selectedAddress.getTitle()));
            String tempAddress = AddressParser.extractCity(address);
            if (tempAddress != null && !tempAddress.isEmpty()) {
                addressQuery.setStreet(tempAddress);
            }

            if (!TextUtils.isEmpty(selectedAddress.getSubtitle())) {
                primaryAddressView.setSubtitle(selectedAddress.getSubtitle());
            } else {
                primaryAddressView.setSubtitle(city);
            }

            // Each search runs on the io scheduler and turns its own failure into an empty list.
            // Inside switchMapSingle, a failed request therefore shows the nothing-found message
            // and the outer pipeline keeps running.
            return MapServiceHelper.getInstance()
                    .searchAsync(null, addressQuery, getAddressSide(), getPlaceId())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .onErrorReturn(error -> emptyListOnFavoriteError(error));
        } else {
            // Free-text search for the edited side, passing the place id if there is one.
            return MapServiceHelper.getInstance()
                    .searchAsync(address, null, getAddressSide(), getPlaceId())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .onErrorReturn(error -> emptyListOnRecentError(error));
        }
    }

    private static ArrayList<SuggestedAddress> emptyListOnFavoriteError(Throwable e) throws Exception {
        return new ArrayList<>();
    }

    private void filterSuggestions(ArrayList<SuggestedAddress> result) {
        // Skipped for null results and in night mode, which onSearchTextChanged switches on for
        // empty text.
        if (result == null) {
            return;
        } else if (MapServiceHelper.getInstance().isNightMode()) {
            return;
        }

        // hasSameTitle stays true only if a selection was made and every result has a type and is
        // either a HOUSE or carries the selected title. An empty list also leaves it true.
        boolean hasSameTitle = true;
        for (SuggestedAddress suggestedAddress : result) {
            if (suggestedAddress.getAddressType() == null
                    || !selectionMade
                    || (!suggestedAddress.getAddressType()
                    .equals(SuggestedAddress.AddressType.HOUSE)
                    && (selectedAddress != null && !suggestedAddress.getTitle().equals(selectedAddress.getTitle())))
                    ) {
                hasSameTitle = false;
                break;
            }
        }

        // The last result whose title equals the selected one is then removed from its own
        // refinement results. For example, with 'Main St' selected, the results [HOUSE 'Main St
        // 1', STREET 'Main St'] lose the STREET entry.
        if (hasSameTitle) {
            SuggestedAddress suggestedAddressDelete = null;
            for (SuggestedAddress suggestedAddress : result) {
                if (selectedAddress != null && (suggestedAddress.getTitle().equals(selectedAddress.getTitle()))) {
                    suggestedAddressDelete = suggestedAddress;
                }
            }

            if (suggestedAddressDelete != null) {
                result.remove(suggestedAddressDelete);
            }
        }
    }

    private static ArrayList<SuggestedAddress> emptyListOnRecentError(Throwable e) throws Exception {
        return new ArrayList<>();
    }

    /**
     * True for a non-empty place id. onSuggestionClicked uses it to decide whether a click repeats
     * the search.
     */
    private boolean hasPlaceId() {
        return placeId != null && !placeId.isEmpty();
    }

    private void hideSearchLoading(ArrayList results) throws Exception {
        ((AddressInputView) primaryAddressView).setLoading(false);
    }

    private void onSearchResults(ArrayList<SuggestedAddress> results) throws Exception {
        // The assignment marks the search finished before the null check, so commits are unblocked
        // even when no list is delivered.
        if ((searchCompleted = true) && results == null) {
            return;
        }

        // The raw results are kept because clicks index into them. Their positions match the
        // adapter, which gets one DisplayingAddress per result.
        suggestions = results;
        ArrayList<DisplayingAddress> suggested = new ArrayList<>();
        for (SuggestedAddress addr : results) {
            suggested.add(new DisplayingAddress(addr));
        }

        addressAdapter.setAddresses(suggested);
        addressAdapter.notifyDataSetChanged();
        scheduleScrollCheck();

        // An empty result shows the nothing-found message in place of the list.
        if (suggested.isEmpty()) {
            nothingFoundView.setVisibility(VISIBLE);
            addressList.setVisibility(GONE);
        } else {
            addressList.setVisibility(VISIBLE);
            nothingFoundView.setVisibility(GONE);
        }

        // Clears the picked street, so the next search is free text unless another street is
        // picked.
        selectedAddress = null;
    }

    /**
     * Terminal error of the main pipeline. It unblocks commits, stops the spinner, logs the error
     * and forgets the picked street.
     */
    private void onSearchError(Throwable error) throws Exception {
        searchCompleted = true;
        ((AddressInputView) primaryAddressView).setLoading(false);
        DebugLogger.getInstance().logException(error);
        selectedAddress = null;
    }

    /**
     * Same as onSearchError, but it also forgets the place id.
     */
    private void onSearchErrorClear(Throwable error) {
        searchCompleted = true;
        ((AddressInputView) primaryAddressView).setLoading(false);
        DebugLogger.getInstance().logException(error);
        selectedAddress = null;
        placeId = null;
    }

    private void onSuggestionsReceived(ArrayList<SuggestedAddress> results) {
        // Works like onSearchResults, but without the delayed scroll check. It clears the place id
        // afterwards, so the next click stores a fresh one.
        searchCompleted = true;
        if (results == null) {
            return;
        }

        suggestions = results;
        ArrayList<DisplayingAddress> suggested = new ArrayList<>();
        for (SuggestedAddress addr : results) {
            suggested.add(new DisplayingAddress(addr));
        }

        addressAdapter.setAddresses(suggested);
        addressAdapter.notifyDataSetChanged();

        if (suggested.isEmpty()) {
            nothingFoundView.setVisibility(VISIBLE);
            addressList.setVisibility(GONE);
        } else {
            addressList.setVisibility(VISIBLE);
            nothingFoundView.setVisibility(GONE);
        }

        selectedAddress = null;
        placeId = null;
    }

    private void loadSuggestions(boolean addresssChanged) {
        // Loads favourites and recents on the io scheduler, and zip waits for both. Errors are
        // only logged, leaving the previous lists in place.
        SavedAddressesProvider provider = SavedAddressesProvider.getInstance();
        Disposable disp = Single
                .zip(provider.getFavouriteAddresses(),
                        provider.getRecentAddresses(),
                        (favorite, suggestion) -> loadAddressLists(provider, favorite, suggestion))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> onSavedAddressesLoaded(addresssChanged, list),
                        DebugLogger.getInstance()::logException);
        disposables.add(disp);
    }

    /**
     * Stores both lists as fields and returns an empty placeholder that only signals completion.
     * Recents first pass through filterAvailable with the active address from
     * VirtualServiceManager.
     */
    private ArrayList loadAddressLists(SavedAddressesProvider provider, List<HistoryAddress> favorite, List<HistoryAddress> suggestions) throws Exception {
        favoriteAddresses = toAddressItems(favorite);
        suggestedAddresses = toAddressItems(provider.filterAvailable(suggestions,
                VirtualServiceManager.getInstance().getActiveAddress()));
        return new ArrayList();
    }


    /**
     * The lists are already stored. With layoutChanged false, they appear at the next refreshList
     * rather than now.
     */
    private void onSavedAddressesLoaded(boolean layoutChanged, ArrayList list) throws Exception {
        if (layoutChanged) {
            onReadyToShow();
        }
    }

    /**
     * Wraps each non-null history entry. Null or empty input gives an empty list, never null.
     */
    private List<DisplayingAddress> toAddressItems(List<HistoryAddress> source) {
        List<DisplayingAddress> adapterList = new ArrayList<>();
        if (source != null && !source.isEmpty()) {
            for (HistoryAddress addr : source) {
                if (addr != null) {
                    adapterList.add(new DisplayingAddress(addr));
                }
            }
        }

        return adapterList;
    }

    private void updateAddressViews() {
        // Both containers are emptied first because the same two address views are reused, and a
        // View can have only one parent.
        departureContainer.removeAllViews();
        arrivalContainer.removeAllViews();

        PinType addressSide;
        switch (displayType) {
            // STOP puts the input in the arrival container and hides the departure container and
            // the swap button. The stop index is set only when the order may change.
            case STOP:
                if (OrderManager.getInstance().isOrderChangeAllowed()) {
                    primaryAddressView.setStopIndex(OrderManager.getInstance().getStopErrorIndex());
                    departureContainer.setVisibility(GONE);
                    swapButton.setVisibility(GONE);
                    arrivalContainer.setVisibility(VISIBLE);
                    arrivalContainer.addView(primaryAddressView);
                    addressSide = PinType.ARRIVAL;
                } else {
                    arrivalContainer.addView(primaryAddressView);
                    departureContainer.setVisibility(GONE);
                    swapButton.setVisibility(GONE);
                    addressSide = PinType.ARRIVAL;
                }
                break;
            case DEPARTURE:
                // For DEPARTURE in USUAL mode with no ready route, the input goes on top, and
                // changeable orders also get the read-only arrival below plus swap and add. With a
                // ready route, the input is shown alone.
                addressSide = PinType.DEPARTURE;
                if (this.workMode == WorkMode.USUAL) {
                    if (!OrderManager.getInstance().isRouteReady()) {
                        departureContainer.addView(primaryAddressView);
                        if (OrderManager.getInstance().isOrderChangeAllowed()) {
                            arrivalContainer.addView(secondaryAddressView);
                        }

                        departureContainer.setVisibility(VISIBLE);
                        swapButton.setVisibility(VISIBLE);

                        if (OrderManager.getInstance().isOrderChangeAllowed()) {
                            arrivalContainer.setVisibility(VISIBLE);
                            if (OrderManager.getInstance().isOrderAllowed()) {
                                addButton.setVisibility(VISIBLE);
                            } else {
                                addButton.setVisibility(INVISIBLE);
                            }
                        } else {
                            arrivalContainer.setVisibility(GONE);
                            swapButton.setVisibility(GONE);
                            addButton.setVisibility(GONE);
                        }

                        // For flagged orders, the swap button is rotated in combo mode and
                        // otherwise made invisible while keeping its space.
                        if (OrderManager.getInstance().isOrderFlagged()) {
                            if (isComboMode()) {
                                rotateSwapButton();
                            } else {
                                swapButton.setVisibility(INVISIBLE);
                            }
                        }
                    } else {
                        departureContainer.addView(primaryAddressView);
                        departureContainer.setVisibility(VISIBLE);
                        swapButton.setVisibility(GONE);
                        arrivalContainer.setVisibility(GONE);
                        addButton.setVisibility(GONE);
                    }
                } else if (this.workMode == WorkMode.ORDER_EDIT) {
                    departureContainer.addView(primaryAddressView);
                    departureContainer.setVisibility(VISIBLE);
                    swapButton.setVisibility(GONE);
                    arrivalContainer.setVisibility(GONE);
                    addButton.setVisibility(GONE);
                }
                break;
            case ARRIVAL:
                // ARRIVAL mirrors DEPARTURE, with the read-only departure on top. For orders that
                // may not change, the arrival container is shown but left empty, and the early
                // return skips the search filter.
                addressSide = PinType.ARRIVAL;
                if (OrderManager.getInstance().isOrderChangeAllowed()) {
                    if (this.workMode == WorkMode.USUAL) {
                        if (!OrderManager.getInstance().isRouteReady()) {
                            departureContainer.addView(secondaryAddressView);
                            arrivalContainer.addView(primaryAddressView);
                            departureContainer.setVisibility(VISIBLE);
                            swapButton.setVisibility(VISIBLE);
                            arrivalContainer.setVisibility(VISIBLE);

                            if (OrderManager.getInstance().isOrderAllowed()) {
                                addButton.setVisibility(VISIBLE);
                            } else {
                                addButton.setVisibility(INVISIBLE);
                            }
                        } else {
                            arrivalContainer.addView(primaryAddressView);
                            arrivalContainer.setVisibility(VISIBLE);
                            departureContainer.setVisibility(GONE);
                            swapButton.setVisibility(GONE);
                            addButton.setVisibility(GONE);
                        }

                        if (OrderManager.getInstance().isOrderFlagged()) {
                            if (isComboMode()) {
                                rotateSwapButton();
                            } else {
                                swapButton.setVisibility(INVISIBLE);
                            }
                        }
                    } else if (this.workMode == WorkMode.ORDER_EDIT) {
                        arrivalContainer.addView(primaryAddressView);
                        departureContainer.setVisibility(GONE);
                        swapButton.setVisibility(GONE);
                        arrivalContainer.setVisibility(VISIBLE);
                    }
                } else {
                    arrivalContainer.setVisibility(VISIBLE);
                    departureContainer.setVisibility(GONE);
                    swapButton.setVisibility(GONE);
                    addButton.setVisibility(GONE);
                    return;
                }
                break;
            default:
                return;
        }

        // The saved-address filter is set to the side being edited.
        SavedAddressesProvider.getInstance().setSearchFilter(addressSide);
    }

    /**
     * Reads from updatedOrder when an existing order is being edited, otherwise from the draft.
     * Both variants update only the first child of the container, whichever view
     * updateAddressViews put there.
     */
    private void setDepartureAddress(boolean layoutChanged) {
        if (updatedOrder != null) {
            setDepartureAddressForUpdatedOrder(layoutChanged);
        } else {
            setDepartureAddressForUncreatedOrder(layoutChanged);
        }
    }

    /**
     * Empty containers are skipped.
     */
    private void setDepartureAddressForUpdatedOrder(boolean layoutChanged) {
        if (departureContainer.getChildCount() > 0) {
            View child = departureContainer.getChildAt(0);
            if (child instanceof AddressPresentationView) {
                AddressPresentationView addressView = (AddressPresentationView) child;
                addressView.setAddressType(AddressPresentationView.AddressType.DEPARTURE);

                if (updatedOrder != null) {
                    // A missing or empty first address shows a blank view, and any earlier
                    // selection in the view is cleared.
                    AddressBeforeCreating address = updatedOrder.getFirstAddressCopy();
                    if (address != null && !address.isEmptyAddress()) {
                        addressView.setAddress(new DisplayingAddress(address));
                    } else {
                        addressView.setAddress(null);
                    }

                    addressView.setSelectedAddress(null);
                    // With layoutChanged false, as in swapAddressesNow, the view's re-render is
                    // left to the caller.
                    if (layoutChanged) {
                        addressView.onReadyToShow();
                    }
                }

                // Only the side being edited becomes focusable.
                if (displayType == DisplayType.DEPARTURE) {
                    child.setFocusable(true);
                }
            }
        }
    }

    /**
     * Same as the updated-order variant, but reads the draft's first point. With no draft, the
     * view's contents are left as they were.
     */
    private void setDepartureAddressForUncreatedOrder(boolean layoutChanged) {
        if (departureContainer.getChildCount() > 0) {
            View child = departureContainer.getChildAt(0);
            if (child instanceof AddressPresentationView) {
                AddressPresentationView addressView = (AddressPresentationView) child;
                addressView.setAddressType(AddressPresentationView.AddressType.DEPARTURE);
                OrderDraft order = OrderManager.getInstance().getOrderDraft();
                if (order != null) {
                    AddressBeforeCreating address = order.getFirstPoint();
                    if (address != null && !address.isEmptyAddress()) {
                        addressView.setAddress(new DisplayingAddress(address));
                    } else {
                        addressView.setAddress(null);
                    }

                    addressView.setSelectedAddress(null);
                    if (layoutChanged) {
                        addressView.onReadyToShow();
                    }
                }

                if (displayType == DisplayType.DEPARTURE) {
                    child.setFocusable(true);
                }
            }
        }
    }

    /**
     * Same dispatch as setDepartureAddress, for the arrival container.
     */
    private void setArrivalAddress(boolean layoutChanged) {
        if (updatedOrder != null) {
            setArrivalAddressForUpdatedOrder(layoutChanged);
        } else {
            setArrivalAddressForUncreatedOrder(layoutChanged);
        }
    }

    private void setArrivalAddressForUpdatedOrder(boolean layoutChanged) {
        if (arrivalContainer.getChildCount() > 0) {
            View child = arrivalContainer.getChildAt(0);
            if (child instanceof AddressPresentationView) {
                AddressPresentationView addressView = (AddressPresentationView) child;
                // The label follows displayType. When the departure is edited, this child is the
                // read-only view and gets NONE.
                if (displayType == DisplayType.ARRIVAL) {
                    addressView.setAddressType(AddressPresentationView.AddressType.ARRIVAL);
                } else if (displayType == DisplayType.STOP) {
                    addressView.setAddressType(AddressPresentationView.AddressType.STOP);
                } else {
                    addressView.setAddressType(AddressPresentationView.AddressType.NONE);
                }

                if (updatedOrder != null) {
                    int paymentType = updatedOrder.getPaymentType();
                    AddressBeforeCreating address;
                    // A getPaymentType of -1 shows the last address; any other value shows the
                    // address after that index. For example, 0 shows the point after the first.
                    if (paymentType == -1) {
                        address = updatedOrder.getLastAddress();
                    } else {
                        address = updatedOrder.getAddressAfter(paymentType);
                    }

                    if (address != null && !address.isEmptyAddress()) {
                        addressView.setAddress(new DisplayingAddress(address));
                    } else {
                        addressView.setAddress(null);
                    }

                    addressView.setSelectedAddress(null);
                    if (layoutChanged) {
                        addressView.onReadyToShow();
                    }
                }
            }

            if (displayType == DisplayType.ARRIVAL || displayType == DisplayType.STOP) {
                child.setFocusable(true);
            }
        }
    }

    private void setArrivalAddressForUncreatedOrder(boolean layoutChanged) {
        if (arrivalContainer.getChildCount() > 0) {
            View child = arrivalContainer.getChildAt(0);
            if (child instanceof AddressPresentationView) {
                AddressPresentationView addressView = (AddressPresentationView) child;
                // Unlike the updated-order variant, the read-only view is labelled ARRIVAL when
                // the departure is edited.
                if (displayType == DisplayType.ARRIVAL) {
                    addressView.setAddressType(AddressPresentationView.AddressType.ARRIVAL);
                } else if (displayType == DisplayType.STOP) {
                    addressView.setAddressType(AddressPresentationView.AddressType.STOP);
                } else if (displayType == DisplayType.DEPARTURE) {
                    addressView.setAddressType(AddressPresentationView.AddressType.ARRIVAL);
                }

                OrderDraft order = OrderManager.getInstance().getOrderDraft();
                if (order != null) {
                    int stopErrorIndex = OrderManager.getInstance().getStopErrorIndex();

                    AddressBeforeCreating address;
                    // With no stop error index, the last point is shown; otherwise the point after
                    // that index, numbered one higher. For example, index 1 shows getNextPoint(1)
                    // labelled as stop 2.
                    if (stopErrorIndex == -1) {
                        address = order.getLastPoint();
                    } else {
                        address = order.getNextPoint(stopErrorIndex);
                        addressView.setStopIndex(stopErrorIndex + 1);
                    }

                    if (address != null && !address.isEmptyAddress()) {
                        addressView.setAddress(new DisplayingAddress(address));
                    } else {
                        addressView.setAddress(null);
                    }

                    addressView.setSelectedAddress(null);
                    if (layoutChanged) {
                        addressView.onReadyToShow();
                    }
                }
            }

            if (displayType == DisplayType.ARRIVAL || displayType == DisplayType.STOP) {
                child.setFocusable(true);
            }
        }
    }

    private void sendFavoriteClickEvent() {
        // Both analytics events here carry an empty Bundle, so only the event name tells them
        // apart.
        Analytics.getInstance().logCustomEvent("on_favorite_btn_click", new Bundle());
    }

    private void sendSwapEvent() {
        Analytics.getInstance().logCustomEvent("on_addresses_swap", new Bundle());
    }

    /**
     * STOP shares the arrival pin, so stop queries are searched and reported as arrival queries.
     */
    private PinType getAddressSide() {
        return displayType == DisplayType.DEPARTURE ? PinType.DEPARTURE : PinType.ARRIVAL;
    }

    private List<SuggestedAddress> toSuggestions(List<DisplayingAddress> source) {
        // Rebuilds suggestion objects from the displayed saved addresses, so a click on the saved
        // list is handled like a search result. Null entries are skipped.
        List<SuggestedAddress> suggestionList = new ArrayList<>();
        if (source != null && !source.isEmpty()) {
            for (DisplayingAddress entity : source) {
                if (entity != null) {
                    suggestionList.add(new SuggestedAddress(entity));
                }
            }
        }

        return suggestionList;
    }

    private void onSearchTextChanged(String text) {
        // Runs for every trimmed change before the debounce. Empty text switches on night mode,
        // which makes filterSuggestions skip, cancels pending searches and stops the spinner.
        MapServiceHelper service = MapServiceHelper.getInstance();

        if (TextUtils.isEmpty(text)) {
            service.setNightMode(true);
            service.cancelPending();
            ((AddressInputView) primaryAddressView).setLoading(false);
        } else {
            service.setNightMode(false);
        }

        // The query is passed to the listener on every change unless the map helper is in city
        // mode.
        if (listener != null && !service.isCityMode()) {
            listener.onAddressQueryChanged(getAddressSide(), text);
        }
    }

    private void applyAddressToOrder(AddressBeforeCreating address) {
        // Empty addresses are ignored when the order requires an address and the flag does not
        // allow empty ones.
        if (OrderManager.getInstance().isAddressRequired() && !AddressFeatureFlags.isEmptyAddressAllowed()) {
            if (address.isEmptyAddress()) {
                return;
            }
        }

        // USUAL inserts into the draft at the stop error index, clamped so that -1 becomes 0.
        // ORDER_EDIT writes into updatedOrder at getPaymentType.
        if (workMode == WorkMode.USUAL) {
            int index = Math.max(0, OrderManager.getInstance().getStopErrorIndex());
            OrderManager.getInstance().getOrderDraft().insertPoint(address, index);
        } else if (workMode == WorkMode.ORDER_EDIT && updatedOrder != null) {
            int index = updatedOrder.getPaymentType();
            updatedOrder.setAddressAt(address, index);
        }
    }

    private void addToOrder(SuggestedAddress suggestedAddress) {
        // Marks the address as coming from search.
        AddressBeforeCreating address = new AddressBeforeCreating(suggestedAddress, "search");
        OrderDraft current = OrderManager.getInstance().getOrderDraft();

        List<AddressBeforeCreating> points;
        if (current != null) {
            points = current.getPoints();
        } else {
            points = new ArrayList<>();
        }

        // An empty address on a route with more than one point removes the first point, leaving
        // the list to continue from the second. For example, [A, B, C] becomes [B, C].
        if (points != null && points.size() > 1) {
            if (address.isEmptyAddress()) {
                points = points.subList(1, points.size());

                if (current != null) {
                    current.setPoints(points);
                    return;
                }
            }
        }

        // Otherwise an empty address is kept only when the flag allows it.
        if (!AddressFeatureFlags.isEmptyAddressAllowed()) {
            if (address.isEmptyAddress()) {
                return;
            }
        }

        // An address equal to OrderManager's first address is not added again; any other address
        // goes through addStop.
        AddressBeforeCreating allowedAddress = OrderManager.getInstance().getFirstAddress();
        boolean sameAsAllowed = false;

        if (allowedAddress != null && allowedAddress.equals(address)) {
            sameAsAllowed = true;
        }

        if (!sameAsAllowed) {
            OrderManager.getInstance().addStop(address);
        }
    }

    private void applyTypedAddress() {
        // Turns the typed text into an address when free input is allowed. Departures go through
        // addToOrder. Arrivals check isFreeArrivalAllowed for optional addresses and
        // isFreeAddressAllowed for required ones. STOP does nothing here.
        if (displayType == DisplayType.DEPARTURE) {
            if (!TextUtils.isEmpty(primaryAddressView.getAddressTitle()) && AddressFeatureFlags.isFreeAddressAllowed()) {
                addToOrder(new SuggestedAddress(primaryAddressView.getAddressTitle()));
            }
        } else if (displayType == DisplayType.ARRIVAL) {
            AddressBeforeCreating addr;
            if (!OrderManager.getInstance().isAddressRequired() && AddressFeatureFlags.isFreeArrivalAllowed() && !TextUtils.isEmpty(primaryAddressView.getAddressTitle())) {
                addr = new AddressBeforeCreating();
            } else if (OrderManager.getInstance().isAddressRequired() && AddressFeatureFlags.isFreeAddressAllowed() && !TextUtils.isEmpty(primaryAddressView.getAddressTitle())) {
                addr = new AddressBeforeCreating();
            } else {
                return;
            }

            addr.setObtainedFrom("search");
            addr.setTitle(primaryAddressView.getAddressTitle());
            applyAddressToOrder(addr);
        }
    }

    /**
     * An empty place id is passed as null.
     */
    private String getPlaceId() {
        return (placeId == null || placeId.isEmpty()) ? null : placeId;
    }

    private void notifyRoundTrip() {
        Analytics.getInstance().logCustomEvent("on_round_trip", new Bundle());
    }
    //endregion

    //region INPUT HANDLERS
    private void onOpenMapClick(View v) {
        if (listener != null) {
            listener.onOpenMapRequested();
        }
    }

    private void onSwapClick(View v) {
        swapAddresses();
    }

    /**
     * The keyboard is hidden only when a listener handles the click. The analytics event is sent
     * either way.
     */
    private void onAddFavoriteClick(View v) {
        if (listener != null) {
            hideKeyboard(primaryAddressView);
            listener.onFavoriteAdded();
        }

        sendFavoriteClickEvent();
    }

    private void onAddClick(View v) {
        // Switches to editing a new stop and re-renders with the input in the arrival container.
        // The stop error index is set to the destination count only after that render, and then
        // the input is emptied.
        setDisplayType(DisplayType.STOP);
        onReadyToShow();
        updateStopIndex();
        primaryAddressView.clearAddressData();
        primaryAddressView.onReadyToShow();
    }

    private void onToggleClick(View v) {
        toggleDisplayType();
    }

    /**
     * Click handlers are wired once in init and read the current state at click time.
     */
    private void setupClickListeners() {
        openMapContainer.setOnClickListener(view -> onOpenMapClick(view));
        swapButton.setOnClickListener(view -> onSwapClick(view));
        addFavoriteButton.setOnClickListener(view -> onAddFavoriteClick(view));
        addButton.setOnClickListener(view -> onAddClick(view));
    }

    private void setupInfoClick() {
        secondaryAddressView.setOnClickListener(view -> onToggleClick(view));
    }

    private void updateStopIndex() {
        // Uses the destination count as the stop error index, which
        // setArrivalAddressForUncreatedOrder reads on the next render.
        OrderDraft draft = OrderManager.getInstance().getOrderDraft();
        if (draft != null) {
            int index = draft.getDestinationCount();
            OrderManager.getInstance().setStopErrorIndex(index);
        }
    }

    private void swapAddresses() {
        OrderDraft order = OrderManager.getInstance().getOrderDraft();
        if (order != null) {
            List<AddressBeforeCreating> addresses = order.getPoints();

            // In combo mode, [A, B] becomes the round trip [A, B, copy of A] instead of being
            // swapped, followed by onOrderFilled and an analytics event.
            if (isComboMode()) {
                List<AddressBeforeCreating> swapped = new ArrayList<>();
                AddressBeforeCreating firstAddress = order.getFirstPoint();
                AddressBeforeCreating lastAddress = order.getLastPoint();

                if (firstAddress != null && lastAddress != null) {
                    swapped.add(firstAddress);
                    swapped.add(lastAddress);
                    swapped.add(new AddressBeforeCreating(firstAddress));
                    order.setPoints(swapped);

                    if (listener != null) {
                        listener.onOrderFilled();
                    }

                    notifyRoundTrip();
                }
            } else {
                // Otherwise the first point is replaced by the last, and the last is set to the
                // former first; a single point is swapped with a new empty address. For example,
                // [A, B] puts B first and A last. A null list is replaced by an empty one and
                // nothing is swapped.
                if (addresses == null) {
                    order.setPoints(new ArrayList<>());
                }

                if (addresses != null && !addresses.isEmpty()) {
                    AddressBeforeCreating departureAddress = addresses.get(0);
                    AddressBeforeCreating arrivalAddress;

                    if (addresses.size() > 1) {
                        arrivalAddress = addresses.get(addresses.size() - 1);
                    } else {
                        arrivalAddress = new AddressBeforeCreating();
                    }

                    order.replaceFirstPoint(arrivalAddress);
                    order.setLastPoint(departureAddress);
                    sendSwapEvent();
                }
            }
        }

        // The animation runs in every case, and the views are updated only in its completion
        // callback.
        layoutAnimator.animateSwap(departureContainer, arrivalContainer, () -> swapAddressesNow());
    }

    private void swapAddressesNow() {
        // Flips both views' labels and refills them without per-view re-renders, then re-renders
        // both. It flips displayType and the search filter before a full onReadyToShow; STOP keeps
        // its type.
        if (secondaryAddressView != null) {
            secondaryAddressView.toggleAddressType();
        }

        if (primaryAddressView != null) {
            primaryAddressView.toggleAddressType();
        }

        setDepartureAddress(false);
        setArrivalAddress(false);

        if (secondaryAddressView != null) {
            secondaryAddressView.onReadyToShow();
        }

        if (primaryAddressView != null) {
            primaryAddressView.onReadyToShow();
            primaryAddressView.updateView();
        }

        switch (displayType) {
            case DEPARTURE:
                displayType = DisplayType.ARRIVAL;
                SavedAddressesProvider.getInstance().setSearchFilter(PinType.ARRIVAL);
                break;
            case ARRIVAL:
                displayType = DisplayType.DEPARTURE;
                SavedAddressesProvider.getInstance().setSearchFilter(PinType.DEPARTURE);
                break;
        }

        onReadyToShow();
    }
    //endregion
    private static SuggestedAddress ensureTitle(SuggestedAddress address) throws Exception {
        // An empty title replaces the whole suggestion with a bare empty one, so none of its other
        // fields reach the order.
        if (address.getTitle().isEmpty()) {
            address = new SuggestedAddress("");
        }

        return address;
    }

    private static void logError(Throwable error) throws Exception {
        DebugLogger.getInstance().logException(error);
    }

    private boolean isSubmitAllowed(SuggestedAddress value) throws Exception {
        // Accepts a submit only if more than 1000 ms have passed since the last accepted one;
        // rejected submits do not move the window. For example, submits at 5000, 5800 and 6100 are
        // accepted, rejected and accepted.
        long now = new Date().getTime();
        if (now - lastSubmitTime > 1000) {
            lastSubmitTime = now;
            return true;
        }

        return false;
    }

    private void setupAddressSubmit() {
        // Throttled, title-checked submits from the input. No scheduler is applied, so the
        // handlers run on whichever thread the input emits on.
        if (primaryAddressView instanceof AddressInputView) {
            Disposable disp = ((AddressInputView) primaryAddressView)
                    .getAddressSubmitObservable()
                    .filter(address -> isSubmitAllowed(address))
                    .map(address -> ensureTitle(address))
                    .subscribe(address -> onAddressSubmitted(address), error -> logError(error));
            disposables.add(disp);
        }
    }

    private void onAddressSubmitted(SuggestedAddress address) throws Exception {
        // Departure submits go through addToOrder and arrival submits through applyAddressToOrder.
        // STOP only commits, leaving the typed text to commitAddress.
        switch (displayType) {
            case DEPARTURE:
                addToOrder(address);
                commitAddress();
                return;
            case ARRIVAL:
                applyAddressToOrder(new AddressBeforeCreating(address, "search"));
                commitAddress();
                return;
        }

        commitAddress();
    }

    private void rotateSwapButton() {
        // A 90-degree rotation marks combo mode.
        swapButton.setRotation(90.0f);
    }

    private void setupRecycler() {
        final OrderManager orderManager = OrderManager.getInstance();
        final MapServiceHelper service = MapServiceHelper.getInstance();

        addressList.setLayoutManager(new LinearLayoutManager(getContext()));
        addressAdapter = new AddressAdapter();
        addressList.setAdapter(addressAdapter);
        // The over-scroll effect is enabled only above API level 30.
        if (Build.VERSION.SDK_INT > /*Build.VERSION_CODES.R*/ 30) {
            addressList.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        } else {
            addressList.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }

        // Clicks pass the singletons captured at setup to onSuggestionClicked.
        addressAdapter.setOnItemClickListener(position -> onSuggestionClicked(service, orderManager, position));
    }

    private void setupScrollListener() {
        // Reports scroll ability to the listener after each scroll.
        addressList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                boolean downScroll = recyclerView.canScrollVertically(1);
                boolean upScroll = recyclerView.canScrollVertically(-1);
                if (listener != null) {
                    // when the list can't scroll at all, the bottom is reported as reachable
                    boolean bottom = downScroll || upScroll ? downScroll : true;
                    listener.onSwipeChanged(bottom, upScroll);
                }
            }
        });
    }

    private void onSuggestionClicked(MapServiceHelper service, OrderManager orderManager, int index) {
        // A manual pick stops the map helper from updating automatically. USUAL mode also notifies
        // selection here, before anything else.
        service.setAutoUpdate(false);
        if (listener != null && workMode != WorkMode.ORDER_EDIT) {
            listener.onAddressSelected();
        }

        // When the list shows saved addresses there are no search results, so they are rebuilt
        // from the adapter and the index then addresses the clicked row.
        if (suggestions == null || suggestions.isEmpty()) {
            suggestions = new ArrayList<>();
            suggestions.addAll(toSuggestions(addressAdapter.getAddresses()));
        }

        suggestionsShown = true;
        // suggestionsShown is already true, so even an out-of-range click makes the next commit
        // skip the typed text.
        if (index >= suggestions.size()) {
            return;
        }

        SuggestedAddress selectedAddress = suggestions.get(index);
        // When the Google provider is used, the first click stores the item's place id and the
        // next click clears it, so each click flips between the two.
        // the Google provider alone or combined with another one
        if (service.getProvider().name().contains("GOOGLE")) {
            if (placeId == null) {
                placeId = selectedAddress.getPlaceId();
            } else {
                placeId = null;
            }
        }

        // A street is only a partial pick. It is shown in the input and, for the four listed
        // providers, kept as selectedAddress so the next search is structured. Nothing is written
        // to the order.
        if (selectedAddress.isStreetType()) {

            if (selectedAddress.getMatchType() == SearchFacade.SearchProvider.TAXI_MASTER
                    || selectedAddress.getMatchType() == SearchFacade.SearchProvider.LOCAL
                    || selectedAddress.getMatchType() == SearchFacade.SearchProvider.GOOGLE
                    || selectedAddress.getMatchType() == SearchFacade.SearchProvider.DOUBLE_GIS) {

                this.selectedAddress = selectedAddress;
                selectionMade = true;
            } else {
                this.selectedAddress = null;
                selectionMade = false;
            }

            selectedAddress.setSaved(true);
            service.setLastAddress(selectedAddress.getCity());
            primaryAddressView.setSelectedAddress(selectedAddress);
            primaryAddressView.onReadyToShow();
            setAddButtonEnabled(true);
        } else if (hasPlaceId()) {
            service.setLastAddress(selectedAddress.getCity());
            setAddButtonEnabled(true);

            if (queryInput != null) {
                queryInput.onNext(primaryAddressView.getAddressTitle());
            }
        } else {
            // A concrete address is written to the order for the edited side and then committed.
            AddressBeforeCreating address = new AddressBeforeCreating(selectedAddress, "search");

            switch (displayType) {
                case DEPARTURE:
                    if (workMode == WorkMode.ORDER_EDIT) {
                        if (updatedOrder != null) {
                            updatedOrder.replaceFirstAddress(address);
                            if (listener != null) {
                                listener.onAddressSelected();
                            }
                        }
                    } else {
                        OrderDraft order = orderManager.getOrderDraft();
                        if (order != null) {
                            // In USUAL departure edits, stops are merged against the old first
                            // address before the new one replaces it, and the draft is stored
                            // back.
                            orderManager.mergeStops(address, orderManager.getFirstAddress());
                            order.replaceFirstPoint(address);
                            orderManager.setDraft(order);
                        }

                        if (listener != null) {
                            listener.onAddressSelected();
                        }
                    }

                    primaryAddressView.setSelectedAddress(selectedAddress);
                    primaryAddressView.onReadyToShow();
                    setAddButtonEnabled(true);
                    if (listener != null) {
                        // Reports the City point found for the new departure.
                        City departure = LocationState.getInstance().findPointForLocation(address, true);
                        if (departure != null) {
                            listener.onRoutePointChanged(departure);
                        }
                    }
                    break;
                case STOP:
                case ARRIVAL:
                    applyAddressToOrder(address);
                    primaryAddressView.setSelectedAddress(selectedAddress);
                    primaryAddressView.onReadyToShow();

                    // USUAL mode was already notified at the start of this method, so only
                    // ORDER_EDIT is notified here.
                    if (listener != null && workMode == WorkMode.ORDER_EDIT) {
                        listener.onAddressSelected();
                    }
                    setAddButtonEnabled(true);
                    break;
            }

            // Favourite picks also log a purchase event. Named addresses log a favourite-select
            // event, and all others a suggested-select event.
            if (address.isFavorite()) {
                Analytics.getInstance().logPurchase();
            }

            if (address.getName() != null && !address.getName().isEmpty()) {
                Analytics.getInstance().logCustomEvent("on_favorite_address_select", new Bundle());
            } else {
                Analytics.getInstance().logCustomEvent("on_suggested_address_select", new Bundle());
            }

            // Commits right away, which closes the panel when the checks inside commitAddress
            // pass.
            commitAddress();
            address.setCity(selectedAddress.getSubtitle());
        }

        // Refreshes the input for every outcome, including the street and place-id cases.
        primaryAddressView.updateView();
    }

    private void setSwapButtonEnabled(boolean value) {
        setButtonEnabled(swapButton, value);
    }

    private void setAddButtonEnabled(boolean value) {
        setButtonEnabled(addButton, value);
    }

    /**
     * Disabled buttons are also made non-clickable and non-focusable, and are drawn at 45%
     * opacity.
     */
    private void setButtonEnabled(ImageButton button, boolean enabled) {
        if (button != null) {
            button.setEnabled(enabled);
            button.setClickable(enabled);
            button.setFocusable(enabled);
            button.setAlpha(enabled ? 1.0f : 0.45f);
        }
    }
}
