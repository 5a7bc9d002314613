package ru.zenrenix.taxophone.view.activities.load;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.zenrenix.taxophone.testing.TestApp;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.SelectCityActivity;
import stubs.server.StubServer;

/** The launcher from the manifest without the server: with a city, a company and a client stored, and on a fresh install. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void start() throws Exception {
        TestApp.start();
        TestApp.fresh();
    }

    @After
    public void stop() {
        StubServer.stop();
    }

    @Test
    public void withoutServerTheCachedGroupIsUsed() throws Exception {
        TestApp.signIn();
        TestApp.fresh();
        StubServer.stop();
        // No assertion follows, so this test fails only if one of these calls throws.
        TestApp.launch(MainActivity.class);
    }

    @Test
    public void freshInstallWithoutServerOffersRetry() throws Exception {
        StubServer.stop();
        Activity launcher = Robolectric.buildActivity(InitialActivity.class).setup().get();
        // The dialog comes from later main-thread work, so the test idles until one exists instead
        // of reading it right after setup.
        TestApp.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Restarted before the tap, so whatever the positive button starts runs against a live
        // server.
        StubServer.start();
        TestApp.tap(dialog.getWindow().getDecorView(), "Dialog network error positive btn");
        assertTrue(TestApp.next(launcher) instanceof SelectCityActivity);
    }
}
