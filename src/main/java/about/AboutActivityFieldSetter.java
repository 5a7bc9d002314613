/*
 * Static setters that write the presenter and view fields of the about activity from outside it,
 * so both can be supplied before use.
 */
package about;

import ru.zenrenix.taxophone.ui.about.AboutActivity;

public final class AboutActivityFieldSetter {
    public static void setPresenter(AboutActivity aboutActivity, AboutPresenter aboutPresenter) {
        aboutActivity.presenter = aboutPresenter;
    }

    public static void setView(AboutActivity aboutActivity, AboutView aboutView) {
        aboutActivity.view = aboutView;
    }
}
