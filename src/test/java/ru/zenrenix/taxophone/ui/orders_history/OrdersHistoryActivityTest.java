/*
 * Covers the history screen started on its own, without the main screen. After signing in,
 * creating one finished order and loading crews, the list must hold that one order. Tapping it
 * must show "№ " plus its id as the top-bar subtitle. The delete entry of the detail menu must
 * then remove the order from both the server's history and the list.
 */
package ru.zenrenix.taxophone.ui.orders_history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import app.events.VirtualServiceManager;
import app.wiring.ApiClient;
import auth.AuthManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import ru.zenrenix.taxophone.testing.TestApp;
import ru.zenrenix.taxophone.R;

@RunWith(RobolectricTestRunner.class)
public class OrdersHistoryActivityTest {
    /** A finished ride is listed, opens in detail, and "delete" in its menu removes it on the server. */
    @Test
    public void listsOpensAndDeletes() throws Exception {
        TestApp.signIn();
        long id = TestApp.finishedOrder(1);
        app.crew.CrewManager.getInstance().loadCrews().blockingGet();  // the crew groups, as the main screen loads them
        // setup() takes the activity to its resumed state before the idle gives the list time to
        // load.
        FragmentActivity a = Robolectric.buildActivity(OrdersHistoryActivity.class).setup().get();
        TestApp.idle(2000);
        RecyclerView list = a.findViewById(R.id.orders_recycler_view);
        assertEquals(1, list.getAdapter().getItemCount());
        TestApp.rows(list, 0);
        TestApp.idle(2000);
        assertEquals("№ " + id, ((TextView) a.findViewById(R.id.top_bar_subtitle_text_view)).getText().toString());
        a.findViewById(R.id.order_history_detail_buttons_detail_view).performClick();
        TestApp.idle(500);
        Dialog menu = null;
        // Keeps the dialog of the last DialogFragment listed; with none, menu stays null and the
        // click throws.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) if (f instanceof DialogFragment) menu = ((DialogFragment) f).getDialog();
        menu.findViewById(R.id.order_history_delete_order).performClick();
        TestApp.idle(2000);
        // Reads the history straight from the server with the same token and selected service; its
        // JSON text must no longer hold this order's "order_id" pair.
        String left = ApiClient.getInstance().getOrdersHistory(AuthManager.getInstance().getAccessToken(), true,
                VirtualServiceManager.getInstance().getSelectedServiceName(), 50).body().toString();
        assertTrue(left, !left.contains("\"order_id\":" + id));
        // The list view found before the detail opened must now be empty as well.
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
