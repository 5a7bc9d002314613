package r4;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import app.cache.AddressCache;
import app.events.VirtualServiceManager;
import app.wiring.ApiClient;
import auth.AuthManager;
import clientinfo.ClientInfoRepository;
import org.robolectric.shadows.ShadowLooper;
import stubs.server.StubServer;

/** Signs a client in the way the start screens do: company list, company, SMS code, client info, settings. */
public final class Seed {
    public static final String PHONE = "79001234567";

    /** Starts the stand-in server (waiting while another helper's test run holds its port). */
    public static void start() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        for (int i = 0; ; i++) {   // other helpers' test runs hold the port for a while
            try {
                StubServer.start();
                break;
            } catch (java.net.BindException e) {
                if (i > 400) throw e;
                Thread.sleep(1000);
            }
        }
    }

    public static void signIn() throws Exception {
        start();
        StubServer.reset();
        VirtualServiceManager.getInstance().reloadServices(true).blockingAwait();
        VirtualServiceManager.getInstance().selectServiceById("north-taxi");
        AuthManager.getInstance().register(PHONE, null, "Tester", null, false).blockingGet();
        AuthManager.getInstance().signIn(PHONE, StubServer.lastSmsCode(PHONE), "Tester", null, false).blockingGet();
        ClientInfoRepository.getInstance().loadClientInfos().blockingGet();
        AddressCache.getInstance().loadData().blockingAwait();
        app.crew.CrewManager.getInstance().loadCrews().blockingGet();
    }

    /** Orders a ride across Riverton as the app's order screen sends it and polls it to the end; gives the order id. */
    public static long finishedOrder() {
        return finishedOrder(1);
    }

    /** The same in crew group (car class) group. */
    public static long finishedOrder(int group) {
        System.setProperty("stub.stepMillis", "0");
        String token = AuthManager.getInstance().getAccessToken();
        com.google.gson.JsonObject order = com.google.gson.JsonParser.parseString("{\"addresses\":[{\"address\":\"Main st 1\",\"lat\":55.7558,"
                + "\"lon\":37.6173},{\"address\":\"River st 9\",\"lat\":55.7758,\"lon\":37.6573}],\"crew_group\":" + group + ",\"source_time_is_now\":true}").getAsJsonObject();
        long id = ApiClient.getInstance().createOrder(token, java.util.UUID.randomUUID().toString(), order).body()
                .getAsJsonObject("data").get("order_id").getAsLong();
        for (int i = 0; i < 6; i++) {
            ApiClient.getInstance().getOrderState(token, String.valueOf(id), false, null, false, false, false, false, null, "north-taxi");
        }
        return id;
    }

    /** Runs the main looper for about ms milliseconds while background calls finish. */
    public static void idle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 100) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        ShadowLooper.idleMainLooper();
    }

    /** The texts of the visible views under v, one per line. */
    public static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        StringBuilder b = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "\n" : "");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    /** Binds every row of a list the way it scrolls into view and gives their texts. */
    public static String rows(androidx.recyclerview.widget.RecyclerView rv) {
        return rows(rv, -1);
    }

    /** The same, clicking the row at position click (the way a tap on it does). */
    public static String rows(androidx.recyclerview.widget.RecyclerView rv, int click) {
        @SuppressWarnings("unchecked")
        androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder> ad = rv.getAdapter();
        StringBuilder b = new StringBuilder();
        for (int p = 0; ad != null && p < ad.getItemCount(); p++) {
            androidx.recyclerview.widget.RecyclerView.ViewHolder h = ad.createViewHolder(rv, ad.getItemViewType(p));
            ad.bindViewHolder(h, p);
            if (p == click) h.itemView.performClick();
            b.append(texts(h.itemView));
        }
        return b.toString();
    }
}
