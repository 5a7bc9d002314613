package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.NumberPicker;

import androidx.recyclerview.widget.RecyclerView;

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;

import order.OrderManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderRemoteApi;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.testing.TestApp;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OrderOptionsTest {
    @After
    public void stop() {
        StubServer.customize("north-taxi", "auction_crew_group", null);  // company options outlive a test
        StubServer.customize("north-taxi", "partner_crew_group", null);
        StubServer.stop();
    }

    /** Two requirements, a comment and another person's phone set on the main screen (the footer cost follows the requirements), cash chosen
     * (a new client's account holds no money), Request and the crew screen's confirm: the server's order carries them. */
    @Test
    public void setsOrderOptionsOnTheMainScreen() throws Exception {
        MainActivity m = mainScreen();
        View footer = m.findViewById(R.id.footer_button);

        openRequirements(m);
        TestApp.await(() -> TestApp.texts(footer).matches("(?s).*\\d.*"));
        String cost = TestApp.texts(footer);
        RecyclerView list = shownList(m.findViewById(R.id.main_view_container));
        assertTrue(TestApp.rows(list, 0).contains("Child seat"));
        TestApp.idle(500);
        TestApp.rows(list, 1);
        TestApp.idle(500);
        TestApp.await(() -> !TestApp.texts(footer).equals(cost));
        assertNotEquals(cost, TestApp.texts(footer));

        TestApp.tap(m, "Finish order comment hint");
        TestApp.idle(500);
        EditText comment = TestApp.editText(m.findViewById(R.id.main_view_container));
        comment.setText("Gate 3");
        comment.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestApp.idle(500);

        openRequirements(m);
        TestApp.tap(m, "Menu select other phone desc");
        TestApp.idle(500);
        EditText phone = m.findViewById(R.id.main_view_container).findViewById(R.id.other_number);
        phone.setText("+7 (900) 765-43-21");
        phone.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestApp.idle(500);

        TestApp.payWith(m, m.getString(R.string.statistics_cash_text));
        ordered(m);
        JsonObject order = TestApp.state(OrderManager.getInstance().getCurrentOrderId());
        assertEquals("Gate 3", order.get("comment").getAsString());
        assertEquals("79007654321", order.get("phone_to_dial").getAsString().replaceAll("\\D", ""));
        assertEquals("[Child seat, Pet in the car]", picked(order.getAsJsonArray("attribute_values")));
    }

    /** The requirements step's pre-order tab: its switch and its time picker make the order a pre-order at the picked time (create_order sends it
     * as source_time, source_time_is_now false): Request (the service's time zone confirmed) opens the crew screen, which offers no crews for a
     * pre-order and creates it at once; the server's order is a pre-order at the picked time. */
    @Test
    public void setsAPreOrderTime() throws Exception {
        MainActivity m = mainScreen();
        openRequirements(m);
        ((TabLayout) m.findViewById(R.id.requirements_tabs)).getTabAt(1).select();
        TestApp.idle(500);
        TestApp.layout(m);
        m.findViewById(R.id.main_view_container).findViewById(R.id.requirements_switch).performClick();
        TestApp.idle(1000);
        // its picker's hour wheel turned on by one (the wheel keeps the time within the allowed days)
        SingleDateAndTimePicker picker = m.findViewById(R.id.main_view_container).findViewById(R.id.requirements_datetime);
        NumberPicker hours = (NumberPicker) ((ViewGroup) ((ViewGroup) picker).getChildAt(1)).getChildAt(1);
        int hour = hours.getValue();
        hours.setValue(hour + 1);
        Shadows.shadowOf(hours).getOnValueChangeListener().onValueChange(hours, hour, hours.getValue());
        TestApp.idle(500);

        assertFalse(OrderManager.getInstance().getOrderDraft().isNowOrder());
        SimpleDateFormat minutes = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
        assertEquals(minutes.format(picker.getDate()), minutes.format(OrderManager.getInstance().getOrderDraft().getScheduledDate()));

        TestApp.payWith(m, m.getString(R.string.statistics_cash_text));
        ShadowChoreographer.setPaused(true);
        m.findViewById(R.id.footer_button).performClick();
        // the draft's time zone (the service's) is not the phone's: the time shown in it is confirmed
        TestApp.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().getWindow().getDecorView().getHeight() > 0);  // its window drawn (frames run as the clock moves)
        TestApp.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), m.getString(R.string.app_yes));
        TestApp.next(m);  // a pre-order offers no crews: the crew screen searches at once
        TestApp.await(() -> OrderManager.getInstance().getCurrentOrder() != null);
        JsonObject order = TestApp.state(OrderManager.getInstance().getCurrentOrderId());
        assertEquals(minutes.format(picker.getDate()), order.get("source_time").getAsString().substring(0, 12));
        assertTrue(order.get("is_prior").getAsBoolean());
    }

    /** On the main screen: an entrance and its comment in the entrance step (the departure marker's selection, its entrance area), a phone
     * picked from the contacts in the requirements tab, a stop added in the address editor, the code WELCOME typed in the payment tab's code
     * step, then cash; each step confirmed by its footer;
     * Request and the crew screen's confirm: the server's order carries them all. */
    @Test
    public void setsEntranceContactStopAndCode() throws Exception {
        MainActivity m = mainScreen();
        double departure = OrderManager.getInstance().getFirstAddress().getLatitude();
        tapMarker(m, "-100", true);  // the departure's address selection: its entrance area, once the map has settled
        TestApp.idle(3000);
        typeEntrance(m);
        confirmStep(m);

        Shadows.shadowOf(m.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        ShadowContentResolver.registerProviderInternal("com.android.contacts", new Contacts());
        openRequirements(m);
        TestApp.tap(m, "Menu select other phone desc");
        TestApp.idle(500);
        TestApp.layout(m);
        m.findViewById(R.id.main_view_container).findViewById(R.id.choose_contacts_phone).performClick();
        Intent pick = Shadows.shadowOf(m).getNextStartedActivity();
        Shadows.shadowOf(m).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/1")));
        EditText phone = m.findViewById(R.id.main_view_container).findViewById(R.id.other_number);
        TestApp.idle(1000);
        TestApp.await(() -> phone.getText().toString().replaceAll("\\D", "").equals("79117654321"));
        phone.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestApp.idle(500);

        m.onBackPressed();
        TestApp.idle(1000);
        openAddressEditor(m);
        m.findViewById(R.id.addresses_add_icon).performClick();
        TestApp.idle(500);
        TestApp.editText(m.findViewById(R.id.arrival_address_container)).setText("Harbour Lane 4");
        TestApp.await(m, "Harbour Lane, 4");
        TestApp.tap(m, "Harbour Lane, 4");
        TestApp.idle(1000);

        TestApp.payWith(m, m.getString(R.string.link_to_payment_option_promo_title));
        TestApp.await(() -> m.findViewById(R.id.main_view_container).findViewById(R.id.referral_edit).isEnabled());
        ((EditText) m.findViewById(R.id.main_view_container).findViewById(R.id.referral_edit)).setText("WELCOME");
        confirmStep(m);  // at once, while the field's own check still waits
        TestApp.payWith(m, m.getString(R.string.statistics_cash_text));  // the payment tab's first tap after the code step

        JsonObject sent = ReflectionHelpers.getField(ordered(m), "request");
        JsonArray addresses = sent.getAsJsonArray("addresses");
        assertEquals(3, addresses.size());
        assertTrue(addresses.get(0).toString(), addresses.get(0).getAsJsonObject().get("address").getAsString().matches(".*2.*Blue door.*"));
        assertEquals(departure, addresses.get(0).getAsJsonObject().get("lat").getAsDouble(), 1e-6);
        assertEquals("79117654321", sent.get("phone_to_dial").getAsString().replaceAll("\\D", ""));
        assertEquals("WELCOME", sent.get("promo_code").getAsString());
    }

    /** The departure marker's address selection: its destination row opens the address editor, whose add-stop button (inside the window)
     * adds a stop picked from the search; the server's order has three addresses. */
    @Test
    public void destinationRowOpensTheEditorForAStop() throws Exception {
        MainActivity m = mainScreen();
        openAddressEditor(m);
        m.findViewById(R.id.addresses_add_icon).performClick();
        TestApp.idle(500);
        TestApp.editText(m.findViewById(R.id.arrival_address_container)).setText("Harbour Lane 4");
        TestApp.await(m, "Harbour Lane, 4");
        TestApp.tap(m, "Harbour Lane, 4");
        TestApp.idle(1000);
        TestApp.payWith(m, m.getString(R.string.statistics_cash_text));
        JsonArray addresses = ((JsonObject) ReflectionHelpers.getField(ordered(m), "request")).getAsJsonArray("addresses");
        assertEquals(addresses.toString(), 3, addresses.size());
    }

    /** Given 150 bonuses: cash, the bonus step, 60 typed and its footer; the order confirmed on the crew screen asks the server to use 60 bonuses. */
    @Test
    public void paysPartWithBonuses() throws Exception {
        TestApp.signedIn();
        StubServer.customizeClient(TestApp.PHONE, "bonus_balance", 150);
        MainActivity m = TestApp.launch(MainActivity.class);
        TestApp.destination(m);
        TestApp.payWith(m, m.getString(R.string.statistics_cash_text));
        TestApp.tap(m, m.getString(R.string.select_payment_options_bonus));
        TestApp.idle(500);
        EditText amount = m.findViewById(R.id.main_view_container).findViewById(R.id.menu_bonus_amount);
        amount.setText("60");
        confirmStep(m);
        JsonObject paid = ReflectionHelpers.getField(ordered(m), "payment");
        assertTrue(paid.toString(), paid.get("client_use_bonus").getAsBoolean());
        assertEquals(60, paid.get("bonus_sum").getAsDouble(), 0.001);
    }

    /** The address selection's entrance area (shown inside the window) tapped; "2" and "Blue door" typed in the entrance step: its comment. */
    private static EditText typeEntrance(MainActivity m) throws Exception {
        View area = m.findViewById(R.id.main_view_container).findViewById(R.id.entrance_clickable_area);
        TestApp.apart(m, area);
        area.performClick();
        TestApp.idle(500);
        TestApp.layout(m);
        ViewGroup entrance = (ViewGroup) ((ViewGroup) m.findViewById(R.id.main_view_container)).getChildAt(0);
        TestApp.editText(entrance.getChildAt(0)).setText("2");
        EditText comment = TestApp.editText(entrance.getChildAt(1));
        comment.setText("Blue door");
        return comment;
    }

    /** The footer of the open step (its label the done button's) confirms the step: no crew screen opens. */
    private static void confirmStep(MainActivity m) throws Exception {
        TestApp.idle(500);
        TestApp.layout(m);
        View footer = m.findViewById(R.id.footer_button);
        assertTrue(TestApp.texts(footer), TestApp.texts(footer).contains(m.getString(R.string.fragment_referral_code_checked_button)));
        TestApp.tap(footer, m.getString(R.string.fragment_referral_code_checked_button));
        TestApp.idle(1000);
        assertEquals("the step's footer asked for crews", null, Shadows.shadowOf(m).peekNextStartedActivity());
    }

    /** Request, then the crew screen's confirm: the server's order. */
    private static Object ordered(MainActivity m) throws Exception {
        ShadowChoreographer.setPaused(true);
        m.findViewById(R.id.footer_button).performClick();
        Activity crewScreen = TestApp.next(m);
        TestApp.await(() -> TestApp.find(crewScreen.getWindow().getDecorView(), "Create order btn text") != null);
        TestApp.find(crewScreen.getWindow().getDecorView(), "Create order btn text").performClick();
        TestApp.await(() -> OrderManager.getInstance().getCurrentOrder() != null);
        Map<Long, Object> orders = ReflectionHelpers.getStaticField(Class.forName("stubs.server.OrderApi"), "orders");
        return orders.get(OrderManager.getInstance().getCurrentOrderId());
    }

    /** The contacts app's row picked: a phone and its name. */
    public static class Contacts extends android.content.ContentProvider {
        @Override
        public android.database.Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            android.database.MatrixCursor c = new android.database.MatrixCursor(columns);
            c.addRow(new Object[] {"+7 911 765-43-21", "Boris Friend"});
            return c;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The arrival marker tapped on the map: the arrival's address selection shows the destination, and keeps it once the map has
     * settled; the map dragged by hand then picks the arrival anew, and the panel shows the order's new destination. */
    @Test
    public void arrivalMarkerSelectsTheArrivalOnTheMap() throws Exception {
        MainActivity m = mainScreen();
        String before = OrderManager.getInstance().getDestination().getTitle();
        tapMarker(m, "-101", true);
        TestApp.idle(4000);
        View panel = m.findViewById(R.id.main_view_container);
        assertEquals(before, OrderManager.getInstance().getDestination().getTitle());
        assertTrue(TestApp.texts(panel), TestApp.texts(panel).contains(before));
        TestApp.dragMap(m, 300);
        TestApp.await(() -> !before.equals(OrderManager.getInstance().getDestination().getTitle()));
        TestApp.layout(m);
        TestApp.await(() -> TestApp.texts(panel).contains(OrderManager.getInstance().getDestination().getTitle()));
    }

    /** With a destination picked, the map shows the departure and arrival markers; the departure's tapped opens its address selection,
     * which keeps the departure once the map has settled; the map dragged picks the departure anew; after the back key both markers are
     * drawn inside the map part again, and the server's order starts there. */
    @Test
    public void departureMarkerSelectsTheDepartureOnTheMap() throws Exception {
        MainActivity m = mainScreen();
        String before = OrderManager.getInstance().getFirstAddress().getTitle();
        tapMarker(m, "-101", false);
        tapMarker(m, "-100", true);
        TestApp.idle(4000);
        assertEquals(before, OrderManager.getInstance().getFirstAddress().getTitle());
        assertTrue(TestApp.texts(m.findViewById(R.id.main_view_container)).contains(before));
        TestApp.dragMap(m, 300);
        TestApp.await(() -> !before.equals(OrderManager.getInstance().getFirstAddress().getTitle()));
        double departure = OrderManager.getInstance().getFirstAddress().getLatitude();
        m.onBackPressed();
        TestApp.idle(3000);
        tapMarker(m, "-100", false);  // both markers drawn again, the route framed
        tapMarker(m, "-101", false);
        TestApp.payWith(m, m.getString(R.string.statistics_cash_text));
        JsonArray addresses = ((JsonObject) ReflectionHelpers.getField(ordered(m), "request")).getAsJsonArray("addresses");
        assertEquals(departure, addresses.get(0).getAsJsonObject().get("lat").getAsDouble(), 1e-6);
    }

    /** The arrival marker's selection left by the back key, the map not moved: the main step frames the route again (both markers inside
     * the map part, above the menu) and a pan of the map by hand changes no address. */
    @Test
    public void backFromAMarkerWithoutADragLeavesTheMainStep() throws Exception {
        MainActivity m = mainScreen();
        String departure = OrderManager.getInstance().getFirstAddress().getTitle();
        String destination = OrderManager.getInstance().getDestination().getTitle();
        tapMarker(m, "-101", true);
        TestApp.idle(3000);
        m.onBackPressed();
        TestApp.idle(3000);
        tapMarker(m, "-100", false);
        tapMarker(m, "-101", false);
        TestApp.dragMap(m, 300);
        TestApp.dragMap(m, 300);
        TestApp.idle(3000);
        assertEquals(departure, OrderManager.getInstance().getFirstAddress().getTitle());
        assertEquals(destination, OrderManager.getInstance().getDestination().getTitle());
    }

    /** Harbour Lane 3 (off the departure's part of the map) and Economy picked; the departure marker's entrance area, "2" and "Blue door"
     * typed, its footer; cash and Request at once, the crew screen's confirm: the server's departure is the one shown, with the entrance. */
    @Test
    public void entranceRequestedAtOnceReachesTheServer() throws Exception {
        TestApp.signedIn();
        MainActivity m = TestApp.launch(MainActivity.class);
        TestApp.destination(m, "Harbour Lane 3", "Harbour Lane, 3", "Economy");
        tapMarker(m, "-100", true);
        TestApp.idle(3000);
        typeEntrance(m);
        confirmStep(m);
        double departure = OrderManager.getInstance().getFirstAddress().getLatitude();
        TestApp.payWith(m, m.getString(R.string.statistics_cash_text));
        JsonArray addresses = ((JsonObject) ReflectionHelpers.getField(ordered(m), "request")).getAsJsonArray("addresses");
        JsonObject first = addresses.get(0).getAsJsonObject();
        assertTrue(first.toString(), first.get("address").getAsString().matches(".*2.*Blue door.*"));
        assertEquals(departure, first.get("lat").getAsDouble(), 1e-9);
        assertTrue(addresses.toString(), addresses.get(1).getAsJsonObject().get("address").getAsString().matches("Harbour Lane.*3"));
    }

    /** Before a destination: the where-to panel's Open map (inside the window) opens the map's arrival selection; the map dragged picks the
     * destination, the departure's entrance area opens the entrance step; "2" and "Blue door" and the map's destination reach the server. */
    @Test
    public void openMapPicksTheDestinationAndTheEntrance() throws Exception {
        TestApp.signedIn();
        MainActivity m = TestApp.launch(MainActivity.class);
        TestApp.pinAddress(m);
        m.findViewById(R.id.pre_screen_open_departure).performClick();
        TestApp.idle(500);
        TestApp.apart(m, R.id.open_map_button_container);
        m.findViewById(R.id.open_map_button_container).performClick();
        TestApp.idle(1000);
        TestApp.dragMap(m, 300);
        TestApp.await(() -> OrderManager.getInstance().getDestination() != null);
        double destination = OrderManager.getInstance().getDestination().getLatitude();
        typeEntrance(m).onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestApp.idle(1000);
        TestApp.payWith(m, m.getString(R.string.statistics_cash_text));
        JsonArray addresses = ((JsonObject) ReflectionHelpers.getField(ordered(m), "request")).getAsJsonArray("addresses");
        assertTrue(addresses.toString(), addresses.get(0).getAsJsonObject().get("address").getAsString().matches(".*2.*Blue door.*"));
        assertEquals(destination, addresses.get(1).getAsJsonObject().get("lat").getAsDouble(), 1e-6);
    }

    /** Comfort takes auction orders up to 150 (company options): Request with its cost out of that range offers the own price on the main
     * screen; the price typed there and confirmed, Request and the crew screen's confirm create an auction order at that price. */
    @Test
    public void ownPriceOutOfTheCostRangeGoesToTheOrder() throws Exception {
        TestApp.signedIn();
        StubServer.customize("north-taxi", "auction_crew_group", 2);
        StubServer.customize("north-taxi", "auction_max_cost", 150);
        MainActivity m = TestApp.launch(MainActivity.class);
        TestApp.destination(m);
        TestApp.payWith(m, m.getString(R.string.statistics_cash_text));
        View footer = m.findViewById(R.id.footer_button);
        footer.performClick();
        TestApp.idle(1500);
        TestApp.layout(m);
        EditText price = m.findViewById(R.id.main_view_container).findViewById(R.id.request_view_amnt);
        price.setText("150");
        footer.performClick();
        TestApp.idle(1000);
        ordered(m);
        TestApp.stepOnEachPoll();
        JsonObject order = TestApp.state(OrderManager.getInstance().getCurrentOrderId());
        assertTrue(order.get("is_auction").getAsBoolean());
        assertEquals(150.0, order.getAsJsonArray("auction_drivers").get(0).getAsJsonObject().get("driver_cost").getAsDouble(), 0.001);
    }

    /** Main screen m's map shows its marker id (-100 the departure's, -101 the arrival's) inside the window, above the menu; tap: a finger
     * put down there and lifted. */
    private static void tapMarker(MainActivity m, String id, boolean tap) throws Exception {
        TestApp.idle(1000);
        TestApp.layout(m);
        org.osmdroid.views.MapView map = ReflectionHelpers.getField(ReflectionHelpers.getField(m, "mapView"), "mapView");
        map.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1080, 1920, android.graphics.Bitmap.Config.ARGB_8888)));
        android.graphics.Point p = null;
        for (Object o : map.getOverlays()) {
            if (o instanceof org.osmdroid.views.overlay.Marker && id.equals(((org.osmdroid.views.overlay.Marker) o).getId())) {
                p = map.getProjection().toPixels(((org.osmdroid.views.overlay.Marker) o).getPosition(), null);
            }
        }
        int[] menu = new int[2];
        m.findViewById(R.id.main_view_container).getLocationOnScreen(menu);
        assertTrue(id + " at " + p + ", the menu from " + menu[1], p != null && p.x > 0 && p.x < 1080 && p.y > 0 && p.y < menu[1]);
        if (!tap) return;
        View layer = m.findViewById(R.id.main_activity_map_touchable_layer);
        long t = android.os.SystemClock.uptimeMillis();
        layer.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        layer.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, p.x, p.y, 0));
        TestApp.idle(1000);
        TestApp.layout(m);
    }

    /** The main screen with a destination picked from its search and Comfort chosen. */
    private static MainActivity mainScreen() throws Exception {
        TestApp.signedIn();
        MainActivity m = TestApp.launch(MainActivity.class);
        TestApp.destination(m);
        return m;
    }

    private static void openRequirements(MainActivity m) throws Exception {
        TestApp.openTab(m, R.id.requirements_tab_view);
        TestApp.layout(m);
    }

    /** The back key to the main step, the destination marker's selection, its row: the address editor, where a stop is added. */
    private static void openAddressEditor(MainActivity m) throws Exception {
        tapMarker(m, "-100", true);
        TestApp.tap(m.findViewById(R.id.arrival_address_views), OrderManager.getInstance().getDestination().getTitle());
        TestApp.idle(500);
        TestApp.apart(m, R.id.addresses_add_icon);
    }

    /** The names of the requirements the server's attribute values turn on. */
    private static String picked(JsonArray values) {
        List<String> on = new ArrayList<>();
        for (Requirement r : OrderRemoteApi.getRequirementsForCrew()) {
            for (JsonElement v : values) {
                JsonObject o = v.getAsJsonObject();
                if (o.get("id").getAsLong() == r.getRequirementId() && o.has("bool_value") && o.get("bool_value").getAsBoolean()) on.add(r.getName());
            }
        }
        return on.toString();
    }

    private static RecyclerView shownList(View v) {
        if (v instanceof RecyclerView) return (RecyclerView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            RecyclerView r = shownList(((ViewGroup) v).getChildAt(i));
            if (r != null) return r;
        }
        return null;
    }
}
