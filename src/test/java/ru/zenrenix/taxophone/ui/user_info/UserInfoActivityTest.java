/*
 * Robolectric tests of the profile screen. One applies a promo code on the server and checks that
 * the bonuses row shows 100 formatted with the currency pattern. The other presses the
 * account-exit entry, confirms in the dialog, and checks that the access token is gone and that
 * InitialActivity is started as the screen finishes.
 */
package ru.zenrenix.taxophone.ui.user_info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import app.order.payment.PaymentManager;
import app.wiring.ApiClient;
import auth.AuthManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.testing.TestApp;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;

/** The profile panel shows the client's account from the server, and its menu signs out. */
@RunWith(RobolectricTestRunner.class)
public class UserInfoActivityTest {

    @Test
    public void showsTheBonusBalanceFromTheServer() throws Exception {
        TestApp.signIn();
        AuthManager auth = AuthManager.getInstance();
        // WELCOME adds 100 bonus points on the stand-in server.
        ApiClient.getInstance().checkPromoCode(auth.getAccessToken(), null, "WELCOME", Integer.parseInt(auth.getAccountId()));

        Activity a = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        View bonuses = a.findViewById(R.id.bonuses);
        TextView value = bonuses.findViewById(R.id.profile_button_content);
        // The balance loads asynchronously, so this waits until the row's content text is
        // non-empty.
        TestApp.await(() -> value.length() > 0);

        assertEquals(View.VISIBLE, bonuses.getVisibility());
        // The currency string serves as the format pattern, so the expected text is whatever it
        // renders for 100.0.
        assertEquals(String.format(PaymentManager.getInstance().getCurrency(), 100.0), value.getText().toString());
    }

    @Test
    public void logsOutFromTheMenu() throws Exception {
        TestApp.signIn();
        Activity a = Robolectric.buildActivity(UserInfoActivity.class).setup().get();

        a.findViewById(R.id.top_menu_layout_account_exit).performClick();
        // The exit click opens a dialog, and pressing its app_dialog_0 button leads to sign-out.
        TestApp.await(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.app_dialog_0).performClick();
        // The test waits for the screen to be finishing before it checks the cleared token and the
        // next started activity.
        TestApp.await(a::isFinishing);

        assertFalse(AuthManager.getInstance().hasAccessToken());
        assertEquals(InitialActivity.class.getName(),
                Shadows.shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
