package ru.zenrenix.taxophone.view.activities.load;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.UUID;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.wiring.ApiClient;
import auth.AuthManager;
import ru.zenrenix.taxophone.testing.TestApp;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;
import ru.zenrenix.taxophone.ui.sharing.SharingActivity;
import ru.zenrenix.taxophone.view.activities.NorneRexActivity;
import stubs.server.StubServer;

/** A tap on a push notification, as the notifier's intent starts PushActivity. */
@RunWith(RobolectricTestRunner.class)
public class PushActivityTest {
    @Before
    public void start() throws Exception {
        TestApp.signIn();
    }

    @After
    public void stop() {
        StubServer.stop();
    }

    static HashMap<String, String> referralPush() {
        HashMap<String, String> push = new HashMap<>();
        push.put("type", "referralCode");
        push.put("referral_code", "REF7");
        return push;
    }

    static Activity tap(HashMap<String, String> push) throws Exception {
        // Location was granted on an earlier run.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        return TestApp.next(Robolectric.buildActivity(PushActivity.class,
                new Intent().putExtra("ru.zenrenix.taxophone.push_extra", push)).setup().get());
    }

    @Test
    public void referralPushOpensSharing() throws Exception {
        assertTrue(tap(referralPush()) instanceof SharingActivity);
    }

    /** A push opens its screen once; a second push on the running screen is routed by its own extras, not by the first push's. */
    @Test
    public void secondPushIsRoutedByItsOwnExtras() throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<PushActivity> screen = Robolectric.buildActivity(PushActivity.class,
                new Intent().putExtra("ru.zenrenix.taxophone.push_extra", referralPush())).setup();
        assertTrue(TestApp.next(screen.get()) instanceof SharingActivity);
        TestApp.idle(1500);
        assertNull("the push opens its screen once", Shadows.shadowOf(screen.get()).getNextStartedActivity());
        HashMap<String, String> auth = new HashMap<>();
        auth.put("type", "needAuth");
        screen.newIntent(new Intent().putExtra("ru.zenrenix.taxophone.push_extra", auth));
        boolean[] signIn = {false};
        TestApp.await(() -> {  // the screens started since, up to the sign-in screen
            Intent next = Shadows.shadowOf(screen.get()).getNextStartedActivity();
            signIn[0] |= next != null && AuthActivity.class.getName().equals(next.getComponent().getClassName());
            return signIn[0];
        });
    }

    /** A chat push for an order under another company's key loads the app again in that company. */
    @Test
    public void chatPushOfAnotherCompanyLoadsItsCompany() throws Exception {
        HashMap<String, String> chat = new HashMap<>();
        chat.put("type", "chat_message");
        chat.put("order_id", String.valueOf(TestApp.order()));
        chat.put("vtm_key", "city-cab");
        assertTrue(tap(chat) instanceof InitialActivity);
    }

    /** An order-state push of the client's only bundle, whose orders the server lists none of yet, opens that bundle's status screen. */
    @Test
    public void bundlePushWithoutOrdersOpensTheBundle() throws Exception {
        StubServer.specialTransportGroup();
        JsonObject bundle = JsonParser.parseString("{\"order_bundle_type_id\":1,\"comment\":\"\",\"vehicles\":[],\"addresses\":["
                + "{\"address\":\"Canal Street, 12\",\"lat\":59.9343,\"lon\":30.3351}]}").getAsJsonObject();
        JsonObject made = ApiClient.getInstance().createOrderBundle(AuthManager.getInstance().getAccessToken(), UUID.randomUUID().toString(), bundle).body();
        HashMap<String, String> push = new HashMap<>();
        push.put("type", "orderState");
        push.put("order_bundle_id", made.getAsJsonObject("data").get("order_bundle_id").getAsString());
        assertTrue(tap(push) instanceof NorneRexActivity);
    }

    /** The app was not running: the launcher loads first, then the push is routed. */
    @Test
    public void pushOnColdStartIsRoutedAfterLoading() throws Exception {
        TestApp.fresh();
        Activity loading = tap(referralPush());
        assertTrue(loading instanceof InitialActivity);
        Activity push = TestApp.next(loading);
        assertTrue(push instanceof PushActivity);
        assertTrue(TestApp.next(push) instanceof SharingActivity);
    }
}
