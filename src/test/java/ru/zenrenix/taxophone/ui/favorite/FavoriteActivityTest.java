package ru.zenrenix.taxophone.ui.favorite;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.EditText;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import clientinfo.ClientInfoRepository;
import ru.zenrenix.taxophone.testing.TestApp;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.MainActivity;

/** The drawer's favourites item on the main screen: a new favourite is found by search, saved to the client's profile and listed. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteActivityTest {
    @Test
    public void addsFavouriteFoundBySearch() throws Exception {
        TestApp.signedIn();
        MainActivity main = TestApp.launch(MainActivity.class);
        TestApp.idleUntil(1500, () -> false);
        main.findViewById(R.id.nav_item_favorites_addresses).performClick();
        FavoriteActivity a = (FavoriteActivity) TestApp.next(main);
        TestApp.idleUntil(1000, () -> false);

        a.findViewById(R.id.favorite_action_button).performClick();
        TestApp.tap(a, a.getString(R.string.favorite_addr_activity_new_addr_hint));
        TestApp.idleUntil(300, () -> false);  // the field takes typing 100 ms after it opens
        ((EditText) a.findViewById(R.id.favorite_input).findViewById(R.id.address_name)).setText("Canal Street 5");
        View list = a.findViewById(R.id.suggested_recycler);
        TestApp.idleUntil(4000, () -> TestApp.find(list, "Canal Street") != null);
        TestApp.tap(list, "Canal Street");
        TestApp.idleUntil(300, () -> false);  // the row's tap is handled 200 ms later
        ((EditText) a.findViewById(R.id.favorite_input_name)).setText("Home");
        a.findViewById(R.id.favorite_action_button).performClick();
        View root = a.getWindow().getDecorView();
        TestApp.idleUntil(3000, () -> TestApp.find(root, "Canal Street, 5, Lakeside") != null);

        assertNotNull("the new favourite is listed", TestApp.find(root, "Canal Street, 5, Lakeside"));
        assertFalse(TestApp.find(root, "Home") instanceof EditText);
        ClientInfoRepository.getInstance().loadClientInfos().blockingGet();
        String saved = new com.google.gson.Gson().toJson(ClientInfoRepository.getInstance().getCurrentClient().getFavouriteAddresses());
        assertTrue(saved, saved.contains("\"name\":\"Home\"") && saved.contains("Canal Street"));
    }
}
