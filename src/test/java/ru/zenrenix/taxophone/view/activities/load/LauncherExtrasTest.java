package ru.zenrenix.taxophone.view.activities.load;

import static org.junit.Assert.*;

import android.content.ComponentName;
import android.content.Intent;

import com.google.gson.Gson;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import address.model.SuggestedAddress;
import app.address2.AddressBeforeCreating;
import app.model.HistoryAddress;
import io.reactivex.schedulers.Schedulers;
import map.MapServiceHelper;
import order.OrderManager;
import order_map.PinType;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.testing.TestApp;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import stubs.server.StubServer;

/** The launcher's extras: a favourite's home-screen shortcut and the restart with a departure. */
@RunWith(RobolectricTestRunner.class)
public class LauncherExtrasTest {
    @After
    public void stop() {
        StubServer.stop();
    }

    /** Home and Work saved; the Work shortcut gives Work as the destination, the restart with Harbour Lane 7 that departure (until its user moves the map), an unknown favourite the plain main screen. */
    @Test
    public void shortcutAndRestartApplyTheirAddresses() throws Exception {
        TestApp.signedIn();
        TestApp.launch(MainActivity.class);   // the app as its user has it, with two favourites
        TestApp.idle(1000);
        favourite("Home", "Canal Street 5");
        long work = favourite("Work", "Bridge Road 7");

        // the shortcut's intent, as StatusActivity.createFavoriteIntent builds it
        Intent shortcut = new Intent(RuntimeEnvironment.getApplication(), InitialActivity.class)
                .setAction(Intent.ACTION_VIEW).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("FAVORITE_ID", work);
        MainActivity m = start(shortcut);
        TestApp.await(() -> points().size() == 2);
        assertEquals("Bridge Road, 7", points().get(1).getTitle());

        // the restart with a departure, as AppRestoringActivity.restartWithDeparture sends the address SelectCityActivity found
        AddressBeforeCreating harbour = new AddressBeforeCreating(found("Harbour Lane 7"));
        Intent restart = Intent.makeRestartActivityTask(new ComponentName(RuntimeEnvironment.getApplication(), InitialActivity.class))
                .putExtra("DEPARTURE_STRING", new Gson().toJson(harbour));
        m = start(restart);
        TestApp.idle(30000);  // the map settles on it, and no move of its own geocodes the pin
        TestApp.nudgeMap(m);
        TestApp.idle(3000);
        assertEquals("Harbour Lane, 7", OrderManager.getInstance().getFirstAddress().getTitle());
        assertEquals(1, points().size());
        TestApp.dragMap(m, 300);  // its user moves the map by hand: the pin's new address is the departure
        TestApp.await(() -> "Harbour Lane, 6".equals(OrderManager.getInstance().getFirstAddress().getTitle()));

        m = start(shortcut.putExtra("FAVORITE_ID", work + 100));
        TestApp.idle(3000);
        assertFalse(m.isFinishing());
        assertEquals(1, points().size());

        // a friend's referral link: the main screen, with its code kept
        m = start(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://127.0.0.1/?t=r&rc=FRIEND5"))
                .setClass(RuntimeEnvironment.getApplication(), InitialActivity.class));
        TestApp.idle(1000);
        assertFalse(m.isFinishing());
        assertEquals("FRIEND5", app.referral2.ReferralPrefs.getLinkCodeFromIntent());
    }

    /** A favourite as the favourites screen saves it: the address found by search, under a name; gives its id. */
    private static long favourite(String name, String text) throws Exception {
        HistoryAddress address = new HistoryAddress(new AddressBeforeCreating(found(text)));
        address.setName(name);
        SavedAddressesProvider.getInstance().saveAddress(address).blockingAwait();
        for (HistoryAddress h : SavedAddressesProvider.getInstance().loadFavourites().subscribeOn(io.reactivex.schedulers.Schedulers.io()).blockingGet()) {
            if (name.equals(h.getName())) return h.getId();
        }
        throw new AssertionError(name + " not saved");
    }

    /** The search's first address; off the main thread and within a time limit, so a search that never ends fails the test. */
    private static SuggestedAddress found(String text) {
        return MapServiceHelper.getInstance().searchAsync(text, null, PinType.DEPARTURE, null)
                .subscribeOn(Schedulers.io()).timeout(30, TimeUnit.SECONDS).blockingGet().get(0);
    }

    /** The launcher started with the intent in a new process, then the main screen it opens. */
    private static MainActivity start(Intent intent) throws Exception {
        TestApp.fresh();
        InitialActivity a = Robolectric.buildActivity(InitialActivity.class, intent).setup().get();
        return (MainActivity) TestApp.next(a);
    }

    private static List<AddressBeforeCreating> points() {
        return OrderManager.getInstance().getOrderDraft().getPoints();
    }
}
