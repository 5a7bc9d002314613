package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.address2.AddressBeforeCreating;
import app.events.VirtualServiceManager;
import app.wiring.ApiClient;
import auth.AuthManager;
import app.order3.OrderDraft;
import order.OrderManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.testing.TestApp;
import ru.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")  // the window TestApp.layout lays screens out in (1080x1920)
public class BundleTest {
    @After
    public void stop() {
        StubServer.stop();
        OrderManager.getInstance().setDraft(null);  // a new process has no draft
    }

    /** On the main screen (OSM map) the special-transport tab opens the request panel; its work types list both, the second is chosen; next shows the
     *  available transport, create sends the bundle and its status screen opens on the map; the orders list shows it; the cancel tap asks, then removes it. */
    @Test
    public void bundleRequestedOnTheMainScreenAndCancelled() throws Exception {
        TestApp.signedIn();
        StubServer.specialTransportGroup();
        MainActivity m = TestApp.launch(MainActivity.class);
        TestApp.layout(m);
        TestApp.await(() -> OrderManager.getInstance().getFirstAddress() != null);  // the pin's departure, where the bundle works
        View special = m.findViewById(R.id.crew_types_switch_spec);
        TestApp.await(special::isShown);
        special.performClick();
        TestApp.idle(500);
        TestApp.tap(m, m.getString(R.string.special_transport_request_type_hint));
        RecyclerView types = m.findViewById(R.id.recycler);
        TestApp.await(() -> types.getAdapter() != null && types.getAdapter().getItemCount() == 2);
        assertEquals("Freight van\nCrane\n", TestApp.rows(types, 1));
        TestApp.idle(1000);
        View next = m.findViewById(R.id.footer_button);
        next.performClick();  // back to the request, Crane chosen
        assertTrue(TestApp.await(m, "Crane").contains(m.getString(R.string.special_transport_request_title)));
        next.performClick();
        TestApp.await(m, m.getString(R.string.special_transport_create_order_header_title));
        assertEquals(0, serverBundles().size());
        next.performClick();
        Activity a = TestApp.next(m);
        assertTrue(a instanceof NorneRexActivity);
        assertEquals(1, serverBundles().size());
        JsonObject sent = serverBundles().get(0).getAsJsonObject();
        assertEquals(2, sent.get("order_bundle_type_id").getAsInt());  // Crane
        assertEquals(240, sent.get("duration").getAsInt());  // its default duration, as the panel shows it
        statusShown(a, true);

        m.openOrders();  // the menu's current orders entry
        CurrentOrdersActivity list = (CurrentOrdersActivity) TestApp.next(m);
        TestApp.await(() -> list.getView().getCurrentBundles().size() == 1);
        assertTrue(TestApp.rows(list.findViewById(R.id.orders_recycler), -1).contains("Crane"));
        cancel(a);
    }

    /** With the company's default map setting (no map) a requested bundle opens from the orders list on its status screen; once its time is over the bundles history lists it. */
    @Test
    public void bundleShownWithoutMapThenInHistory() throws Exception {
        TestApp.signIn();
        MainActivity m = TestApp.launch(MainActivity.class);
        TestApp.await(() -> clientinfo.ClientInfoRepository.getInstance().getCurrentClient() != null);  // the main screen's client load
        request();
        OrderManager.getInstance().loadOrderItems().blockingGet();  // the main screen's bundle load
        m.openOrders();  // the menu's current orders entry
        CurrentOrdersActivity list = (CurrentOrdersActivity) TestApp.next(m);
        TestApp.await(() -> list.getView().getCurrentBundles().size() == 1);
        TestApp.rows(list.findViewById(R.id.orders_recycler), 0);
        Activity a = TestApp.next(list);
        assertTrue(a instanceof NorneRexActivity);
        statusShown(a, false);

        StubServer.bundlesDone();  // its work time is over
        Activity history = TestApp.drawerEntry(m, R.id.nav_item_bundles_history);
        String shown = TestApp.await(history, "Crane");
        assertTrue(shown, shown.contains("Crane") && shown.contains("Main st, 1"));
    }

    private static void statusShown(Activity a, boolean map) throws Exception {
        String status = a.getString(R.string.special_transport_work_status_assigned);
        assertTrue(TestApp.await(a, status).contains(status));
        assertEquals(map, ((ViewGroup) a.findViewById(R.id.map_container)).getChildCount() > 0);
    }

    private static void cancel(Activity a) throws Exception {
        View cancel = TestApp.find(a.getWindow().getDecorView(), a.getString(R.string.special_transport_cancel_bundle));
        assertTrue(cancel.getGlobalVisibleRect(new Rect()));
        TestApp.tap(a, a.getString(R.string.special_transport_cancel_bundle));
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(TestApp.texts(dialog).contains(a.getString(R.string.special_transport_close_unable_to_cancel_bundle_warning_msg)));
        assertEquals(1, serverBundles().size());
        TestApp.tap(dialog, a.getString(R.string.app_yes));
        TestApp.await(a::isFinishing);
        assertEquals(0, serverBundles().size());
        assertEquals(MainActivity.class.getName(), Shadows.shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    private static JsonArray serverBundles() {
        return ApiClient.getInstance().fetchOrderBundles(AuthManager.getInstance().getAccessToken(),
                VirtualServiceManager.getInstance().getSelectedServiceName()).body().getAsJsonObject("data").getAsJsonArray("order_bundles");
    }

    /** A bundle of the second work type, as the request panel sends it: route, time, the server's check, create. */
    private static void request() throws Exception {
        OrderManager m = OrderManager.getInstance();
        m.setService(m.loadServices().blockingGet().get(1));
        OrderDraft draft = m.getOrderDraft();
        AddressBeforeCreating from = new AddressBeforeCreating("Main st 1");
        from.setLatitude(55.7558);
        from.setLongitude(37.6173);
        draft.setPoints(new ArrayList<>(Collections.singletonList(from)));
        draft.setScheduledDate(new Date(System.currentTimeMillis() + 3600000L));
        draft.setOrderUuid(UUID.randomUUID());
        m.loadOrderDraft().blockingGet();
        m.createOrder().blockingGet();
    }
}
