/*
 * Exercises account deletion on a signed-in test account. One test retypes the account's phone,
 * confirms, and then checks that the local token is gone and that the server no longer accepts the
 * old one. The other test types a different phone and expects the button to be blocked with an
 * error.
 */
package ru.zenrenix.taxophone.ui.account_delete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.wiring.ApiClient;
import auth.AuthManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.testing.TestApp;

/** Deleting the account: the phone retyped, the request sent, the local data wiped after the dialog. */
@RunWith(RobolectricTestRunner.class)
public class AccountDeleteActivityTest {

    @Test
    public void deletesTheAccount() throws Exception {
        TestApp.signIn();
        AuthManager auth = AuthManager.getInstance();
        // Kept before deletion so the server can be asked about it afterwards.
        String token = auth.getAccessToken();
        Activity a = Robolectric.buildActivity(AccountDeleteActivity.class).setup().get();
        TextView phone = a.findViewById(R.id.account_delete_phone_value);
        phone.setText(TestApp.PHONE.substring(1));
        assertTrue(a.findViewById(R.id.account_delete_button).isEnabled());

        a.findViewById(R.id.account_delete_button).performClick();
        // Deletion answers asynchronously, so the test waits until any dialog is shown before
        // reading its message.
        TestApp.await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.account_delete_success_dialog_msg),
                ((TextView) done.findViewById(R.id.app_dialog_msg)).getText().toString());
        // Pressing the dialog's first button is what triggers the local wipe checked below.
        done.findViewById(R.id.app_dialog_0).performClick();

        assertFalse(auth.hasAccessToken());
        JsonObject check = ApiClient.getInstance().checkToken(token, "+" + TestApp.PHONE).body();
        // A nonzero code means the server refuses the deleted account's token.
        assertNotEquals(0, check.get("code").getAsInt());
    }

    @Test
    public void refusesAnotherPhone() throws Exception {
        TestApp.signIn();
        Activity a = Robolectric.buildActivity(AccountDeleteActivity.class).setup().get();
        ((TextView) a.findViewById(R.id.account_delete_phone_value)).setText("9057770099");

        // A phone that differs from the signed-in one keeps the button disabled.
        assertFalse(a.findViewById(R.id.account_delete_button).isEnabled());
        // String.valueOf turns a missing error into "null", so the assertion fails instead of
        // throwing.
        assertEquals(a.getString(R.string.account_delete_incorrect_phone),
                String.valueOf(((TextInputLayout) a.findViewById(R.id.account_delete_phone_info)).getError()));
    }
}
