package r6;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.events.VirtualServiceManager;
import app.wiring.ApiClient;
import auth.AuthManager;
import com.google.gson.JsonObject;
import city.City;
import stubs.server.StubServer;

/** Shared steps of the R6 tests: a stored city, company and client (R1's way), an order, waiting. */
public final class Seed {
    public static final String PHONE = "79001234567";

    private Seed() {
    }

    /** A started stand-in server and a client signed in to the first company of the second city. */
    public static void signIn() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        for (int i = 0; ; i++) {   // other helpers' test runs hold the port for a while
            try {
                StubServer.start();
                break;
            } catch (java.net.BindException e) {
                if (i > 120) throw e;
                Thread.sleep(1000);
            }
        }
        StubServer.reset();
        // Frames only as the test's clock moves: the search screen's endless pulse would keep idle() busy forever.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        System.setProperty("stub.stepMillis", "600000");
        VirtualServiceManager services = VirtualServiceManager.getInstance();
        services.reloadServices(true).blockingAwait();
        City city = services.getCities(true).get(1);
        services.setCurrentCity(city);
        services.selectServiceRemote(services.getAvailableCompanies(city).get(0));
        AuthManager auth = AuthManager.getInstance();
        auth.register("+" + PHONE, null, "Ann", "", true).blockingGet();
        auth.signIn("+" + PHONE, StubServer.lastSmsCode(PHONE), "Ann", null, true).blockingGet();
        auth.storeVersion();
    }

    /** An order across town as the order screen sends it; gives its id. */
    public static long order() {
        JsonObject body = com.google.gson.JsonParser.parseString("{\"addresses\":[{\"address\":\"Main st 1\",\"lat\":55.7558,"
                + "\"lon\":37.6173},{\"address\":\"River st 9\",\"lat\":55.7758,\"lon\":37.6573}],\"crew_group\":1,\"source_time_is_now\":true}").getAsJsonObject();
        return ApiClient.getInstance().createOrder(AuthManager.getInstance().getAccessToken(), java.util.UUID.randomUUID().toString(), body)
                .body().getAsJsonObject("data").get("order_id").getAsLong();
    }

    /** Lets the stand-in move orders on by one state at each poll from now on. */
    public static void stepOnEachPoll() {
        System.setProperty("stub.stepMillis", "0");
    }

    /** The server's view of the order. */
    public static JsonObject state(long id) {
        return ApiClient.getInstance().getOrderState(AuthManager.getInstance().getAccessToken(), String.valueOf(id), false, null,
                false, false, false, false, null, VirtualServiceManager.getInstance().getSelectedServiceName()).body().getAsJsonObject("data");
    }

    /** Builds the activity the given one started last, with its intent. */
    public static Activity next(Activity from) throws Exception {
        Intent next = null;
        for (int i = 0; i < 50 && next == null; i++) {
            idle(100);
            next = Shadows.shadowOf(from).getNextStartedActivity();
        }
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
    }

    public static void idle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 100) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Runs the looper until the screen shows the text. */
    public static String await(Activity a, String text) throws InterruptedException {
        String shown = "";
        for (int i = 0; i < 100 && !shown.contains(text); i++) {
            idle(200);
            shown = texts(a.getWindow().getDecorView());
        }
        return shown;
    }

    /** Lays the window out at phone size, so lists bind their rows. */
    public static void layout(Activity a) {
        View d = a.getWindow().getDecorView();
        d.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        d.layout(0, 0, 1080, 1920);
    }

    public static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        StringBuilder b = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "\n" : "");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }
}
