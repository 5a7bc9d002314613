package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import app.order.payment.PaymentManager;
import app.orders.OrderListManager;
import app.session.SessionManager;
import order.OrderManager;
import payment.CardApi;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import ru.zenrenix.taxophone.testing.TestApp;
import stubs.server.StubServer;

/** Rides that the gate does not charge by itself (the company asks to confirm card payments): a card ride paid on the finish screen; a QR ride's finish screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class FinishPayInAppTest {
    @After
    public void stop() {
        StubServer.stop();
    }

    /** The company asks to confirm card payments (the gate charges no card by itself), lets bonuses change at the finish and takes QR payments. */
    @Before
    public void company() {
        StubServer.customize("north-taxi", "payment_system", "stand-in");
        StubServer.customize("north-taxi", "payment_currency", "RUB");
        StubServer.customize("north-taxi", "payment_card_requires_confirmation", true);
        StubServer.customize("north-taxi", "can_change_bonus_sum_at_finish_order", true);
        StubServer.customize("north-taxi", "can_change_payment_type", true);
        StubServer.customize("north-taxi", "use_qr_payment", true);
    }

    /** 300 bonuses, 60 of them on the order: the finish screen shows the bill's choice; 100 put on bonuses there, the server holds that split; the pay button charges the rest to the card, the order ends, the rating follows. */
    @Test
    public void billPaidByCardAtTheFinishWithBonuses() throws Exception {
        TestApp.signedIn();
        StubServer.customizeClient(TestApp.PHONE, "bonus_balance", 300);
        MainActivity main = TestApp.launch(MainActivity.class);
        TestApp.idle(1500);
        CardForGate bound = (CardForGate) CardApi.bindCard(new CardForGate("4000000000000002", "ANN TESTER", "12/30", "123"), false, null);
        String cardId = CardApi.authorizeCard(bound, StubServer.lastCardCode()).getId();
        TestApp.destination(main);
        TestApp.payWith(main, "0002");
        TestApp.tap(main, main.getString(R.string.select_payment_options_bonus));
        TestApp.idle(500);
        EditText amount = main.findViewById(R.id.main_view_container).findViewById(R.id.menu_bonus_amount);
        amount.setText("60");
        amount.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestApp.idle(500);
        TestApp.tap(main.findViewById(R.id.footer_button));  // the bonus step's footer confirms it
        TestApp.idle(500);
        Activity a = finishScreen(main);
        // the bill (60 of it on bonuses) waits for the client: no charge yet, and no QR message on a card ride
        double sum = TestApp.state(id).getAsJsonObject("bill").get("sum").getAsDouble();
        String rest = String.format(java.util.Locale.US, "%.2f", sum - 100);
        String shown = TestApp.await(a, String.format(java.util.Locale.US, "%.2f", sum));
        assertFalse(shown, shown.contains(a.getString(R.string.qr_pay_message)));
        assertNull(gate(id));

        // the bonus row: 100 of the bill on bonuses, applied; the server holds the split
        TestApp.tap(a, a.getString(R.string.select_payment_options_bonus));
        EditText bonus = a.findViewById(R.id.finish_order_bonus_view).findViewById(R.id.menu_bonus_amount);
        TestApp.await(bonus::isShown);  // read before it is typed in
        bonus.setText("100");
        TestApp.tap(a, a.getString(R.string.fragment_referral_code_checked_button));
        TestApp.await(() -> TestApp.state(id).getAsJsonObject("bill").get("bonus_sum").getAsDouble() == 100);
        assertEquals(sum - 100, TestApp.state(id).getAsJsonObject("bill").get("bank_card_sum").getAsDouble(), 0.001);
        TestApp.await(a, rest);
        TestApp.await(() -> PaymentManager.getInstance().getPaymentOptions().getPrepaidAmount() == sum - 100);  // the app has read the split back off the order

        // paid by the bound card: the gate charges the rest, the order ends, the rating follows
        TestApp.idle(1000);
        TestApp.tap(a, a.getString(R.string.finish_order_pay_button_text));
        shown = TestApp.await(a, a.getString(R.string.finish_order_rating_comment));  // as the app's own polls find the order ended
        assertTrue(shown, shown.contains(a.getString(R.string.finish_order_rating_comment)));
        assertEquals("finished", TestApp.state(id).get("state").getAsString());
        JsonObject paid = gate(id).getAsJsonObject("attributes");
        assertEquals(paid.toString(), rest, paid.get("amount").getAsString());
        assertEquals(cardId, paid.get("source").getAsString());
        assertEquals("success", paid.get("status").getAsString());
    }

    /** A QR ride: its finish screen's payment choice shows the QR message. */
    @Test
    public void qrRideShowsTheQrMessage() throws Exception {
        TestApp.signedIn();
        MainActivity main = TestApp.launch(MainActivity.class);
        TestApp.destination(main);
        TestApp.payWith(main, main.getString(R.string.select_payment_options_qr));
        Activity a = finishScreen(main);
        String shown = TestApp.await(a, a.getString(R.string.finish_order_pay_button_text));
        assertTrue(shown, shown.contains(a.getString(R.string.qr_pay_message)));
    }

    private long id;

    /** Main screen main's order, its payment chosen, confirmed on the crew screen and followed to the finish screen the crew screen opens (id its id), where its bill waits for the client. */
    private Activity finishScreen(MainActivity main) throws Exception {
        ShadowChoreographer.setPaused(true);
        System.setProperty("stub.stepMillis", "600000");
        main.findViewById(R.id.footer_button).performClick();
        Activity crew = TestApp.next(main);
        TestApp.await(() -> !OrderListManager.getInstance().getOrders().isEmpty());
        TestApp.await(crew, "Create order btn text");
        TestApp.find(crew.getWindow().getDecorView(), "Create order btn text").performClick();
        TestApp.await(() -> OrderManager.getInstance().getCurrentOrder() != null);
        id = OrderManager.getInstance().getCurrentOrderId();
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        TestApp.stepOnEachPoll();
        Activity a = TestApp.next(crew);
        assertTrue(a.toString(), a instanceof FinishOrderActivity);
        TestApp.layout(a);
        assertEquals("calc_completed", TestApp.state(id).get("state").getAsString());
        return a;
    }

    /** The gate's last payment for order id (null when it has none). */
    private static JsonObject gate(long id) {
        JsonObject body = api.payment.PaymentApi.getInstance().getPaymentByOrder(SessionManager.getInstance().getClientId(), String.valueOf(id)).body();
        return body == null ? null : body.getAsJsonObject("data");
    }
}
