/*
 * Checks that the settings e-mail informing switch starts off and unchecked. After a tap, the
 * client in ClientInfoRepository must have the flag on and the switch must be checked.
 */
package ru.zenrenix.taxophone.ui.settings;

import static org.junit.Assert.*;

import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import clientinfo.ClientInfoRepository;
import ru.zenrenix.taxophone.testing.TestApp;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.TaxophoneCheckbox;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /** Switching e-mail informing on goes to the server and comes back in the reloaded client. */
    @Test
    public void mailInformingToggleIsStoredOnServer() throws Exception {
        TestApp.signIn();
        assertFalse(ClientInfoRepository.getInstance().getCurrentClient().isUseEmailInforming());
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TestApp.idleUntil(() -> false);
        TaxophoneCheckbox mail = a.findViewById(R.id.mailInfoItem);
        assertEquals(View.VISIBLE, mail.getVisibility());
        assertFalse(mail.isChecked());

        mail.performClick();
        // Polls the repository rather than the checkbox, so the test passes only once the client
        // came back with the flag set, not on the local toggle alone.
        TestApp.idleUntil(() -> ClientInfoRepository.getInstance().getCurrentClient().isUseEmailInforming());
        assertTrue(ClientInfoRepository.getInstance().getCurrentClient().isUseEmailInforming());
        assertTrue(mail.isChecked());
    }
}
