package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import app.dialogs.RoadEventDialog;
import app.events.VirtualServiceManager;
import app.repository.StateRepository;
import app.wiring.ApiClient;
import auth.AuthManager;
import order_map.GeoPosition;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.testing.TestApp;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import stubs.server.StubServer;

/** A signed-in client reports road events with a long press on the main screen's map, when the company uses them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class RoadEventsTest {
    private static final String TAG = "ROAD_EVENT_CREATION_DIALOG_TAG";

    @After
    public void tearDown() {
        StubServer.stop();
    }

    /** Signed in, the company's road events set on or off: the main screen as the app opens it. */
    private MainActivity mainScreen(boolean roadEvents) throws Exception {
        TestApp.signedIn();
        StubServer.customize("north-taxi", "use_road_events", roadEvents);  // the company signedIn() chose
        ReflectionHelpers.setStaticField(StateRepository.class, "instance", null);  // a new process's repository
        MainActivity main = TestApp.launch(MainActivity.class);
        TestApp.idle(1500);
        return main;
    }

    /** A finger held on the map's touch layer at (x, y) past the long-press timeout, then lifted; gives the dialog it opened, or null. */
    private RoadEventDialog longPress(FragmentActivity a, int layerId, float x, float y) throws Exception {
        View layer = a.findViewById(layerId);
        long t = SystemClock.uptimeMillis();
        layer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
        layer.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        TestApp.idle(300);
        return (RoadEventDialog) a.getSupportFragmentManager().findFragmentByTag(TAG);
    }

    /** The map point under (x, y), as the main screen's map gives it. */
    private GeoPosition point(MainActivity main, float x, float y) {
        ViewGroup container = main.findViewById(R.id.main_activity_map_view_container);
        return ((MapViewBase) container.getChildAt(0)).toMapPoint(x, y);
    }

    /** The dialog's type list scrolled to the type at position and its row tapped (none when -1), the comment typed, OK pressed. */
    private void send(RoadEventDialog d, int position, String type, String comment) {
        View root = d.getDialog().getWindow().getDecorView();
        if (position >= 0) {
            ((RecyclerView) root.findViewById(R.id.recycler)).scrollToPosition(position);
            TestApp.tap(root, type);
        }
        ((EditText) root.findViewById(R.id.comment)).setText(comment);
        root.findViewById(R.id.ok_button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The road events the server holds, oldest first. */
    private JsonArray serverEvents() {
        return ApiClient.getInstance().getVelvaDex(AuthManager.getInstance().getAccessToken(),
                VirtualServiceManager.getInstance().getSelectedServiceName()).body().getAsJsonObject("data").getAsJsonArray("road_events");
    }

    @Test
    public void twoEventsFromTwoPointsReachServer() throws Exception {
        MainActivity main = mainScreen(true);
        RoadEventDialog d = longPress(main, R.id.main_activity_map_touchable_layer, 300, 700);
        assertNotNull("no road event dialog", d);
        String types = TestApp.rows(d.getDialog().findViewById(R.id.recycler), -1);
        assertEquals("Accident\nRoad\nworks\nTraffic\njam\n", types);

        send(d, -1, null, "nothing chosen");  // the dialog's own refusal
        TestApp.await(main, main.getString(R.string.road_event_creation_error_type_not_selected));
        assertEquals(0, serverEvents().size());

        send(d, 1, "works", "left lane closed");
        TestApp.await(() -> !d.isAdded());
        RoadEventDialog d2 = longPress(main, R.id.main_activity_map_touchable_layer, 700, 1200);
        assertNotNull("no second dialog", d2);
        send(d2, 2, "jam", "stuck");
        TestApp.await(() -> !d2.isAdded());

        JsonArray events = serverEvents();
        assertEquals(events.toString(), 2, events.size());
        Object[][] expected = {{2L, point(main, 300, 700), "left lane closed"}, {3L, point(main, 700, 1200), "stuck"}};
        for (int i = 0; i < 2; i++) {
            JsonObject e = events.get(i).getAsJsonObject();
            GeoPosition p = (GeoPosition) expected[i][1];
            assertEquals(expected[i][0], e.get("type_id").getAsLong());
            assertEquals(p.getLatitude(), e.get("lat").getAsDouble(), 1e-6);
            assertEquals(p.getLongitude(), e.get("lon").getAsDouble(), 1e-6);
            assertEquals(expected[i][2], e.get("comment").getAsString());
        }
        assertNotEquals(events.get(0).getAsJsonObject().get("lat"), events.get(1).getAsJsonObject().get("lat"));
    }

    /** On the crew screen of an order its crew drives to the client, the same long press offers the server's types. */
    @Test
    public void crewScreenLongPressOpensDialog() throws Exception {
        StubServer.customize("north-taxi", "use_road_events", true);
        StubServer.customize("north-taxi", "map_type", 3);
        TestApp.signIn();
        ReflectionHelpers.setStaticField(StateRepository.class, "instance", null);
        long id = TestApp.order();
        TestApp.stepOnEachPoll();
        for (int i = 0; i < 2; i++) TestApp.state(id);
        System.setProperty("stub.stepMillis", "600000");
        SelectCrewActivity a = (SelectCrewActivity) TestApp.crewScreen(id);
        TestApp.await(a, "moving_to_source_address\n");
        RoadEventDialog d = longPress(a, R.id.select_crew_activity_map_touchable_layer, 300, 700);
        assertNotNull("no road event dialog", d);
        assertEquals("Accident\nRoad\nworks\nTraffic\njam\n", TestApp.rows(d.getDialog().findViewById(R.id.recycler), -1));
    }

    @Test
    public void settingOffOpensNoDialog() throws Exception {
        MainActivity main = mainScreen(false);
        assertNull(longPress(main, R.id.main_activity_map_touchable_layer, 300, 700));
    }
}
