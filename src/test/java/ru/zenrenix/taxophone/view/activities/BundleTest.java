package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.events.VirtualServiceManager;
import app.time.TimeManager;
import app.util.DateUtils2;
import app.wiring.ApiClient;
import auth.AuthManager;
import order.OrderManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CrewSlot;
import ru.zenrenix.taxophone.testing.TestApp;
import ru.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import stubs.server.StubServer;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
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
        TestApp.pinAddress(m);  // the pin's departure, where the bundle works
        Activity a = requestCrane(m);
        assertTrue(a instanceof NorneRexActivity);
        assertEquals(1, serverBundles().size());
        JsonObject sent = serverBundles().get(0).getAsJsonObject();
        assertEquals(2, sent.get("order_bundle_type_id").getAsInt());  // Crane
        assertEquals(240, sent.get("duration").getAsInt());  // its default duration, as the panel shows it
        statusShown(a, true);
        TestApp.apart(a, TestApp.find(a.getWindow().getDecorView(), a.getString(R.string.special_transport_work_status_assigned)), R.id.orders_title,
                R.id.orders_count);  // the bundle screen's parts inside the window, apart

        m.openOrders();  // the menu's current orders entry
        CurrentOrdersActivity list = (CurrentOrdersActivity) TestApp.next(m);
        TestApp.await(() -> list.getView().getCurrentBundles().size() == 1);
        assertTrue(TestApp.rows(list.findViewById(R.id.orders_recycler), -1).contains("Crane"));
        cancel(a);
    }

    /** With the company's default map setting (no map) the departure is picked from the main screen's address search (its departure field);
     *  the bundle requested through the same panels shows its status and both vehicles' crew pages; the orders list opens it; once its time is over the bundles history lists it. */
    @Test
    public void bundleRequestedWithoutMapThenInHistory() throws Exception {
        TestApp.signIn();
        StubServer.specialTransportGroup();
        MainActivity m = TestApp.launch(MainActivity.class);
        TestApp.layout(m);
        TestApp.await(() -> clientinfo.ClientInfoRepository.getInstance().getCurrentClient() != null);  // the main screen's client load
        m.findViewById(R.id.pre_screen_open_departure).performClick();  // the address search
        TestApp.idle(500);
        TestApp.tap(m, m.getString(R.string.departure_address_lable));  // its departure field
        TestApp.editText(m.getWindow().getDecorView()).setText("Bridge Road 7");
        TestApp.await(m, "Bridge Road, 7");
        TestApp.tap(m, "Bridge Road, 7");
        TestApp.idle(1000);
        assertEquals("Bridge Road, 7", OrderManager.getInstance().getFirstAddress().getTitle());
        Activity a = requestCrane(m);
        assertTrue(a instanceof NorneRexActivity);
        assertTrue(serverBundles().get(0).toString().contains("Bridge Road"));
        statusShown(a, false);

        m.openOrders();  // the menu's current orders entry
        CurrentOrdersActivity list = (CurrentOrdersActivity) TestApp.next(m);
        TestApp.await(() -> list.getView().getCurrentBundles().size() == 1);
        TestApp.rows(list.findViewById(R.id.orders_recycler), 0);
        statusShown(TestApp.next(list), false);

        StubServer.bundlesDone();  // its work time is over
        Activity history = TestApp.drawerEntry(m, R.id.nav_item_bundles_history);
        String shown = TestApp.await(history, "Crane");
        assertTrue(shown, shown.contains("Crane") && shown.contains("Bridge Road"));
    }

    /** The available transport, where the stand-in's check allows the manual choice: back returns to the request panel, and so does back on
     *  its work types; next goes on again. The first vehicle's time opens the set-time panel with its start and finish; a finish past the
     *  work hours gets the code's message and is not kept, a start within them is shown; set new time returns to the list with that time; the
     *  second vehicle's remove button drops it; create sends the first vehicle alone, at its chosen start. */
    @Test
    public void vehicleTimeSetAndBackInsideTheRequest() throws Exception {
        TestApp.signedIn();
        StubServer.specialTransportGroup();
        MainActivity m = TestApp.launch(MainActivity.class);
        TestApp.pinAddress(m);
        RecyclerView techs = availableTransport(m);
        View next = m.findViewById(R.id.footer_button);
        String request = m.getString(R.string.special_transport_request_title);
        m.onBackPressed();
        TestApp.await(m, request);
        TestApp.tap(m, "Crane");  // its work types
        TestApp.await(m, "Freight van");
        m.onBackPressed();
        assertTrue(TestApp.await(m, request).contains("Crane"));
        next.performClick();
        TestApp.await(() -> techs.getAdapter() != null && techs.getAdapter().getItemCount() == 2);

        CrewSlot first = OrderManager.getInstance().getBundleCheck().getGroups().get(0);
        TestApp.layout(m);
        TestApp.tap(techs, m.getString(R.string.sp_trans_time_group_start_time));  // the first row's time
        View panel = m.findViewById(R.id.main_view_container);
        TestApp.await(m, m.getString(R.string.special_transport_set_new_time_btn));  // its footer
        String shown = TestApp.texts(panel);
        assertTrue(shown, shown.startsWith("Special transport\n"));
        assertTrue(shown, shown.contains(inZone(first.startTime)) && shown.contains(inZone(first.finishTime)));
        Date start = OrderManager.getInstance().getOrderDraft().getScheduledDate();  // the work's start
        pick(m, R.string.sp_trans_time_group_finish_time, new Date(start.getTime() + 11 * 24 * 3600000L));  // past the work hours
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(TestApp.texts(dialog).contains(m.getString(R.string.sp_trans_incorrect_time_hint)));
        TestApp.tap(dialog, m.getString(R.string.sp_trans_incorrect_time_hint_btn_msg));
        assertEquals(shown, TestApp.texts(panel));  // not kept
        Date chosen = pick(m, R.string.sp_trans_time_group_start_time, new Date(start.getTime() + 3600000L));
        assertTrue(TestApp.texts(panel), TestApp.texts(panel).contains(inZone(chosen)));
        next.performClick();  // set new time: the list again, the first vehicle at that time
        TestApp.await(() -> techs.getAdapter() != null && techs.getAdapter().getItemCount() == 2
                && chosen.equals(OrderManager.getInstance().getBundleCheck().getGroups().get(0).startTime));

        TestApp.layout(m);
        View remove = techs.getChildAt(1).findViewById(R.id.remove_tech);
        assertTrue(remove.isShown() && remove.getGlobalVisibleRect(new Rect()));
        remove.performClick();  // the second vehicle dropped
        TestApp.await(() -> techs.getAdapter().getItemCount() == 1);
        next.performClick();  // create
        TestApp.next(m);
        JsonArray vehicles = serverBundles().get(0).getAsJsonObject().getAsJsonArray("vehicles");
        assertEquals(1, vehicles.size());
        assertEquals(first.crewInfo.getCrewId(), vehicles.get(0).getAsJsonObject().get("crew_id").getAsInt());
        assertEquals(chosen, new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
                .parse(vehicles.get(0).getAsJsonObject().get("start_time_iso8601").getAsString()));
    }

    /** The back key out of the available transport, then out of the request panel: the main screen; the special-transport entry opens the
     *  request again and the bundle is requested. */
    @Test
    public void requestedAgainAfterTheBackKey() throws Exception {  // named to run after the test without a map, as the restart test is
        TestApp.signedIn();
        StubServer.specialTransportGroup();
        MainActivity m = TestApp.launch(MainActivity.class);
        TestApp.pinAddress(m);
        availableTransport(m);
        m.onBackPressed();
        TestApp.await(m, m.getString(R.string.special_transport_request_title));
        m.onBackPressed();
        TestApp.idle(1000);
        String main = TestApp.await(m, "Economy");
        assertTrue(main, main.contains("Comfort"));  // the main screen's crew types
        assertTrue(requestCrane(m) instanceof NorneRexActivity);
        assertEquals(2, serverBundles().get(0).getAsJsonObject().get("order_bundle_type_id").getAsInt());  // Crane
    }

    /** The set-time panel's time as it shows it: in the draft's time zone. */
    private static String inZone(Date time) {
        return DateUtils2.formatDateTime(TimeManager.getInstance().calendarInZone(time, OrderManager.getInstance().getOrderDraft().getServiceClass()).getTime());
    }

    /** Taps the set-time panel's row with the label and picks the moment (to the minute; the pickers show the draft's time zone) in its date,
     *  then its time picker; gives the moment. */
    private static Date pick(MainActivity m, int label, Date at) throws Exception {
        TestApp.layout(m);
        TestApp.tap(m.findViewById(R.id.main_view_container), m.getString(label));
        TestApp.idle(300);
        Calendar c = TimeManager.getInstance().calendarInZone(at, OrderManager.getInstance().getOrderDraft().getServiceClass());  // as it shows times
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle(300);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle(300);
        return new Date(at.getTime() / 60000 * 60000);
    }

    /** The special-transport tab, next before a work type (its message), the request panel's work types (both rows on screen, the second chosen),
     *  next (the request), next (the available transport: two special-transport vehicles), create (the server's bundle holds those two);
     *  gives the screen the app opens. */
    private static Activity requestCrane(MainActivity m) throws Exception {
        RecyclerView techs = availableTransport(m);
        View next = m.findViewById(R.id.footer_button);
        String chosen = "";
        for (CrewSlot slot : OrderManager.getInstance().getBundleCheck().getGroups()) chosen += slot.crewInfo.getCrewId() + ",";
        next.performClick();
        Activity a = TestApp.next(m);
        String held = "";
        for (JsonElement v : serverBundles().get(0).getAsJsonObject().getAsJsonArray("vehicles")) held += v.getAsJsonObject().get("crew_id").getAsInt() + ",";
        assertEquals(chosen, held);  // the server's bundle holds those two
        return a;
    }

    /** From the special-transport tab to the available transport (the company's two special-transport vehicles); gives its list. */
    private static RecyclerView availableTransport(MainActivity m) throws Exception {
        View special = m.findViewById(R.id.crew_types_switch_spec);
        TestApp.await(special::isShown);
        special.performClick();
        TestApp.idle(500);
        View next = m.findViewById(R.id.footer_button);
        next.performClick();  // no work type yet: the code's message, the request stays
        assertEquals(m.getString(R.string.special_transport_request_type_not_selected), ShadowToast.getTextOfLatestToast());
        TestApp.idle(500);
        TestApp.tap(m, m.getString(R.string.special_transport_request_type_hint));
        RecyclerView types = m.findViewById(R.id.recycler);
        TestApp.await(() -> types.getAdapter() != null && types.getAdapter().getItemCount() == 2);
        TestApp.layout(m);
        assertEquals(2, types.getChildCount());  // both rows on screen
        assertEquals("Freight van\nCrane\n", TestApp.rows(types, 1));
        TestApp.idle(1000);
        next.performClick();  // back to the request, Crane chosen
        assertTrue(TestApp.await(m, "Crane").contains(m.getString(R.string.special_transport_request_title)));
        next.performClick();
        assertTrue(TestApp.await(m, m.getString(R.string.special_transport_create_order_header_title))
                .contains(m.getString(R.string.special_transport_create_order_header_title)));
        assertEquals(0, serverBundles().size());
        RecyclerView techs = m.findViewById(R.id.tech_list_recycler);  // the company's special-transport vehicles, two chosen
        TestApp.await(() -> techs.getAdapter() != null && techs.getAdapter().getItemCount() == 2);
        String rows = TestApp.rows(techs, -1);
        assertEquals(rows, 2, java.util.Collections.frequency(java.util.Arrays.asList(rows.split("\n")), "Special transport"));
        return techs;
    }

    private static void statusShown(Activity a, boolean map) throws Exception {
        String status = a.getString(R.string.special_transport_work_status_assigned);
        assertTrue(TestApp.await(a, status).contains(status));
        assertEquals(map, ((ViewGroup) a.findViewById(R.id.map_container)).getChildCount() > 0);
        // the bundle's two vehicles (the server's two crews), one crew page each
        assertEquals(2, serverBundles().get(0).getAsJsonObject().getAsJsonArray("vehicles").size());
        ViewPager pager = a.findViewById(R.id.pager);
        TestApp.await(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2);
        assertTrue(TestApp.await(a, "Kia Rio").contains("Ivan"));  // the first vehicle's crew on its page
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

    /** A bundle that the app never followed live, finished on the server (Freight van, Canal Street 12 to Harbour Lane 3, two vehicles; OSM map):
     *  the bundles history's row opens the bundle's detail with its vehicles' crew pages and its route on the map; back returns to the list. */
    @Test
    public void historyDetailOfAFinishedBundle() throws Exception {
        TestApp.signedIn();
        StubServer.specialTransportGroup();
        MainActivity m = TestApp.launch(MainActivity.class);
        JsonObject bundle = com.google.gson.JsonParser.parseString("{\"order_bundle_type_id\":1,\"comment\":\"\",\"addresses\":["
                + "{\"address\":\"Canal Street, 12\",\"lat\":59.9343,\"lon\":30.3351},{\"address\":\"Harbour Lane, 3\",\"lat\":59.92,\"lon\":30.37}]}").getAsJsonObject();
        String token = AuthManager.getInstance().getAccessToken(), company = VirtualServiceManager.getInstance().getSelectedServiceName();
        bundle.add("vehicles", ApiClient.getInstance().fetchOrder(token, company, bundle).body().getAsJsonObject("data").get("vehicles"));
        ApiClient.getInstance().createOrderBundle(token, java.util.UUID.randomUUID().toString(), bundle);
        StubServer.bundlesDone();
        Activity history = TestApp.drawerEntry(m, R.id.nav_item_bundles_history);
        String list = TestApp.await(history, "Canal Street, 12");
        assertTrue(list, list.contains("Freight van"));
        TestApp.layout(history);
        TestApp.rows(history.findViewById(R.id.bundles_history_list), 0);  // the row opens the detail
        TestApp.await(() -> history.findViewById(R.id.orders_pager) != null);
        ViewPager pager = history.findViewById(R.id.orders_pager);
        TestApp.await(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2);  // a crew page for each vehicle
        String crews = TestApp.await(history, "Kia Rio");
        assertTrue(crews, crews.contains("Ivan") && crews.contains("Hyundai Solaris") && crews.contains("Pavel"));  // each vehicle's crew on its page
        View osm = ((ViewGroup) history.findViewById(R.id.map_container)).getChildAt(0);
        TestApp.await(() -> {
            org.osmdroid.views.MapView map = org.robolectric.util.ReflectionHelpers.getField(osm, "mapView");
            for (org.osmdroid.views.overlay.Overlay o : map == null ? new java.util.ArrayList<org.osmdroid.views.overlay.Overlay>() : map.getOverlays()) {
                if (o instanceof org.osmdroid.views.overlay.Polyline && ((org.osmdroid.views.overlay.Polyline) o).getActualPoints().size() > 2) return true;
            }
            return false;
        });  // the route through the bundle's addresses
        history.onBackPressed();
        TestApp.await(() -> history.findViewById(R.id.bundles_history_list).isShown() && !pager.isShown());
        assertTrue(TestApp.texts(history.findViewById(R.id.bundles_history_list)).contains("Canal Street, 12"));
    }

    /** After a restart (the OSM map's company) the orders button's list shows the bundle's row, which opens its status screen; the call
     *  button there asks the server to connect the client with the selected vehicle's driver and shows the code's message. */
    @Test
    public void restartListsBundleAndCallsItsDriver() throws Exception {  // named to run after the test without a map
        TestApp.signedIn();
        StubServer.specialTransportGroup();
        MainActivity m = TestApp.launch(MainActivity.class);
        TestApp.pinAddress(m);
        requestCrane(m);
        TestApp.fresh();  // the app started again
        MainActivity again = TestApp.launch(MainActivity.class);
        TestApp.await(again, again.getString(R.string.orders_button_title));  // its orders button, once the bundle's orders load
        TestApp.tap(again, again.getString(R.string.orders_button_title));
        CurrentOrdersActivity list = (CurrentOrdersActivity) TestApp.next(again);
        TestApp.await(() -> list.getView().getCurrentBundles().size() == 1);
        assertTrue(TestApp.rows(list.findViewById(R.id.orders_recycler), 0).contains("Crane"));
        Activity a = TestApp.next(list);
        statusShown(a, true);
        TestApp.tap(a, a.getString(R.string.call_and_exit_dialog_call_btn));
        String sent = a.getString(R.string.select_crew_activity_call_request_send);
        assertTrue(TestApp.await(a, sent).contains(sent));
        assertEquals(1, StubServer.driverCalls(OrderManager.getInstance().getSelectedItem().getOrderId()));
    }
}
