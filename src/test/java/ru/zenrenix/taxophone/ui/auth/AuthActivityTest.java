package ru.zenrenix.taxophone.ui.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import app.auth.AuthView2;
import auth.AuthManager;
import clientinfo.ClientInfoRepository;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.testing.TestApp;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import stubs.server.StubServer;

/** The sign-in screen: name and phone, the SMS code typed on the screen's keypad, then signed in with a token the server accepts. */
@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {
    private static final int[] DIGITS = {R.id.auth_view_button_0, R.id.auth_view_button_1, R.id.auth_view_button_2,
            R.id.auth_view_button_3, R.id.auth_view_button_4, R.id.auth_view_button_5, R.id.auth_view_button_6,
            R.id.auth_view_button_7, R.id.auth_view_button_8, R.id.auth_view_button_9};

    @Before
    public void selectCompany() throws Exception {
        TestApp.company();
    }

    /** The sign-in screen with name and phone typed and "Get the code" tapped, at its code step. */
    private static Activity codeStep(String phone) throws Exception {
        Activity a = Robolectric.buildActivity(AuthActivity.class).setup().get();
        ((TextView) a.findViewById(R.id.auth_view_name_value)).setText("Boris");
        ((TextView) a.findViewById(R.id.auth_view_phone_value)).setText(phone);
        ((CheckBox) a.findViewById(R.id.auth_view_privacy_accept)).setChecked(true);
        assertTrue(a.findViewById(R.id.auth_view_start_auth).isEnabled());
        a.findViewById(R.id.auth_view_start_auth).performClick();
        AuthView2 view = ((AuthActivity) a).getView();
        TestApp.await(() -> view.getDisplayState() == AuthView.DisplayState.CHECK_CODE);
        return a;
    }

    private static void type(Activity a, String code) {
        for (char c : code.toCharArray()) {
            a.findViewById(DIGITS[c - '0']).performClick();
        }
    }

    @Test
    public void signsInFromTheScreen() throws Exception {
        Activity a = codeStep("9035550101");
        String code = StubServer.lastSmsCode("79035550101");
        type(a, code);

        TestApp.await(a::isFinishing);
        AuthManager auth = AuthManager.getInstance();
        assertTrue(auth.isLoggedIn());
        assertEquals("Boris", auth.getUserName());
        assertEquals("+7 (903) 555-01-01", auth.getStoredPhone());
        assertEquals(code, auth.getStoredCode());
        // The stored token is the one the server accepts: the client list comes with it.
        ClientInfo client = ClientInfoRepository.getInstance().loadClientsFromServer().blockingGet().get(0);
        assertEquals(auth.getAccountId(), String.valueOf(client.getClientId()));
        assertEquals("Boris", client.getName());
        assertEquals(MainActivity.class.getName(), Shadows.shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** The top bar's back on the name and phone step leaves the screen, opening the main screen once. */
    @Test
    public void topBarBackLeavesOnce() throws Exception {
        Activity a = Robolectric.buildActivity(AuthActivity.class).setup().get();
        a.findViewById(R.id.standard_top_bar).findViewById(R.id.top_bar_back_button_image_view).performClick();
        assertTrue(a.isFinishing());
        assertEquals(MainActivity.class.getName(), Shadows.shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(null, Shadows.shadowOf(a).getNextStartedActivity());
    }

    /** No code typed: once the countdown ends, "Send the code again" shows; its new code signs in. */
    @Test
    public void asksForANewCodeAfterTheCountdown() throws Exception {
        Activity a = codeStep("9035550177");
        android.view.View again = a.findViewById(R.id.auth_view_end_auth);
        TestApp.idle(1500);
        assertTrue(!again.isShown());
        account.AccountStorage.saveCodeRequestTime(System.currentTimeMillis() - 60_000);  // a minute passes
        TestApp.await(() -> again.isShown() && again.isEnabled());
        TestApp.tap(a, a.getString(R.string.auth_view_next_code_request_btn));
        TestApp.await(() -> !again.isShown());  // the new code sent, the code step anew
        type(a, StubServer.lastSmsCode("79035550177"));
        TestApp.await(a::isFinishing);
        assertTrue(AuthManager.getInstance().isLoggedIn());
    }
}
