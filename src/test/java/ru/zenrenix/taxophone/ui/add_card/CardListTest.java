/*
 * Walks through one full run of the payment methods screen against the stub server. First it
 * customizes the company's payment settings and opens payment options from the main screen's side
 * menu. It binds …1111 through the card form and the gate's code, then switches registration to
 * the web form. It binds …4444 by fetching the web view's page and posting its form directly.
 * Finally it deletes …1111 through its row and a confirmation dialog. addCard passes the agreement
 * dialog and returns the new screen, dialog finds whichever dialog is showing, and load performs
 * the HTTP requests that the web view does not make under Robolectric.
 */
package ru.zenrenix.taxophone.ui.add_card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import app.cache.AddressCache;
import payment.CardApi;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.testing.TestApp;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.PaymentOptionsActivity;
import stubs.server.StubServer;

/** Payment methods: a card bound by the gate's code, one on the gate's web page, then one deleted. */
@RunWith(RobolectricTestRunner.class)
public class CardListTest {
    @After
    public void stop() {
        // Runs after each test, pass or fail, so the stub server does not stay up.
        StubServer.stop();
    }

    @Test
    public void bindsTwoCardsAndDeletesOne() throws Exception {
        TestApp.start();
        // Each pair is a setting key and its value; the values are Objects so that the boolean can
        // sit beside the strings.
        for (Object[] kv : new Object[][] {{"payment_system", "stand-in"}, {"payment_currency", "RUB"}, {"register_card_type", "application"},
                {"payment_use_agreement", true}, {"payment_agreement_name", "Card rules"}}) {
            StubServer.customize("north-taxi", (String) kv[0], kv[1]);
        }
        TestApp.signedIn();
        MainActivity main = TestApp.launch(MainActivity.class);
        TestApp.idle(1500);
        main.findViewById(R.id.nav_item_payment_methods).performClick();
        // TestApp.next gives the activity that main just started.
        PaymentOptionsActivity p = (PaymentOptionsActivity) TestApp.next(main);
        TestApp.idle(1500);

        // …1111 on the card form, confirmed with the gate's code
        AddCardActivity a = addCard(p);
        ((EditText) a.findViewById(R.id.card_number_edit)).setText("4111111111111111");
        ((EditText) a.findViewById(R.id.card_holder_edit)).setText("ANN TESTER");
        ((EditText) a.findViewById(R.id.card_date_edit)).setText("1230");
        ((EditText) a.findViewById(R.id.card_cvv_edit)).setText("123");
        a.findViewById(R.id.add_card_button).performClick();
        TestApp.await(() -> dialog(a) != null);
        ((EditText) dialog(a).findViewById(R.id.card_auth_code)).setText(StubServer.lastCardCode());
        dialog(a).findViewById(R.id.card_auth_ok).performClick();
        TestApp.await(a::isFinishing);
        // Robolectric does not return results between activities on its own, so the add-card
        // screen's result code is handed to p here.
        Shadows.shadowOf(p).receiveResult(a.getIntent(), Shadows.shadowOf(a).getResultCode(), new Intent());
        // Waits until "1111" shows on p, which means the list picked up the newly bound card.
        TestApp.await(p, "1111");

        // the company binds cards on the gate's page from now on: …4444 typed there
        StubServer.customize("north-taxi", "register_card_type", "webform");
        // The cache reload is awaited to completion before the add row is tapped again, after the
        // registration type changed on the stub server.
        AddressCache.getInstance().loadData().blockingAwait();
        AddCardActivity w = addCard(p);
        WebView web = w.findViewById(R.id.add_card_web_view);
        // Under Robolectric the web view does not fetch anything, so the URL it was told to load
        // is fetched by load instead.
        String url = Shadows.shadowOf(web).getLastLoadedUrl();
        String page = load(url, null);
        // Captures the action attribute of the page's post form; assertTrue is given the page so
        // that a failure prints it.
        Matcher action = Pattern.compile("<form method=\"post\" action=\"([^\"]+)\"").matcher(page);
        assertTrue(page, action.find());
        // The action may be relative, so it is resolved against the page URL, the same way the web
        // view would resolve it.
        String done = load(new URL(new URL(url), action.group(1)).toString(),
                "card_number=5555555555554444&card_holder=ANN+TESTER&card_expiry=12%2F30&card_cvv=321");
        // The page names the card masked, with its first six and last four digits kept.
        assertTrue(done, done.contains("555555XXXXXX4444 is bound"));
        // Called by hand because no page really loads in the web view, yet the screen's client
        // must see the page finish.
        Shadows.shadowOf(web).getWebViewClient().onPageFinished(web, url);
        w.onBackPressed();
        // Back after the finished page must end the screen with RESULT_OK, which is then passed to
        // p as before.
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(w).getResultCode());
        Shadows.shadowOf(p).receiveResult(w.getIntent(), Activity.RESULT_OK, new Intent());
        TestApp.await(p, "4444");

        // …1111 deleted: the list shows …4444 at once
        View row = (View) TestApp.find(p.getWindow().getDecorView(), "1111").getParent();
        while (row.findViewById(R.id.item_payment_card_remove) == null) row = (View) row.getParent();
        row.findViewById(R.id.item_payment_card_remove).performClick();
        TestApp.idle(300);
        // Confirms the delete in the dialog by tapping its yes text.
        TestApp.tap(dialog(p), p.getString(R.string.app_yes));
        // Done once the "updating cards" text is gone and …4444 is still listed.
        TestApp.await(() -> TestApp.find(p.getWindow().getDecorView(), p.getString(R.string.select_payment_options_updating_cards)) == null
                && TestApp.find(p.getWindow().getDecorView(), "4444") != null);
        assertNull(TestApp.find(p.getWindow().getDecorView(), "1111"));
        assertEquals(1, CardApi.fetchCards(false, false).size());
    }

    /** Taps the add-card row, accepts the agreement dialog (checking its texts) and gives the card screen it opens. */
    private static AddCardActivity addCard(PaymentOptionsActivity p) throws Exception {
        TestApp.tap(p, p.getString(R.string.select_payment_options_add_card));
        // Waits until the agreement dialog shows and its prompt is enabled, since the prompt may
        // become enabled only after the dialog appears.
        TestApp.await(() -> dialog(p) != null && dialog(p).findViewById(R.id.card_agreement_prompt).isEnabled());
        View d = dialog(p);
        // OK starts disabled, so the prompt is clicked before OK.
        assertFalse(d.findViewById(R.id.card_agreement_ok).isEnabled());
        String texts = TestApp.texts(d);
        // "Card rules" is the agreement name set through payment_agreement_name in the test.
        assertTrue(texts, texts.contains(p.getString(R.string.dialog_card_agreement_prompt)) && texts.contains("Card rules")
                && texts.contains(p.getString(R.string.app_ok)));
        d.findViewById(R.id.card_agreement_prompt).performClick();
        d.findViewById(R.id.card_agreement_ok).performClick();
        AddCardActivity a = (AddCardActivity) TestApp.next(p);
        TestApp.idle(1000);
        return a;
    }

    /** The view of the dialog fragment a shows, or null. */
    private static View dialog(FragmentActivity a) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            // Dialogs that exist but are not showing are skipped, so null means nothing is on
            // screen.
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) {
                return ((DialogFragment) f).getDialog().getWindow().getDecorView();
            }
        }
        return null;
    }

    /** The page at url as the web view loads it (a GET, or a POST of the form fields). */
    private static String load(String url, String form) throws Exception {
        // NO_PROXY connects straight to the stub server, ignoring any proxy configured on the JVM.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(java.net.Proxy.NO_PROXY);
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Status codes of 400 and above are read from the error stream, so an error page's text
        // still comes back for the assertion messages.
        return new String((c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8);
    }
}
