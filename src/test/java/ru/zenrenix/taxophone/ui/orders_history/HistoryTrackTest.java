/*
 * Checks that a finished ride's maps draw its route under the touch layers. The route is fetched
 * once through ApiClient. The history detail's map and then the track map are each found in the
 * window and compared with it. map() flattens the view tree through collect() and returns the
 * first attached MapView. assertRoute() expands folder overlays, counts markers and looks for a
 * polyline with the route's point count.
 */
package ru.zenrenix.taxophone.ui.orders_history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import app.wiring.ApiClient;
import com.google.gson.JsonArray;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.testing.TestApp;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import stubs.server.StubServer;
import auth.AuthManager;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HistoryTrackTest {
    @After
    public void stop() {
        StubServer.stop();
    }

    /** A finished ride opened from the drawer's history: its detail map, then its "view track" map, draw its route and its two addresses; each map lies under its touch layer. */
    @Test
    public void historyRideMapsShowItsRoute() throws Exception {
        TestApp.signedIn();
        MainActivity m = TestApp.launch(MainActivity.class);
        long id = TestApp.finishedOrder(1);
        // The server's route is the reference: its size picks the polyline, and its first latitude
        // and last longitude are compared.
        JsonArray route = ApiClient.getInstance().getOrderRoute(id, AuthManager.getInstance().getAccessToken(), null)
                .body().getAsJsonObject("data").getAsJsonArray("route");
        TestApp.idle(1500);
        TestApp.layout(m);
        Activity a = TestApp.drawerEntry(m, R.id.nav_item_orders_history);
        RecyclerView[] list = new RecyclerView[1];
        TestApp.await(() -> (list[0] = a.findViewById(R.id.orders_recycler_view)) != null && list[0].getAdapter().getItemCount() == 1);
        TestApp.rows(list[0], 0);
        TestApp.await(a, "№ " + id);
        TestApp.idle(1500);  // the fade and the map's own 500 ms setup
        MapView detail = map(a);
        assertRoute(detail, route);
        // The intercept layer must cover the map's centre, so a tap in the middle of the map
        // reaches the layer, and clicking it opens the track view.
        View layer = a.findViewById(R.id.map_view_touch_intercept_layer);
        TestApp.layout(a);
        Rect r = new Rect(), shown = new Rect();
        assertTrue(layer.getGlobalVisibleRect(r) && detail.getGlobalVisibleRect(shown));
        assertTrue(r + " over the map " + shown, r.contains(shown.centerX(), shown.centerY()));  // the map is what is tapped
        layer.performClick();
        TestApp.idle(1500);
        TestApp.await(a, "Order history view track");
        MapView track = map(a);
        // Reference inequality shows the track screen made its own map rather than reusing the
        // detail's.
        assertTrue(track != detail);
        assertRoute(track, route);
        TestApp.layout(a);
        // On the track screen the touchable layer, not the intercept layer, must cover the map's
        // centre.
        assertTrue(a.findViewById(R.id.map_view_touchable_layer).getGlobalVisibleRect(r) && track.getGlobalVisibleRect(shown));
        assertTrue(r + " over the track " + shown, r.contains(shown.centerX(), shown.centerY()));  // its touches move the map
    }

    /**
     * Returns the first MapView found parents-first that is attached to a window, and fails the
     * test with an AssertionError when there is none.
     */
    private static MapView map(Activity a) {
        List<View> found = new ArrayList<>();
        collect(a.getWindow().getDecorView(), found);
        for (View v : found) {
            if (v instanceof MapView && v.isAttachedToWindow()) return (MapView) v;
        }
        throw new AssertionError("no map shown");
    }

    /**
     * Adds the view, then recurses into each child in index order; a leaf adds only itself.
     */
    private static void collect(View v, List<View> out) {
        out.add(v);
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), out);
        }
    }

    private static void assertRoute(MapView map, JsonArray route) {
        // Copies the overlays so the list can grow. Folder contents are appended as they are met,
        // and because the loop re-reads size() on each pass, folders nested in folders are
        // expanded too.
        List<Overlay> all = new ArrayList<>(map.getOverlays());
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i) instanceof FolderOverlay) all.addAll(((FolderOverlay) all.get(i)).getItems());
        }
        int markers = 0;
        List<GeoPoint> line = null;
        for (Overlay o : all) {
            if (o instanceof Marker) markers++;
            // If several polylines have the route's size, the last one wins.
            if (o instanceof Polyline && ((Polyline) o).getActualPoints().size() == route.size()) line = ((Polyline) o).getActualPoints();
        }
        // At least two markers, for the two addresses; more are allowed.
        assertTrue("markers " + markers + " in " + all, markers >= 2);
        assertTrue("no line of " + route.size() + " points in " + all, line != null);
        // Only the two ends are compared, each within 1e-6 degrees.
        assertEquals(route.get(0).getAsJsonObject().get("lat").getAsDouble(), line.get(0).getLatitude(), 1e-6);
        assertEquals(route.get(route.size() - 1).getAsJsonObject().get("lon").getAsDouble(), line.get(line.size() - 1).getLongitude(), 1e-6);
    }
}
