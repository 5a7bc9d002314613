/*
 * Opens the payment options screen from the main screen's drawer, then checks that tapping cash
 * and then cashless moves the shared PaymentManager options to match each choice. It then opens
 * the promo code field and checks that an unknown code shows the wrong-value message while WELCOME
 * shows the 100-point bonus message.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.*;

import android.widget.EditText;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import app.order.payment.PaymentManager;
import ru.zenrenix.taxophone.testing.TestApp;
import ru.zenrenix.taxophone.R;

/** The drawer's payment methods item on the main screen opens the payment options; a method and a promo code are chosen there. */
@RunWith(RobolectricTestRunner.class)
public class PaymentOptionsActivityTest {
    @Test
    public void choosesPaymentMethodAndEntersPromoCodes() throws Exception {
        TestApp.signedIn();
        MainActivity main = TestApp.launch(MainActivity.class);
        TestApp.idleUntil(1500, () -> false);
        main.findViewById(R.id.nav_item_payment_methods).performClick();
        PaymentOptionsActivity a = (PaymentOptionsActivity) TestApp.next(main);
        TestApp.idleUntil(1500, () -> false);

        // Each tap should change the one selected method, and PaymentManager is read right after
        // each tap.
        TestApp.tap(a, a.getString(R.string.statistics_cash_text));
        assertTrue(PaymentManager.getInstance().getPaymentOptions().isCashPayment());
        TestApp.tap(a, a.getString(R.string.activity_balance_item_client_type_individual));
        assertTrue(PaymentManager.getInstance().getPaymentOptions().isCashlessPayment());

        TestApp.tap(a, a.getString(R.string.link_to_payment_option_promo_title));
        EditText code = a.findViewById(R.id.referral_edit);
        TestApp.idle(500);
        TestApp.await(code::isEnabled);
        code.setText("NOSUCH1");
        // The code is checked in the background, so this idles up to 6 s for the message; the
        // assert below then fails if it never came.
        TestApp.idleUntil(6000, () -> TestApp.find(a.getWindow().getDecorView(), a.getString(R.string.fragment_referral_code_wrong_value)) != null);
        assertNotNull(TestApp.find(a.getWindow().getDecorView(), a.getString(R.string.fragment_referral_code_wrong_value)));

        code.setText("WELCOME");
        // The same resource is used with "100", so the text matches the bonus WELCOME grants in
        // any locale.
        String applied = a.getString(R.string.fragment_referral_code_promo_bonus_value, "100");
        TestApp.idleUntil(6000, () -> TestApp.find(a.getWindow().getDecorView(), applied) != null);
        assertNotNull(TestApp.find(a.getWindow().getDecorView(), applied));
    }
}
