package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RobolectricTestRunner;

import com.google.gson.JsonObject;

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
     * state, shows each state, the assigned car and its number, and the crew's marker on the map where the server has the crew.
     */
    @Test
    public void followsTheOrderOnTheMap() throws Exception {
        TestApp.signedIn();
        TestApp.launch(MainActivity.class);
        long id = TestApp.order();
        Activity a = TestApp.crewScreen(id);
        MapView[] map = new MapView[1];
        TestApp.await(() -> (map[0] = find(a.getWindow().getDecorView())) != null);
        String texts = TestApp.follow(a, id, state -> {
            JsonObject crew = TestApp.state(id).getAsJsonObject("crew_info");
            GeoPoint at = new GeoPoint(crew.get("lat").getAsDouble(), crew.get("lon").getAsDouble());
            Marker marker = marker(map[0], crew.get("crew_id").getAsString());
            assertTrue(state + ": the crew's marker at " + (marker == null ? null : marker.getPosition()) + ", the crew at " + at,
                    marker != null && marker.getPosition().distanceToAsDouble(at) < 1);
        });
        assertTrue(texts, texts.contains("Kia Rio, A101BC"));
    }

    /** The marker of the given id on the osmdroid map, or null. */
    static Marker marker(MapView map, String id) {
        for (Overlay o : map.getOverlays()) if (o instanceof Marker && id.equals(((Marker) o).getId())) return (Marker) o;
        return null;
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
