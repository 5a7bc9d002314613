/*
 * Signs a client in, binds and authorizes a card, then twice opens the top-up screen from the
 * payment options, checks the balance it shows, pays and closes it; afterwards it reads the
 * balance on the top-up screen, on the server and in the profile's balance history. The helper
 * openTopUp taps the personal account row and Add funds and returns the screen it starts, and
 * topUp builds on it, so each top-up begins from the payment options screen left open. The stub
 * server is stopped after the test.
 */
package ru.zenrenix.taxophone.ui.funds_filling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.order.payment.PaymentManager;
import clientinfo.ClientInfoRepository;
import payment.CardApi;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import ru.zenrenix.taxophone.testing.TestApp;
import ru.zenrenix.taxophone.ui.user_info.UserInfoActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.PaymentOptionsActivity;
import stubs.server.StubServer;

/** A new client tops up twice from a bound card: the top-up screen shows the new balance, the balance history both refills. */
@RunWith(RobolectricTestRunner.class)
public class TopUpBalanceTest {
    @After
    public void stop() {
        StubServer.stop();
    }

    @Test
    public void twoTopUpsShowInBalanceAndHistory() throws Exception {
        TestApp.start();
        StubServer.customize("north-taxi", "payment_system", "stand-in");
        StubServer.customize("north-taxi", "payment_currency", "RUB");
        TestApp.signedIn();
        MainActivity main = TestApp.launch(MainActivity.class);
        TestApp.idle(1500);
        CardForGate card = (CardForGate) CardApi.bindCard(new CardForGate("4111111111111111", "ANN TESTER", "12/30", "123"), false, null);
        CardApi.authorizeCard(card, StubServer.lastCardCode());
        // Blocking until the cards are fetched lets the top-up screen list the bound card.
        PaymentManager.getInstance().fetchCardsAsync(true).blockingGet();

        main.findViewById(R.id.nav_item_payment_methods).performClick();
        PaymentOptionsActivity p = (PaymentOptionsActivity) TestApp.next(main);
        TestApp.await(p, p.getString(R.string.add_funds_bnt_title));
        // The first amount is typed with a comma, and the second call expects the screen to show
        // 375.50, so the comma is read as a decimal point; 375.50 plus 100 gives the 475.50
        // checked next.
        topUp(p, "0.00", "375,50");
        topUp(p, "375.50", "100");
        assertTrue(TestApp.await(openTopUp(p), "475.50").contains("475.50"));
        assertEquals(475.5, ClientInfoRepository.getInstance().loadClientInfos().blockingGet().get(0).getBalance(), 0.001);

        // the profile's balance link; the history opens on the bonus page, the personal account's page follows
        Activity profile = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        TestApp.idle(1500);
        profile.findViewById(R.id.detail_link).performClick();
        Activity history = TestApp.next(profile);
        ViewPager pager = history.findViewById(R.id.balance_detail_accounts_pager);
        // Waits for the adapter and its two pages, so setCurrentItem(1) has a page to land on.
        TestApp.await(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2);
        pager.setCurrentItem(1);
        RecyclerView list = history.findViewById(R.id.balance_detail_list);
        TestApp.await(() -> TestApp.rows(list, -1).contains("+375.50"));
        // Signed amounts show each refill; the replenish label's first and last positions differ
        // only when it appears at least twice, one per top-up.
        String rows = TestApp.rows(list, -1);
        assertTrue(rows, rows.contains("+100.00") && rows.indexOf(history.getString(R.string.balance_operation_replenish))
                != rows.lastIndexOf(history.getString(R.string.balance_operation_replenish)));
    }

    /** The payment options' personal account row, its Add funds. */
    private static Activity openTopUp(PaymentOptionsActivity p) throws Exception {
        TestApp.tap(p, p.getString(R.string.activity_balance_item_client_type_individual));
        TestApp.tap(p, p.getString(R.string.add_funds_bnt_title));
        Activity a = TestApp.next(p);
        TestApp.idle(1000);
        return a;
    }

    /** Opens the top-up screen showing balance, pays amount from the bound card (selected first), then Done. */
    private static void topUp(PaymentOptionsActivity p, String balance, String amount) throws Exception {
        Activity a = openTopUp(p);
        assertTrue(TestApp.await(a, balance).contains(balance));
        // The bound card's number ends in 1111, so its masked entry shows on the screen.
        assertTrue(TestApp.texts(a.getWindow().getDecorView()).contains("1111"));
        ((EditText) a.findViewById(R.id.bonus_selected_value)).setText(amount);
        TextView button = a.findViewById(R.id.action_button);
        button.performClick();
        // Waiting for the confirmation text means the payment finished before the checks that
        // follow.
        TestApp.await(a, a.getString(R.string.transfer_confirmed_msg));
        // the account block with the balance read before paying gives way to the confirmation
        assertFalse(TestApp.texts(a.getWindow().getDecorView()).contains(balance));
        assertEquals(a.getString(R.string.transfer_confirmed_bnt_text), button.getText().toString());
        // The second click on the same button, now labelled as confirmed, closes the screen.
        button.performClick();
        assertTrue(a.isFinishing());
    }
}
