package app.di2;

import android.content.Context;

import guides2.GuideScreen;
import guides2.GuidesPresenter;
import guides2.GuidesView;

/**
 * Creates the presenter and the view of the guides screen; each call makes a new one.
 */
public final class GuidesModule {
    private final Context context;

    public GuidesModule(Context context) {
        this.context = context;
    }

    public GuidesView createPresenter() {
        return new GuidesPresenter(context);
    }

    public GuideScreen createView() {
        return new ru.zenrenix.taxophone.ui.guides.GuidesView(context);
    }
}
