package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import app.crew.CrewManager;
import routes.RouteManager;
import routes.RouteRepository;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.testing.TestApp;
import stubs.server.StubServer;

/** A client with route transport picks the bus on the main screen: the server's lines, their stops, a stop's lines and times. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class RouteTransportTest {
    @After
    public void tearDown() {
        StubServer.stop();
        // a new process has no route transport loaded or chosen and no bus crew type selected
        for (Class<?> c : new Class<?>[] {RouteManager.class, RouteRepository.class, CrewManager.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
    }

    /** Signed in, route transport on or off for the client: the main screen as the app opens it, its crew types shown. */
    private MainActivity mainScreen(boolean routeTransport) throws Exception {
        TestApp.signedIn();
        StubServer.customizeClient(TestApp.PHONE, "use_route_transport", routeTransport);
        MainActivity main = TestApp.launch(MainActivity.class);
        TestApp.await(main, "Economy");
        return main;
    }

    @Test
    public void busShowsServerLinesStopsAndTimes() throws Exception {
        MainActivity main = mainScreen(true);
        View decor = main.getWindow().getDecorView();
        View bus = main.findViewById(R.id.crew_types_switch_bus);
        assertTrue("no bus option", bus.isShown());
        assertTrue(main.findViewById(R.id.crew_types_switch_auto).isShown());

        for (int i = 0; i < 3; i++) {  // the lines at first, after the back key out of a stop, and after it and the car entry
            if (i > 0) {
                main.onBackPressed();
                TestApp.idle(1000);
                TestApp.await(() -> TestApp.find(decor, "08:05") == null && TestApp.find(decor, "08:10") == null);
            }
            if (i == 2) {
                main.findViewById(R.id.crew_types_switch_auto).performClick();
                TestApp.idle(1000);
            }
            bus.performClick();
            View panel = main.findViewById(R.id.main_view_container);
            TestApp.await(() -> TestApp.find(panel, "Bus 2 Canal Street") != null);
            TestApp.idle(1000);
            if (i == 0) {  // the first line's stops, as the server gives them, each inside the window; the second line's page swiped in by hand
                RecyclerView stops = ((View) TestApp.find(panel, "Bus 1 Central Street").getParent()).findViewById(R.id.recycler);
                assertEquals("Central Street, 1\nCentral Street, 11\nCentral Street, 21\nCentral Street, 31\n", TestApp.rows(stops, -1));
                assertTrue(insideWindow(stops, "Central Street, 31"));
                View pager = panel.findViewById(R.id.pager);
                long t = android.os.SystemClock.uptimeMillis();
                pager.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 1000, 300, 0));
                for (int k = 1; k <= 10; k++) {
                    pager.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + k * 16, android.view.MotionEvent.ACTION_MOVE, 1000 - k * 90, 300, 0));
                }
                pager.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 176, android.view.MotionEvent.ACTION_UP, 100, 300, 0));
                TestApp.idle(1000);
            }
            // the second line's stops each inside the window, one tapped by its row: its times
            assertTrue(insideWindow(panel, "Canal Street, 31"));
            TestApp.tap(main, i == 0 ? "Canal Street, 21" : "Canal Street, 11");
            String time = i == 0 ? "08:10" : "08:05";
            TestApp.await(() -> TestApp.find(decor, time) != null);
        }
        String detail = TestApp.texts(main.findViewById(R.id.stop_detail_title).getRootView());
        assertTrue(detail, detail.contains("Canal Street, 11\n"));
        assertEquals("Bus 2 Canal Street\n", TestApp.rows(main.findViewById(R.id.routes_recycler), -1));
        String times = TestApp.rows(main.findViewById(R.id.stops_recycler), -1);
        assertTrue(times, times.contains(main.getString(R.string.stop_detail_monday) + "\n08:05\n"));
        assertTrue(times, times.contains("Working day\n08:05\n"));
    }

    /** The row showing text lies inside the window (a stops list squeezed to one row shows no more). */
    private static boolean insideWindow(View root, String text) {
        View row = TestApp.find(root, text);
        return row != null && row.getGlobalVisibleRect(new android.graphics.Rect());
    }

    @Test
    public void withoutRouteTransportNoBusOption() throws Exception {
        MainActivity main = mainScreen(false);
        assertFalse(main.findViewById(R.id.crew_types_switch_bus).isShown());
    }
}
