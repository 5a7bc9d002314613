package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;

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
        System.setProperty("stub.stepMillis", "600000");
        Activity a = SelectCrewActivityTest.open(id);
        TestApp.idle(3000);
        TextView count = a.findViewById(R.id.chat_msg_count);
        assertEquals(View.GONE, count.getVisibility());
        // Sent by the client from elsewhere; the stand-in's driver answers it.
        JsonObject message = new JsonObject();
        message.addProperty("order_id", id);
        message.addProperty("text", "Hello");
        app.wiring.ApiClient.getInstance().sendChatMessage(auth.AuthManager.getInstance().getAccessToken(),
                app.events.VirtualServiceManager.getInstance().getSelectedServiceName(), message);
        TestApp.idleUntil(() -> count.getVisibility() == View.VISIBLE);
        assertEquals("1", count.getText().toString());
        a.findViewById(R.id.chat_button_clickable).performClick();
        TestApp.idleUntil(() -> count.getVisibility() != View.VISIBLE);
    }
}
