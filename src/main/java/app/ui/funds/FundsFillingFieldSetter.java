/*
 * Static setters that assign the presenter and view fields of the funds filling activity from
 * outside it; each call overwrites the previous value.
 */
package app.ui.funds;

import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;

public final class FundsFillingFieldSetter {
    public static void setPresenter(FundsFillingActivity fundsFillingActivity, FundsFillingPresenter fundsFillingPresenter) {
        fundsFillingActivity.presenter = fundsFillingPresenter;
    }

    public static void setView(FundsFillingActivity fundsFillingActivity, FundsFillingView2 fundsFillingView2) {
        fundsFillingActivity.view = fundsFillingView2;
    }
}
