/*
 * Gives the stub company three guide pages and turns guide screens on, starts the guides screen in
 * start mode, pages to the last one and closes it. In start mode the close finishes the guides
 * screen and starts the main screen, which is read from the activity's own shadow.
 */
package ru.zenrenix.taxophone.ui.guides;

import static org.junit.Assert.*;

import android.content.Intent;
import androidx.viewpager.widget.ViewPager;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import ru.zenrenix.taxophone.testing.TestApp;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class GuidesActivityTest {
    /** The company's guide pages are paged through; closing an automatic start opens the main screen. */
    @Test
    public void pagesThroughCompanyGuides() throws Exception {
        JsonArray pages = new JsonArray();
        // Pages are numbered from 1 to 3 in their paths, giving the adapter three entries.
        for (int i = 1; i <= 3; i++) {
            JsonObject page = new JsonObject();
            page.addProperty("src", "https://127.0.0.1/guides/north-taxi/" + i + ".png");
            pages.add(page);
        }
        StubServer.customize("north-taxi", "guide_screens", pages);
        StubServer.customize("north-taxi", "guide_screens_enabled", true);
        TestApp.company();
        Intent start = new Intent(RuntimeEnvironment.getApplication(), GuidesActivity.class).putExtra("start_mode", true);
        GuidesActivity a = Robolectric.buildActivity(GuidesActivity.class, start).setup().get();
        // Never true, so it idles the full wait for the config and pages to load.
        TestApp.idleUntil(() -> false);

        ViewPager pager = a.findViewById(R.id.guides_pager);
        assertEquals(3, pager.getAdapter().getCount());
        // Index 2 is the third and last page.
        pager.setCurrentItem(2);
        TestApp.idleUntil(() -> false);

        a.findViewById(R.id.guides_close).performClick();
        assertTrue(a.isFinishing());
        assertEquals(MainActivity.class.getName(), Shadows.shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
