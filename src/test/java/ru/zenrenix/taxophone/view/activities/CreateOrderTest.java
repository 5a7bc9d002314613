package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import app.address2.AddressBeforeCreating;
import app.crew.CrewManager;
import app.crew5.AssignedCrew;
import app.orders.OrderListManager;
import order.OrderManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.testing.TestApp;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CreateOrderTest {
    @After
    public void stop() {
        StubServer.stop();
    }

    /** The pin's street departure, a destination picked from the main screen's search, a crew type, Request: the crew screen lists that type's crews; it offers confirm. */
    @Test
    public void buildsAnOrderOnTheMainScreen() throws Exception {
        TestApp.signedIn();
        MainActivity m = TestApp.launch(MainActivity.class);
        TestApp.layout(m);
        TestApp.await(() -> OrderManager.getInstance().getFirstAddress() != null && OrderManager.getInstance().getFirstAddress().getTitle() != null);
        assertEquals("Canal Street, 2", OrderManager.getInstance().getFirstAddress().getTitle());

        View destination = m.findViewById(R.id.pre_screen_open_departure);
        assertTrue(destination.getGlobalVisibleRect(new Rect()));
        destination.performClick();
        TestApp.idle(500);
        TestApp.layout(m);
        editText(m.getWindow().getDecorView()).setText("Bridge Road 7");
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

        ShadowChoreographer.setPaused(true);
        View request = m.findViewById(R.id.footer_button);
        assertTrue(request.isEnabled() && request.getGlobalVisibleRect(new Rect()));
        request.performClick();
        Activity crewScreen = TestApp.next(m);
        assertTrue(crewScreen instanceof SelectCrewActivity);
        TestApp.await(() -> !OrderListManager.getInstance().getOrders().isEmpty());
        for (AssignedCrew crew : OrderListManager.getInstance().getOrders()) assertEquals(2, crew.getCrewGroupId());
        assertFalse(OrderManager.getInstance().hasActiveOrder());
        // The crew screen offers confirm for the new order.
        TestApp.layout(crewScreen);
        assertTrue(TestApp.find(crewScreen.getWindow().getDecorView(), "Create order btn text").isEnabled());
    }

    /** The shown text field under v. */
    static EditText editText(View v) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = editText(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }
}
