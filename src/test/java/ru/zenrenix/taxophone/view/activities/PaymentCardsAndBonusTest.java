package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;


import app.order.payment.PaymentManager;
import app.orders.OrderListManager;
import app.wiring.ApiClient;
import auth.AuthManager;
import clientinfo.ClientInfoRepository;
import order.OrderManager;
import payment.CardApi;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.payment_provider.models.BankCard;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.testing.TestApp;
import ru.zenrenix.taxophone.view.view.TaxophoneSwitchView;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class PaymentCardsAndBonusTest {
    @After
    public void stop() {
        StubServer.stop();
    }

    /** Two cards bound at the gate, 100 bonus points from WELCOME: the main screen's payment tab lists cash, both cards and the bonus; a card chosen shows on the tab and the order confirmed on the crew screen reaches the server paid by card. */
    @Test
    public void listsCardsAndBonusAndShowsTheChosenCard() throws Exception {
        StubServer.customize("north-taxi", "payment_system", "stand-in");  // cards at the stand-in's payment gate
        StubServer.customize("north-taxi", "payment_currency", "RUB");
        TestApp.signedIn();
        MainActivity main = TestApp.launch(MainActivity.class);
        TestApp.idle(1500);
        for (String number : new String[] {"4111111111111111", "5555555555554444"}) {
            CardForGate card = (CardForGate) CardApi.bindCard(new CardForGate(number, "ANN TESTER", "12/30", "123"), false, null);
            CardApi.authorizeCard(card, StubServer.lastCardCode());
        }
        ApiClient.getInstance().checkPromoCode(AuthManager.getInstance().getAccessToken(), null, "WELCOME", 0);
        assertEquals(100, ClientInfoRepository.getInstance().loadClientInfos().blockingGet().get(0).getBonusBalance(), 0.001);

        // a destination picked from the main screen's search, Next: the tab bar's payment tab
        TestApp.destination(main);
        TestApp.openTab(main, R.id.payment_type_tab_view);

        String shown = TestApp.await(main, "4444");
        assertTrue(shown, shown.contains(main.getString(R.string.statistics_cash_text)) && shown.contains("1111")
                && shown.contains(main.getString(R.string.select_payment_options_bonus)));
        TestApp.tap(main, "4444");
        TestApp.idle(1000);
        TestApp.layout(main);
        TextView subtitle = main.findViewById(R.id.crew_types_view_container).findViewById(R.id.payment_type_subtitle);
        assertTrue(subtitle.getText().toString(), subtitle.getText().toString().endsWith("4444") && subtitle.getGlobalVisibleRect(new Rect()));
        assertEquals(main.getString(R.string.activity_balance_item_client_type_individual),
                ((TextView) main.findViewById(R.id.payment_type_name)).getText().toString());

        // what create_order sends as its auto_payment: the chosen card, among the client's cards
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        BankCard chosen = null;
        for (BankCard c : PaymentManager.getInstance().getCardsList()) if (c.getTitle().endsWith("4444")) chosen = c;
        assertTrue(options.isCardPayment() && PaymentManager.getInstance().isRideSmsPaid());
        assertEquals(chosen.getId(), options.getSelectedCardId());

        // Request, the crew screen's confirm: the order created reaches the server paid by card
        ShadowChoreographer.setPaused(true);
        main.findViewById(R.id.footer_button).performClick();
        Activity crewScreen = TestApp.next(main);
        TestApp.await(() -> !OrderListManager.getInstance().getOrders().isEmpty());
        TestApp.find(crewScreen.getWindow().getDecorView(), "Create order btn text").performClick();
        TestApp.await(() -> OrderManager.getInstance().getCurrentOrder() != null);
        long id = OrderManager.getInstance().getCurrentOrderId();
        assertEquals(chosen.getId(), TestApp.state(id).getAsJsonObject("auto_payment").get("card_id").getAsString());
    }

    /** 100 bonus points, 500 needed to use them: the main screen's bonus switch is locked, and a tap on it leaves it off. */
    @Test
    public void lockedBonusSwitchStaysOffWhenTapped() throws Exception {
        TestApp.signedIn();
        StubServer.customizeClient(TestApp.PHONE, "bonus_balance", 100);
        StubServer.customizeClient(TestApp.PHONE, "use_min_balance_for_use_bonus", true);
        StubServer.customizeClient(TestApp.PHONE, "min_balance_for_use_bonus", 500);
        MainActivity main = TestApp.launch(MainActivity.class);
        TestApp.idle(1500);
        TaxophoneSwitchView bonusSwitch = main.findViewById(R.id.taxophone_checkbox_switch);
        View touchable = bonusSwitch.findViewById(R.id.touchable);
        TestApp.idleUntil(3000, () -> { TestApp.layout(main); return touchable.isShown() && touchable.getGlobalVisibleRect(new Rect()); });
        assertTrue("the locked switch is shown off", touchable.isShown() && !bonusSwitch.isEnabled() && !bonusSwitch.isChecked());
        long t = SystemClock.uptimeMillis();
        touchable.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        touchable.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 10, 0));
        TestApp.idle(1000);
        assertTrue("a tap does not turn the locked switch on", !bonusSwitch.isChecked() && !bonusSwitch.isEnabled());
    }
}
