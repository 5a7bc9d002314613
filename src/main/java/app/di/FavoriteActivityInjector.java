/*
 * Contract for filling a FavoriteActivity's fields after it is constructed.
 */
package app.di;

import ru.zenrenix.taxophone.ui.favorite.FavoriteActivity;

public interface FavoriteActivityInjector {
  void inject(FavoriteActivity instance);
}
