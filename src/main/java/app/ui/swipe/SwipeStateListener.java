/*
 * View holders must implement this, because TrackSwipeCallback casts each holder to it.
 */
package app.ui.swipe;

public interface SwipeStateListener {
  void onItemSelected();

  void onItemCleared();
}
