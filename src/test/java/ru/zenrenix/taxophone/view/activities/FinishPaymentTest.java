package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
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

/** The finish screen the crew screen opens for an order made on the main screen: its bill by the bound card or in cash, a tip by card. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)  // the card first: the app's singletons outlive a test, and the card ride needs them fresh
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class FinishPaymentTest {
    @After
    public void stop() {
        StubServer.stop();
    }

    private long id;
    private String cardId;

    /** A bound card; an order made on the main screen, paid by that card when card is true (else in cash), followed to its finish screen. */
    private Activity finished(boolean card) throws Exception {
        StubServer.customize("north-taxi", "payment_system", "stand-in");  // cards at the stand-in's payment gate
        StubServer.customize("north-taxi", "payment_currency", "RUB");
        TestApp.signedIn();
        MainActivity main = TestApp.launch(MainActivity.class);
        TestApp.idle(1500);
        String number = card ? "4000000000000002" : "4111111111111111";  // a number of its own: no card of another test is taken for it
        CardForGate bound = (CardForGate) CardApi.bindCard(new CardForGate(number, "ANN TESTER", "12/30", "123"), false, null);
        cardId = CardApi.authorizeCard(bound, StubServer.lastCardCode()).getId();

        // a destination from the main screen's search; on the payment tab the card (or cash) chosen
        TestApp.destination(main);
        TestApp.payWith(main, card ? number.substring(12) : main.getString(R.string.statistics_cash_text));

        Activity crew;
        if (card) {
            // Request and the crew screen's confirm
            ShadowChoreographer.setPaused(true);
            System.setProperty("stub.stepMillis", "600000");
            main.findViewById(R.id.footer_button).performClick();
            crew = TestApp.next(main);
            TestApp.await(() -> !OrderListManager.getInstance().getOrders().isEmpty());
            TestApp.await(crew, "Create order btn text");
            TestApp.find(crew.getWindow().getDecorView(), "Create order btn text").performClick();
            TestApp.await(() -> OrderManager.getInstance().getCurrentOrder() != null);
            id = OrderManager.getInstance().getCurrentOrderId();
        } else {
            // the order sent as the order screen sends it, followed on its crew screen (a second Request in one
            // test run finds the crew screen still on the earlier order: the app's singletons outlive a test)
            id = TestApp.order();
            crew = TestApp.crewScreen(id);
            TestApp.follow(crew, id);
        }
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);  // covered, as Android pauses it
        TestApp.stepOnEachPoll();
        Activity a = TestApp.next(crew);
        assertTrue(a.toString(), a instanceof FinishOrderActivity);
        TestApp.layout(a);
        return a;
    }

    /** The gate's last payment for the order (null when it has none). */
    private JsonObject gate() {
        JsonObject body = api.payment.PaymentApi.getInstance().getPaymentByOrder(SessionManager.getInstance().getClientId(), String.valueOf(id)).body();
        return body == null ? null : body.getAsJsonObject("data");
    }

    /** Paid by the card chosen on the main screen: the bill is charged at the gate to that card as the order ends, the finish screen shows it; a tip of 100 by the card is paid. */
    @Test
    public void billAndTipPaidByCard() throws Exception {
        Activity a = finished(true);
        JsonObject bill = TestApp.state(id).getAsJsonObject("bill");
        assertEquals(bill.toString(), bill.get("sum").getAsDouble(), bill.get("bank_card_sum").getAsDouble(), 0.001);
        String sum = String.format(java.util.Locale.US, "%.2f", bill.get("sum").getAsDouble());
        JsonObject paid = gate().getAsJsonObject("attributes");
        assertEquals(paid.toString(), sum, paid.get("amount").getAsString());
        assertEquals(cardId, paid.get("source").getAsString());
        assertEquals("success", paid.get("status").getAsString());
        assertEquals("success", TestApp.state(id).getAsJsonObject("auto_payment").get("status").getAsString());
        assertTrue(TestApp.await(a, sum).contains(sum));  // the bill on the finish screen
        TestApp.await(() -> PaymentManager.getInstance().getPaymentOptions().isPaymentSucceeded());  // the app has read the charge off the order

        // the tip panel: 100 by the bound card
        TestApp.await(a, a.getString(R.string.finish_order_user_award_hint));
        TestApp.idle(2000);
        TestApp.tap(a, a.getString(R.string.finish_order_user_award_hint));
        TestApp.await(a, a.getString(R.string.tips_bnt_title));  // the panel's pay button, once it has opened
        TestApp.tap(a, "100");
        TestApp.tap(a, "0002");
        a.findViewById(R.id.finish_order_comment_and_button).performClick();
        TestApp.await(() -> "tips".equals(gate().get("type").getAsString()));
        JsonObject tip = gate().getAsJsonObject("attributes");
        assertEquals("100.00", tip.get("amount").getAsString());
        assertEquals(cardId, tip.get("source").getAsString());
        assertEquals("success", tip.get("status").getAsString());
        assertTrue(!a.isFinishing());
    }

    /** Paid in cash: the finish screen sends the server its final cash split (update_order_payment), shows the all-cash bill, and nothing reaches the gate from the bound card. */
    @Test
    public void cashBillTakesNothingFromTheCard() throws Exception {
        Activity a = finished(false);
        TestApp.await(() -> TestApp.state(id).getAsJsonObject("bill").get("is_final").getAsBoolean());
        JsonObject bill = TestApp.state(id).getAsJsonObject("bill");
        assertEquals(bill.toString(), bill.get("sum").getAsDouble(), bill.get("cash_sum").getAsDouble(), 0.001);
        assertEquals(0, bill.get("bank_card_sum").getAsDouble(), 0.001);
        String sum = String.format(java.util.Locale.US, "%.2f", bill.get("sum").getAsDouble());
        assertTrue(TestApp.await(a, sum).contains(sum));
        TestApp.await(a, a.getString(R.string.finish_order_rating_comment));
        TestApp.idle(1000);
        assertNull(gate());
    }
}
