package auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import clientinfo.ClientInfoRepository;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.testing.TestApp;
import stubs.server.StubServer;

/** Sign-in by SMS code through AuthManager, AuthClient and ApiClient against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AuthManagerTest {
    private static final String PHONE = "+7 (916) 123-45-67";

    @Before
    public void selectCompany() throws Exception {
        TestApp.company();
    }

    @Test
    public void signsInWithTheSmsCode() {
        AuthManager auth = AuthManager.getInstance();
        assertTrue(auth.register(PHONE, null, "Anna", null, false).blockingGet());
        String code = StubServer.lastSmsCode(PHONE);
        assertNotNull(code);

        assertTrue(auth.signIn(PHONE, code, "Anna", null, false).blockingGet());

        assertTrue(auth.isLoggedIn());
        assertEquals(PHONE, auth.getStoredPhone());
        assertEquals(code, auth.getStoredCode());
        // The stored token is the one the server accepts: the client list comes with it.
        List<ClientInfo> clients = ClientInfoRepository.getInstance().loadClientsFromServer().blockingGet();
        assertEquals(auth.getAccountId(), String.valueOf(clients.get(0).getClientId()));
        assertEquals("Anna", clients.get(0).getName());
    }

    @Test
    public void refusesAWrongCode() {
        AuthManager auth = AuthManager.getInstance();
        auth.register(PHONE, null, "Anna", null, false).blockingGet();
        String wrong = StubServer.lastSmsCode(PHONE).equals("0000") ? "1111" : "0000";

        Throwable error = auth.signIn(PHONE, wrong, "Anna", null, false).test().awaitDone(10, TimeUnit.SECONDS).errors().get(0);

        assertEquals(TaxophoneApplication.instance().getString(R.string.activity_end_auth_error_101), error.getMessage());
        assertFalse(auth.isLoggedIn());
        assertFalse(auth.hasAccessToken());
    }
}
