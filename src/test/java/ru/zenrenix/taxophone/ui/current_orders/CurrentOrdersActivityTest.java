package ru.zenrenix.taxophone.ui.current_orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.google.gson.JsonParser;

import java.util.UUID;

import app.wiring.ApiClient;
import auth.AuthManager;

import orders.list.OrderListType;
import ru.zenrenix.taxophone.testing.TestApp;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import order.OrderManager;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CurrentOrdersActivityTest {
    @After
    public void stop() {
        StubServer.stop();
    }

    /** Two open orders from get_orders_state are listed; a tap on the second one follows it on the crew screen. */
    @Test
    @SuppressWarnings("unchecked")
    public void listsOrdersAndOpensTheTappedOne() throws Exception {
        TestApp.signIn();
        long first = TestApp.order();
        long second = TestApp.order();
        Intent start = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), CurrentOrdersActivity.class)
                .putExtra("display_type", OrderListType.ORDERS.ordinal());
        Activity a = Robolectric.buildActivity(CurrentOrdersActivity.class, start).setup().get();
        TestApp.idle(2000);
        RecyclerView list = a.findViewById(R.id.orders_recycler);
        assertEquals(2, list.getAdapter().getItemCount());
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(1));
        ((RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter()).bindViewHolder(row, 1);
        row.itemView.performClick();
        Activity next = TestApp.next(a);
        assertTrue(next instanceof SelectCrewActivity);
        assertTrue(TestApp.texts(row.itemView), TestApp.texts(row.itemView).contains(String.valueOf(OrderManager.getInstance().getCurrentOrderId())));
    }

    /** No map and no location fix, so no crews near; a client allowed special transport at a company without it: the main screen's orders
     * button opens the list with the live order, whose tap follows it on the crew screen. */
    @Test
    public void ordersButtonWithoutCrewsNearOpensTheLiveOrder() throws Exception {
        TestApp.signIn();
        long id = TestApp.order();
        MainActivity m = TestApp.launch(MainActivity.class);
        TestApp.await(() -> "1".equals(((android.widget.TextView) m.findViewById(R.id.orders_count)).getText().toString()));
        TestApp.tap(m, m.getString(R.string.orders_button_title));
        Activity list = TestApp.next(m);
        RecyclerView rows = list.findViewById(R.id.orders_recycler);
        TestApp.await(() -> TestApp.rows(rows, -1).contains(String.valueOf(id)));
        TestApp.rows(rows, 0);
        assertTrue(TestApp.await(TestApp.next(list), StubServer.orderState(id) + "\n").contains("in_queue\n"));
    }

    /** An order to River st 9 and one with only its pick-up: a row shown for the first and bound again to the second (as the list
     *  rebinds its rows on a poll or a scroll) shows no destination for the second. */
    @Test
    @SuppressWarnings("unchecked")
    public void reboundRowShowsNoOtherOrdersDestination() throws Exception {
        TestApp.signIn();
        TestApp.order();
        ApiClient.getInstance().createOrder(AuthManager.getInstance().getAccessToken(), UUID.randomUUID().toString(), JsonParser.parseString(
                "{\"addresses\":[{\"address\":\"Main st 1\",\"lat\":55.7558,\"lon\":37.6173}],\"crew_group\":1,\"source_time_is_now\":true}").getAsJsonObject());
        Intent start = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), CurrentOrdersActivity.class)
                .putExtra("display_type", OrderListType.ORDERS.ordinal());
        Activity a = Robolectric.buildActivity(CurrentOrdersActivity.class, start).setup().get();
        TestApp.idle(2000);
        RecyclerView list = a.findViewById(R.id.orders_recycler);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        assertEquals(2, adapter.getItemCount());
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(0));
        adapter.bindViewHolder(row, 0);
        int toRiver = TestApp.texts(row.itemView).contains("River st 9") ? 0 : 1;
        adapter.bindViewHolder(row, toRiver);
        assertTrue(TestApp.texts(row.itemView), TestApp.texts(row.itemView).contains("River st 9"));
        adapter.bindViewHolder(row, 1 - toRiver);
        assertFalse(TestApp.texts(row.itemView), TestApp.texts(row.itemView).contains("River st 9"));
    }
}
