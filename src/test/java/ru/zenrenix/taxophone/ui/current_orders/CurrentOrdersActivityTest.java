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
}
