/*
 * Builds the language screen's parts from one Context: createPresenter gives a ResultFilters as
 * TopBarMenuPresenter, createView a SelectLangView as TopBarView2, new on each call.
 */
package app.di2;

import android.content.Context;

import priravan.ResultFilters;
import priravan.TopBarMenuPresenter;
import priravan.TopBarView2;

import ru.zenrenix.taxophone.ui.select_lang.SelectLangView;

/**
 * Creates the presenter and the view of the language selection screen.
 */
public final class SelectLangModule {
    /**
     * Passed to both objects and kept for as long as the module lives.
     */
    private final Context context;

    public SelectLangModule(Context context) {
        this.context = context;
    }

    public TopBarMenuPresenter createPresenter() {
        return new ResultFilters(context);
    }

    public TopBarView2 createView() {
        return new SelectLangView(context);
    }
}
