/*
 * Tests under Robolectric that pushes are delivered the way FCM does, by handing data maps to the
 * app's messaging service. The notification the service posts is then read from the shadow
 * NotificationManager. Its content or action PendingIntent is then replayed to start PushActivity
 * or the action's service. orderAt prepares a signed-in client whose order has been moved on by a
 * given number of states. push delivers a message and returns its notification, tap starts
 * PushActivity and returns the screen it opens, chat reads the order's messages from the server,
 * and find looks for the ChatView on a screen.
 */
package ru.zenrenix.taxophone.view.activities.load;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import app.events.VirtualServiceManager;
import app.wiring.ApiClient;
import auth.AuthManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.push_provider.internal.fcm.FcmMsgListenerService;
import ru.zenrenix.taxophone.provider.push_provider.internal.service.SendRequestFromNotifyService;
import ru.zenrenix.taxophone.testing.TestApp;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;
import stubs.server.StubServer;

/** Pushes delivered as FCM sends them, then their notifications tapped, as a signed-in client with a live order does. */
@RunWith(RobolectricTestRunner.class)
public class PushTapTest {
    /**
     * JUnit runs this after every test, so each test starts with a stub server of its own.
     */
    @After
    public void stop() {
        StubServer.stop();
    }

    /** A signed-in client with an order still in the search and a later one the server has moved on by steps states. */
    static long orderAt(int steps) throws Exception {
        TestApp.signIn();
        // The first order is left untouched; only the second is stepped, and its id is returned.
        TestApp.order();
        long id = TestApp.order();
        TestApp.stepOnEachPoll();
        // Each state call moves the order one step, and both order tests call orderAt(3), then
        // expect crew_at_place.
        for (int i = 0; i < steps; i++) TestApp.state(id);
        // The long step interval holds the order in the state it has reached.
        System.setProperty("stub.stepMillis", "600000");
        return id;
    }

    /** Delivers the push through the app's FCM service; gives the notification it posts. */
    static Notification push(String... data) throws Exception {
        RemoteMessage.Builder m = new RemoteMessage.Builder("test");
        // The arguments are read in pairs, key then value, so push("type", "orderState", "state",
        // "crew_at_place") gives type=orderState and state=crew_at_place; an odd count throws on
        // the last key.
        for (int i = 0; i < data.length; i += 2) m.addData(data[i], data[i + 1]);
        // vtm_key is always set to the selected service, so every push here belongs to the
        // client's current company.
        m.addData("vtm_key", VirtualServiceManager.getInstance().getSelectedServiceName());
        Robolectric.setupService(FcmMsgListenerService.class).onMessageReceived(m.build());
        TestApp.idle(500);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = null;
        // Keeps the last posted notification that has actions and returns null when none has any;
        // newsNotification ignores this result and picks its notification by its text instead.
        for (Notification n : Shadows.shadowOf(nm).getAllNotifications()) if (n.actions != null) shown = n;
        return shown;
    }

    /** Taps the notification: PushActivity starts from its intent (location granted earlier); gives the screen it opens. */
    static Activity tap(PendingIntent p) throws Exception {
        // Location is granted as if on an earlier run, before the tap.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // getSavedIntent gives the intent wrapped by the PendingIntent, so PushActivity starts as
        // it would from a real tap.
        return TestApp.next(Robolectric.buildActivity(PushActivity.class, Shadows.shadowOf(p).getSavedIntent()).setup().get());
    }

    static String chat(long id) {
        return ApiClient.getInstance().getChatMessages(AuthManager.getInstance().getAccessToken(),
                VirtualServiceManager.getInstance().getSelectedServiceName(), id, null, null, null, false).body().toString();
    }

    /** The crew at the pick-up point: the tap opens that order's crew screen with its state; "client is coming" tells the driver. */
    @Test
    public void orderStateNotification() throws Exception {
        // Three steps bring the order to crew_at_place, the state this push reports.
        long id = orderAt(3);
        Notification n = push("type", "orderState", "state", "crew_at_place", "order_id", String.valueOf(id), "msg", "The car is waiting");
        Activity a = tap(n.contentIntent);
        assertTrue(a.toString(), a instanceof SelectCrewActivity);
        String shown = TestApp.await(a, "crew_at_place\n");
        assertTrue(shown, shown.contains("crew_at_place\n") && shown.contains("Kia Rio, A101BC"));
        ChatView chat = find(a.getWindow().getDecorView());
        // The chat may be missing or hidden, but it must not show.
        assertTrue(chat == null || !chat.isShown());  // only a chat push opens the chat

        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.select_crew_status_view_client_is_coming), n.actions[0].title.toString());
        // The action's service is started directly from the intent saved in the action's
        // PendingIntent, with flags 0 and start id 1.
        Robolectric.buildService(SendRequestFromNotifyService.class, Shadows.shadowOf(n.actions[0].actionIntent).getSavedIntent())
                .create().startCommand(0, 1);
        // The action counts as done once the server's chat for the order contains the message it
        // sends.
        TestApp.await(() -> chat(id).contains("I am coming out"));
    }

    /** A driver's chat message: the tap opens that order's crew screen with its chat shown. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void chatNotification() throws Exception {
        long id = orderAt(3);
        Notification n = push("type", "chat_message", "order_id", String.valueOf(id), "msg", "I am waiting at the pick-up point");
        Activity a = tap(n.contentIntent);
        assertTrue(a.toString(), a instanceof SelectCrewActivity);
        String shown = TestApp.await(a, "crew_at_place\n");
        assertTrue(shown, shown.contains("crew_at_place\n") && shown.contains("Kia Rio, A101BC"));
        ChatView chat = find(a.getWindow().getDecorView());
        // With the screen size fixed by @Config, the chat must have a visible area of non-zero
        // height on screen, not only be shown.
        Rect r = new Rect();
        assertTrue(chat + " " + r, chat != null && chat.isShown() && chat.getGlobalVisibleRect(r) && r.height() > 0);
    }

    /** A news push: its tap opens the news screen on the pushed item, which is then stored as read. */
    @Test
    public void newsNotification() throws Exception {
        TestApp.signIn();
        // The company gets two news items, and only 777 is pushed, so the test can tell whether
        // the news screen opens on the pushed item.
        StubServer.news("north-taxi", com.google.gson.JsonParser.parseString("{id:777,version:1,header:'Night rides 20% off',"
                + "body:'All week after 23:00.',is_action:true,vtm_key:'north-taxi'}").getAsJsonObject(),
                com.google.gson.JsonParser.parseString("{id:778,version:1,header:'Airport rides',body:'Fixed price.',"
                + "is_action:false,vtm_key:'north-taxi'}").getAsJsonObject());
        push("type", "client_news", "id", "777", "version", "1", "header", "Night rides 20% off",
                "body", "All week after 23:00.", "is_action", "true", "msg", "North Taxi news");
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is picked by its text, which equals the pushed header; get throws if no
        // notification matches.
        Notification n = Shadows.shadowOf(nm).getAllNotifications().stream()
                .filter(x -> "Night rides 20% off".equals(String.valueOf(x.extras.get(Notification.EXTRA_TEXT)))).findFirst().get();
        Activity a = tap(n.contentIntent);
        assertTrue(a.toString(), a instanceof NewsActivity);
        String shown = TestApp.await(a, "All week after 23:00.");
        assertTrue(shown, shown.contains("Night rides 20% off"));
        // The wait ends once the history store holds item 777 marked as read.
        TestApp.await(() -> app.history.HistoryRepository.getInstance().loadByQuery("north-taxi")
                .subscribeOn(io.reactivex.schedulers.Schedulers.io()).blockingGet().stream()
                .anyMatch(i -> i.getItemId() == 777 && i.isWasRead()));
    }

    static ChatView find(View v) {
        if (v instanceof ChatView) return (ChatView) v;
        // The ViewGroup check is part of the loop condition, so a plain view skips the loop and
        // the method returns null.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ChatView c = find(((ViewGroup) v).getChildAt(i));
            if (c != null) return c;
        }
        return null;
    }
}
