/*
 * Checks, on an xxhdpi 360 by 640 dp screen, that the history shows billed sums. Two finished
 * orders of classes 1 and 3 must have different whole-rouble sums, both must appear in the list
 * rows, and the dearer ride's detail statistics must show its sum. The detail menu's fiscal option
 * must then start an ACTION_VIEW intent for the receipt path ending in that order's id. sum()
 * reads each sum from TestApp.state, the order as the server bills it.
 */
package ru.zenrenix.taxophone.ui.orders_history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.testing.TestApp;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class HistorySumsTest {
    @After
    public void stop() {
        StubServer.stop();
    }

    /** Two finished rides of different classes, with no followed order: the history lists both sums, the detail its ride's, and its menu opens the paid ride's receipt. */
    @Test
    public void historyShowsSums() throws Exception {
        TestApp.signedIn();
        MainActivity m = TestApp.launch(MainActivity.class);
        long cheap = TestApp.finishedOrder(1);
        long dear = TestApp.finishedOrder(3);
        String cheapSum = sum(cheap), dearSum = sum(dear);
        // Different sums are required first, else tapping dearSum below could open the cheaper
        // ride.
        assertTrue(cheapSum + " " + dearSum, !cheapSum.equals(dearSum));
        TestApp.idle(1500);
        TestApp.layout(m);
        Activity a = TestApp.drawerEntry(m, R.id.nav_item_orders_history);
        RecyclerView[] list = new RecyclerView[1];
        TestApp.await(() -> (list[0] = a.findViewById(R.id.orders_recycler_view)) != null && list[0].getAdapter().getItemCount() == 2);
        String[] rows = {""};
        // Lays out the activity on each poll, since row texts reach the views only after layout;
        // the last texts are kept for the failure message.
        TestApp.idleUntil(() -> {
            TestApp.layout(a);
            return (rows[0] = TestApp.texts(list[0])).contains(cheapSum) && rows[0].contains(dearSum);
        });
        assertTrue(rows[0], rows[0].contains(cheapSum) && rows[0].contains(dearSum));

        // the dearer ride's detail shows its sum; its menu's receipt entry opens the ride's receipt
        TestApp.tap(a, dearSum);
        TestApp.await(a, "№ " + dear);
        String[] detail = {""};
        TestApp.idleUntil(() -> {
            View stats = a.findViewById(R.id.order_statistics_view);
            return stats != null && (detail[0] = TestApp.texts(stats)).contains(dearSum);
        });
        assertTrue(detail[0], detail[0].contains(dearSum));
        a.findViewById(R.id.order_history_detail_buttons_detail_view).performClick();
        TestApp.idle(500);
        // Keeps the dialog of the last DialogFragment listed; with none, menu stays null and the
        // tap throws.
        Dialog menu = null;
        for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment) menu = ((DialogFragment) f).getDialog();
        }
        TestApp.tap(menu.getWindow().getDecorView(), a.getString(R.string.order_history_detail_dialog_fiscal_option));
        // getNextStartedActivity returns the intent Robolectric recorded for the start, which must
        // be a plain VIEW of the receipt.
        Intent opened = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://127.0.0.1:8443/receipt/" + dear, opened.getDataString());
    }

    /** The ride's sum as the server bills it, in whole roubles. */
    private static String sum(long id) {
        double s = TestApp.state(id).getAsJsonObject("bill").get("sum").getAsDouble();
        // Fails on a fractional sum such as 150.5, because the screen text is compared with the
        // whole form: 150.0 gives "150".
        assertEquals(Math.rint(s), s, 0);
        return String.valueOf((long) s);
    }
}
