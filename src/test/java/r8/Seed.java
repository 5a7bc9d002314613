package r8;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.lang.reflect.Field;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import app.events.VirtualServiceManager;
import auth.AuthManager;
import city.City;
import group.GroupPrefs;
import group.models.SelectionCache;
import prefs.PrefsStore;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import stubs.server.StubServer;

/** A city, a company and a signed-in client stored through the app's own setters (R1's way, as R5's seed), then the launcher. */
public final class Seed {
    public static final String PHONE = "79001234567";

    public static void signedIn() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        for (int i = 0; ; i++) {   // other helpers' runs hold the port for a while
            try { StubServer.start(); break; } catch (java.net.BindException e) { if (i > 120) throw e; Thread.sleep(1000); }
        }
        StubServer.reset();
        fresh();
        VirtualServiceManager services = VirtualServiceManager.getInstance();
        services.reloadServices(true).blockingAwait();
        City city = services.getCities(true).get(1);
        services.setCurrentCity(city);
        services.selectServiceRemote(services.getAvailableCompanies(city).get(0));
        AuthManager auth = AuthManager.getInstance();
        auth.register("+" + PHONE, null, "Ann", "", true).blockingGet();
        auth.signIn("+" + PHONE, StubServer.lastSmsCode(PHONE), "Ann", null, true).blockingGet();
        auth.storeVersion();
        // the company's settings (an OSM map, addresses from the taxi server); the launcher loads them
        StubServer.customize(services.getSelectedServiceName(), "map_type", 3);
        StubServer.customize(services.getSelectedServiceName(), "geocoding_source", 2);
        fresh();
        // a Wi-Fi connection, as a phone reports it (Robolectric's default has no type name)
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        for (android.net.NetworkInfo n : cm.getAllNetworkInfo()) {
            org.robolectric.util.ReflectionHelpers.setField(n, "mTypeName", n.getType() == android.net.ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }
    }

    /** Statics outlive Robolectric's per-test application; a new process has none of them. */
    static void fresh() throws Exception {
        set(VirtualServiceManager.class, "instance", null);
        set(PrefsStore.class, "prefs", null);
        set(app.cache.AddressCache.class, "instance", null);
        set(app.order.repository.CompanyInfo.class, "instance", null);
        set(app.session.SessionManager.class, "instance", null);
        Field f = GroupPrefs.class.getDeclaredField("selectionCache");
        f.setAccessible(true);
        SelectionCache cache = (SelectionCache) f.get(null);
        cache.setCity(null);
        cache.setProgramKey(null);
        AuthManager.getInstance().resetInstance();
    }

    static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Starts the launcher, then the screen it opens, as the app starts. */
    public static <T extends Activity> T launch(Class<T> expected) throws Exception {
        Activity a = Robolectric.buildActivity(InitialActivity.class).setup().get();
        Intent next = null;
        for (int i = 0; i < 50 && next == null; i++) {
            ShadowLooper.idleMainLooper();
            next = Shadows.shadowOf(a).getNextStartedActivity();
            Thread.sleep(100);
        }
        if (next == null || !expected.getName().equals(next.getComponent().getClassName())) throw new AssertionError("launcher opened " + next);
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** Waits (at most ~3 s) for the next activity a starts and builds it from its intent. */
    public static Activity next(Activity a) throws Exception {
        Intent[] next = new Intent[1];
        idleUntil(3000, () -> (next[0] = Shadows.shadowOf(a).getNextStartedActivity()) != null);
        if (next[0] == null) throw new AssertionError("no activity started");
        return Robolectric.buildActivity(Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class), next[0]).setup().get();
    }

    /** Runs the main looper until cond holds (background Rx work lands there), at most ~ms. */
    public static void idleUntil(long ms, java.util.function.BooleanSupplier cond) throws Exception {
        for (long t = 0; t < ms && !cond.getAsBoolean(); t += 100) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        ShadowLooper.idleMainLooper();
    }

    /** The first visible TextView under root whose text contains s, or null. */
    public static TextView find(View root, String s) {
        if (root.getParent() == null || !(root.getParent() instanceof View)) {  // lay the window out at phone size, so lists bind their rows
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
        }
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(s)) return (TextView) root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            TextView t = find(((ViewGroup) root).getChildAt(i), s);
            if (t != null) return t;
        }
        return null;
    }

    /** Taps the row showing text s: the nearest view with a click listener from its text up (or a row's tap layer). */
    public static void tap(Activity a, String s) {
        tap(a.getWindow().getDecorView(), s);
    }

    public static void tap(View root, String s) {
        View v = find(root, s);
        if (v == null) throw new AssertionError("no '" + s + "' shown");
        for (View t = v; !v.hasOnClickListeners(); t = (View) t.getParent()) {
            v = t;
            for (int i = 0; t instanceof ViewGroup && !v.hasOnClickListeners() && i < ((ViewGroup) t).getChildCount(); i++) v = ((ViewGroup) t).getChildAt(i);
        }
        v.performClick();
        ShadowLooper.idleMainLooper();
    }
}
