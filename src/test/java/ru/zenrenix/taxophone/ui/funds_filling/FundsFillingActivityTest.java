/*
 * Binds a card at the stub payment gate, opens the top-up screen, pays 250 from the first payment
 * option and checks the client's balance on the server and the button's confirmed label. The card
 * is authorized with the code the stub server issued on binding, and the card list is fetched
 * before the screen is built so the option list includes it.
 */
package ru.zenrenix.taxophone.ui.funds_filling;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import app.order.payment.PaymentManager;
import clientinfo.ClientInfoRepository;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import payment.CardApi;
import ru.zenrenix.taxophone.testing.TestApp;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FundsFillingActivityTest {
    /** 250 paid from a bound card at the payment gate land on the client's cashless balance. */
    @Test
    public void topsUpFromCard() throws Exception {
        StubServer.customize("north-taxi", "payment_system", "stand-in");
        StubServer.customize("north-taxi", "payment_currency", "RUB");
        TestApp.signIn();
        CardForGate card = (CardForGate) CardApi.bindCard(new CardForGate("4111111111111111", "IVAN TESTER", "12/30", "123"), false, null);
        CardApi.authorizeCard(card, StubServer.lastCardCode());
        // Blocking here makes the cards known before the activity is set up.
        PaymentManager.getInstance().fetchCardsAsync(true).blockingGet();
        FragmentActivity a = Robolectric.buildActivity(FundsFillingActivity.class).setup().get();
        TestApp.idle(2000);
        ((EditText) a.findViewById(R.id.bonus_selected_value)).setText("250");
        ((ViewGroup) a.findViewById(R.id.payment_options_list_layout)).getChildAt(0).performClick();
        a.findViewById(R.id.action_button).performClick();
        TestApp.idle(3000);
        // The client info is reloaded so the balance comes from the server, compared to 250.0
        // within 0.001.
        assertEquals(250.0, ClientInfoRepository.getInstance().loadClientInfos().blockingGet().get(0).getBalance(), 0.001);
        assertEquals(a.getString(R.string.transfer_confirmed_bnt_text), ((TextView) a.findViewById(R.id.action_button)).getText().toString());
    }
}
