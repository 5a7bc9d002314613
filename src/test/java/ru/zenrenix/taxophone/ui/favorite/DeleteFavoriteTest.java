package ru.zenrenix.taxophone.ui.favorite;

import static org.junit.Assert.*;

import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.view.View;
import android.widget.EditText;
import androidx.recyclerview.widget.RecyclerView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import clientinfo.ClientInfoRepository;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.testing.TestApp;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import stubs.server.StubServer;

/** Favourites screen: of two favourites, one deleted through its delete mark and the confirm dialog. */
@RunWith(RobolectricTestRunner.class)
public class DeleteFavoriteTest {
    @After
    public void stop() {
        StubServer.stop();
    }

    @Test
    public void deletesWorkKeepsHome() throws Exception {
        FavoriteActivity a = open();
        add(a, "Canal Street 5", "Canal Street", "Home");
        add(a, "Bridge Road 3", "Bridge Road", "Work");
        ShortcutManager shortcuts = a.getSystemService(ShortcutManager.class);
        assertEquals("[Home, Work]", labels(shortcuts));

        RecyclerView list = a.findViewById(R.id.favorite_recycler);
        View work = (View) TestApp.find(list, "Work").getParent();
        while (work.getParent() != list) work = (View) work.getParent();
        work.findViewById(R.id.favorite_item_delete).performClick();
        TestApp.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        TestApp.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), a.getString(R.string.app_yes));
        View root = a.getWindow().getDecorView();
        TestApp.await(() -> TestApp.find(root, "Bridge Road") == null);

        assertNotNull("Home stays on screen", TestApp.find(root, "Canal Street, 5, Lakeside"));
        TestApp.await(() -> "[Home]".equals(labels(shortcuts)));
        ClientInfoRepository.getInstance().loadClientInfos().blockingGet();
        String saved = new com.google.gson.Gson().toJson(ClientInfoRepository.getInstance().getCurrentClient().getFavouriteAddresses());
        assertTrue(saved, saved.contains("\"name\":\"Home\"") && !saved.contains("Work") && !saved.contains("Bridge Road"));
    }

    /** A recent address picked while editing Home, left unsaved; then Work renamed and saved: Home is not deleted with it. */
    @Test
    public void renamingWorkAfterUnsavedRecentPickKeepsHome() throws Exception {
        FavoriteActivity a = open();
        add(a, "Canal Street 5", "Canal Street", "Home");
        add(a, "Bridge Road 3", "Bridge Road", "Work");
        add(a, "Harbour Lane 2", "Harbour Lane", "Gym");
        RecyclerView list = a.findViewById(R.id.favorite_recycler);
        View gym = (View) TestApp.find(list, "Gym").getParent();
        while (gym.getParent() != list) gym = (View) gym.getParent();
        gym.findViewById(R.id.favorite_item_delete).performClick();  // Harbour Lane becomes a recent address
        TestApp.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        TestApp.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), a.getString(R.string.app_yes));
        View root = a.getWindow().getDecorView();
        TestApp.await(() -> TestApp.find(list, "Gym") == null && TestApp.find(list, "Home") != null);

        TestApp.tap(list, "Home");
        TestApp.idle(300);
        TestApp.tap(root, "Canal Street");  // the address opens the search with the recent addresses
        View suggested = a.findViewById(R.id.suggested_recycler);
        TestApp.await(() -> TestApp.find(suggested, "Harbour Lane") != null);
        TestApp.tap(suggested, "Harbour Lane");
        TestApp.idle(1000);  // the row's tap is handled 200 ms later, then the search closes
        a.onBackPressed();  // back to the list, Home unchanged
        TestApp.await(() -> TestApp.find(list, "Work") != null);
        TestApp.tap(list, "Work");
        TestApp.idle(300);
        ((EditText) a.findViewById(R.id.favorite_input_name)).setText("Office");
        a.findViewById(R.id.favorite_action_button).performClick();
        TestApp.await(() -> TestApp.find(list, "Office") != null);

        assertNotNull("Home stays listed", TestApp.find(list, "Canal Street, 5, Lakeside"));
    }

    /** Signed in, the main screen's drawer item opens the favourites screen. */
    private static FavoriteActivity open() throws Exception {
        TestApp.signedIn();
        MainActivity main = TestApp.launch(MainActivity.class);
        TestApp.idle(1500);
        main.findViewById(R.id.nav_item_favorites_addresses).performClick();
        FavoriteActivity a = (FavoriteActivity) TestApp.next(main);
        TestApp.idle(1000);
        return a;
    }

    /** Adds a favourite as a user does: the add button, the address typed and its suggestion picked, a name, save. */
    private static void add(FavoriteActivity a, String typed, String street, String name) throws Exception {
        a.findViewById(R.id.favorite_action_button).performClick();
        TestApp.tap(a, a.getString(R.string.favorite_addr_activity_new_addr_hint));
        TestApp.idle(300);  // the field takes typing 100 ms after it opens
        ((EditText) a.findViewById(R.id.favorite_input).findViewById(R.id.address_name)).setText(typed);
        View suggested = a.findViewById(R.id.suggested_recycler);
        TestApp.await(() -> TestApp.find(suggested, street) != null);
        TestApp.tap(suggested, street);
        TestApp.idle(300);  // the row's tap is handled 200 ms later
        ((EditText) a.findViewById(R.id.favorite_input_name)).setText(name);
        a.findViewById(R.id.favorite_action_button).performClick();
        TestApp.await(() -> TestApp.find(a.findViewById(R.id.favorite_recycler), name) != null);
    }

    private static String labels(ShortcutManager m) {
        java.util.List<String> l = new java.util.ArrayList<>();
        for (ShortcutInfo s : m.getDynamicShortcuts()) l.add(String.valueOf(s.getShortLabel()));
        java.util.Collections.sort(l);
        return l.toString();
    }
}
