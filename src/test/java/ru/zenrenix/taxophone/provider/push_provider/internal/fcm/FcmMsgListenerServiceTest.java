package ru.zenrenix.taxophone.provider.push_provider.internal.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Map;

import ru.zenrenix.taxophone.testing.TestApp;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FcmMsgListenerServiceTest {
    @After
    public void stop() {
        StubServer.stop();
    }

    /** An orderState push for a crew at the pick-up point posts a notification with the "I'm coming out" action. */
    @Test
    public void orderStatePushPostsNotification() throws Exception {
        TestApp.signIn();
        long id = TestApp.order();
        FcmMsgListenerService service = Robolectric.setupService(FcmMsgListenerService.class);
        service.onMessageReceived(new RemoteMessage.Builder("test").addData("type", "orderState").addData("state", "crew_at_place")
                .addData("order_id", String.valueOf(id)).addData("msg", "The car is waiting").build());
        TestApp.idle(500);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = null;
        for (Notification n : Shadows.shadowOf(nm).getAllNotifications()) if (n.actions != null) shown = n;
        assertEquals("The car is waiting", Shadows.shadowOf(shown).getContentText().toString());
        assertEquals(1, shown.actions.length);
    }

    /** Sign-in registers the stored token with the push service (as the sign-in screen does); a new token is registered again. */
    @Test
    public void changedTokenIsRegisteredAgain() throws Exception {
        TestApp.fresh();  // the token is stored before sign-in: not in the prefs the last test's statics hold
        FcmMsgListenerService service = Robolectric.setupService(FcmMsgListenerService.class);
        service.onNewToken("token-1");
        TestApp.signIn();
        push2.PushNotificationHandler.getInstance().createStateObservable(true).blockingGet();
        assertTrue(devices().containsKey("token-1"));
        service.onNewToken("token-2");
        for (int i = 0; i < 50 && !devices().containsKey("token-2"); i++) TestApp.idle(100);
        assertTrue(devices().containsKey("token-2"));
    }

    @SuppressWarnings("unchecked")
    static Map<String, ?> devices() throws Exception {
        java.lang.reflect.Field f = Class.forName("stubs.server.GeoApi").getDeclaredField("devices");
        f.setAccessible(true);
        return (Map<String, ?>) f.get(null);
    }
}
