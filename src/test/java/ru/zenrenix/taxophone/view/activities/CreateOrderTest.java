package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import app.address2.AddressBeforeCreating;
import app.crew.CrewManager;
import app.crew5.AssignedCrew;
import app.order.payment.PaymentManager;
import app.orders.OrderListManager;
import order.OrderManager;
import orders.list.OrderListType;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.testing.TestApp;
import ru.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CreateOrderTest {
    @After
    public void stop() {
        StubServer.stop();
    }

    /** The order built on the main screen, cash chosen (a new client's account has no money): confirm creates it with both addresses and the chosen crew group; the crew screen follows it. */
    @Test
    public void buildsAnOrderOnTheMainScreen() throws Exception {
        Activity crewScreen = crewScreen(true);
        TestApp.find(crewScreen.getWindow().getDecorView(), "Create order btn text").performClick();
        TestApp.await(() -> OrderManager.getInstance().getCurrentOrder() != null);
        JsonObject order = TestApp.state(OrderManager.getInstance().getCurrentOrderId());
        assertEquals(2, order.get("crew_group").getAsInt());
        JsonArray addresses = order.getAsJsonArray("addresses");
        assertEquals(2, addresses.size());
        assertTrue(addresses.toString(), addresses.get(0).toString().contains("Canal Street") && addresses.get(1).toString().contains("Bridge Road"));
        // the crew screen stays and shows the order as the server moves it on
        TestApp.await(crewScreen, "moving_to_source_address");
        assertFalse(crewScreen.isFinishing());
    }

    /** The order made, the app left and started again from the launcher, its draft holding a pre-order update at the main screen's start:
     * the main screen's orders button counts it, also after two of its
     * 10 s polls, the order is still followed, the current orders list lists it and its crew screen follows it. */
    @Test
    public void madeOrderIsFollowedAfterRestart() throws Exception {
        Activity crewScreen = crewScreen(true);
        System.setProperty("stub.stepMillis", "600000");  // the order stays in_queue
        TestApp.find(crewScreen.getWindow().getDecorView(), "Create order btn text").performClick();
        TestApp.await(() -> OrderManager.getInstance().getCurrentOrder() != null);
        String queued = crewScreen.getString(R.string.order_in_queue_snackbar_msg);  // the queue's alert, as for any order
        assertTrue(TestApp.await(crewScreen, queued).contains(queued));
        long id = OrderManager.getInstance().getCurrentOrderId();
        TestApp.fresh();
        OrderManager.getInstance().getOrderDraft().setScheduledDate(new java.util.Date());  // as a change of the server's time zone sets it
        MainActivity m = TestApp.launch(MainActivity.class);
        TextView count = m.findViewById(R.id.orders_count);
        TestApp.await(() -> m.findViewById(R.id.orders_button).isShown() && "1".equals(count.getText().toString()));
        TestApp.idle(21000);  // the main screen polls twice
        assertEquals("1", count.getText().toString());
        assertEquals(id, OrderManager.getInstance().getCurrentOrderId());
        // the current orders list on its orders tab
        m.startActivity(new Intent(m, CurrentOrdersActivity.class).putExtra("display_type", OrderListType.ORDERS.ordinal()));
        Activity list = TestApp.next(m);
        RecyclerView rows = list.findViewById(R.id.orders_recycler);
        TestApp.await(() -> TestApp.rows(rows, -1).contains(String.valueOf(id)));
        TestApp.rows(rows, 0);  // its crew screen follows it
        assertTrue(TestApp.await(TestApp.next(list), "in_queue\n").contains("in_queue\n"));
    }

    /** A live order: the main screen's map shows the stand-in's cars near the pin, and a tap on one offers it; the orders button opens
     * the list with the order's row, whose tap follows it on the crew screen, and so does the crew screen's. */
    @Test
    public void mainScreenShowsCarsAndOrders() throws Exception {
        TestApp.signedIn();
        MainActivity m = TestApp.launch(MainActivity.class);
        long id = TestApp.order();
        TestApp.pinAddress(m);
        MapView map = FollowOrderMapTest.find(m.getWindow().getDecorView());
        Marker[] car = new Marker[1];
        BooleanSupplier shown = () -> (car[0] = map.getOverlays().stream().filter(o -> o instanceof Marker && ((Marker) o).getId() != null
                && ((Marker) o).getId().matches("[1-9]\\d*")).map(o -> (Marker) o).findFirst().orElse(null)) != null;
        TestApp.await(shown);
        map.getController().setZoom(11.0);  // zoomed out, as its user pinches, over the crews within the search radius
        TestApp.idle(1000);
        assertTrue(shown.getAsBoolean());
        Point at = map.getProjection().toPixels(car[0].getPosition(), null);
        assertTrue(at.toString(), new Rect(0, 0, map.getWidth(), map.getHeight()).contains(at.x, at.y));
        map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));  // where its user sees the cars
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at.x, at.y, 0));
        TestApp.await(() -> m.getSupportFragmentManager().findFragmentByTag("SELECT_CREW_DIALOG_TAG") != null);
        ((DialogFragment) m.getSupportFragmentManager().findFragmentByTag("SELECT_CREW_DIALOG_TAG")).dismiss();

        TextView count = m.findViewById(R.id.orders_count);
        TestApp.await(() -> "1".equals(count.getText().toString()));
        TestApp.tap(m, m.getString(R.string.orders_button_title));
        Activity list = TestApp.next(m);
        RecyclerView rows = list.findViewById(R.id.orders_recycler);
        TestApp.await(() -> TestApp.rows(rows, -1).contains(String.valueOf(id)));
        TestApp.rows(rows, 0);
        Activity crewScreen = TestApp.next(list);
        assertTrue(TestApp.await(crewScreen, "in_queue\n").contains("in_queue\n"));
        TestApp.tap(crewScreen, m.getString(R.string.orders_button_title));  // the crew screen's orders button opens the same list
        RecyclerView again = TestApp.next(crewScreen).findViewById(R.id.orders_recycler);
        TestApp.await(() -> TestApp.rows(again, -1).contains(String.valueOf(id)));
    }

    /** A live order's car is busy, and busy cars are not shown by default: the main screen's map, its crews polled anew where the pin
     * settles, shows the free cars near the pin and not that one. */
    @Test
    public void mainScreenLeavesOutBusyCars() throws Exception {
        TestApp.signedIn();
        MainActivity m = TestApp.launch(MainActivity.class);
        long id = TestApp.order();
        TestApp.stepOnEachPoll();
        TestApp.state(id);  // crew_assigned
        System.setProperty("stub.stepMillis", "600000");
        int busy = TestApp.state(id).getAsJsonObject("crew_info").get("crew_id").getAsInt();
        TestApp.pinAddress(m);
        TestApp.dragMap(m, 60);
        TestApp.await(() -> OrderListManager.getInstance().getSharedOrders().stream().anyMatch(c -> c.getCrewId() == busy && "busy".equals(c.getState())));
        TestApp.idle(1000);
        MapView map = FollowOrderMapTest.find(m.getWindow().getDecorView());
        List<String> cars = map.getOverlays().stream().filter(o -> o instanceof Marker && ((Marker) o).getId() != null
                && ((Marker) o).getId().matches("[1-9]\\d*")).map(o -> ((Marker) o).getId()).collect(java.util.stream.Collectors.toList());
        assertTrue(busy + " in " + cars, !cars.isEmpty() && !cars.contains(String.valueOf(busy)));
    }

    /** The same order left on the new client's default cashless account, which holds no money: the server refuses it and the crew screen says so. */
    @Test
    public void unfundedCashlessOrderIsRefused() throws Exception {
        Activity crewScreen = crewScreen(false);
        assertTrue(PaymentManager.getInstance().getPaymentOptions().isCashlessPayment());
        TestApp.find(crewScreen.getWindow().getDecorView(), "Create order btn text").performClick();
        TestApp.await(() -> ((FragmentActivity) crewScreen).getSupportFragmentManager().findFragmentByTag("INSUFFICIENT_FUNDS_DIALOG_TAG") != null);
        assertNull(OrderManager.getInstance().getCurrentOrder());
        assertFalse(crewScreen.isFinishing());
    }

    /** The pin's street departure, a destination picked from the main screen's search, a crew type, (cash chosen), Request: the crew screen lists that type's crews; it offers confirm. */
    private static Activity crewScreen(boolean cash) throws Exception {
        TestApp.signedIn();
        MainActivity m = TestApp.launch(MainActivity.class);
        assertEquals("Canal Street, 3", TestApp.pinAddress(m));  // under the pin at phone size
        String askArrival = m.getString(R.string.fragment_menu_select_addresses_estimating_cost_need_address)
                + m.getString(R.string.fragment_menu_select_addresses_estimating_cost_arrival);
        assertTrue("no destination yet: the arrival is asked for", TestApp.await(m, askArrival).contains(askArrival));

        View destination = m.findViewById(R.id.pre_screen_open_departure);
        assertTrue(destination.getGlobalVisibleRect(new Rect()));
        destination.performClick();
        TestApp.idle(500);
        TestApp.layout(m);
        TestApp.editText(m.getWindow().getDecorView()).setText("Bridge Road 7");
        TestApp.await(m, "Bridge Road, 7");
        TestApp.tap(m, "Bridge Road, 7");
        TestApp.idle(1000);
        List<AddressBeforeCreating> points = OrderManager.getInstance().getOrderDraft().getPoints();
        assertEquals(2, points.size());
        assertEquals("Bridge Road, 7", points.get(1).getTitle());

        TestApp.await(m, "Comfort");
        TestApp.tap(m, "Comfort");
        TestApp.idle(1000);
        assertEquals("Comfort", CrewManager.getInstance().getCurrentCrewType().getName());
        if (cash) {
            TestApp.payWith(m, m.getString(R.string.statistics_cash_text));
            assertFalse(PaymentManager.getInstance().getPaymentOptions().isCashlessPayment());
        }

        ShadowChoreographer.setPaused(true);
        View request = m.findViewById(R.id.footer_button);
        assertTrue(request.isEnabled() && request.getGlobalVisibleRect(new Rect()));
        if (!cash) {  // Next: the requirements step, whose footer requests
            request.performClick();
            TestApp.idle(1000);
        }
        request.performClick();
        Activity crewScreen = TestApp.next(m);
        assertTrue(crewScreen instanceof SelectCrewActivity);
        TestApp.await(() -> !OrderListManager.getInstance().getOrders().isEmpty());
        for (AssignedCrew crew : OrderListManager.getInstance().getOrders()) assertEquals(2, crew.getCrewGroupId());
        assertFalse(OrderManager.getInstance().hasActiveOrder());
        // The crew screen offers confirm for the new order.
        TestApp.layout(crewScreen);
        assertTrue(TestApp.find(crewScreen.getWindow().getDecorView(), "Create order btn text").isEnabled());
        return crewScreen;
    }
}
