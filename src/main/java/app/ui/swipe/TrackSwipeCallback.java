/*
 * ItemTouchHelper callback for the track list. It allows drag up and down in its movement flags
 * but disables long-press drag. Swipe directions are chosen per row from orderState, set through
 * setOrderState, and from live OrderManager flags. A finished swipe reports the row's adapter
 * position to the listener as a removal, and each move reports source and target positions. Row
 * view holders must implement SwipeStateListener, because selection and clearing cast to it.
 */
package app.ui.swipe;

import android.graphics.Canvas;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.address2.AddressBeforeCreating;
import order.OrderManager;

import java.util.List;

import ru.zenrenix.taxophone.view.adapters.TrackListAdapter;
import ru.zenrenix.taxophone.view.view.main_menu.MenuTrackListView;

public class TrackSwipeCallback extends ItemTouchHelper.Callback {
  private final ItemMoveListener listener;
  /**
   * Until setOrderState is called, the state is UNCREATED_ORDER, so every row can be swiped.
   */
  private MenuTrackListView.DisplayType orderState = MenuTrackListView.DisplayType.UNCREATED_ORDER;

  public TrackSwipeCallback(ItemMoveListener listener) {
    this.listener = listener;
  }

  private boolean hasActiveOrder() {
    return OrderManager.getInstance().isEditable();
  }

  /**
   * In CREATED_ORDER, the first row is never swipeable, and the other rows are swipeable only
   * while the order is editable. The last row is also blocked when cancel is not allowed, an
   * address is required, and the listener is a TrackListAdapter. For example, with three tracks,
   * position 2 is refused and position 1 is allowed. Every other state allows swiping.
   */
  private boolean isSwipeAllowed(int itemPos) {
    if (orderState == MenuTrackListView.DisplayType.UNCREATED_ORDER) {
      return true;
    } else if (orderState == MenuTrackListView.DisplayType.CREATED_ORDER) {
      boolean addressesEnabled = itemPos != 0 && hasActiveOrder();
      if (addressesEnabled) {
        boolean showCancelButton = OrderManager.getInstance().isCancelAllowed();
        boolean showNextStopButton = OrderManager.getInstance().isAddressRequired();
        // the last stop of the adapter's list can't be swiped in this state
        if (!showCancelButton && showNextStopButton && listener instanceof TrackListAdapter) {
          List<AddressBeforeCreating> tracks = ((TrackListAdapter) listener).getTracks();
          // A null or empty track list puts no limit on the last row.
          return tracks == null || tracks.isEmpty() || itemPos != tracks.size() - 1;
        }
        return true;
      }
      return false;
    } else {
      return true;
    }
  }

  private int getSwipeDirs(int itemPos) {
    if (isSwipeAllowed(itemPos)) {
      return ItemTouchHelper.START | ItemTouchHelper.END;
    } else {
      // ACTION_STATE_IDLE is 0, which means no swipe directions for this row.
      return ItemTouchHelper.ACTION_STATE_IDLE;
    }
  }

  @Override
  public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
    // In the idle state ItemTouchHelper may pass a null holder, so the cast and notification
    // happen only for an active drag or swipe.
    if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
      SwipeStateListener itemViewHolder = (SwipeStateListener) viewHolder;
      itemViewHolder.onItemSelected();
    }
    super.onSelectedChanged(viewHolder, actionState);
  }

  @Override
  public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    listener.onItemRemoved(viewHolder.getAdapterPosition());
  }

  public void setOrderState(MenuTrackListView.DisplayType orderState) {
    this.orderState = orderState;
  }

  @Override
  public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
    super.clearView(recyclerView, viewHolder);
    SwipeStateListener itemViewHolder = (SwipeStateListener) viewHolder;
    itemViewHolder.onItemCleared();
  }

  @Override
  public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
    final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
    // Swipe flags are recomputed on each query, so changes in OrderManager take effect without
    // resetting the callback.
    final int swipeFlags = getSwipeDirs(viewHolder.getAdapterPosition());
    return makeMovementFlags(dragFlags, swipeFlags);
  }

  @Override
  public boolean isItemViewSwipeEnabled() {
    return true;
  }

  @Override
  public boolean isLongPressDragEnabled() {
    return false;
  }

  @Override
  public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
    if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
      // fade the row out as it slides away
      float alpha = 1 - Math.abs(dX) / viewHolder.itemView.getWidth();
      viewHolder.itemView.setAlpha(alpha);
      viewHolder.itemView.setTranslationX(dX);
    } else {
      // Drags and any other action use ItemTouchHelper's default drawing.
      super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }
  }

  @Override
  public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
    // Always returning true makes ItemTouchHelper treat every move as accepted, so the listener
    // must reorder its data to match.
    listener.onItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
    return true;
  }
}
