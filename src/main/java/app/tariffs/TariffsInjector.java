/*
 * Static setters that assign a presenter and a web handler onto a TariffsActivity's fields.
 */
package app.tariffs;

import ru.zenrenix.taxophone.ui.tariffs.TariffsActivity;

public final class TariffsInjector {

    public static void injectPresenter(TariffsActivity activity, TariffsView2 presenter) {
        activity.presenter = presenter;
    }

    public static void injectWebHandler(TariffsActivity activity, TariffsWebView webHandler) {
        activity.view = webHandler;
    }
}
