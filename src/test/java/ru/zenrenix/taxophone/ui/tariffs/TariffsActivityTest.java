/*
 * With the company config loaded, the test checks that the tariffs screen hides its web view and
 * shows the tariffs URL as text with a single ClickableSpan. Clicking that span must start an
 * activity whose data string is the same URL.
 */
package ru.zenrenix.taxophone.ui.tariffs;

import static org.junit.Assert.*;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import ru.zenrenix.taxophone.testing.TestApp;
import ru.zenrenix.taxophone.R;

@RunWith(RobolectricTestRunner.class)
public class TariffsActivityTest {
    /** The company config's tariffs link is shown as a link that opens in the browser. */
    @Test
    public void showsTariffsLinkFromCompanyConfig() throws Exception {
        TestApp.company();
        TariffsActivity a = Robolectric.buildActivity(TariffsActivity.class).setup().get();
        TestApp.idleUntil(() -> false);
        TextView text = a.findViewById(R.id.tariffs_text_view);
        assertEquals(View.GONE, a.findViewById(R.id.tariffs_web_view).getVisibility());
        assertEquals("https://127.0.0.1/tariffs/north-taxi", text.getText().toString());

        // This collects the ClickableSpans over the whole text, and exactly one is expected.
        ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(text);
        // The started activity is read from the application's shadow, and its data must equal the
        // displayed URL.
        assertEquals("https://127.0.0.1/tariffs/north-taxi",
                Shadows.shadowOf(a.getApplication()).getNextStartedActivity().getDataString());
    }
}
