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

        for (int i = 0; i < 2; i++) {  // the back key out of the stop, then the bus entry again
            if (i > 0) {
                main.onBackPressed();
                TestApp.idle(1000);
                TestApp.await(() -> TestApp.find(decor, "08:05") == null);
            }
            bus.performClick();
            View panel = main.findViewById(R.id.main_view_container);
            TestApp.await(() -> TestApp.find(panel, "Bus 1 Central Street") != null);
            // the first line's stops list, as the server gives them
            ViewGroup page = (ViewGroup) TestApp.find(panel, "Bus 1 Central Street").getParent();
            RecyclerView stops = page.findViewById(R.id.recycler);
            assertEquals("Central Street, 1\nCentral Street, 11\nCentral Street, 21\nCentral Street, 31\n", TestApp.rows(stops, -1));

            stops.scrollToPosition(1);
            TestApp.idle(300);
            View row = (View) TestApp.find(decor, "Central Street, 11").getParent();
            assertTrue(row.getGlobalVisibleRect(new android.graphics.Rect()));
            row.performClick();  // the row its user taps
            TestApp.await(() -> TestApp.find(decor, "08:05") != null);
        }
        String detail = TestApp.texts(main.findViewById(R.id.stop_detail_title).getRootView());
        assertTrue(detail, detail.contains("Central Street, 11\n"));
        assertEquals("Bus 1 Central Street\n", TestApp.rows(main.findViewById(R.id.routes_recycler), -1));
        String times = TestApp.rows(main.findViewById(R.id.stops_recycler), -1);
        assertTrue(times, times.contains(main.getString(R.string.stop_detail_monday) + "\n08:05\n"));
        assertTrue(times, times.contains("Working day\n08:05\n"));
    }

    @Test
    public void withoutRouteTransportNoBusOption() throws Exception {
        MainActivity main = mainScreen(false);
        assertFalse(main.findViewById(R.id.crew_types_switch_bus).isShown());
    }
}
