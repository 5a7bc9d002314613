package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import order.OrderManager;
import ru.zenrenix.taxophone.testing.TestApp;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SelectCrewActivityTest {
    static final List<String> STATES = Arrays.asList("in_queue", "crew_assigned", "moving_to_source_address", "crew_at_place", "client_inside");

    @After
    public void stop() {
        StubServer.stop();
    }

    /** The app's orders are loaded and the crew screen is opened for the current one, as the order list does. */
    static Activity open(long id) throws Exception {
        OrderManager.getInstance().observeOrders().blockingFirst();
        OrderManager.getInstance().setCurrentOrderId(id);
        Activity a = Robolectric.buildActivity(SelectCrewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SelectCrewActivity.class)).setup().get();
        TestApp.layout(a);
        return a;
    }

    /** As the server moves the order on while the screen polls it, the screen follows it from the search to the trip. */
    @Test
    public void followsTheOrder() throws Exception {
        TestApp.signIn();
        long id = TestApp.order();
        Activity a = open(id);
        System.setProperty("stub.stepMillis", "2500");
        List<String> shown = new ArrayList<>();
        String texts = "";
        for (int i = 0; i < 80 && !shown.contains("client_inside"); i++) {
            TestApp.idle(500);
            texts = TestApp.texts(a.getWindow().getDecorView());
            for (String s : STATES) if (texts.contains(s + "\n") && !shown.contains(s)) shown.add(s);
        }
        assertEquals(STATES, shown);
        assertTrue(texts, texts.contains("Kia Rio, A101BC"));
    }
}
