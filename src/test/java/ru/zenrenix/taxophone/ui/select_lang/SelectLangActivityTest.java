/*
 * Tests the language picker. Picking "Deutsch" must raise a confirmation DialogFragment.
 * Confirming must save "de", send it as the client's language option and end with exit status 0,
 * caught through TestApp.blockExit. The second test recreates the activity while the dialog shows
 * and checks that its title, text and cancel label appear again.
 */
package ru.zenrenix.taxophone.ui.select_lang;

import static org.junit.Assert.*;

import android.view.View;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import com.google.gson.JsonElement;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import app.session.SessionManager;
import language.LanguageManager;
import ru.zenrenix.taxophone.testing.TestApp;
import ru.zenrenix.taxophone.R;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SelectLangActivityTest {
    /** A picked and confirmed language is saved, sent to the server as a client option, and the app restarts. */
    @Test
    public void pickedLanguageIsSavedAndSent() throws Exception {
        TestApp.signIn();
        SelectLangActivity a = Robolectric.buildActivity(SelectLangActivity.class).setup().get();
        // The language rows fill in later, so the test waits for the label; the click goes to its
        // parent row.
        TestApp.idleUntil(() -> TestApp.find(a.getWindow().getDecorView(), "Deutsch") != null);
        View german = TestApp.find(a.getWindow().getDecorView(), "Deutsch");
        ((View) german.getParent()).performClick();
        TestApp.idleUntil(() -> false);

        View confirm = null;
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            // app_dialog_0 is taken as the confirming button; if no DialogFragment is listed,
            // confirm stays null and the assertNotNull below fails.
            if (f instanceof DialogFragment) confirm = ((DialogFragment) f).getDialog().findViewById(R.id.app_dialog_0);
        }
        assertNotNull("confirmation dialog", confirm);
        // Set before the click, so the exit that confirming triggers is caught and its status kept
        // in TestApp.exitStatus.
        TestApp.blockExit();
        confirm.performClick();
        TestApp.idleUntilExit();
        assertEquals(Integer.valueOf(0), TestApp.exitStatus); // the app restarts in the new language
        // The client id is read after the exit to look up what the server stored for this client.
        String client = SessionManager.getInstance().getClientId();

        assertEquals("de", LanguageManager.getInstance().getSavedLanguageCode(a));
        JsonElement sent = StubServer.clientOptions(client);
        assertNotNull(sent);
        assertEquals("de", sent.getAsJsonObject().get("language").getAsString());
    }

    /** Turned while the confirmation asks, the screen shows the same question with its buttons again. */
    @Test
    public void confirmationKeepsItsTextsAfterRecreation() throws Exception {
        TestApp.signIn();
        ActivityController<SelectLangActivity> c = Robolectric.buildActivity(SelectLangActivity.class).setup();
        TestApp.idleUntil(() -> TestApp.find(c.get().getWindow().getDecorView(), "Deutsch") != null);
        ((View) TestApp.find(c.get().getWindow().getDecorView(), "Deutsch").getParent()).performClick();
        TestApp.idle(500);
        // recreate() destroys and rebuilds the activity as a configuration change would, so the
        // dialog is looked up again through the new activity's fragment manager.
        c.recreate();
        TestApp.idle(500);
        String shown = null;
        for (Fragment f : c.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment) shown = TestApp.texts(((DialogFragment) f).getDialog().getWindow().getDecorView());
        }
        SelectLangActivity a = c.get();
        assertNotNull("confirmation dialog", shown);
        for (int text : new int[] {R.string.data_loss_dialog_title, R.string.lang_change_dialog_text, R.string.app_cancel}) {
            // Each string is trimmed, so whitespace around a resource text does not stop the
            // contains check.
            assertTrue(shown, shown.contains(a.getString(text).trim()));
        }
    }
}
