/*
 * Checks under Robolectric that each side menu entry on the main screen starts its own screen. A
 * signed-in main activity is built, and each entry is clicked in turn. After each click the test
 * reads the intent Robolectric recorded and compares its target class with the expected screen.
 */
package ru.zenrenix.taxophone.view.activities.base;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import ru.zenrenix.taxophone.testing.TestApp;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.about.AboutActivity;
import ru.zenrenix.taxophone.ui.feedbacks.FeedbacksActivity;
import ru.zenrenix.taxophone.ui.settings.SettingsActivity;
import ru.zenrenix.taxophone.ui.sharing.SharingActivity;
import ru.zenrenix.taxophone.ui.tariffs.TariffsActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {
    /** Each side menu entry opens its screen. */
    @Test
    public void entriesOpenTheirScreens() throws Exception {
        TestApp.signIn();
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The condition is never true, so this waits out the whole time limit that idleUntil
        // allows.
        TestApp.idleUntil(() -> false);
        // These two arrays run in parallel, so entry i must start screens[i], and a new entry
        // needs a screen at the same index.
        int[] items = {R.id.nav_item_settings, R.id.nav_item_about, R.id.nav_item_feedback, R.id.nav_item_tariffs, R.id.nav_item_my_code};
        Class<?>[] screens = {SettingsActivity.class, AboutActivity.class, FeedbacksActivity.class, TariffsActivity.class, SharingActivity.class};
        for (int i = 0; i < items.length; i++) {
            a.findViewById(items[i]).performClick();
            TestApp.idleUntil(() -> false);
            // The intent is taken off Robolectric's queue of started activities, so each pass sees
            // only the start made by its own click.
            Intent next = Shadows.shadowOf(a).getNextStartedActivity();
            assertNotNull(screens[i].getSimpleName(), next);
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
        }
    }
}
