/*
 * Tests of the chat on a live order's crew screen, run under Robolectric against the stub server.
 * Both tests start from chatOpened, which signs in, creates an order, moves it on the stub server
 * until a crew is assigned, opens its crew screen and taps the chat button. chatOpened stores the
 * order id in a field that the send test later uses to read the order's messages back from the
 * server. The generic find walks the view tree to reach the chat and its input and send widgets,
 * and the stub server is stopped after each test.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.testing.TestApp;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.AccelerationView;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SelectCrewChatTest {
    /**
     * JUnit runs this after every test, whether it passed or failed.
     */
    @After
    public void stop() {
        StubServer.stop();
    }

    /** With a crew assigned, the chat button opens the chat; a sent message reaches the server and the driver's answer is shown. */
    @Test
    public void chatsWithTheDriver() throws Exception {
        Activity a = chatOpened();
        // find is a depth-first search and returns the first ChatView it meets, which chatOpened
        // has already opened.
        ChatView chat = find(a.getWindow().getDecorView(), ChatView.class);
        // The first EditText and the first ImageButton found inside the chat are taken as its
        // input and send button, so a widget of either type placed earlier in the chat's tree
        // would be used in their place.
        find(chat, EditText.class).setText("Where are you?");
        find(chat, ImageButton.class).performClick();
        TestApp.idle(2000);
        // The messages are read straight from the server for the order id that chatOpened stored,
        // with the app's own token and selected service, so this check does not depend on what the
        // screen draws.
        String server = app.wiring.ApiClient.getInstance().getChatMessages(auth.AuthManager.getInstance().getAccessToken(),
                app.events.VirtualServiceManager.getInstance().getSelectedServiceName(), id, null, null, null, false).body().toString();
        assertTrue(server, server.contains("Where are you?"));
        // The chat is laid out first so that its message rows exist when their texts are
        // collected.
        TestApp.layout(a);
        String shown = TestApp.texts(chat);
        assertTrue(shown, shown.contains("Where are you?") && shown.contains("I will answer in a minute"));
    }

    /** Back on a live order's crew screen closes the open chat first; then it warns, and a second back leaves the app. */
    @Test
    public void backClosesTheChatThenLeaves() throws Exception {
        Activity a = chatOpened();
        ChatView chat = find(a.getWindow().getDecorView(), ChatView.class);
        // After chatOpened the chat must be fully visible; the next check accepts any other state
        // once back is pressed.
        assertEquals(AccelerationView.DisplayState.VISIBLE, chat.getDisplayState());
        a.onBackPressed();
        TestApp.idle(1000);
        assertNotEquals(AccelerationView.DisplayState.VISIBLE, chat.getDisplayState());
        a.onBackPressed();
        // The second back leaves the chat closed and shows the exit toast, but the screen stays
        // open.
        TestApp.await(a, a.getString(R.string.exit_toast_msg));
        assertFalse(a.isFinishing());
        TestApp.blockExit();
        a.onBackPressed();
        assertTrue(a.isFinishing());
        TestApp.endFinished();
        TestApp.idleUntilExit();
        // The third back finishes the screen, and the app is expected to end with exit status 0.
        assertEquals(Integer.valueOf(0), TestApp.exitStatus);
    }

    /**
     * Set by chatOpened and read in chatsWithTheDriver; JUnit makes a new instance for each test,
     * so one test's id never reaches another.
     */
    private long id;

    /** A live order with a crew assigned (the chat button is on), its crew screen with the chat opened. */
    private Activity chatOpened() throws Exception {
        TestApp.signIn();
        id = TestApp.order();
        // From here on, each state call moves the order one step, and this single call brings it
        // to the assigned crew that enables the chat button.
        TestApp.stepOnEachPoll();
        TestApp.state(id);
        // A step interval of 600000 ms holds the order in that state while the screen polls it.
        System.setProperty("stub.stepMillis", "600000");
        Activity a = TestApp.crewScreen(id);
        // The screen is given time to load the order and show the chat button before the button is
        // clicked.
        TestApp.idle(3000);
        a.findViewById(R.id.chat_button_clickable).performClick();
        TestApp.idle(1000);
        return a;
    }

    /**
     * Checks the view itself before its children, in depth-first order, and returns null when no
     * view of the type exists in the tree.
     */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
