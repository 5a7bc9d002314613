package ru.zenrenix.taxophone.testing;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import app.cache.AddressCache;
import app.events.VirtualServiceManager;
import app.order.repository.CompanyInfo;
import app.wiring.ApiClient;
import auth.AuthManager;
import city.City;
import clientinfo.ClientInfoRepository;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import stubs.server.StubServer;

/**
 * The tests' one helper: the stand-in server, an app as a new process has it, a company and a signed-in
 * client stored through the app's own managers, the launcher, and waiting on and reading the screens.
 */
public final class TestApp {
    public static final String PHONE = "79001234567";
    public static final String NAME = "Ann";
    public static final String EMAIL = "ann@example.org";

    private TestApp() {
    }

    /** Starts the stand-in server with a clean state (waiting while another test JVM holds its port). */
    public static void start() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        for (int i = 0; ; i++) {
            try {
                StubServer.start();
                break;
            } catch (java.net.BindException e) {
                if (i > 400) throw e;
                Thread.sleep(1000);
            }
        }
        StubServer.reset();
    }

    /** Statics outlive Robolectric's per-test application; a new process has none of them, and the old one's screens end. */
    public static void fresh() {
        endScreens();
        for (Class<?> c : new Class<?>[] {VirtualServiceManager.class, ClientInfoRepository.class, AddressCache.class,
                CompanyInfo.class, app.session.SessionManager.class, app.history.HistoryRepository.class,
                app.data.DatabaseHolder.class, data.cache.VtmGroupCache.class, order.OrderManager.class, map.MapServiceHelper.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        ReflectionHelpers.setStaticField(prefs.PrefsStore.class, "prefs", null);
        group.models.SelectionCache cache = ReflectionHelpers.getStaticField(group.GroupPrefs.class, "selectionCache");
        cache.setCity(null);
        cache.setProgramKey(null);
        AuthManager.getInstance().resetInstance();
    }

    /** A started server and the first company of the second city chosen, its addresses and settings loaded; signed out. */
    public static void company() throws Exception {
        start();
        fresh();
        VirtualServiceManager services = VirtualServiceManager.getInstance();
        services.reloadServices(true).blockingAwait();
        City city = services.getCities(true).get(1);
        services.setCurrentCity(city);
        services.selectServiceRemote(services.getAvailableCompanies(city).get(0));
        AddressCache.getInstance().loadData().blockingAwait();
        CompanyInfo.getInstance().loadOrderAsync(CompanyInfo.getInstance().getCurrentOrderKey()).blockingGet();
    }

    /** company(), then the privacy policy accepted and the client signed in by SMS code, its info loaded. */
    public static void signIn() throws Exception {
        company();
        AuthManager auth = AuthManager.getInstance();
        auth.storeVersion();
        String typed = "+7 (900) 123-45-67";  // PHONE as the sign-in screen's mask gives it, and the account keeps it
        auth.register(typed, null, NAME, EMAIL, true).blockingGet();
        auth.signIn(typed, StubServer.lastSmsCode(PHONE), NAME, null, true).blockingGet();
        ClientInfoRepository.getInstance().loadClientInfos().blockingGet();
    }

    /** signIn() with the company's OSM map on, then a new process's statics, for screens started through launch(). */
    public static void signedIn() throws Exception {
        signIn();
        String company = VirtualServiceManager.getInstance().getSelectedServiceName();
        StubServer.customize(company, "map_type", 3);
        StubServer.customize(company, "geocoding_source", 2);  // the taxi server's own address search
        fresh();
        // a Wi-Fi connection, as a phone reports it (Robolectric's default has no type name)
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        for (android.net.NetworkInfo n : cm.getAllNetworkInfo()) {
            ReflectionHelpers.setField(n, "mTypeName", n.getType() == android.net.ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }
    }

    /** The screens started through these steps; they end with their process (idleUntilExit()). */
    private static final java.util.List<org.robolectric.android.controller.ActivityController<?>> STARTED = new java.util.ArrayList<>();

    private static <T extends Activity> T started(org.robolectric.android.controller.ActivityController<T> c) {
        STARTED.add(c);
        return c.setup().get();
    }

    /** Starts the launcher, then the screen it opens, as the app starts. */
    public static <T extends Activity> T launch(Class<T> expected) throws Exception {
        Activity a = bounded(() -> started(Robolectric.buildActivity(InitialActivity.class)));
        Intent[] next = new Intent[1];
        idleUntil(15000, () -> (next[0] = Shadows.shadowOf(a).getNextStartedActivity()) != null);
        if (next[0] == null || !expected.getName().equals(next[0].getComponent().getClassName())) {
            throw new AssertionError("launcher opened " + next[0]);
        }
        return bounded(() -> started(Robolectric.buildActivity(expected, next[0])));
    }

    /** Opens the side menu of screen m (its company logo) and its entry navId; gives the screen the entry opens. */
    public static Activity drawerEntry(Activity m, int navId) throws Exception {
        m.findViewById(ru.zenrenix.taxophone.R.id.taxi_company_logo_clickable).performClick();
        idle(500);
        m.findViewById(navId).performClick();
        return next(m);
    }

    /** Waits (at most ~15 s) for the next activity a starts and builds it from its intent. */
    public static Activity next(Activity a) throws Exception {
        Intent[] next = new Intent[1];
        idleUntil(15000, () -> (next[0] = Shadows.shadowOf(a).getNextStartedActivity()) != null);
        if (next[0] == null) throw new AssertionError("no activity started");
        for (org.robolectric.android.controller.ActivityController<?> below : STARTED) {
            if (below.get() == a) below.pause();  // the screen below pauses as another opens over it (its polls and geocoding stop)
        }
        Class<? extends Activity> c = Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class);
        return bounded(() -> started(Robolectric.buildActivity(c, next[0])));
    }

    /** The app's orders loaded and the crew screen opened for order id, as the order list does. */
    public static Activity crewScreen(long id) throws Exception {
        order.OrderManager.getInstance().observeOrders().blockingFirst();
        order.OrderManager.getInstance().setCurrentOrderId(id);
        Activity a = bounded(() -> started(Robolectric.buildActivity(ru.zenrenix.taxophone.view.activities.SelectCrewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ru.zenrenix.taxophone.view.activities.SelectCrewActivity.class))));
        layout(a);
        return a;
    }

    /** The states a crew screen shows as the stand-in moves an order from the search to the trip. */
    public static final java.util.List<String> STATES = java.util.Arrays.asList("in_queue", "crew_assigned", "moving_to_source_address",
            "crew_at_place", "client_inside");

    /** Moves order id on the server one state at a time (on the app's own next poll), waiting for the crew screen a to show each; gives its last texts. */
    public static String follow(Activity a, long id) throws Exception {
        return follow(a, id, state -> { });
    }

    /** A check made once the crew screen shows a state. */
    public interface Check {
        void at(String state) throws Exception;
    }

    /** The same, making check at each state after in_queue once it is shown. */
    public static String follow(Activity a, long id, Check check) throws Exception {
        String texts = await(a, "in_queue\n");
        if (!texts.contains("in_queue\n")) throw new AssertionError("in_queue not shown: " + texts);
        for (String state : STATES.subList(1, STATES.size())) {
            String before = StubServer.orderState(id);
            System.setProperty("stub.stepMillis", "3000");  // one step, not one for each of the app's back-to-back polls
            idleUntil(15000, () -> !before.equals(StubServer.orderState(id)));
            System.setProperty("stub.stepMillis", "600000");
            if (!state.equals(StubServer.orderState(id))) throw new AssertionError("the server did not move to " + state);
            texts = await(a, state + "\n");
            if (!texts.contains(state + "\n")) throw new AssertionError(state + " not shown: " + texts);
            check.at(state);
        }
        return texts;
    }

    /** An order across town as the order screen sends it, polled by the stand-in one state a step; gives its id. */
    public static long order() {
        return order(1);
    }

    /** The same in crew group (car class) group. Frames run only as the test's clock moves (the search pulse never ends). */
    public static long order(int group) {
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        System.setProperty("stub.stepMillis", "600000");
        JsonObject body = JsonParser.parseString("{\"addresses\":[{\"address\":\"Main st 1\",\"lat\":55.7558,\"lon\":37.6173},"
                + "{\"address\":\"River st 9\",\"lat\":55.7758,\"lon\":37.6573}],\"crew_group\":" + group
                + ",\"source_time_is_now\":true}").getAsJsonObject();
        return ApiClient.getInstance().createOrder(AuthManager.getInstance().getAccessToken(), java.util.UUID.randomUUID().toString(), body)
                .body().getAsJsonObject("data").get("order_id").getAsLong();
    }

    /** An order polled by the stand-in to its end; gives its id. */
    public static long finishedOrder(int group) {
        long id = order(group);
        stepOnEachPoll();
        for (int i = 0; i < 6; i++) state(id);
        return id;
    }

    /** Lets the stand-in move orders on by one state at each poll from now on. */
    public static void stepOnEachPoll() {
        System.setProperty("stub.stepMillis", "0");
    }

    /** The server's view of the order (a poll, as the app makes it). */
    public static JsonObject state(long id) {
        return ApiClient.getInstance().getOrderState(AuthManager.getInstance().getAccessToken(), String.valueOf(id), false, null,
                false, false, false, false, null, VirtualServiceManager.getInstance().getSelectedServiceName()).body().getAsJsonObject("data");
    }

    /** Runs the main looper for about ms milliseconds while background calls finish. */
    public static void idle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 100) {
            idleMain(100);
            Thread.sleep(100);
        }
        idleMain(0);
    }

    /** The longest a looper step may run: Robolectric's idle goes on while tasks are due, forever if one reposts itself at once. */
    private static final long LOOPER_LIMIT_S = 60;
    private static final java.util.concurrent.ScheduledExecutorService WATCHDOG = java.util.concurrent.Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "TestApp looper watchdog");
        t.setDaemon(true);
        return t;
    });

    /** Runs the main looper's tasks due within ms of its clock (those due now for 0), at most LOOPER_LIMIT_S. */
    private static void idleMain(long ms) {
        bounded(() -> {
            if (ms > 0) ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS); else ShadowLooper.idleMainLooper();
            return null;
        });
    }

    /** Runs a step that idles the main looper; when it still runs after LOOPER_LIMIT_S, a task put first on the looper fails it. */
    private static <T> T bounded(Supplier<T> step) {
        AtomicBoolean running = new AtomicBoolean(true);
        android.os.Handler main = new android.os.Handler(android.os.Looper.getMainLooper());
        Runnable stop = () -> {
            if (running.get()) throw new AssertionError("the main looper still had tasks due after " + LOOPER_LIMIT_S + " s");
        };
        java.util.concurrent.ScheduledFuture<?> watch = WATCHDOG.schedule(() -> main.postAtFrontOfQueue(stop), LOOPER_LIMIT_S, TimeUnit.SECONDS);
        try {
            return step.get();
        } finally {
            running.set(false);
            watch.cancel(false);
            main.removeCallbacks(stop);
        }
    }

    /** Runs the main looper until cond holds (background Rx work lands there), at most ~5 s. */
    public static void idleUntil(BooleanSupplier cond) throws Exception {
        idleUntil(5000, cond);
    }

    /** The same, at most ~ms. */
    public static void idleUntil(long ms, BooleanSupplier cond) throws Exception {
        for (long t = 0; t < ms && !cond.getAsBoolean(); t += 100) {
            idleMain(100);
            Thread.sleep(100);
        }
        idleMain(0);
    }

    /** Runs the looper until cond holds, at most ~15 s, or fails. */
    public static void await(BooleanSupplier cond) throws Exception {
        idleUntil(15000, cond);
        if (!cond.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** Runs the looper until the screen shows the text (at most ~20 s); gives the screen's texts. */
    public static String await(Activity a, String text) throws Exception {
        String[] shown = {""};
        idleUntil(20000, () -> (shown[0] = texts(a.getWindow().getDecorView())).contains(text));
        return shown[0];
    }

    /** Lays the window out at phone size, so lists bind their rows. */
    public static void layout(Activity a) {
        layout(a.getWindow().getDecorView());
    }

    static void layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /** Each view is shown with a part inside the window (once the screen settles, at most ~5 s) and overlaps none of the others. */
    public static void apart(Activity a, Object... parts) throws Exception {
        layout(a);
        android.graphics.Rect[] r = new android.graphics.Rect[parts.length];
        for (int i = 0; i < parts.length; i++) {
            Object part = parts[i];
            r[i] = new android.graphics.Rect();
            String name = part instanceof View ? String.valueOf(part) : a.getResources().getResourceEntryName((Integer) part);
            android.graphics.Rect shown = r[i];
            BooleanSupplier inWindow = () -> {  // found anew each time: a screen may put new views in an old one's place as it settles
                View v = part instanceof View ? (View) part : a.findViewById((Integer) part);
                return v != null && v.isShown() && v.getGlobalVisibleRect(shown);
            };
            idleUntil(5000, () -> { layout(a); return inWindow.getAsBoolean(); });  // the screen's parts settle in
            org.junit.Assert.assertTrue(name + " not shown inside the window", inWindow.getAsBoolean());
            for (int j = 0; j < i; j++) org.junit.Assert.assertFalse(name + " " + r[i] + " overlaps part " + j + " " + r[j], android.graphics.Rect.intersects(r[i], r[j]));
        }
    }

    /** The texts of the visible views under v, one per line. */
    public static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        StringBuilder b = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "\n" : "");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    /** The first visible TextView under root whose text contains s, or null; a window is laid out at phone size first. */
    public static TextView find(View root, String s) {
        if (!(root.getParent() instanceof View)) layout(root);
        return findText(root, s);
    }

    private static TextView findText(View root, String s) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(s)) return (TextView) root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            TextView t = findText(((ViewGroup) root).getChildAt(i), s);
            if (t != null) return t;
        }
        return null;
    }

    /** The first visible EditText under v, or null. */
    public static android.widget.EditText editText(View v) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof android.widget.EditText) return (android.widget.EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            android.widget.EditText e = editText(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    /** On main screen m, once its departure is found: the destination Bridge Road 7 picked from its search, then the crew type Comfort. */
    public static void destination(Activity m) throws Exception {
        destination(m, "Bridge Road 7", "Bridge Road, 7", "Comfort");
    }

    /** As destination(m), with the address typed, its suggestion as shown, and the crew type picked. */
    public static void destination(Activity m, String typed, String shown, String crewType) throws Exception {
        pinAddress(m);
        m.findViewById(ru.zenrenix.taxophone.R.id.pre_screen_open_departure).performClick();
        idle(500);
        layout(m);
        editText(m.getWindow().getDecorView()).setText(typed);
        await(m, shown);
        tap(m, shown);
        idle(1000);
        await(m, crewType);
        tap(m, crewType);
        idle(1000);
        layout(m);
    }

    /** Lays main screen m out and gives the address its map's pin has geocoded for the departure (at most ~20 s). The map's first move can
     * come before its geocoding subscription, made on the io scheduler, is in place; a user who sees no address under the pin then moves the
     * map a little. */
    public static String pinAddress(Activity m) throws Exception {
        layout(m);
        BooleanSupplier geocoded = () -> order.OrderManager.getInstance().getFirstAddress() != null && order.OrderManager.getInstance().getFirstAddress().getTitle() != null;
        idleUntil(geocoded);
        if (!geocoded.getAsBoolean()) {
            nudgeMap(m);
        }
        await(geocoded);
        return order.OrderManager.getInstance().getFirstAddress().getTitle();
    }

    /** Moves main screen m's map a pixel as the app's own camera moves do (no touch); its first move can come before the map's geocoding subscription. */
    public static void nudgeMap(Activity m) {
        layout(m);
        map(m.getWindow().getDecorView()).scrollBy(0, 1);
    }

    /** Drags main screen m's map by hand: a finger down on its touch layer, moved dy pixels up in steps, lifted. */
    public static void dragMap(Activity m, int dy) throws Exception {
        layout(m);
        View layer = m.findViewById(ru.zenrenix.taxophone.R.id.main_activity_map_touchable_layer);
        long t = android.os.SystemClock.uptimeMillis();
        layer.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 540, 900, 0));
        for (int i = 1; i <= 10; i++) {
            idleMain(16);
            layer.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 16, android.view.MotionEvent.ACTION_MOVE, 540, 900 - i * dy / 10, 0));
        }
        layer.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 176, android.view.MotionEvent.ACTION_UP, 540, 900 - dy, 0));
        idleMain(0);
    }

    private static View map(View v) {
        if (v instanceof org.osmdroid.views.MapView) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = map(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Opens main screen m's payment step through the full mode's tab bar (see openTab) and picks the row showing text. */
    public static void payWith(Activity m, String text) throws Exception {
        openTab(m, ru.zenrenix.taxophone.R.id.payment_type_tab_view);
        await(m, text);
        tap(m, text);
        idle(500);
    }

    /** Taps the tab (R.id.requirements_tab_view, payment_type_tab_view or pre_order_time_tab_view) of main screen m's full-mode tab bar; when
     * the bar is not shown, the footer's Next first opens the order's next step (the requirements step), which shows it. */
    public static void openTab(Activity m, int tab) throws Exception {
        layout(m);
        View t = m.findViewById(tab);
        if (t == null || !t.isShown()) {
            tap(m.findViewById(ru.zenrenix.taxophone.R.id.footer_button));
            idle(1000);
        }
        tap(m.findViewById(tab));
        idle(500);
    }

    /** Taps view v once the screen shows it inside the window (at most ~3 s of the looper's time). */
    public static void tap(View v) throws Exception {
        org.junit.Assert.assertNotNull("no view to tap", v);
        BooleanSupplier inWindow = () -> v.isShown() && v.getGlobalVisibleRect(new android.graphics.Rect());
        idleUntil(3000, () -> { layout(v.getRootView()); return inWindow.getAsBoolean(); });
        org.junit.Assert.assertTrue(v + " not shown inside the window", inWindow.getAsBoolean());
        v.performClick();
        idleMain(0);
    }

    /** Taps the row showing text s: the nearest view with a click listener from its text up (or a row's tap layer). */
    public static void tap(Activity a, String s) {
        tap(a.getWindow().getDecorView(), s);
    }

    public static void tap(View root, String s) {
        View v = find(root, s);
        if (v == null) throw new AssertionError("no '" + s + "' shown");
        // scrolled into view as its user does, once the screen settles (a view just shown awaits its layout's frame, a panel its animation)
        for (int i = 0; i < 30 && !v.getGlobalVisibleRect(new android.graphics.Rect()); i++) {
            v.requestRectangleOnScreen(new android.graphics.Rect(0, 0, v.getWidth(), v.getHeight()), true);
            idleMain(i == 0 ? 0 : 100);
        }
        if (!v.getGlobalVisibleRect(new android.graphics.Rect())) throw new AssertionError("'" + s + "' lies outside the window");
        for (View t = v; !v.hasOnClickListeners(); t = (View) t.getParent()) {
            v = t;
            for (int i = 0; t instanceof ViewGroup && !v.hasOnClickListeners() && i < ((ViewGroup) t).getChildCount(); i++) {
                v = ((ViewGroup) t).getChildAt(i);
            }
        }
        v.performClick();
        idleMain(0);
    }

    /** Binds every row of a list the way it scrolls into view and gives their texts; clicks the row at position click. */
    public static String rows(RecyclerView rv, int click) {
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<RecyclerView.ViewHolder> ad = rv.getAdapter();
        StringBuilder b = new StringBuilder();
        for (int p = 0; ad != null && p < ad.getItemCount(); p++) {
            RecyclerView.ViewHolder h = ad.createViewHolder(rv, ad.getItemViewType(p));
            ad.bindViewHolder(h, p);
            if (p == click) h.itemView.performClick();
            b.append(texts(h.itemView));
        }
        return b.toString();
    }

    /** The status of the last Runtime.exit the app asked for (its restart), or null; see blockExit. */
    public static volatile Integer exitStatus;

    /** Turns the app's process exit (its restart) into an exception, so the test JVM lives on. */
    @SuppressWarnings("removal")
    public static void blockExit() {
        exitStatus = null;
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission p) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus = status;
                throw new SecurityException("exit " + status);
            }
        });
    }

    /** Ends the screens that finished, as the system does (an exit they ask for is blocked, see blockExit). */
    public static void endFinished() {
        for (java.util.Iterator<org.robolectric.android.controller.ActivityController<?>> i = STARTED.iterator(); i.hasNext(); ) {
            org.robolectric.android.controller.ActivityController<?> c = i.next();
            if (!c.get().isFinishing()) continue;
            i.remove();
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException e) {
                if (exitStatus == null) throw e;
            }
        }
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
        endScreens();
    }

    /** Ends the started screens with their process (an earlier test's too: their polls would go on into this test's managers). */
    private static void endScreens() {
        for (org.robolectric.android.controller.ActivityController<?> c : STARTED) {
            // a window (the screen's or its dialog's) that awaited its layout when an earlier test ended holds a sync barrier of the looper
            // Robolectric has since reset: its removal would throw on it, in onDestroy before the screen's polls end
            for (Object root : (java.util.List<?>) ReflectionHelpers.getField(ReflectionHelpers.getField(c.get().getWindowManager(), "mGlobal"), "mRoots")) {
                try {
                    ReflectionHelpers.callInstanceMethod(root, "unscheduleTraversals");
                } catch (IllegalStateException e) {
                    // that barrier went with the earlier looper
                }
            }
            try {
                if (c.get().getApplication() != RuntimeEnvironment.getApplication() && c.get() instanceof ru.zenrenix.taxophone.view.activities.base.ConnectivityActivity) {
                    ReflectionHelpers.setField(c.get(), "connectivityReceiver", null);  // an earlier test's screen: its receiver went with its application
                }
                c.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already finished
            }
        }
        STARTED.clear();
    }

    /** Drags the panel of crew screen a open by hand: from its bottom part up to the window's top. */
    public static void openPanel(Activity a) {
        View panel = a.findViewById(ru.zenrenix.taxophone.R.id.draggable_container);
        long t = android.os.SystemClock.uptimeMillis();
        int[] at = new int[2];
        a.findViewById(ru.zenrenix.taxophone.R.id.select_crew_activity_bottom_container).getLocationOnScreen(at);
        int y = at[1] + 150;
        panel.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 540, y, 0));
        for (int i = 1; i <= 10; i++) {
            panel.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 10, android.view.MotionEvent.ACTION_MOVE, 540, y - i * (y - 50) / 10, 0));
            layout(a);  // the panel follows the finger frame by frame
        }
        panel.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 150, android.view.MotionEvent.ACTION_UP, 540, 50, 0));
    }

    /** Screen a, opened for its result by screen below, left by back: its result reaches below, which comes to the front again. */
    public static void back(Activity a, Activity below) throws Exception {
        Shadows.shadowOf(a).setCallingActivity(below.getComponentName());
        a.onBackPressed();
        Shadows.shadowOf(below).receiveResult(a.getIntent(), Shadows.shadowOf(a).getResultCode(), Shadows.shadowOf(a).getResultIntent());
        for (org.robolectric.android.controller.ActivityController<?> c : STARTED) {
            if (c.get() == below) c.resume();
        }
        idle(500);
    }
}
