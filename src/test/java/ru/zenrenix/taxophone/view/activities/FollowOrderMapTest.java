package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RobolectricTestRunner;

import order.OrderManager;
import ru.zenrenix.taxophone.testing.TestApp;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FollowOrderMapTest {
    @After
    public void stop() {
        StubServer.stop();
    }

    /**
     * With the company's OSM map on, a new order's crew screen opens and, as the server moves the order on state by
     * state, shows each state, the assigned car and its number, and the crew's marker on the map.
     */
    @Test
    public void followsTheOrderOnTheMap() throws Exception {
        TestApp.signedIn();
        TestApp.launch(MainActivity.class);
        long id = TestApp.order();
        Activity a = TestApp.crewScreen(id);
        MapView[] map = new MapView[1];
        TestApp.await(() -> (map[0] = find(a.getWindow().getDecorView())) != null);
        String texts = TestApp.follow(a, id);
        assertTrue(texts, texts.contains("Kia Rio, A101BC"));
        String crew = String.valueOf(OrderManager.getInstance().getCurrentOrder().getActiveBid().getCrewId());
        TestApp.await(() -> markers(map[0]).contains(crew));
    }

    /** The ids of the markers on the osmdroid map. */
    static List<String> markers(MapView map) {
        List<String> ids = new ArrayList<>();
        for (Overlay o : map.getOverlays()) if (o instanceof Marker) ids.add(((Marker) o).getId());
        return ids;
    }

    static MapView find(View v) {
        if (v instanceof MapView) return (MapView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            MapView m = find(((ViewGroup) v).getChildAt(i));
            if (m != null) return m;
        }
        return null;
    }
}
