package ru.zenrenix.taxophone.view.activities.base;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.testing.TestApp;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import stubs.server.StubServer;

/** The drawer's News entry on the main screen follows the news the company has on the server. */
@RunWith(RobolectricTestRunner.class)
public class MenuNewsTest {
    @After
    public void stopServer() {
        StubServer.stop();
    }

    /** The news loaded at start show the entry; it opens the news screen with them. */
    @Test
    public void newsEntryOpensTheNews() throws Exception {
        TestApp.signedIn();
        MainActivity m = openDrawer();
        View news = m.findViewById(R.id.nav_item_news);
        TestApp.idleUntil(() -> news.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, news.getVisibility());

        m.findViewById(R.id.news_container).performClick();
        Activity a = TestApp.next(m);
        assertTrue(a instanceof NewsActivity);
        String shown = TestApp.await(a, "works around the clock");
        assertTrue(shown, shown.contains("works around the clock"));
    }

    /** A company without news: the entry stays hidden. */
    @Test
    public void noNewsNoEntry() throws Exception {
        TestApp.signedIn();
        StubServer.news("north-taxi");  // the company signedIn() chose publishes none
        MainActivity m = openDrawer();
        TestApp.idle(1000);
        assertEquals(View.VISIBLE, m.findViewById(R.id.nav_item_settings).getVisibility());
        assertEquals(View.GONE, m.findViewById(R.id.nav_item_news).getVisibility());
    }

    /** The launcher, then the main screen's menu button. */
    private static MainActivity openDrawer() throws Exception {
        MainActivity m = TestApp.launch(MainActivity.class);
        TestApp.idle(1500);
        TestApp.layout(m);
        m.findViewById(R.id.taxi_company_logo_clickable).performClick();
        TestApp.idle(500);
        return m;
    }
}
