package ru.zenrenix.taxophone.ui.current_orders;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.address2.AddressBeforeCreating;
import app.crew.CrewManager;
import app.order3.OrderDraft;
import app.wiring.ApiClient;
import auth.AuthManager;
import order.OrderManager;
import orders.list.OrderListType;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.testing.TestApp;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class OrderCountsTest {
    @After
    public void stop() {
        StubServer.stop();
    }

    /** Two orders and two special-transport bundles: the tabs count 2 and 2 once the lists load, and the orders count follows a cancelled order. */
    @Test
    public void tabCountsFollowTheLists() throws Exception {
        TestApp.signIn();
        StubServer.specialTransportGroup();  // a company with bundles: a special-transport crew group
        CrewManager.getInstance().loadCrews().blockingGet();  // as the main screen loads them
        long first = TestApp.order();
        TestApp.order();
        OrderManager m = OrderManager.getInstance();
        for (int i = 0; i < 2; i++) {  // a bundle as the bundle screens create it: type, route and time, the server's check, create
            m.setService(m.loadServices().blockingGet().get(0));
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
        m.loadOrderItems().blockingGet();  // the main screen's bundle load, which opens the list on the bundles tab

        Intent start = new Intent(RuntimeEnvironment.getApplication(), CurrentOrdersActivity.class)
                .putExtra("display_type", OrderListType.BUNDLES.ordinal());
        CurrentOrdersActivity a = Robolectric.buildActivity(CurrentOrdersActivity.class, start).setup().get();
        List<View> tabs = a.getView().getAllTabs();
        assertEquals(2, tabs.size());
        TestApp.await(() -> a.getView().getCurrentBundles().size() == 2);
        assertEquals("2", counter(tabs.get(0)));

        ((View) tabs.get(1).getParent()).performClick();  // a tap on the orders tab
        TestApp.await(() -> "2".equals(counter(tabs.get(1))));
        assertEquals("2", counter(tabs.get(0)));

        JsonObject cancel = new JsonObject();
        cancel.addProperty("order_id", first);
        assertEquals(0, ApiClient.getInstance().cancelOrder(AuthManager.getInstance().getAccessToken(), cancel).body().get("code").getAsInt());
        TestApp.idleUntil(25000, () -> "1".equals(counter(tabs.get(1))));  // the list's next poll (every 10 s)
        assertEquals("1", counter(tabs.get(1)));
        assertEquals(1, a.getView().getCurrentOrders().size());
    }

    private static String counter(View tab) {
        return ((TextView) tab.findViewById(R.id.order_counter)).getText().toString();
    }
}
