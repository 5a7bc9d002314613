/*
 * Shows an order's route as rows: the first entry is the departure, the last is the arrival, and
 * the ones in between are numbered stops. Rows can be dragged to reorder, and their action button
 * either removes a stop or triggers the listener's action. orderMode decides how much is allowed.
 * UNCREATED_ORDER enables every button and handle, while CREATED_ORDER checks OrderManager's
 * editable, cancel-allowed, address-required and order-allowed flags to disable or hide them. The
 * adapter changes the list given to setTracks in place and reports each change through
 * TrackListListener. Each holder also implements SwipeStateListener to highlight itself while
 * selected and to refresh the list once released.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.analytics.Analytics;

import app.address2.AddressBeforeCreating;
import base.BaseRecyclerAdapter;
import order.OrderManager;
import app.ui.swipe.ItemMoveListener;
import app.ui.swipe.SwipeHandler;
import app.ui.swipe.SwipeStateListener;

import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.view.main_menu.AddressPresentationView;
import ru.zenrenix.taxophone.view.view.main_menu.CompoundSimpleTextView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuTrackListView;

public class TrackListAdapter extends BaseRecyclerAdapter<TrackListAdapter.TrackViewHolder> implements ItemMoveListener {
    /**
     * Receives the holder when its drag handle is pressed; it must be set before any handle is
     * touched, because onDragTouch calls it without a null check.
     */
    private SwipeHandler dragStartListener;

    public interface TrackListListener {
        void onTrackListChanged();
        void onActionClicked();
        void onCreatedOrderChanged();
    }

    private TrackListListener listener;
    private List<AddressBeforeCreating> tracks;

    /**
     * Read both when a holder is constructed and on each bind, so it should be set before rows are
     * first created.
     */
    private MenuTrackListView.DisplayType orderMode = MenuTrackListView.DisplayType.UNCREATED_ORDER;
    /**
     * Created lazily by the first holder that gets selected, then shared by every holder.
     */
    private Drawable dragHighlight;

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.track_item, parent, false);
        return new TrackViewHolder(view);
    }

    private void sendStopRemovedEvent(){
        Bundle bundle = new Bundle();
        Analytics.getInstance().logCustomEvent("on_stop_remove_from_track", bundle);
    }

    public boolean isEditAllowed(){
        return OrderManager.getInstance().isOrderEditable();
    }

    class TrackViewHolder extends RecyclerView.ViewHolder implements SwipeStateListener {
        private final CompoundSimpleTextView addressView;
        private final ImageButton actionButton;
        private final View rootView;
        private final View backgroundView;

        public TrackViewHolder(View itemView) {
            super(itemView);
            addressView = itemView.findViewById(R.id.address_item);
            addressView.setDisplayMode(CompoundSimpleTextView.DisplayMode.TRACK_LIST);
            // The address view's work mode is fixed here from the mode at creation time; a later
            // setOrderMode changes button and handle rules on the next bind but not this work
            // mode.
            if (orderMode == MenuTrackListView.DisplayType.CREATED_ORDER) {
                addressView.setWorkMode(CompoundSimpleTextView.WorkMode.CREATED_ORDER);
            } else if (orderMode == MenuTrackListView.DisplayType.UNCREATED_ORDER) {
                addressView.setWorkMode(CompoundSimpleTextView.WorkMode.UNCREATED_ORDER);
            }
            actionButton = itemView.findViewById(R.id.action_button);

            rootView = itemView.findViewById(R.id.root);
            backgroundView = itemView.findViewById(R.id.background);
        }

        private Drawable createDragHighlight() {
            Drawable overlay = ResourcesCompat.getDrawable(TaxophoneApplication
                    .instance().getResources(), R.drawable.track_address_selected_background, null);
            if (overlay != null) {
                // Drawable alpha runs from 0 to 255, so 30 gives a faint highlight of roughly 12%
                // opacity.
                overlay.setAlpha(30);
            }
            return overlay;
        }

        private void setActionEnabled(boolean enabled) {
            actionButton.setEnabled(enabled);
            // A disabled button stays drawn at 40% opacity unless a caller also hides it.
            actionButton.setAlpha(enabled ? 1f : .4f);
        }

        private boolean isNotFirstPosition(int position) {
            return position > 0;
        }

        private View.OnClickListener createActionClickListener() {
            return view -> onActionClicked(view);
        }

        private View.OnClickListener createRemoveClickListener(int position) {
            return view -> onRemoveStop(position, view);
        }

        /**
         * First decides visibility and enabled state, then separately picks the click target by
         * position. For a route of four entries, position 0 gets no listener, positions 1 and 2
         * remove themselves, and position 3 calls the listener's action.
         */
        private void updateActionButton(int position) {
            boolean isCancelAllowed = OrderManager.getInstance().isCancelAllowed();
            boolean isAddressRequired = OrderManager.getInstance().isAddressRequired();

            if (orderMode == MenuTrackListView.DisplayType.UNCREATED_ORDER) {
                setActionEnabled(true);
                actionButton.setVisibility(View.VISIBLE);
            } else if (orderMode == MenuTrackListView.DisplayType.CREATED_ORDER) {
                if (!isCancelAllowed && isAddressRequired && tracks != null
                        && tracks.get(tracks.size()-1).isEmptyAddress() && position == tracks.size()-1) {
                    actionButton.setVisibility(View.GONE);
                    setActionEnabled(false);
                    actionButton.setOnClickListener(null);
                } else if (!OrderManager.getInstance().isOrderAllowed()) {
                    setActionEnabled(false);
                    actionButton.setVisibility(View.GONE);
                } else {
                    setActionEnabled(isRemovableStop(position));
                    // The departure row uses INVISIBLE rather than GONE, so its row keeps the
                    // button's space and lines up with the others.
                    actionButton.setVisibility(isNotFirstPosition(position) ? View.VISIBLE : View.INVISIBLE);
                }
            }
            if (position > 0) {
                if (position == tracks.size() - 1) {
                    // The click listener is created fresh on every bind, so it always reflects the
                    // row's current position.
                    actionButton.setOnClickListener(createActionClickListener());
                } else {
                    actionButton.setOnClickListener(createRemoveClickListener(position));
                }
            } else {
                actionButton.setOnClickListener(null);
            }
        }

        private void bindAddress(AddressBeforeCreating addressBeforeCreating, int position) {
            addressView.setInitialAddress(addressBeforeCreating);

            // Position 0 is checked first, so a single-entry route shows only a departure row and
            // no arrival.
            if (position == 0) {
                addressView.setAddressType(AddressPresentationView.AddressType.DEPARTURE);
            } else if (position == tracks.size() - 1) {
                addressView.setAddressType(AddressPresentationView.AddressType.ARRIVAL);
                actionButton.setImageResource(R.drawable.ic_remove_addr);
                // The arrival row shows an add icon whose state list colours it accent or darker
                // accent; the early return keeps the remove icon below from replacing it.
                actionButton.setImageDrawable(BitmapUtils.createStateListFromResources(
                        R.drawable.icon_add, R.color.accent, R.color.accent_darken));
                return;
            } else {
                addressView.setAddressType(AddressPresentationView.AddressType.STOP);
                addressView.setStopIndex(position);
            }
            actionButton.setImageResource(R.drawable.ic_remove_addr);
        }

        private void updateInteractable(int position) {
            // Only the departure row of a created order can be shown disabled, and only when the
            // order is not editable.
            if (position == 0 && orderMode == MenuTrackListView.DisplayType.CREATED_ORDER) {
                if (!OrderManager.getInstance().isOrderEditable()) {
                    addressView.setDisabledStyle();
                } else {
                    addressView.setInteractable(true);
                }
            } else {
                addressView.setInteractable(true);
            }
        }

        /**
         * In CREATED_ORDER, a two-entry route with an empty arrival that is still editable hides
         * the arrival handle. The departure handle shows only when editing is allowed and the
         * arrival has an address. Any other row shows its handle exactly when the arrival is not
         * empty.
         */
        private void updateDragHandle(AddressBeforeCreating addressBeforeCreating, int position) {
            boolean isCancelAllowed = OrderManager.getInstance().isCancelAllowed();
            boolean isAddressRequired = OrderManager.getInstance().isAddressRequired();
            if (orderMode == MenuTrackListView.DisplayType.UNCREATED_ORDER) {
                addressView.getDraggableView().setEnabled(true);
                addressView.getDraggableView().setVisibility(View.VISIBLE);
            } else if (orderMode == MenuTrackListView.DisplayType.CREATED_ORDER) {
                if (!isCancelAllowed && isAddressRequired && tracks != null
                        && tracks.get(tracks.size()-1).isEmptyAddress()
                        && position == tracks.size()-1 && isEditAllowed() && tracks.size() == 2) {
                    addressView.getDraggableView().setEnabled(false);
                    addressView.getDraggableView().setVisibility(View.GONE);
                } else {
                    if (position == 0) {
                        if (tracks == null || tracks.size() == 1
                                || tracks.get(tracks.size()-1).isEmptyAddress()) {
                            addressView.getDraggableView().setEnabled(false);
                            addressView.getDraggableView().setVisibility(View.GONE);
                        } else {
                            addressView.getDraggableView().setEnabled(isEditAllowed());
                            addressView.getDraggableView().setVisibility(isEditAllowed() ? View.VISIBLE : View.GONE);
                        }
                    } else if (tracks != null && !tracks.get(tracks.size() - 1).isEmptyAddress()) {
                        addressView.getDraggableView().setEnabled(true);
                        addressView.getDraggableView().setVisibility(View.VISIBLE);
                    } else {
                        addressView.getDraggableView().setEnabled(false);
                        addressView.getDraggableView().setVisibility(View.GONE);
                    }
                }
            }
            // The touch listener is attached on every bind, including rows whose handle was just
            // hidden or disabled.
            addressView.getDraggableView().setOnTouchListener((v, event) -> onDragTouch(v , event));
        }
        
        private void onActionClicked(View view) {
            if (listener != null) {
                listener.onActionClicked();
            }
        }

        /**
         * The position was captured at bind time. The range check keeps the departure and arrival
         * from being removed through this path, and the full refresh rebinds every row so that the
         * positions captured by other rows are current again.
         */
        private void onRemoveStop(int position, View view) {
            if (position > 0 && position < tracks.size() - 1) {
                tracks.remove(position);
                notifyDataSetChanged();
                if (listener != null) {
                    listener.onTrackListChanged();
                    // Created orders also get onCreatedOrderChanged, so they learn that a stop was
                    // removed.
                    if (orderMode == MenuTrackListView.DisplayType.CREATED_ORDER) {
                        listener.onCreatedOrderChanged();
                    }
                }
                sendStopRemovedEvent();
                Analytics.getInstance().logAddressDeleted();
            }
        }

        /**
         * Returns false so the touch is not consumed and the handle still receives the rest of the
         * gesture.
         */
        private boolean onDragTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                dragStartListener.handleSwipe(this);
            }
            return false;
        }

        /**
         * True only for a non-null, non-empty entry after the departure; it decides whether a
         * created order's button is enabled.
         */
        private boolean isRemovableStop(int position) {
            if (tracks == null) return false;
            if (position >= 0 && position < tracks.size()) {
                AddressBeforeCreating address = tracks.get(position);
                return position > 0 && address != null && !address.isEmptyAddress();
            }
            return false;
        }

        void bind(AddressBeforeCreating addressBeforeCreating, int position) {
            // A null entry leaves whatever the row showed from its previous binding.
            if (addressBeforeCreating == null) return;

            // The address is bound first because bindAddress sets the button icon that
            // updateActionButton then shows, hides or dims.
            bindAddress(addressBeforeCreating, position);
            updateActionButton(position);
            updateDragHandle(addressBeforeCreating, position);

            onItemBound(rootView, position);
            updateInteractable(position);
            addressView.onReadyToShow();
        }

        @Override
        public void onItemCleared() {
            // After a drag, rows were only moved and not rebound, so their departure, stop and
            // arrival roles are stale; the delayed full refresh rebinds them 250 ms after release.
            backgroundView.setBackgroundColor(0);
            new Handler().postDelayed(TrackListAdapter.this::notifyDataSetChanged, 250);
        }

        @Override
        public void onItemSelected() {
            if (dragHighlight == null) {
                dragHighlight = createDragHighlight();
            }
            // If the drawable cannot be loaded, the row keeps its current background.
            if (dragHighlight != null) {
                backgroundView.setBackground(dragHighlight);
            }
        }
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        holder.bind(tracks.get(position), position);
    }

    public List<AddressBeforeCreating> getTracks() {
        return tracks;
    }

    @Override
    public void onItemRemoved(int position) {
        // An uncreated order removes any position, while a created order refuses position 0 unless
        // it is editable. Any other mode returns before logging.
        if (orderMode == MenuTrackListView.DisplayType.UNCREATED_ORDER) {
            tracks.remove(position);
            notifyItemRemoved(position);
            if (listener != null) {
                listener.onTrackListChanged();
                // The removal event for an uncreated order is sent only when a listener is set,
                // but the deletion is logged either way.
                sendStopRemovedEvent();
            }
        } else if (orderMode == MenuTrackListView.DisplayType.CREATED_ORDER) {
            if (position <= 0 && !isEditAllowed()) return;
            tracks.remove(position);
            notifyItemRemoved(position);
            if (listener != null) {
                listener.onTrackListChanged();
                listener.onCreatedOrderChanged();
            }
        } else return;
        Analytics.getInstance().logAddressDeleted();
    }

    @Override
    public void onItemMoved(int fromPosition, int toPosition) {
        if (orderMode == MenuTrackListView.DisplayType.UNCREATED_ORDER) {
            // Moves the entry by swapping neighbours one step at a time. Dragging from 1 to 3 on
            // A,B,C,D swaps 1 with 2 and then 2 with 3, giving A,C,D,B, so B lands at 3 and the
            // entries in between shift up by one.
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(tracks, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(tracks, i, i - 1);
                }
            }
            Analytics.getInstance().logAddressDeleted();
            notifyItemMoved(fromPosition, toPosition);
            if (listener != null) {
                listener.onTrackListChanged();
                Bundle bundle = new Bundle();
                Analytics.getInstance().logCustomEvent("on_stop_move_from_track", bundle);
            }
        } else if (orderMode == MenuTrackListView.DisplayType.CREATED_ORDER) {
            // A created order refuses any move into or out of the departure slot unless it is
            // editable.
            if ((fromPosition == 0 || toPosition == 0) && !isEditAllowed()) return;
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(tracks, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(tracks, i, i - 1);
                }
            }
            Analytics.getInstance().logAddressDeleted();
            notifyItemMoved(fromPosition, toPosition);
            if (listener != null) {
                listener.onTrackListChanged();
            }
        }
    }

    public void setTracks(List<AddressBeforeCreating> tracks) {
        // The list is kept by reference, so removals and moves made here are visible to the
        // caller; no notification is sent, so the caller must refresh the adapter.
        this.tracks = tracks;
    }

    public void setOrderMode(MenuTrackListView.DisplayType orderMode) {
        this.orderMode = orderMode;
    }

    public void setListener(TrackListListener listener) {
        this.listener = listener;
    }

    public void setDragStartListener(SwipeHandler dragStartListener) {
        this.dragStartListener = dragStartListener;
    }

    @Override
    public int getItemCount() {
        return tracks != null ? tracks.size() : 0;
    }
}
