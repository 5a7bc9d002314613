/*
 * Sets only a phone and a Telegram chat link in the stub company's config, builds the feedback
 * screen, and checks which contact rows show and which intents their taps start. Robolectric
 * records each started activity on the application's shadow, and getNextStartedActivity hands them
 * back in start order, so each tap is checked right after it is made.
 */
package ru.zenrenix.taxophone.ui.feedbacks;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import com.google.gson.JsonObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import ru.zenrenix.taxophone.testing.TestApp;
import ru.zenrenix.taxophone.R;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FeedbacksActivityTest {
    /** Only the contacts the company config names are listed; a messenger entry opens its link. */
    @Test
    public void listsCompanyContactsAndOpensThem() throws Exception {
        JsonObject links = new JsonObject();
        links.addProperty("phone", "+70000000001");
        links.addProperty("telegram_chat", "https://t.me/north_taxi");
        // Stored before the company is loaded and the screen is built, so the screen starts from
        // these two links.
        StubServer.customize("north-taxi", "chats_links", links);
        TestApp.company();
        FeedbacksActivity a = Robolectric.buildActivity(FeedbacksActivity.class).setup().get();
        // The condition is never true, so this idles for the whole wait and lets the config
        // loading settle.
        TestApp.idleUntil(() -> false);

        View call = a.findViewById(R.id.feedback_view_call_item);
        assertEquals(View.VISIBLE, call.getVisibility());
        assertEquals(a.getString(R.string.feedback_view_call),
                ((TextView) call.findViewById(R.id.feedback_item_title)).getText().toString());
        // Mail and VK have no key in the config, so their rows are hidden.
        assertEquals(View.GONE, a.findViewById(R.id.feedback_view_mail_item).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.feedback_view_vk_item).getVisibility());

        a.findViewById(R.id.feedback_view_telegram_item).findViewById(R.id.feedback_root).performClick();
        Intent open = Shadows.shadowOf(a.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://t.me/north_taxi", open.getDataString());
        call.findViewById(R.id.feedback_root).performClick();
        // The configured phone number is started as a tel: URI.
        assertEquals("tel:+70000000001", Shadows.shadowOf(a.getApplication()).getNextStartedActivity().getDataString());
    }
}
