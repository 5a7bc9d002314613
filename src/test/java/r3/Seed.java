package r3;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import app.cache.AddressCache;
import app.events.VirtualServiceManager;
import app.order.repository.CompanyInfo;
import auth.AuthManager;
import clientinfo.ClientInfoRepository;
import stubs.server.StubServer;

/** Picks the stand-in company and signs a client in through the app's own managers. */
public final class Seed {
    public static final String PHONE = "79005550303";

    /** Statics outlive Robolectric's per-test application; a new process has none of them. */
    public static void fresh() {
        for (Class<?> c : new Class<?>[] {VirtualServiceManager.class, ClientInfoRepository.class, AddressCache.class,
                CompanyInfo.class, app.history.HistoryRepository.class, app.data.DatabaseHolder.class, data.cache.VtmGroupCache.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        ReflectionHelpers.setStaticField(prefs.PrefsStore.class, "prefs", null);
        group.models.SelectionCache cache = ReflectionHelpers.getStaticField(group.GroupPrefs.class, "selectionCache");
        cache.setCity(null);
        cache.setProgramKey(null);
        AuthManager.getInstance().resetInstance();
    }

    public static void company() throws Exception {
        fresh();
        StubServer.start();
        VirtualServiceManager.getInstance().reloadServices(true).blockingAwait();
        VirtualServiceManager.getInstance().selectServiceById("north-taxi");
        AddressCache.getInstance().loadData().blockingAwait();
        CompanyInfo.getInstance().loadOrderAsync(CompanyInfo.getInstance().getCurrentOrderKey()).blockingGet();
    }

    public static void signIn() throws Exception {
        company();
        AuthManager.getInstance().storeVersion(); // the privacy policy accepted, as at first start
        AuthManager.getInstance().register(PHONE, null, "Tester", "tester@example.org", false).blockingGet();
        AuthManager.getInstance().signIn(PHONE, StubServer.lastSmsCode(PHONE), "Tester", null, false).blockingGet();
        ClientInfoRepository.getInstance().loadClientInfos().blockingGet();
    }

    /** Runs the main looper until cond holds (background Rx work lands there), at most ~5 s. */
    public static void idleUntil(java.util.function.BooleanSupplier cond) throws Exception {
        for (int i = 0; i < 50 && !cond.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        ShadowLooper.idleMainLooper();
    }

    /** The first visible TextView under root whose text contains s, or null. */
    public static TextView findText(View root, String s) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(s)) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView t = findText(((ViewGroup) root).getChildAt(i), s);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** The status of the last Runtime.exit the app asked for (its restart), or null; see blockExit. */
    public static volatile Integer exitStatus;

    /** Turns the app's process exit (its restart) into an exception, so the test JVM lives on. */
    @SuppressWarnings("removal")
    public static void blockExit() {
        exitStatus = null;
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(java.security.Permission p) { }
            @Override public void checkExit(int status) {
                exitStatus = status;
                throw new SecurityException("exit " + status);
            }
        });
    }

    /** Idles the main looper until the app asked to exit (the exception that stops it is swallowed). */
    @SuppressWarnings("removal")
    public static void idleUntilExit() throws Exception {
        try {
            idleUntil(() -> exitStatus != null);
        } catch (RuntimeException e) {
            if (exitStatus == null) throw e;
        } finally {
            System.setSecurityManager(null);
        }
    }
}
