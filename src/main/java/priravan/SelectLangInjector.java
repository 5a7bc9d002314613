/*
 * Static setters that assign the presenter and view fields of a SelectLangActivity directly,
 * without checks or a required order.
 */
package priravan;

import ru.zenrenix.taxophone.ui.select_lang.SelectLangActivity;

public final class SelectLangInjector {
    public static void setPresenter(SelectLangActivity _this, TopBarMenuPresenter presenter) {
        _this.presenter = presenter;
    }

    public static void setView(SelectLangActivity _this, TopBarView2 view) {
        _this.view = view;
    }
}
