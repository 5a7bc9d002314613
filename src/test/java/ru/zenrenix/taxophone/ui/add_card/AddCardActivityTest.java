/*
 * Drives the add-card screen against the stub server under Robolectric. submitCard sets the
 * company to card registration through the app, signs in, fills the form with a test card and taps
 * add, which leaves the gate's code dialog open. confirm types a code into that dialog and taps
 * OK, and codeDialog finds the dialog in the fragment manager. submitCard must run first in each
 * test, because the dialog only exists after the submit and the idling that follows it.
 */
package ru.zenrenix.taxophone.ui.add_card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import ru.zenrenix.taxophone.testing.TestApp;
import payment.CardApi;
import ru.zenrenix.taxophone.R;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AddCardActivityTest {
    /** The card form binds a card at the payment gate, and the code from the gate authorizes it. */
    @Test
    public void bindsAndAuthorizesCard() throws Exception {
        // The code sent back is StubServer.lastCardCode, the one the gate issued for the binding
        // submitCard just made.
        FragmentActivity a = submitCard().get();
        confirm(a, StubServer.lastCardCode());
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(a).getResultCode());
        // Exactly one card in the list proves that the authorized binding was stored.
        assertEquals(1, CardApi.fetchCards(false, false).size());
    }

    /** A wrong code is refused by the gate: the screen stays open with the error so the code can be entered again. */
    @Test
    public void wrongCodeKeepsCardUnauthorized() throws Exception {
        FragmentActivity a = submitCard().get();
        // Sends a code that differs from the issued one: if the gate issued "0000" the test sends
        // "1111", otherwise it sends "0000".
        confirm(a, "0000".equals(StubServer.lastCardCode()) ? "1111" : "0000");
        assertFalse(a.isFinishing());
        // The error shows in a snackbar, whose text view is looked up by id on the activity.
        assertEquals(a.getString(R.string.activity_add_card_error), ((TextView) a.findViewById(R.id.snackbar_text)).getText().toString());
    }

    /** Turned while the gate's code is asked, the screen shows the code dialog again, and its cancel closes it. */
    @Test
    public void codeDialogCancelsAfterRecreation() throws Exception {
        ActivityController<AddCardActivity> c = submitCard();
        // recreate destroys the activity and builds it again, as a configuration change does, so
        // the code dialog is looked up on the new instance from c.get().
        c.recreate();
        TestApp.idle(500);
        Dialog dialog = codeDialog(c.get());
        dialog.findViewById(R.id.card_auth_cancel).performClick();
        TestApp.idle(500);
        assertFalse(dialog.isShowing());
    }

    private static ActivityController<AddCardActivity> submitCard() throws Exception {
        // "application" is the registration type under which the form and code dialog are used. It
        // is set before sign-in and before the screen is built.
        StubServer.customize("north-taxi", "register_card_type", "application");
        TestApp.signIn();
        ActivityController<AddCardActivity> c = Robolectric.buildActivity(AddCardActivity.class).setup();
        FragmentActivity a = c.get();
        TestApp.idle(500);
        ((EditText) a.findViewById(R.id.card_number_edit)).setText("4111111111111111");
        ((EditText) a.findViewById(R.id.card_holder_edit)).setText("IVAN TESTER");
        ((EditText) a.findViewById(R.id.card_date_edit)).setText("1230");
        ((EditText) a.findViewById(R.id.card_cvv_edit)).setText("123");
        a.findViewById(R.id.add_card_button).performClick();
        // The 2000 ms of idling lets the binding request finish and the code dialog appear before
        // the controller is returned.
        TestApp.idle(2000);
        return c;
    }

    private static void confirm(FragmentActivity a, String code) throws Exception {
        Dialog dialog = codeDialog(a);
        ((EditText) dialog.findViewById(R.id.card_auth_code)).setText(code);
        dialog.findViewById(R.id.card_auth_ok).performClick();
        // Idles so the gate's answer to the code can be handled before the caller asserts.
        TestApp.idle(2000);
    }

    private static Dialog codeDialog(FragmentActivity a) {
        Dialog dialog = null;
        // If several dialog fragments exist, the last one wins. With none it returns null, and the
        // callers' findViewById on it would then throw.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) if (f instanceof DialogFragment) dialog = ((DialogFragment) f).getDialog();
        return dialog;
    }
}
