package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import order.OrderManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.testing.TestApp;
import stubs.server.StubServer;

/** The main, crew, finish and bundle screens at phone size (OSM map, real state): their key parts are shown inside the window, apart. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")  // the window TestApp.layout lays screens out in (1080x1920)
public class ScreensTest {
    @After
    public void stop() {
        StubServer.stop();
        OrderManager.getInstance().setDraft(null);  // a new process has no draft
    }

    /** The main screen with a live order (pin label, orders count, bonus, payment type, Request), its crew screen, then a finished order's finish screen. */
    @Test
    public void mainCrewAndFinishScreens() throws Exception {
        TestApp.signedIn();
        MainActivity m = TestApp.launch(MainActivity.class);
        long id = TestApp.order();
        TestApp.layout(m);
        TestApp.await(() -> OrderManager.getInstance().getFirstAddress() != null && m.findViewById(R.id.orders_button).isShown());
        apart(m, R.id.pre_screen_position_pin_address_sup_title, R.id.orders_title, R.id.orders_count, R.id.bonuses_title, R.id.payment_type,
                R.id.footer_button);

        Activity crew = TestApp.crewScreen(id);
        TestApp.await(crew, "in_queue\n");
        apart(crew, R.id.orders_count, R.id.order_status_view, R.id.order_cancel_button, R.id.order_chat_button, R.id.universal_action_button);

        long done = TestApp.finishedOrder(1);
        OrderManager.getInstance().observeOrders().blockingFirst();
        OrderManager.getInstance().setCurrentOrderId(done);
        Activity a = Robolectric.buildActivity(FinishOrderActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FinishOrderActivity.class).putExtra("readyToProcessState", false)).setup().get();
        TestApp.await(a, a.getString(R.string.finish_order_rating_comment));
        apart(a, R.id.finish_order_rating, R.id.finish_order_rating_comment, R.id.finish_order_comment_and_button);
    }

    /** A bundle requested through the main screen's special-transport panels: its status screen on the map shows the status and the orders count. */
    @Test
    public void bundleScreen() throws Exception {
        TestApp.signedIn();
        StubServer.specialTransportGroup();
        MainActivity m = TestApp.launch(MainActivity.class);
        TestApp.layout(m);
        TestApp.await(() -> OrderManager.getInstance().getFirstAddress() != null);
        View special = m.findViewById(R.id.crew_types_switch_spec);
        TestApp.await(special::isShown);
        special.performClick();
        TestApp.idle(500);
        TestApp.tap(m, m.getString(R.string.special_transport_request_type_hint));
        androidx.recyclerview.widget.RecyclerView types = m.findViewById(R.id.recycler);
        TestApp.await(() -> types.getAdapter() != null && types.getAdapter().getItemCount() == 2);
        TestApp.rows(types, 1);
        TestApp.idle(1000);
        for (String step : new String[] {m.getString(R.string.special_transport_request_title), m.getString(R.string.special_transport_create_order_header_title)}) {
            m.findViewById(R.id.footer_button).performClick();
            TestApp.await(m, step);
            TestApp.idle(1000);
        }
        m.findViewById(R.id.footer_button).performClick();
        Activity a = TestApp.next(m);
        TestApp.await(a, a.getString(R.string.special_transport_work_status_assigned));
        apart(a, TestApp.find(a.getWindow().getDecorView(), a.getString(R.string.special_transport_work_status_assigned)), R.id.orders_title, R.id.orders_count);
    }

    /** Each view is shown with a part inside the window and overlaps none of the others. */
    private static void apart(Activity a, Object... parts) throws Exception {
        TestApp.layout(a);
        Rect[] r = new Rect[parts.length];
        for (int i = 0; i < parts.length; i++) {
            View v = parts[i] instanceof View ? (View) parts[i] : a.findViewById((Integer) parts[i]);
            r[i] = new Rect();
            String name = parts[i] instanceof View ? String.valueOf(parts[i]) : a.getResources().getResourceEntryName((Integer) parts[i]);
            assertTrue(name + " not shown inside the window", v.isShown() && v.getGlobalVisibleRect(r[i]));
            for (int j = 0; j < i; j++) assertFalse(name + " " + r[i] + " overlaps part " + j + " " + r[j], Rect.intersects(r[i], r[j]));
        }
    }
}
