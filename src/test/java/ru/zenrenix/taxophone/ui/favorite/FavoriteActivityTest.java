package ru.zenrenix.taxophone.ui.favorite;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.EditText;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import clientinfo.ClientInfoRepository;
import order.OrderManager;
import ru.zenrenix.taxophone.testing.TestApp;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.MainActivity;

/** The drawer's favourites item on the main screen: a new favourite is found by search, saved to the client's profile and listed. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteActivityTest {
    @Test
    public void addsFavouriteFoundBySearch() throws Exception {
        FavoriteActivity a = open();

        save(a, "Canal Street 5", "Canal Street", "Home", null);
        View root = a.getWindow().getDecorView();
        TestApp.idleUntil(3000, () -> TestApp.find(root, "Canal Street, 5, Lakeside") != null);

        assertNotNull("the new favourite is listed", TestApp.find(root, "Canal Street, 5, Lakeside"));
        assertFalse(TestApp.find(root, "Home") instanceof EditText);
        ClientInfoRepository.getInstance().loadClientInfos().blockingGet();
        String saved = new com.google.gson.Gson().toJson(ClientInfoRepository.getInstance().getCurrentClient().getFavouriteAddresses());
        assertTrue(saved, saved.contains("\"name\":\"Home\"") && saved.contains("Canal Street"));
    }

    /** The main screen's pre-screen panel: its "add favourite" opens the favourites screen, whose new favourite reaches the server; back at once, the panel lists it, and a tap makes it the destination. */
    @Test
    public void preScreenAddsListsAndPicksFavourite() throws Exception {
        TestApp.signedIn();
        MainActivity main = TestApp.launch(MainActivity.class);
        TestApp.idleUntil(1500, () -> false);
        TestApp.tap(main, main.getString(R.string.pre_screen_add_favorite));
        FavoriteActivity a = (FavoriteActivity) TestApp.next(main);
        TestApp.idleUntil(1000, () -> false);
        save(a, "Bridge Road 3", "Bridge Road", "Work", null);
        View root = a.getWindow().getDecorView();
        TestApp.idleUntil(3000, () -> TestApp.find(root, "Bridge Road, 3, Lakeside") != null);
        ClientInfoRepository.getInstance().loadClientInfos().blockingGet();
        String saved = new com.google.gson.Gson().toJson(ClientInfoRepository.getInstance().getCurrentClient().getFavouriteAddresses());
        assertTrue(saved, saved.contains("\"name\":\"Work\"") && saved.contains("Bridge Road"));

        TestApp.back(a, main);
        TestApp.await(main, "Work");
        TestApp.tap(main, "Work");
        TestApp.await(() -> OrderManager.getInstance().getOrderDraft().getPoints().size() == 2);
        assertEquals("Bridge Road, 3", OrderManager.getInstance().getOrderDraft().getPoints().get(1).getTitle());
    }

    /** A favourite saved with an apartment shows that apartment again when it is opened to be edited. */
    @Test
    public void reopenedFavouriteShowsItsApartment() throws Exception {
        FavoriteActivity a = open();
        save(a, "Canal Street 5", "Canal Street", "Home", "12");
        View list = a.findViewById(R.id.favorite_recycler);
        TestApp.idleUntil(3000, () -> TestApp.find(list, "Home") != null);

        TestApp.tap(list, "Home");
        TestApp.idleUntil(300, () -> false);
        assertEquals("12", ((EditText) a.findViewById(R.id.favorite_input_apartment)).getText().toString());
    }

    /** Signed in, the main screen's drawer item opens the favourites screen. */
    private static FavoriteActivity open() throws Exception {
        TestApp.signedIn();
        MainActivity main = TestApp.launch(MainActivity.class);
        TestApp.idleUntil(1500, () -> false);
        main.findViewById(R.id.nav_item_favorites_addresses).performClick();
        FavoriteActivity a = (FavoriteActivity) TestApp.next(main);
        TestApp.idleUntil(1000, () -> false);
        return a;
    }

    /** On favourites screen a: a new address found by search, its row showing row picked, saved under name (with the apartment
     *  when one is given). */
    private static void save(FavoriteActivity a, String search, String row, String name, String apartment) throws Exception {
        a.findViewById(R.id.favorite_action_button).performClick();
        TestApp.tap(a, a.getString(R.string.favorite_addr_activity_new_addr_hint));
        TestApp.idleUntil(300, () -> false);  // the field takes typing 100 ms after it opens
        ((EditText) a.findViewById(R.id.favorite_input).findViewById(R.id.address_name)).setText(search);
        View list = a.findViewById(R.id.suggested_recycler);
        TestApp.idleUntil(4000, () -> TestApp.find(list, row) != null);
        TestApp.tap(list, row);
        TestApp.idleUntil(300, () -> false);  // the row's tap is handled 200 ms later
        ((EditText) a.findViewById(R.id.favorite_input_name)).setText(name);
        if (apartment != null) ((EditText) a.findViewById(R.id.favorite_input_apartment)).setText(apartment);
        a.findViewById(R.id.favorite_action_button).performClick();
    }
}
