/*
 * Static setters that assign a MainMenuView and an InfoPanelView to UserInfoActivity's presenter
 * and view fields, overwriting any earlier values.
 */
package app.ui.main_menu;

import ru.zenrenix.taxophone.ui.user_info.UserInfoActivity;

public final class UserInfoActivityBinder {

    public static void setMainMenuView(UserInfoActivity $obj, MainMenuView $value) {
        $obj.presenter = $value;
    }

    public static void setInfoPanelView(UserInfoActivity $obj, InfoPanelView $value) {
        $obj.view = $value;
    }

}
