/*
 * Opens the balance detail screen with launch_type 2 after a test sign-in and checks it against
 * the stub server. One test credits a promo code through the API and expects the bonus list to
 * show the movement. The other recreates the screen and expects its account page to still name the
 * current client.
 */
package ru.zenrenix.taxophone.ui.balance_detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.wiring.ApiClient;
import auth.AuthManager;
import clientinfo.ClientInfoRepository;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import ru.zenrenix.taxophone.testing.TestApp;
import ru.zenrenix.taxophone.R;

@RunWith(RobolectricTestRunner.class)
public class BalanceDetailActivityTest {
    /** A promo code credits 100 bonus points; the bonus history screen lists that movement. */
    @Test
    public void showsBonusMovements() throws Exception {
        TestApp.signIn();
        String token = AuthManager.getInstance().getAccessToken();
        // The promo code is credited through the API before the screen is built, so the movement
        // is already there on the screen's first load.
        ApiClient.getInstance().checkPromoCode(token, token, "WELCOME", 0);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), BalanceDetailActivity.class).putExtra("launch_type", 2);
        Activity a = Robolectric.buildActivity(BalanceDetailActivity.class, i).setup().get();
        TestApp.idle(2000);
        // TestApp.rows gathers the list's row texts, which are also the failure message below.
        String rows = TestApp.rows(a.findViewById(R.id.balance_detail_list), -1);
        // "+100.00" is the 100-point credit shown with a sign and two decimals.
        assertTrue(rows, rows.contains(a.getString(R.string.balance_operation_promo_code)) && rows.contains("+100.00"));
    }

    /** Turned sideways, the screen's account page still names the account it shows. */
    @Test
    public void accountPageKeepsItsAccountWhenRecreated() throws Exception {
        TestApp.signIn();
        Intent i = new Intent(RuntimeEnvironment.getApplication(), BalanceDetailActivity.class).putExtra("launch_type", 2);
        ActivityController<BalanceDetailActivity> c = Robolectric.buildActivity(BalanceDetailActivity.class, i).setup();
        TestApp.idle(2000);
        // recreate rebuilds the activity as a configuration change does, and the idling lets the
        // new instance load its page.
        c.recreate();
        TestApp.idle(2000);
        // The page view with id item carries the account name in its subtitle, compared with the
        // current client's name from ClientInfoRepository.
        TextView name = c.get().findViewById(R.id.item).findViewById(R.id.subtitle_text_view);
        assertEquals(ClientInfoRepository.getInstance().getCurrentClient().getName(), name.getText().toString());
    }
}
