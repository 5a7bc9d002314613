/*
 * Static helpers that store a GuidesView in a GuidesActivity's presenter field and a GuideScreen
 * in its view field.
 */
package guides2;

import ru.zenrenix.taxophone.ui.guides.GuidesActivity;

public final class GuidesActivityFieldSetter {
    public static void setGuidesView(GuidesActivity instance, GuidesView guidesView) {
        instance.presenter = guidesView;
    }

    public static void setGuideScreen(GuidesActivity instance, GuideScreen guideScreen) {
        instance.view = guideScreen;
    }
}
