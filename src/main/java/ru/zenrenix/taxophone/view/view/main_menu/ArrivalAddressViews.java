/*
 * Shows the order's last arrival address as a row and routes that row's clicks to a listener or to
 * a delete confirmation dialog. It reads and writes the order draft and the stop-error index
 * shared through OrderManager. Whether the draft has multiple destinations is read when each row
 * is built, and it decides between asking the listener to edit and acting in place. onReadyToShow
 * rebuilds the rows, but only once the view is laid out.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import ui.widgets.OverScrollView;

import order.OrderManager;

import app.order3.OrderDraft;

import order_map.PointType;

import app.analytics.Analytics;

import app.dialogs.CardDeleteDialog;


import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;

public class ArrivalAddressViews extends OverScrollView implements CardDeleteDialog.CardDeleteDialogListener {
    private ArrivalAddressListener listener;
    private LinearLayout addressContainer;
    /**
     * Set by onAddStopClick and consumed by the next addAddressView, so onStopAdded fires once per
     * added stop, after the new row is in the container.
     */
    private boolean addPending;

    public ArrivalAddressViews(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * The click lambdas capture index and isEditMode when the row is built; a rebuild after the
     * draft changes picks up the new mode.
     */
    private void addAddressView(final int index) {
        final AddressView addressView = new AddressView(getContext());
        addressView.setDisplayingType(PointType.ARRIVAL);
        addressView.setArrivalIndex(index);

        final boolean isEditMode = OrderManager.getInstance().getOrderDraft().hasMultipleDestinations();

        addressView.setOnAddressClickListener(v -> onAddressClick(index, isEditMode, v));
        addressView.setOnEntranceClickListener(v -> onEntranceClick(isEditMode, v));
        addressView.setDeleteAddressClickListener(v -> onDeleteClick(isEditMode, index, v));
        addressView.setOnAddAddressClickListener(v -> onAddStopClick(isEditMode, v));

        addressContainer.addView(addressView);

        if (addPending) {
            addPending = false;
            listener.onStopAdded();
        }
    }

    private void initViews() {
        addressContainer = (LinearLayout) LayoutInflater.from(getContext())
                .inflate(R.layout.layout_arrival_address_views, this, true)
                .findViewById(R.id.arrival_addresses_layout);
    }

    private void onAddressClick(final int index,
                                final boolean isEditMode,
                                final View v) {
        // The stop-error index is set before the listener runs, so the listener sees the clicked
        // row as the selected one.
        OrderManager.getInstance().setStopErrorIndex(index);

        if (listener != null) {
            if (isEditMode) {
                listener.onEditRequested();
            } else {
                // Outside edit mode a tap on the address calls onCardDeleteRequested and logs
                // "on_arrival_edit" with an empty bundle.
                listener.onCardDeleteRequested();

                final Analytics analytics = Analytics.getInstance();
                final Bundle bundle = new Bundle();
                analytics.logCustomEvent("on_arrival_edit", bundle);
            }
        }
    }

    private void onEntranceClick(final boolean isEditMode,
                                 final View v) {
        // Entrance taps do nothing outside edit mode.
        if (listener != null && isEditMode) {
            listener.onEditRequested();
        }
    }

    private void onDeleteClick(final boolean isEditMode,
                               final int index,
                               final View v) {
        // In edit mode the listener handles the delete. Otherwise a CardDeleteDialog opens with
        // the row index as its position and reports back through onDeleteConfirmed. The context
        // must be a FragmentActivity for the cast to hold.
        if (isEditMode) {
            listener.onEditRequested();
        } else {
            final CardDeleteDialog cardDeleteDialog = new CardDeleteDialog();
            cardDeleteDialog.setListener(this);
            cardDeleteDialog.setCardPosition(index);
            cardDeleteDialog.show(((FragmentActivity) getContext()).getSupportFragmentManager(),
                    "CARD_DELETE_DIALOG_TAG");
        }
    }

    private void onAddStopClick(final boolean isEditMode,
                                final View v) {
        final Analytics analytics = Analytics.getInstance();
        final Bundle bundle = new Bundle();
        String event;

        if (isEditMode) {
            listener.onEditRequested();
            event = "on_stops_edit";
        } else {
            addPending = true;
            // Hides the tapped add button right away, before the rows are rebuilt.
            v.setVisibility(View.GONE);
            // addPoint(null) grows the destination count: with 2 destinations the count becomes 3,
            // and index 2 is selected and gets a row.
            OrderManager.getInstance().getOrderDraft().addPoint(null);
            final int arrivalCount = OrderManager.getInstance().getOrderDraft().getDestinationCount();
            OrderManager.getInstance().setStopErrorIndex(arrivalCount - 1);
            addAddressView(arrivalCount - 1);
            // The direct add above fires onStopAdded; this rebuild then replaces the rows, and
            // because addPending is already cleared, no second onStopAdded follows.
            onReadyToShow();

            analytics.logAutoAssignChanged();
            event = "on_stop_add";
        }

        // Both branches log their event with an empty bundle.
        analytics.logCustomEvent(event, bundle);
    }

    private void showViews() {
        // Animations are stopped and both views are forced visible and fully opaque, so a row left
        // mid-fade still shows.
        AnimationUtils.resetAnimation(this);
        AnimationUtils.resetAnimation(addressContainer);

        if (getVisibility() != VISIBLE) {
            setVisibility(VISIBLE);
        }

        if (getAlpha() != 1.0f) {
            setAlpha(1.0f);
        }

        if (addressContainer.getVisibility() != VISIBLE) {
            addressContainer.setVisibility(VISIBLE);
        }

        if (addressContainer.getAlpha() != 1.0f) {
            addressContainer.setAlpha(1.0f);
        }
    }

    private void refreshAddressList() {
        addressContainer.removeAllViews();
        showViews();

        final int arrivalCount = OrderManager.getInstance().getOrderDraft().getDestinationCount();

        // With no active order only the last destination gets a row; an empty draft passes index
        // -1. With an active order the container is hidden.
        if (!OrderManager.getInstance().isActive()) {
            addressContainer.setVisibility(VISIBLE);
            addAddressView(arrivalCount - 1);
        } else {
            addressContainer.setVisibility(GONE);
        }
    }

    @Override
    public void onReadyToShow() {
        // Calls made before the first layout do nothing, and nothing here retries them.
        if (isViewLaidOut()) {
            refreshAddressList();
        }
    }

    public void clearSelection() {
        // Clears the selection, then each row re-renders so that it drops its highlighted state.
        OrderManager.getInstance().setStopErrorIndex(-1);

        for (int i = 0; i < addressContainer.getChildCount(); i++) {
            final AddressView addressView = (AddressView) addressContainer.getChildAt(i);
            addressView.onReadyToShow();
        }
    }

    @Override
    public void onDeleteConfirmed(final int position) {
        final OrderDraft draft = OrderManager.getInstance().getOrderDraft();
        draft.removePoint(position);

        final int arrivalCount = draft.getPoints().size();

        // Deleting the last point selects the new second-to-last one: with 4 points, removing
        // position 3 leaves 3 and selects 1. Removing position 1 of 4 keeps index 1, now the point
        // that moved into that slot.
        if (position >= arrivalCount - 1) {
            OrderManager.getInstance().setStopErrorIndex(arrivalCount - 2);
        } else {
            OrderManager.getInstance().setStopErrorIndex(position);
        }

        if (listener != null) {
            listener.onAddressesChanged();
        }

        onReadyToShow();

        final Analytics analytics = Analytics.getInstance();
        analytics.logDriverCalled();
    }

    public void setListener(final ArrivalAddressListener listener) {
        this.listener = listener;
    }

    public void setLoadingIndicator(final boolean show) {
        final int pointErrorIndex = OrderManager.getInstance().getStopErrorIndex();

        // A negative index means nothing is selected; getChildAt may still return null, because
        // only the last destination gets a row, at position 0.
        if (pointErrorIndex >= 0) {
            final int arrivalCount = OrderManager.getInstance().getOrderDraft().getDestinationCount();
            // With 3 destinations, index 2 maps to child 0; index 1 maps to child -1, for which
            // getChildAt returns null.
            final AddressView addressView =
                    (AddressView) addressContainer.getChildAt(pointErrorIndex - (arrivalCount - 1));

            if (addressView != null) {
                addressView.setLoadingIndicator(show);
            }
        }
    }

    public interface ArrivalAddressListener {
        void onAddressesChanged();

        void onEditRequested();

        void onCardDeleteRequested();

        void onStopAdded();
    }
}
