/*
 * Static helpers that set FavoriteActivity's presenter field and its view field; injectRouter is
 * the one that stores the FavoriteView2.
 */
package addresses.presenter;

import ru.zenrenix.taxophone.ui.favorite.FavoriteActivity;

public final class FavoriteActivityInjector {

    public static void injectPresenter(FavoriteActivity activity, FavoritePresenter presenter) {
        activity.presenter = presenter;
    }

    public static void injectRouter(FavoriteActivity activity, FavoriteView2 view) {
        activity.view = view;
    }

}
