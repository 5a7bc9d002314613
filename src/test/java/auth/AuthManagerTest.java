/*
 * Checks against the stub server that signing in with an SMS code other than the one sent fails
 * with the error 101 text and leaves the client without a login or access token.
 */
package auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.testing.TestApp;
import stubs.server.StubServer;

/** AuthManager's refusal of a wrong SMS code (the sign-in itself: AuthActivityTest). */
@RunWith(RobolectricTestRunner.class)
public class AuthManagerTest {
    private static final String PHONE = "+7 (916) 123-45-67";

    @Test
    public void refusesAWrongCode() throws Exception {
        TestApp.company();
        AuthManager auth = AuthManager.getInstance();
        auth.register(PHONE, null, "Anna", null, false).blockingGet();
        // Either 0000 or 1111, whichever differs from the code the stub sent.
        String wrong = StubServer.lastSmsCode(PHONE).equals("0000") ? "1111" : "0000";

        // get(0) throws if sign-in did not fail within 10 s.
        Throwable error = auth.signIn(PHONE, wrong, "Anna", null, false).test().awaitDone(10, TimeUnit.SECONDS).errors().get(0);

        assertEquals(TaxophoneApplication.instance().getString(R.string.activity_end_auth_error_101), error.getMessage());
        assertFalse(auth.isLoggedIn());
        assertFalse(auth.hasAccessToken());
    }
}
