/*
 * Checks the privacy policy screen on first launch. After the company setup the first-launch flag
 * is set, the policy text loads, and back leaves the screen open. Accepting clears the flag,
 * finishes the screen and starts MainActivity.
 */
package ru.zenrenix.taxophone.ui.privacy_policy;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import auth.AuthManager;
import ru.zenrenix.taxophone.testing.TestApp;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyActivityTest {
    /** Back does not leave an unaccepted policy; accepting stores it and opens the main screen. */
    @Test
    public void backIsBlockedUntilAccepted() throws Exception {
        TestApp.company();
        assertTrue(AuthManager.getInstance().isFirstLaunch());
        PrivacyPolicyActivity a = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
        // A condition that is never true makes this a wait of the full period idleUntil allows,
        // giving the policy text time to load.
        TestApp.idleUntil(() -> false);
        assertFalse(((TextView) a.findViewById(R.id.policy_content)).getText().toString().isEmpty());

        a.onBackPressed();
        assertFalse(a.isFinishing());

        View accept = a.findViewById(R.id.accept_button);
        assertEquals(View.VISIBLE, accept.getVisibility());
        accept.performClick();
        assertFalse(AuthManager.getInstance().isFirstLaunch());
        // Both the finish and the start are checked, so accepting must replace the policy screen,
        // not just open the main screen.
        assertTrue(a.isFinishing());
        assertEquals(MainActivity.class.getName(),
                Shadows.shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
