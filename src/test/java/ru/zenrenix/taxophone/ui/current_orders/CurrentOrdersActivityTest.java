package ru.zenrenix.taxophone.ui.current_orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
}
