package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import app.wiring.ApiClient;
import auth.AuthManager;
import order.OrderManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.testing.TestApp;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SelectCrewActivityTest {
    @After
    public void stop() {
        StubServer.stop();
    }

    /** As the server moves the order on while the screen polls it, the screen (no map) follows it from the search to the trip. */
    @Test
    public void followsTheOrder() throws Exception {
        TestApp.signIn();
        long id = TestApp.order();
        Activity a = TestApp.crewScreen(id);
        String texts = TestApp.follow(a, id);
        assertTrue(texts, texts.contains("Kia Rio, A101BC"));
    }

    /** While the order waits in the queue an alert says so: its button puts it away, and a screen opened anew shows it until a crew is assigned. */
    @Test
    public void queueAlertLastsWhileTheOrderWaits() throws Exception {
        TestApp.signIn();
        long id = TestApp.order();
        String queued = "Order in queue snackbar msg";
        Activity a = TestApp.crewScreen(id);
        String texts = TestApp.await(a, queued);
        assertTrue(texts, texts.contains("in_queue\n") && texts.contains(queued));
        TestApp.tap(a, "App error dialog btn");
        TestApp.idle(1000);
        assertFalse(TestApp.texts(a.getWindow().getDecorView()).contains(queued));
        Activity b = TestApp.crewScreen(id);
        assertTrue(TestApp.await(b, queued).contains(queued));
        texts = TestApp.follow(b, id);
        assertFalse(texts, texts.contains(queued));
    }

    /** Before the confirm the crew screen lists the group's crews with their drivers and cars; a tap on the second sends the order with it,
     * and the screen follows that order with no confirm left to tap (it crashed on the queued order); the server's order gets the crew; the
     * live order's route row shows its departure and destination. */
    @Test
    public void chosenCrewGoesWithTheOrder() throws Exception {
        TestApp.signedIn();
        MainActivity m = TestApp.launch(MainActivity.class);
        TestApp.destination(m);
        TestApp.payWith(m, m.getString(R.string.statistics_cash_text));
        ShadowChoreographer.setPaused(true);
        System.setProperty("stub.stepMillis", "600000");  // the order waits in the queue
        m.findViewById(R.id.footer_button).performClick();
        Activity a = TestApp.next(m);
        TestApp.apart(a, R.id.available_crews_pager_view);
        TestApp.await(() -> TestApp.find(a.getWindow().getDecorView(), "VW Caravelle, A105BC") != null);  // laid out as the rows come
        String texts = TestApp.texts(a.getWindow().getDecorView());
        assertTrue(texts, texts.contains("Pavel\nHyundai Solaris, A102BC") && texts.contains("Oleg\nVW Caravelle, A105BC"));
        TestApp.tap(a, "Oleg");
        TestApp.await(() -> TestApp.find(a.getWindow().getDecorView(), "Order in queue snackbar msg") != null);
        assertTrue(TestApp.find(a.getWindow().getDecorView(), "Create order btn text") == null);
        long id = OrderManager.getInstance().getCurrentOrderId();
        TestApp.stepOnEachPoll();  // one poll: the server assigns a crew
        assertEquals(105, TestApp.state(id).getAsJsonObject("crew_info").get("crew_id").getAsInt());
        System.setProperty("stub.stepMillis", "600000");
        TestApp.await(a, "crew_assigned\n");
        assertTrue(TestApp.find(a.getWindow().getDecorView(), "Create order btn text") == null);
        TestApp.openPanel(a);
        TestApp.await(() -> TestApp.find(a.findViewById(R.id.order_detail_view), "Canal Street") != null);
        String route = TestApp.find(a.findViewById(R.id.order_detail_view), "Canal Street").getText().toString();
        assertTrue(route, route.contains("Bridge Road"));
    }

    /** The detail panel shows the time of a now order and of a pre-order as the orders list does (hours first), not as the server sends it. */
    @Test
    public void detailPanelShowsTheOrderTime() throws Exception {
        TestApp.signIn();
        String at = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date(System.currentTimeMillis() + 7200000));
        JsonObject body = JsonParser.parseString("{\"addresses\":[{\"address\":\"Main st 1\",\"lat\":55.7558,\"lon\":37.6173}],"
                + "\"crew_group\":1,\"source_time\":\"" + at + "\"}").getAsJsonObject();
        long pre = ApiClient.getInstance().createOrder(AuthManager.getInstance().getAccessToken(), UUID.randomUUID().toString(), body)
                .body().getAsJsonObject("data").get("order_id").getAsLong();
        for (long id : new long[] {TestApp.order(), pre}) {
            Activity a = TestApp.crewScreen(id);
            TestApp.openPanel(a);
            Date time = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(TestApp.state(id).get("source_time").getAsString());
            String shown = new SimpleDateFormat("HH:mm dd.MM.yyyy", Locale.US).format(time);
            TestApp.idleUntil(15000, () -> TestApp.find(a.findViewById(R.id.order_detail_view), shown) != null);
            assertTrue(shown + " in " + TestApp.texts(a.findViewById(R.id.order_detail_view)), TestApp.find(a.findViewById(R.id.order_detail_view), shown) != null);
        }
    }
}
