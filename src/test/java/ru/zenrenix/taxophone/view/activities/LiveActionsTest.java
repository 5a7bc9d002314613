package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonPrimitive;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.testing.TestApp;
import ru.zenrenix.taxophone.view.view.AccelerationView;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LiveActionsTest {
    @After
    public void stop() {
        StubServer.stop();
    }

    private long id;

    /** A followed order's crew screen, searching for a crew. */
    private Activity crewScreen() throws Exception {
        TestApp.signedIn();
        TestApp.launch(MainActivity.class);
        id = TestApp.order();
        Activity a = TestApp.crewScreen(id);
        TestApp.await(a, "in_queue\n");
        return a;
    }

    /** The panel's Share trip sends the server's trip link of the live order to the share sheet. */
    @Test
    public void sharesTheTripLink() throws Exception {
        Activity a = crewScreen();
        assertNotNull(TestApp.find(a.findViewById(R.id.order_share_trip), a.getString(R.string.share_trip_btn_text).substring(0, 8)));
        a.findViewById(R.id.order_share_trip).findViewById(R.id.order_button_clickable_back).performClick();  // its label is cut short
        Intent[] next = new Intent[1];
        TestApp.await(() -> next[0] != null || (next[0] = Shadows.shadowOf(a).getNextStartedActivity()) != null);
        Intent send = next[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).endsWith("/track/" + id));
    }

    /** The panel's acceleration shows the acceleration view; the one chosen and applied, the server's order costs 50 more. */
    @Test
    public void raisesThePrice() throws Exception {
        Activity a = crewScreen();
        double before = TestApp.state(id).getAsJsonObject("bill").get("sum").getAsDouble();
        a.findViewById(R.id.order_acceleration_client).findViewById(R.id.order_button_clickable_back).performClick();
        AccelerationView view = org.robolectric.util.ReflectionHelpers.getField(a, "accelerationView");
        TestApp.await(view::isShown);
        assertEquals("Raise the price by 50\n", TestApp.rows(view.findViewById(R.id.accelerations_recycler), 0));
        view.findViewById(R.id.accelerate_button).performClick();
        TestApp.await(() -> TestApp.state(id).getAsJsonObject("bill").get("sum").getAsDouble() == before + 50);
    }

    /** The panel dragged open shows the order's details; a comment typed in its comment row and done reaches the server's order. */
    @Test
    public void editsTheComment() throws Exception {
        Activity a = crewScreen();
        EditText comment = comment(a);
        comment.setText("Gate 4");
        comment.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestApp.await(() -> new JsonPrimitive("Gate 4").equals(TestApp.state(id).get("comment")));
        TestApp.await(() -> !map.MapServiceHelper.getInstance().isGeocoding());  // the map's address lookup ends before the next screen
    }

    /** The same comment closed by the footer's Done reaches the server's order too. */
    @Test
    public void editsTheCommentByFooterDone() throws Exception {
        Activity a = crewScreen();
        EditText comment = comment(a);
        TestApp.idle(500);  // the comment row fades in (150 ms), then takes the order's comment and the footer's Done
        comment.setText("Ring twice, flat 12");
        View done = a.findViewById(R.id.universal_action_button);
        TestApp.await(() -> done.isShown() && done.isEnabled());  // off while the map looks up its address
        done.performClick();
        TestApp.await(() -> new JsonPrimitive("Ring twice, flat 12").equals(TestApp.state(id).get("comment")));
        TestApp.await(() -> !map.MapServiceHelper.getInstance().isGeocoding());
    }

    /** Crew assigned: Call asks the server to connect the client with the driver and adds nothing to the chat; at the pick-up point "client is coming" tells the driver in it. */
    @Test
    public void callsTheDriverThenComesOut() throws Exception {
        TestApp.signedIn();
        TestApp.launch(MainActivity.class);
        id = TestApp.order();
        step(1);
        Activity a = TestApp.crewScreen(id);
        assertTrue(TestApp.await(a, "crew_assigned\n").contains("crew_assigned\n"));
        TestApp.apart(a, R.id.order_acceleration_client_driver);
        a.findViewById(R.id.order_acceleration_client_driver).findViewById(R.id.order_button_clickable_back).performClick();
        String call = a.getString(R.string.select_crew_activity_call_request_send);
        assertTrue(TestApp.await(a, call).contains(call));
        assertEquals(1, StubServer.driverCalls(id));
        assertEquals("[]", chat().toString());
        step(2);
        assertTrue(TestApp.await(a, "crew_at_place\n").contains("crew_at_place\n"));
        TestApp.apart(a, R.id.order_acceleration_client_crew);
        a.findViewById(R.id.order_acceleration_client_crew).findViewById(R.id.order_button_clickable_back).performClick();
        TestApp.await(() -> chat().toString().contains("I am coming out"));
    }

    /** Moves the order on the server by n states, one a poll. */
    private void step(int n) {
        TestApp.stepOnEachPoll();
        for (int i = 0; i < n; i++) TestApp.state(id);
        System.setProperty("stub.stepMillis", "600000");
    }

    /** The server's chat of the order. */
    private com.google.gson.JsonArray chat() {
        return app.wiring.ApiClient.getInstance().getChatMessages(auth.AuthManager.getInstance().getAccessToken(),
                app.events.VirtualServiceManager.getInstance().getSelectedServiceName(), id, null, null, null, false).body()
                .getAsJsonObject("data").getAsJsonArray("messages");
    }

    /** Drags the panel of crew screen a open and taps its comment row; gives the comment's field. */
    private EditText comment(Activity a) throws Exception {
        View panel = a.findViewById(R.id.draggable_container);
        long t = SystemClock.uptimeMillis();
        int[] at = new int[2];
        a.findViewById(R.id.select_crew_activity_bottom_container).getLocationOnScreen(at);
        int y = at[1] + 150;  // from the panel's bottom part up to the window's top
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 540, y, 0));
        for (int i = 1; i <= 10; i++) {
            panel.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 540, y - i * (y - 50) / 10, 0));
            TestApp.layout(a);  // the panel follows the finger frame by frame
        }
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 540, 50, 0));
        TestApp.await(() -> TestApp.find(a.findViewById(R.id.order_detail_view), a.getString(R.string.finish_order_comment_hint)) != null);
        TestApp.tap(a.findViewById(R.id.order_detail_view), a.getString(R.string.finish_order_comment_hint));
        EditText comment = a.findViewById(R.id.menu_comment);
        TestApp.await(comment::isShown);
        return comment;
    }
}
