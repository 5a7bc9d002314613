package ru.zenrenix.taxophone.ui.orders_history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import androidx.recyclerview.widget.RecyclerView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.testing.TestApp;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HistorySumsTest {
    @After
    public void stop() {
        StubServer.stop();
    }

    /** Two finished rides of different classes, with no followed order: the history lists both sums. */
    @Test
    public void historyShowsSums() throws Exception {
        TestApp.signedIn();
        MainActivity m = TestApp.launch(MainActivity.class);
        long cheap = TestApp.finishedOrder(1);
        long dear = TestApp.finishedOrder(3);
        String cheapSum = sum(cheap), dearSum = sum(dear);
        assertTrue(cheapSum + " " + dearSum, !cheapSum.equals(dearSum));
        TestApp.idle(1500);
        TestApp.layout(m);
        m.findViewById(R.id.taxi_company_logo_clickable).performClick();
        TestApp.idle(500);
        m.findViewById(R.id.nav_item_orders_history).performClick();
        Activity a = TestApp.next(m);
        RecyclerView[] list = new RecyclerView[1];
        TestApp.await(() -> (list[0] = a.findViewById(R.id.orders_recycler_view)) != null && list[0].getAdapter().getItemCount() == 2);
        String[] rows = {""};
        TestApp.idleUntil(() -> {
            TestApp.layout(a);
            return (rows[0] = TestApp.texts(list[0])).contains(cheapSum) && rows[0].contains(dearSum);
        });
        assertTrue(rows[0], rows[0].contains(cheapSum) && rows[0].contains(dearSum));
    }

    /** The ride's sum as the server bills it, in whole roubles. */
    private static String sum(long id) {
        double s = TestApp.state(id).getAsJsonObject("bill").get("sum").getAsDouble();
        assertEquals(Math.rint(s), s, 0);
        return String.valueOf((long) s);
    }
}
