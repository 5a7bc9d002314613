/*
 * A scrolling panel that holds one departure address row and a set of arrival address rows. It
 * sizes itself to 60dp with only the departure row or 120dp with both, depending on whether
 * OrderManager allows the order to be changed. The same height is set on the inner addresses
 * layout, on this view, and sometimes on its parent. Row clicks and ArrivalAddressViews events are
 * passed on to an AddressSelectListener. For animated resizes, the views and pixel heights go to
 * that listener, and the animation callback attaches or detaches this view as the arrival
 * listener. setDisplayingType must run before setLoading, because setLoading reads the mode it
 * stores.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import ui.widgets.OverScrollView;

import order_map.AddressSelectionMode;
import order_map.PinType;
import order_map.PointType;

import order.OrderManager;

import app.util.DisplayUtils;

import app.analytics.Analytics;

import app.crew.CrewManager;


import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils3;

public class AddressSelectView extends OverScrollView implements ArrivalAddressViews.ArrivalAddressListener {

    /**
     * Optional host callback. Every use is null-checked, so events that arrive before setListener
     * are dropped.
     */
    private AddressSelectListener listener;

    private LinearLayout addressesLayout;
    private AddressView departureAddressView;
    private ArrivalAddressViews arrivalAddressViews;

    /**
     * Set only by setDisplayingType. setLoading uses it to choose which row shows the loading
     * indicator.
     */
    private AddressSelectionMode displayingType;

    /**
     * When true, onReadyToShow leaves the current height alone, and resizing is left to other
     * calls such as adjustHeight.
     */
    private boolean needAnimation = false;

    public AddressSelectView(final Context context) {
        super(context);
        this.initViews();
    }

    /**
     * Refreshes the departure row through its onReadyToShow; the flag is not read.
     */
    private void setDepartureMode(boolean isDepartureSelecting) {
        this.departureAddressView.onReadyToShow();
    }

    /**
     * Sets the one-row state: hides the arrival rows and stops receiving their events, then
     * applies 60dp to the addresses layout, this view and a ViewGroup parent. Each of the last two
     * steps is skipped when its layout params are null.
     */
    private void collapse() {

        if (this.arrivalAddressViews != null) {
            this.arrivalAddressViews.setVisibility(View.GONE);
            this.arrivalAddressViews.setListener(null);
        }

        // The same pixel height is used at all three levels so they stay in step.
        final int height = DisplayUtils.dpToPixelsInt(60);

        if (this.addressesLayout != null) {
            final ViewGroup.LayoutParams params = this.addressesLayout.getLayoutParams();
            params.height = height;
            this.addressesLayout.setLayoutParams(params);
        }
        ViewGroup.LayoutParams params = this.getLayoutParams();
        if (params != null) {
            params.height = height;
            this.setLayoutParams(params);
            this.requestLayout();
        }

        // The enclosing container shrinks too; only a ViewGroup parent has layout params to
        // change.
        final ViewParent parent = this.getParent();
        if (parent instanceof ViewGroup) {
            final ViewGroup viewGroup = (ViewGroup) parent;
            params = viewGroup.getLayoutParams();
            if (params != null) {
                params.height = height;
                viewGroup.setLayoutParams(params);
                viewGroup.requestLayout();
            }
        }

    }

    private void initViews() {
        // With attachToRoot true, inflate returns this view itself, so the lookups below search
        // its newly added children.
        final View menuSelectAddressesView = LayoutInflater.from(this.getContext()).inflate(R.layout.layout_main_activity_menu_select_addresses_view, this, true);
        this.addressesLayout = menuSelectAddressesView.findViewById(R.id.addresses);
        this.departureAddressView = menuSelectAddressesView.findViewById(R.id.departure_address_view);
        this.departureAddressView.setDisplayingType(PointType.DEPARTURE);
        this.arrivalAddressViews = menuSelectAddressesView.findViewById(R.id.arrival_address_views);

        // The departure row is refreshed before the first sizing pass.
        this.setDepartureMode(true);

        this.setupAddressClickListeners();
        // No listener can be set yet, so expand skips resizing the parent on this first call.
        this.updateHeight();
    }

    private void setupAddressClickListeners() {
        this.departureAddressView.setOnAddressClickListener(this::onDepartureClicked);
        this.departureAddressView.setOnEntranceClickListener(this::onEntranceClicked);
    }

    /**
     * Editing the departure clears any arrival selection, tells the listener the order changed,
     * and logs an analytics event with an empty Bundle.
     */
    private void onDepartureClicked(final View v) {
        this.setDepartureMode(true);
        this.arrivalAddressViews.clearSelection();
        if (this.listener != null) {
            this.listener.onOrderUpdated();
        }
        Analytics.getInstance().logCustomEvent("on_departure_edit", new Bundle());
    }

    private void onEntranceClicked(final View v) {
        if (this.listener != null) {
            this.listener.onEntranceRequested();
        }
    }

    /**
     * Passed as the end-of-animation callback in adjustHeight, so arrival events are received only
     * after the expansion finishes.
     */
    private void attachArrivalListener() {
        this.arrivalAddressViews.setListener(this);
    }

    /**
     * Collapse counterpart, run when the collapse animation ends.
     */
    private void detachArrivalListener() {
        this.arrivalAddressViews.setListener(null);
    }

    /**
     * True only if the order is linked and the current crew type is not a super group. On top of
     * that, one of these must hold: the type is delivery, it is a partner type with time-limited
     * crew, or the order is active and the crew can be used. A null crew type makes all three type
     * flags false, which leaves only the active-and-usable branch. && binds tighter than ||.
     */
    private boolean canShowArrivalAddress() {
        final OrderManager appState = OrderManager.getInstance();
        final CrewType currentCrewType = CrewManager.getInstance().getCurrentCrewType();
        final boolean isDeliveryCrewType = currentCrewType != null && currentCrewType.isDelivery();
        final boolean isPartnerOrderTimeLimited = currentCrewType != null && currentCrewType.isPartner() && OrderManager.getInstance().isCrewTimeLimited();
        final boolean isSuperGroupCrewType = currentCrewType != null && currentCrewType.isSuperGroup();
        return OrderManager.getInstance().isOrderLinked()
                && !isSuperGroupCrewType
                && (isDeliveryCrewType
                || isPartnerOrderTimeLimited
                || appState.isActive() && appState.canUseCrew());
    }

    /**
     * Mirror of collapse at 120dp. It also shows the arrival rows and registers for their events.
     * The parent grows only when a listener is set and reports isExpandable.
     */
    private void expand() {
        if (this.arrivalAddressViews != null) {
            this.arrivalAddressViews.setListener(this);
            this.arrivalAddressViews.setVisibility(VISIBLE);
        }

        if (this.addressesLayout != null) {
            final ViewGroup.LayoutParams addressesLayoutParams = this.addressesLayout.getLayoutParams();
            addressesLayoutParams.height = DisplayUtils.dpToPixelsInt(120);
            this.addressesLayout.setLayoutParams(addressesLayoutParams);
        }

        ViewGroup.LayoutParams params = this.getLayoutParams();
        if (params != null) {
            params.height = DisplayUtils.dpToPixelsInt(120);
            this.setLayoutParams(params);
            this.requestLayout();
        }

        if (this.listener != null && this.listener.isExpandable()) {
            final ViewParent parent = this.getParent();
            if (parent instanceof ViewGroup) {
                final ViewGroup viewGroup = (ViewGroup) parent;
                params = viewGroup.getLayoutParams();
                if (params != null) {
                    params.height = DisplayUtils.dpToPixelsInt(120);
                    viewGroup.setLayoutParams(params);
                    viewGroup.requestLayout();
                }
            }
        }

    }

    @Override
    public void onReadyToShow() {
        // Without animation the height snaps at once to match whether changes are allowed.
        if (!this.needAnimation) {
            if (OrderManager.getInstance().isOrderChangeAllowed()) {
                this.expand();
            } else {
                this.collapse();
            }
        }

        // isShown is false if this view or any ancestor is hidden or detached, and then the rows
        // are not refreshed.
        if (this.isShown()) {

            if (this.arrivalAddressViews != null) {
                this.arrivalAddressViews.onReadyToShow();
            }

            if (this.departureAddressView != null) {
                this.departureAddressView.onReadyToShow();
            }

            if (this.departureAddressView != null && this.arrivalAddressViews != null) {

                // Measured height is 0 before the first layout pass; in that case the dp height
                // set above is kept.
                final int addressViewHeight = this.departureAddressView.getMeasuredHeight();

                if (addressViewHeight != 0 && this.addressesLayout != null) {

                    final ViewGroup.LayoutParams params = this.addressesLayout.getLayoutParams();
                    // Example: a row measured at 150px gives 300px when changes are allowed
                    // (departure plus arrival) and 150px otherwise.
                    params.height = OrderManager.getInstance().isOrderChangeAllowed() ? addressViewHeight * 2 : addressViewHeight;
                    this.addressesLayout.setLayoutParams(params);
                    this.addressesLayout.requestLayout();
                }

            }
        }
    }

    /**
     * Immediate, non-animated sizing; adjustHeight is the animated path.
     */
    public void updateHeight() {
        if (OrderManager.getInstance().isOrderChangeAllowed()) {
            expand();
        } else {
            collapse();
        }
    }

    /**
     * Any mode other than departure selection sends the indicator to the arrival rows.
     */
    public void setLoading(final boolean loading) {
        if (this.displayingType.equals(AddressSelectionMode.SELECTING_DEPARTURE_ADDRESS)) {
            this.departureAddressView.setLoadingIndicator(loading);
        } else {
            this.arrivalAddressViews.setLoadingIndicator(loading);
        }
    }

    @Override
    public void onAddressesChanged() {
        // The arrival rows reported a change; the departure row is refreshed and the listener is
        // told through onArrivalCleared.
        this.setDepartureMode(false);
        if (this.listener != null) {
            this.listener.onArrivalCleared();
        }
    }

    public void refreshDepartureView() {
        if (this.departureAddressView != null) {
            this.departureAddressView.onReadyToShow();
        }
    }

    /**
     * Animated resize. When changes are allowed and the view is shorter than 120dp, the listener
     * animates from 60dp to 120dp and then attaches the arrival listener. Otherwise a view taller
     * than 60dp is collapsed. That collapse is animated when canShowArrivalAddress is true and
     * immediate when it is false. Without a listener nothing happens, not even the immediate
     * collapse. A height exactly at 120dp triggers no expansion.
     */
    public void adjustHeight() {
        if (OrderManager.getInstance().isOrderChangeAllowed()) {
            if (this.getMeasuredHeight() < DisplayUtils.dpToPixelsInt(120)) {
                if (this.listener != null) {
                    this.listener.animateExpand(this.arrivalAddressViews, this.addressesLayout, this, this.departureAddressView.getDividers(), DisplayUtils.dpToPixelsInt(60), DisplayUtils.dpToPixelsInt(120), () -> this.attachArrivalListener());
                }
            }
        } else {
            if (this.getMeasuredHeight() > DisplayUtils.dpToPixelsInt(60)) {
                if (this.listener != null) {
                    if (this.canShowArrivalAddress()) {
                        this.listener.animateCollapse(this.arrivalAddressViews, this.addressesLayout, this, this.departureAddressView.getDividers(), DisplayUtils.dpToPixelsInt(60), () -> this.detachArrivalListener());
                    } else {
                        this.collapse();
                    }
                }
            }
        }
    }

    /**
     * This and the next two arrival callbacks are passed straight to differently named listener
     * methods: edit goes to onOrderFilled, stop added to onEntranceShown, card delete to
     * onAddressRemoved.
     */
    @Override
    public void onEditRequested() {
        if (this.listener != null) {
            this.listener.onOrderFilled();
        }
    }

    @Override
    public void onStopAdded() {
        if (this.listener != null) {
            this.listener.onEntranceShown();
        }
    }

    @Override
    public void onCardDeleteRequested() {
        this.setDepartureMode(false);
        if (this.listener != null) {
            this.listener.onAddressRemoved();
        }
    }

    /**
     * Stores the mode, points the saved-address search filter at the matching pin type, and
     * refreshes the rows. Departure mode clears the arrival selection; arrival mode re-prepares
     * the arrival rows.
     */
    public void setDisplayingType(final AddressSelectionMode displayingType) {

        this.displayingType = displayingType;

        switch (displayingType) {

            case SELECTING_DEPARTURE_ADDRESS: {

                SavedAddressesProvider.getInstance().setSearchFilter(PinType.DEPARTURE);
                this.setDepartureMode(true);
                this.arrivalAddressViews.clearSelection();

            }
            break;

            case SELECTING_ARRIVAL_ADDRESS: {

                SavedAddressesProvider.getInstance().setSearchFilter(PinType.ARRIVAL);
                this.setDepartureMode(false);
                this.arrivalAddressViews.onReadyToShow();

            }
            break;

            // Other modes still store the type but return before the departure indicator is reset.
            default:
                return;
        }
        // Runs in both handled modes, so the departure spinner is also turned off when switching
        // to arrival selection.
        this.departureAddressView.setLoadingIndicator(false);
    }

    public void setListener(final AddressSelectListener listener) {
        this.listener = listener;
    }

    public void setNeedAnimation(boolean needAnimation) {
        this.needAnimation = needAnimation;
    }

    /**
     * Implemented by the host screen. The animate methods get the arrival rows, the inner layout,
     * this view, the departure row's dividers and pixel heights. The callback they receive is what
     * attaches or detaches this view as the arrival listener.
     */
    public interface AddressSelectListener {

        void onOrderFilled();

        void onOrderUpdated();

        /**
         * Checked only in expand, to decide whether the parent view grows to 120dp.
         */
        boolean isExpandable();

        void animateExpand(
                final View arrivalAddressViews,
                final View addressesViewGroup,
                final View view,
                final View[] dividers,
                final int initialHeight,
                final int targetHeight,
                final AnimationUtils3.AnimationCallback animationCallback
        );

        void onArrivalCleared();

        void animateCollapse(
                final View arrivalAddressViews,
                final View addressesViewGroup,
                final View view,
                final View[] dividers,
                final int targetHeight,
                final AnimationUtils3.AnimationCallback animationCallback
        );

        void onEntranceRequested();

        void onEntranceShown();

        void onAddressRemoved();
    }
}
