package auth;

import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import app.events.VirtualServiceManager;
import ru.zenrenix.taxophone.TaxophoneApplication;
import stubs.server.StubServer;

/** Shared steps of the R2 tests: a signed-out app with a company chosen, a signed-in client, waiting. */
public final class TestSession {
    private TestSession() {
    }

    public static void selectCompany() throws Exception {
        StubServer.start();
        StubServer.reset();
        // Singletons outlive a test in Robolectric's class loader: start signed out, as after a wipe.
        TaxophoneApplication.getApplication().clearCache();
        AuthManager.getInstance().resetInstance();
        VirtualServiceManager.getInstance().reloadServices(true).blockingAwait();
        VirtualServiceManager.getInstance().selectServiceById("north-taxi");
    }

    public static AuthManager signIn(String phone, String name) throws Exception {
        selectCompany();
        AuthManager auth = AuthManager.getInstance();
        auth.register(phone, null, name, null, false).blockingGet();
        auth.signIn(phone, StubServer.lastSmsCode(phone), name, null, false).blockingGet();
        return auth;
    }

    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }
}
