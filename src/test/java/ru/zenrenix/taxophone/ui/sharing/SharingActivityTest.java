/*
 * Robolectric tests of the sharing screen, each starting from a signed-in client. The first opens
 * it in menu mode, waits for the referral code to load into its view, and checks that the share
 * button starts a chooser whose wrapped intent carries text containing that code. The second
 * launches it through SharingActivity.start from a plain host activity with a counting callback.
 * It then recreates the screen and checks that the callback fires only once the close button is
 * pressed and the screen is torn down.
 */
package ru.zenrenix.taxophone.ui.sharing;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import clientinfo.ClientInfoRepository;
import ru.zenrenix.taxophone.testing.TestApp;
import ru.zenrenix.taxophone.R;

@RunWith(RobolectricTestRunner.class)
public class SharingActivityTest {
    /** The client's referral code comes from the server; sharing sends it with its link. */
    @Test
    public void showsReferralCodeAndSharesIt() throws Exception {
        TestApp.signIn();
        // The expected code is "REF" plus the client's id, so a client id of 7 gives "REF7".
        String code = "REF" + ClientInfoRepository.getInstance().getCurrentClient().getClientId();
        Intent start = new Intent(RuntimeEnvironment.getApplication(), SharingActivity.class)
                .putExtra("start_mode", SharingActivity.StartMode.MENU.ordinal());
        SharingActivity a = Robolectric.buildActivity(SharingActivity.class, start).setup().get();
        TextView codeView = a.findViewById(R.id.sharing_code);
        // The code arrives asynchronously, so this waits until the view shows it before the
        // asserts read it.
        TestApp.idleUntil(() -> code.equals(codeView.getText().toString()));
        assertEquals(code, codeView.getText().toString());
        assertEquals(a.getString(R.string.code_sharing_line_1_label),
                ((TextView) a.findViewById(R.id.sharing_line_1_label)).getText().toString());

        a.findViewById(R.id.sharing_button).performClick();
        // The share click starts an ACTION_CHOOSER intent, and the share text sits in its
        // EXTRA_INTENT.
        Intent chooser = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(code));
    }

    /** Opened at an order's end and turned sideways: the finish screen hears of the close only when the screen closes. */
    @Test
    public void finishCallbackWaitsForTheClose() throws Exception {
        TestApp.signIn();
        // A one-element array lets the lambda increment a counter that the test can still read
        // afterwards.
        int[] closed = {0};
        android.app.Activity finish = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        SharingActivity.start(finish, SharingActivity.StartMode.ORDER_FINISH, () -> closed[0]++);
        // The intent that start() fired from the host is reused to build the screen, so it carries
        // whatever start() put into it.
        Intent start = Shadows.shadowOf(finish).getNextStartedActivity();
        ActivityController<SharingActivity> c = Robolectric.buildActivity(SharingActivity.class, start).setup();
        // Recreating stands in for the rotation, and the count must stay 0 through it.
        c.recreate();
        assertEquals(0, closed[0]);

        c.get().findViewById(R.id.sharing_close).performClick();
        // Only after close and the full pause, stop and destroy does the count reach 1.
        c.pause().stop().destroy();
        assertEquals(1, closed[0]);
    }
}
