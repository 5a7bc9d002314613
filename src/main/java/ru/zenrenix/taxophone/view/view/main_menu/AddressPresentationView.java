/*
 * Abstract base for the views that show one address row in the main menu. It keeps the address in
 * three forms (displaying, initial and selected), the row's address type and work mode, and flags
 * for interaction and focus, while subclasses bind the child widgets and render them. Callers push
 * state through the setters and then call updateView or onReadyToShow. Of the setters,
 * setInteractable alone calls into the subclass at once, through onInteractableChanged.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;

import ui.widgets.OverScrollView;

import order_map.DisplayingAddress;

import order.OrderManager;

import app.address2.AddressBeforeCreating;

import address.model.SuggestedAddress;

import app.order3.Order2;

import app.crew.CrewManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

public abstract class AddressPresentationView extends OverScrollView {
    @Keep
    public enum AddressType {
        DEPARTURE,
        STOP,
        ARRIVAL,
        /**
         * NONE is the type both constructors start with; toggleAddressType leaves NONE and STOP as
         * they are.
         */
        NONE
    }

    protected AddressType addressType;
    protected DisplayingAddress address;
    protected AddressBeforeCreating initialAddress;
    protected SuggestedAddress selectedAddress;

    protected MenuComboAddressesView.WorkMode workMode;

    protected boolean interactable;
    /**
     * A separate flag from View's own focus state; setFocusable writes only this field and
     * onAttachedToWindow sets it back to true.
     */
    protected boolean focusable;

    /**
     * Declared here but not assigned; subclasses must bind these before setSubtitle runs, since it
     * dereferences subtitleText.
     */
    protected View clickArea;
    protected TextView titleText;
    protected TextView subtitleText;
    protected ImageView iconView;

    protected int stopIndex;

    public AddressPresentationView(final Context context) {
        super(context);
        addressType = AddressType.NONE;
        workMode = MenuComboAddressesView.WorkMode.USUAL;
    }

    public AddressPresentationView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        addressType = AddressType.NONE;
        workMode = MenuComboAddressesView.WorkMode.USUAL;
    }

    protected abstract void onInteractableChanged();

    @Override
    public abstract void onReadyToShow();

    public abstract void updateView();

    public void clearAddressData() {
        address = null;
        initialAddress = null;
        selectedAddress = null;
    }

    /**
     * In ORDER_EDIT mode with a pending order whose crew group is, say, 5, the result is whether
     * crew type 5 exists and is a delivery type. A null crew group, or a group of -1, falls
     * through to the global isDeliveryCrew setting.
     */
    protected boolean isCrewTypeAllowed() {
        if (workMode == MenuComboAddressesView.WorkMode.ORDER_EDIT) {
            Order2 order = OrderManager.getInstance().getPendingOrder();

            if (order != null) {
                int crewId = -1;

                if (order.getCrewGroup() != null) {
                    // Unboxed only after the null check, so a missing group keeps the -1 sentinel.
                    crewId = order.getCrewGroup();
                }

                if (crewId != -1) {
                    CrewType crewType = CrewManager.getInstance().getCrewTypeById(crewId);
                    return crewType != null && crewType.isDelivery();
                }
            }
        }

        return CrewManager.getInstance().isDeliveryCrew();
    }

    /**
     * Swaps only DEPARTURE and ARRIVAL; any other type stays unchanged.
     */
    public void toggleAddressType() {
        if (addressType == AddressType.DEPARTURE) {
            addressType = AddressType.ARRIVAL;
        } else if (addressType == AddressType.ARRIVAL) {
            addressType = AddressType.DEPARTURE;
        }
    }

    public abstract String getAddressTitle();

    protected String getStopTypeString() {
        // The stop_address_label resource acts as the format, with stopIndex as its one argument,
        // so stopIndex 2 fills the placeholder with 2.
        return String.format(getResources().getString(R.string.stop_address_label), stopIndex);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Each attach resets the flag, so a setFocusable(false) made before attaching is lost.
        focusable = true;
    }

    public void setAddress(final DisplayingAddress address) {
        this.address = address;
    }

    public void setAddressType(final AddressType addressType) {
        this.addressType = addressType;
    }

    @Override
    public void setFocusable(final boolean focusable) {
        this.focusable = focusable;
    }

    public void setInitialAddress(final AddressBeforeCreating address) {
        initialAddress = address;
    }

    public void setInteractable(final boolean interactable) {
        this.interactable = interactable;
        onInteractableChanged();
    }

    public void setSelectedAddress(final SuggestedAddress selectedAddress) {
        this.selectedAddress = selectedAddress;
    }

    public void setStopIndex(final int stopIndex) {
        this.stopIndex = stopIndex;
    }

    public void setSubtitle(final String subtitle) {
        subtitleText.setText(subtitle);
    }

    public void setWorkMode(final MenuComboAddressesView.WorkMode workMode) {
        this.workMode = workMode;
    }
}
