package ru.zenrenix.taxophone.ui.orders_history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import order.OrderManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.testing.TestApp;
import ru.zenrenix.taxophone.ui.media_viewer.MediaViewerActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HistoryRepeatTest {
    @After
    public void stop() {
        StubServer.stop();
    }

    /** A finished ride's detail: "repeat" opens the main screen with the ride's pickup and destination, its menu's return with them swapped. */
    @Test
    public void repeatAndReturnGiveTheRidesAddresses() throws Exception {
        TestApp.signedIn();
        MainActivity m = TestApp.launch(MainActivity.class);
        long id = TestApp.finishedOrder(1);
        TestApp.idle(1500);

        Activity a = ride(m, id);
        a.findViewById(R.id.order_history_detail_buttons_repeat_view).performClick();
        MainActivity repeated = (MainActivity) TestApp.next(a);
        assertAddresses(repeated, "Main st 1", "River st 9");

        a = ride(repeated, id);
        a.findViewById(R.id.order_history_detail_buttons_detail_view).performClick();
        TestApp.idle(500);
        Dialog menu = null;
        for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment) menu = ((DialogFragment) f).getDialog();
        }
        menu.findViewById(R.id.order_history_repeat_reverse).performClick();
        assertAddresses((MainActivity) TestApp.next(a), "River st 9", "Main st 1");
    }

    /** A finished ride rated from its detail: the feedback form offers the signed-in client "add photo", which opens the gallery. */
    @Test
    public void ratedRideOffersAPhoto() throws Exception {
        TestApp.signedIn();
        MainActivity m = TestApp.launch(MainActivity.class);
        long id = TestApp.finishedOrder(1);
        TestApp.idle(1500);
        Activity a = ride(m, id);
        a.findViewById(R.id.order_history_add_feedback_clickable).performClick();
        TestApp.idle(1000);
        ((RatingBar) a.findViewById(R.id.rb_order_rating)).setRating(5f);
        TestApp.idle(500);
        TestApp.layout(a);
        View add = a.findViewById(R.id.add_photo);
        assertTrue(add.isShown());
        add.performClick();
        assertEquals(MediaViewerActivity.class, TestApp.next(a).getClass());
    }

    /** The history from the main screen's side menu, and the ride's detail opened. */
    private static Activity ride(MainActivity m, long id) throws Exception {
        TestApp.layout(m);
        Activity a = TestApp.drawerEntry(m, R.id.nav_item_orders_history);
        RecyclerView[] list = new RecyclerView[1];
        TestApp.await(() -> (list[0] = a.findViewById(R.id.orders_recycler_view)) != null && list[0].getAdapter().getItemCount() == 1);
        TestApp.rows(list[0], 0);
        TestApp.await(a, "№ " + id);
        TestApp.idle(1000);
        TestApp.layout(a);
        return a;
    }

    /** The order being built, which the main screen shows: the ride's two points, from and to. */
    private static void assertAddresses(MainActivity m, String from, String to) throws Exception {
        TestApp.idle(1000);
        OrderManager om = OrderManager.getInstance();
        assertEquals(2, om.getAddressList().size());
        assertTrue(om.getAddressList() + " " + om.getDepartureAddress(), om.getDepartureAddress().getTitle().contains(from));
        assertTrue(String.valueOf(om.getArrivalAddress()), om.getArrivalAddress().getTitle().contains(to));
        // the main screen's pin names the pickup
        assertEquals(from, ((TextView) m.findViewById(R.id.pre_screen_position_pin_address_title)).getText().toString());
    }
}
