package addresses.presenter;

import ru.zenrenix.taxophone.ui.favorite.FavoriteActivity;

/**
 * Sets the presenter and the view of the favourite addresses screen.
 */
public final class FavoriteActivityFieldSetter {
    private FavoriteActivityFieldSetter() {
    }

    public static void setPresenter(FavoriteActivity activity, FavoritePresenter presenter) {
        activity.presenter = presenter;
    }

    public static void setView(FavoriteActivity activity, FavoriteView2 view) {
        activity.view = view;
    }
}
