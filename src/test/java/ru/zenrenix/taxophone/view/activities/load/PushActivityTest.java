package ru.zenrenix.taxophone.view.activities.load;

import static org.junit.Assert.assertEquals;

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

import java.util.HashMap;

import app.events.VirtualServiceManager;
import ru.zenrenix.taxophone.ui.sharing.SharingActivity;
import stubs.server.StubServer;

/** A tap on a push notification, as the notifier's intent starts PushActivity. */
@RunWith(RobolectricTestRunner.class)
public class PushActivityTest {
    @Before
    public void start() throws Exception {
        StubServer.start();
        StubServer.reset();
        StartTest.freshProcess();
        StartTest.storeCityCompanyAndClient();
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

    static Intent tap(HashMap<String, String> push) throws Exception {
        // Location was granted on an earlier run.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        return StartTest.next(Robolectric.buildActivity(PushActivity.class,
                new Intent().putExtra("ru.zenrenix.taxophone.push_extra", push)).setup().get());
    }

    @Test
    public void referralPushOpensSharing() throws Exception {
        assertEquals(SharingActivity.class.getName(), tap(referralPush()).getComponent().getClassName());
    }

    /** The app was not running: the launcher loads first, then the push is routed. */
    @Test
    public void pushOnColdStartIsRoutedAfterLoading() throws Exception {
        StartTest.freshProcess();
        Intent loading = tap(referralPush());
        assertEquals(InitialActivity.class.getName(), loading.getComponent().getClassName());
        Intent push = StartTest.next(Robolectric.buildActivity(InitialActivity.class, loading).setup().get());
        assertEquals(PushActivity.class.getName(), push.getComponent().getClassName());
        assertEquals(SharingActivity.class.getName(),
                StartTest.next(Robolectric.buildActivity(PushActivity.class, push).setup().get()).getComponent().getClassName());
    }
}
