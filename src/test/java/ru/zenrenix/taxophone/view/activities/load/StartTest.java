package ru.zenrenix.taxophone.view.activities.load;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import app.events.VirtualServiceManager;
import auth.AuthManager;
import city.City;
import data.cache.VtmGroupCache;
import group.GroupPrefs;
import group.models.SelectionCache;
import prefs.PrefsStore;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.SelectCityActivity;
import stubs.server.StubServer;

/** The launcher from the manifest on a fresh install, and with a city, a company and a client stored. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void start() throws Exception {
        StubServer.start();
        StubServer.reset();
        freshProcess();
    }

    @After
    public void stop() {
        StubServer.stop();
    }

    /** Statics outlive Robolectric's per-test application; a new process has none of them. */
    public static void freshProcess() throws Exception {
        set(VirtualServiceManager.class, "instance", null);
        set(PrefsStore.class, "prefs", null);
        Field cache = GroupPrefs.class.getDeclaredField("selectionCache");
        cache.setAccessible(true);
        ((SelectionCache) cache.get(null)).setCity(null);
        ((SelectionCache) cache.get(null)).setProgramKey(null);
        VtmGroupCache.getInstance().clearCaches();
        AuthManager.getInstance().resetInstance();
    }

    static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** What choosing a city and a company, signing in and accepting the policy leave stored. */
    public static void storeCityCompanyAndClient() throws Exception {
        VirtualServiceManager services = VirtualServiceManager.getInstance();
        services.reloadServices(true).blockingAwait();
        City city = services.getCities(true).get(1);
        services.setCurrentCity(city);
        services.selectServiceRemote(services.getAvailableCompanies(city).get(0));
        AuthManager auth = AuthManager.getInstance();
        auth.register("+79001234567", null, "Ann", "", true).blockingGet();
        auth.signIn("+79001234567", StubServer.lastSmsCode("79001234567"), "Ann", null, true).blockingGet();
        auth.storeVersion();
    }

    /** Waits for the screen an activity opens next (null when it opens none). */
    public static Intent next(Activity a) throws Exception {
        Intent next = null;
        for (int i = 0; i < 50 && next == null; i++) {
            ShadowLooper.idleMainLooper();
            next = Shadows.shadowOf(a).getNextStartedActivity();
            Thread.sleep(100);
        }
        return next;
    }

    public static Intent launch() throws Exception {
        return next(Robolectric.buildActivity(InitialActivity.class).setup().get());
    }

    /** Taps the view that shows the text (or its clickable parent). */
    public static void click(View root, String text) {
        View v = find(root, text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
    }

    static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void freshInstallOpensCitySelection() throws Exception {
        assertEquals(SelectCityActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void storedCityCompanyAndClientOpenMainScreen() throws Exception {
        storeCityCompanyAndClient();
        freshProcess();
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void withoutServerTheCachedGroupIsUsed() throws Exception {
        storeCityCompanyAndClient();
        freshProcess();
        StubServer.stop();
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void freshInstallWithoutServerOffersRetry() throws Exception {
        StubServer.stop();
        Activity launcher = Robolectric.buildActivity(InitialActivity.class).setup().get();
        Dialog dialog = null;
        for (int i = 0; i < 50 && dialog == null; i++) {
            ShadowLooper.idleMainLooper();
            dialog = ShadowDialog.getLatestDialog();
            Thread.sleep(100);
        }
        StubServer.start();
        click(dialog.getWindow().getDecorView(), "Dialog network error positive btn");
        assertEquals(SelectCityActivity.class.getName(), next(launcher).getComponent().getClassName());
    }
}
