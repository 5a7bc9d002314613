package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.*;

import android.graphics.Rect;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.testing.TestApp;
import stubs.server.StubServer;

/** A corporate client who pays by invoice asks for one from the cashless account row of the payment options. */
@RunWith(RobolectricTestRunner.class)
public class InvoiceRequestTest {
    @After
    public void tearDown() {
        StubServer.stop();
    }

    /** Signed in as a corporate client (with or without an e-mail): the payment options, the cashless account row chosen, its Request invoice tapped. */
    private PaymentOptionsActivity paymentOptions(String email) throws Exception {
        TestApp.signedIn();
        StubServer.customize("north-taxi", "use_qr_payment", true);  // the company keeps cashless accounts
        StubServer.customizeClient(TestApp.PHONE, "client_type", "entity");
        StubServer.customizeClient(TestApp.PHONE, "use_invoice_for_payment", true);
        StubServer.customizeClient(TestApp.PHONE, "email", email);
        MainActivity main = TestApp.launch(MainActivity.class);
        TestApp.idle(1500);
        main.findViewById(R.id.nav_item_payment_methods).performClick();
        PaymentOptionsActivity a = (PaymentOptionsActivity) TestApp.next(main);
        TestApp.await(a, a.getString(R.string.request_invoice_btn_text));
        TestApp.tap(a, a.getString(R.string.activity_balance_item_client_type_entity));
        View request = TestApp.find(a.getWindow().getDecorView(), a.getString(R.string.request_invoice_btn_text));
        assertTrue(request.getGlobalVisibleRect(new Rect()));
        request.performClick();
        return a;
    }

    @Test
    public void requestedAmountReachesServer() throws Exception {
        PaymentOptionsActivity a = paymentOptions(TestApp.EMAIL);
        EditText amount = a.findViewById(R.id.request_view_amnt);
        View done = a.findViewById(R.id.request_view_done);
        TestApp.await(() -> amount.isShown() && a.findViewById(R.id.invoice_amnt_container).getAlpha() == 1f);
        assertFalse(done.isEnabled());

        for (char c : "1750".toCharArray()) amount.getText().append(c);
        assertEquals("1,750", amount.getText().toString());
        assertTrue(done.isEnabled());
        done.performClick();
        TestApp.await(a, a.getString(R.string.invoice_request_dialog_msg));
        assertEquals(1, StubServer.invoices().size());
        assertEquals(1750.0, StubServer.invoices().get(0).get("invoice_sum").getAsDouble(), 0.0);

        android.app.Dialog shown = ShadowDialog.getLatestDialog();
        a.recreate();  // as on rotation: the dialog is made anew and keeps its message
        TestApp.await(() -> ShadowDialog.getLatestDialog() != shown && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(TestApp.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(a.getString(R.string.invoice_request_dialog_msg)));
    }

    /** Typed key by key, each key's text as shown, then requested: the server's newest invoice is for sum, and its dialog shows. */
    private void request(PaymentOptionsActivity a, double sum, String... shown) throws Exception {
        EditText amount = a.findViewById(R.id.request_view_amnt);
        TestApp.await(() -> amount.isShown() && a.findViewById(R.id.invoice_amnt_container).getAlpha() == 1f);
        for (String s : shown) {
            amount.getText().append(s.charAt(s.length() - 1));
            assertEquals(s, amount.getText().toString());
        }
        int before = StubServer.invoices().size();
        a.findViewById(R.id.request_view_done).performClick();
        TestApp.await(() -> StubServer.invoices().size() > before && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(sum, StubServer.invoices().get(before).get("invoice_sum").getAsDouble(), 0.0);
    }

    /** A second decimal amount (a zero first decimal), requested from the form again after the first request's dialog. */
    @Test
    public void secondDecimalAmountIsSentAsTyped() throws Exception {
        PaymentOptionsActivity a = paymentOptions(TestApp.EMAIL);
        request(a, 12075.5, "1", "12", "120", "1,207", "12,075", "12,075.", "12,075.5");
        TestApp.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), a.getString(R.string.app_error_dialog_btn));
        TestApp.await(() -> !a.findViewById(R.id.invoice_amnt_container).isShown());
        TestApp.find(a.getWindow().getDecorView(), a.getString(R.string.request_invoice_btn_text)).performClick();
        request(a, 1300.07, "1", "13", "130", "1,300", "1,300.", "1,300.0", "1,300.07");
    }

    @Test
    public void noEmailIsRefused() throws Exception {
        PaymentOptionsActivity a = paymentOptions("");
        TestApp.await(a, a.getString(R.string.no_mail_dialog_msg));
        assertFalse(a.findViewById(R.id.invoice_amnt_container).isShown());
        assertTrue(StubServer.invoices().isEmpty());
    }
}
