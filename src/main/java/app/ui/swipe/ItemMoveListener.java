/*
 * Receives row removals and row moves from TrackSwipeCallback's swipe and drag handling.
 */
package app.ui.swipe;

public interface ItemMoveListener {
  void onItemRemoved(int index);
  void onItemMoved(int fromPosition, int toPosition);
}
