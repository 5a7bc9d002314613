package ru.zenrenix.taxophone.view.activities;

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
}
