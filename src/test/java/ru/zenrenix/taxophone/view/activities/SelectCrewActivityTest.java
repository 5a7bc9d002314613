package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
