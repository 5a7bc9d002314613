/*
 * Checks the about screen with Robolectric: it builds the activity after TestApp.company()
 * prepares the app, reads the version text, then clicks the privacy link and inspects the next
 * started activity.
 */
package ru.zenrenix.taxophone.ui.about;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import ru.zenrenix.taxophone.testing.TestApp;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.privacy_policy.PrivacyPolicyActivity;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    /** The screen shows the installed version and build; its privacy link opens the policy. */
    @Test
    public void showsVersionAndOpensPrivacyPolicy() throws Exception {
        TestApp.company();
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The condition passed never holds, so the test relies on idleUntil's own stopping rule to
        // let pending work run.
        TestApp.idleUntil(() -> false);
        String version = ((TextView) a.findViewById(R.id.about_view_version)).getText().toString();
        // The version text is the failure message, so a mismatch shows what was actually
        // displayed.
        assertTrue(version, version.contains("16.1.0") && version.contains("1"));

        a.findViewById(R.id.about_view_privacy).performClick();
        TestApp.idleUntil(() -> false);
        // Robolectric records started intents instead of launching them; a null here would fail
        // the next line.
        Intent next = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), next.getComponent().getClassName());
    }
}
