/*
 * Shows a list of DisplayingAddress items as AddressView rows, fading each row in the first time
 * its position is bound. The field lastAnimatedPosition is shared across calls. onBindViewHolder
 * animates only positions past it. setAddresses resets it so a new list fades in again.
 * onViewRecycled cancels any running fade so a reused view starts fully opaque.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import base.BaseRecyclerAdapter;

import order_map.DisplayingAddress;
import order_map.PointType;

import ru.zenrenix.taxophone.view.view.main_menu.AddressView;

public class AddressAdapter extends BaseRecyclerAdapter<AddressAdapter.AddressViewHolder> {
    /**
     * Starts at -1 so position 0 counts as new; after positions 0 to 5 have faded in, rebinding
     * position 3 while scrolling back shows it without a fade because 3 is not greater than 5.
     */
    private int lastAnimatedPosition = -1;
    private ArrayList<DisplayingAddress> addresses = new ArrayList<>();

    private void animateItemIn(View view, int position) {
        if (position > lastAnimatedPosition) {
            view.setAlpha(0);
            view.animate()
                    .alpha(1.0f)
                    .setInterpolator(new AccelerateInterpolator())
                    .setDuration(350)
                    .start();
            lastAnimatedPosition = position;
        }
    }

    /**
     * Returns the same list the adapter displays, so edits made through it reach the rows only
     * once the adapter is notified.
     */
    public ArrayList<DisplayingAddress> getAddresses() {
        return addresses;
    }

    @Override
    public void onBindViewHolder(AddressViewHolder holder, int position) {
        holder.bind(addresses.get(position), position);
        animateItemIn(holder.itemView, position);
    }

    @Override
    public AddressViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        AddressView view = new AddressView(parent.getContext());
        view.setDisplayType(AddressView.DisplayType.LIST);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new AddressViewHolder(view);
    }

    @Override
    public void onViewRecycled(AddressViewHolder holder) {
        // Clearing the fade before handing the holder back keeps a view stopped mid-animation from
        // being reused at partial alpha.
        holder.resetAnimation();
        super.onViewRecycled(holder);
    }

    public void setAddresses(ArrayList<DisplayingAddress> addresses) {
        this.addresses = addresses;
        // Resetting here lets every row of the new list fade in from position 0 again.
        lastAnimatedPosition = -1;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list, which setAddresses accepts, counts as zero rows.
        return addresses != null ? addresses.size() : 0;
    }

    public class AddressViewHolder extends RecyclerView.ViewHolder {
        private final AddressView addressView;

        public AddressViewHolder(View itemView) {
            super(itemView);
            // The cast holds because onCreateViewHolder only ever builds holders around an
            // AddressView.
            addressView = (AddressView) itemView;
        }

        public void bind(DisplayingAddress address, int position) {
            addressView.setSuggestedDisplayingAddress(address);
            // Every row in this list is shown with the SUGGESTED point type, whatever the address
            // is.
            addressView.setDisplayingType(PointType.SUGGESTED);
            onItemBound(addressView, position);
        }

        void resetAnimation() {
            addressView.clearAnimation();
            itemView.animate().cancel();
            itemView.setAlpha(1.0f);
        }
    }
}
