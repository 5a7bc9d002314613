package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.testing.TestApp;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ChatCounterTest {
    @After
    public void stop() {
        StubServer.stop();
    }

    /** A driver's message while the chat is closed shows the counter with the count; opening the chat reads it. */
    @Test
    public void countsUnreadDriverMessages() throws Exception {
        TestApp.signIn();
        long id = TestApp.order();
        TestApp.stepOnEachPoll();
        TestApp.state(id);
        TestApp.state(id);
        System.setProperty("stub.stepMillis", "600000");
        Activity a = TestApp.crewScreen(id);
        TestApp.idle(3000);
        TextView count = a.findViewById(R.id.chat_msg_count);
        assertEquals(View.GONE, count.getVisibility());
        // The crew reaches the pick-up point; the stand-in's driver then writes to the client.
        TestApp.stepOnEachPoll();
        TestApp.state(id);
        System.setProperty("stub.stepMillis", "600000");
        TestApp.idle(8000);
        assertEquals(View.VISIBLE, count.getVisibility());
        assertEquals("1", count.getText().toString());
        a.findViewById(R.id.chat_button_clickable).performClick();
        TestApp.idleUntil(() -> count.getVisibility() != View.VISIBLE);
        TestApp.idleUntil(() -> TestApp.state(id).get("chat_client_unread_messages_count").getAsInt() == 0);
    }
}
