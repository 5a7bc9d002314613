/*
 * Single-method callback that takes the RecyclerView view holder of a swiped row.
 */
package app.ui.swipe;

import androidx.recyclerview.widget.RecyclerView;

public interface SwipeHandler {
  void handleSwipe(RecyclerView.ViewHolder viewHolder);
}
