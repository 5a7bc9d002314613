package app.di2;

import android.content.Context;

import app.ui.main_menu.InfoPanelView;
import app.ui.main_menu.MainMenuView;
import app.ui.main_menu.ProfilePresenter;
import ru.zenrenix.taxophone.ui.user_info.UserInfoView;

/**
 * Creates the presenter and the view of the user info screen; each call makes a new one.
 */
public final class UserInfoModule {
    private final Context context;

    public UserInfoModule(Context context) {
        this.context = context;
    }

    public MainMenuView createPresenter() {
        return new ProfilePresenter(context);
    }

    public InfoPanelView createView() {
        return new UserInfoView(context);
    }
}
