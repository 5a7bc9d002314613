package modules;

import android.content.Context;

import settings.SettingsPresenter;
import settings.SettingsView;

/**
 * Creates the presenter and the view of the settings screen; each call makes a new one.
 */
public final class SettingsModule {
    private final Context context;

    public SettingsModule(Context context) {
        this.context = context;
    }

    public SettingsPresenter createPresenter() {
        return new SettingsPresenter(context);
    }

    public SettingsView createView() {
        return new ru.zenrenix.taxophone.ui.settings.SettingsView(context);
    }
}
