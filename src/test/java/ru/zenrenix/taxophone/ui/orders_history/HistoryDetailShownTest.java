/*
 * Checks, on a 360 by 640 dp xhdpi screen, that a finished ride's detail ends fully visible. The
 * flow signs in, launches MainActivity and creates one finished order. It then opens the history
 * from the side menu, taps the only row and waits for the detail title "№ " plus the order id.
 * Finally the "repeat order" and "add feedback" texts must lie on screen, with neither them nor
 * any ancestor left partly transparent.
 */
package ru.zenrenix.taxophone.ui.orders_history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.testing.TestApp;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HistoryDetailShownTest {
    /**
     * JUnit runs this after each test whether it passed or failed, so StubServer.stop() is reached
     * even when an assertion throws.
     */
    @After
    public void stop() {
        StubServer.stop();
    }

    /** A finished ride (its crew types never loaded on this phone) opened from the drawer's history: the detail fades in. */
    @Test
    public void finishedRideDetailIsShown() throws Exception {
        TestApp.signedIn();
        MainActivity m = TestApp.launch(MainActivity.class);
        long id = TestApp.finishedOrder(1);
        TestApp.idle(1500);
        TestApp.layout(m);
        Activity a = TestApp.drawerEntry(m, R.id.nav_item_orders_history);
        // A one-slot array lets the lambda below store the found list, since a lambda can capture
        // only effectively final locals.
        RecyclerView[] list = new RecyclerView[1];
        TestApp.await(() -> (list[0] = a.findViewById(R.id.orders_recycler_view)) != null && list[0].getAdapter().getItemCount() == 1);
        TestApp.rows(list[0], 0);
        TestApp.await(a, "№ " + id);
        TestApp.idle(1000);  // the 250 ms fade
        for (String text : new String[] {"repeat order", "add feedback"}) {
            View v = TestApp.find(a.getWindow().getDecorView(), text);
            assertNotNull(text, v);
            Rect r = new Rect();
            assertTrue(text + " " + r, v.getGlobalVisibleRect(r));
            // Walks from the text's view through each View parent up to the root; a parent that is
            // not a View ends the loop. Each alpha must be exactly 1 with delta 0, so a container
            // left at, say, 0.98 fails the test.
            for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
                assertEquals(text + " in " + p, 1f, p.getAlpha(), 0f);
            }
        }
    }
}
