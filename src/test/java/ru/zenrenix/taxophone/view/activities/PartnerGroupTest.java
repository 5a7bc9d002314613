package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import app.crew.CrewManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.testing.TestApp;
import stubs.server.StubServer;

/** A company whose crew groups hold a partner group (company options): the main screen's crew row lists it; picked, the footer shows its page. */
@RunWith(RobolectricTestRunner.class)
public class PartnerGroupTest {
    @After
    public void stop() {
        StubServer.customize("north-taxi", "partner_crew_group", null);  // company options outlive a test
        StubServer.stop();
    }

    /** A partner group: its page shows its html_content, and the footer opens the partner's site. */
    @Test
    public void partnerPageOpensItsSite() throws Exception {
        MainActivity m = partnerPicked("partner");
        assertTrue(Shadows.shadowOf(page(m)).getLastLoadDataWithBaseURL().data.contains("Rides by Partner"));
        TestApp.tap(m.findViewById(R.id.footer_button));
        assertEquals("https://partner.example/", Shadows.shadowOf(m).getNextStartedActivity().getDataString());
    }

    /** A frame partner group: its page shows its frame. */
    @Test
    public void framePartnerShowsItsFrame() throws Exception {
        MainActivity m = partnerPicked("frame_partner");
        assertEquals("https://partner.example/frame", Shadows.shadowOf(page(m)).getLastLoadedUrl());
    }

    /** The main screen at a company with a partner group of the kind: the group tapped in the crew row, then the footer. */
    private static MainActivity partnerPicked(String kind) throws Exception {
        TestApp.signedIn();
        StubServer.customize("north-taxi", "partner_crew_group", kind);
        StubServer.customize("north-taxi", "partner_html_content", "<p>Rides by Partner</p>");
        StubServer.customize("north-taxi", "partner_frame_url", "https://partner.example/frame");
        StubServer.customize("north-taxi", "partner_site", "https://partner.example/");
        ReflectionHelpers.setStaticField(CrewManager.class, "instance", null);  // a new process has no crew types kept
        MainActivity m = TestApp.launch(MainActivity.class);
        TestApp.pinAddress(m);
        View row = m.findViewById(R.id.crew_types_view_container);
        TestApp.await(m, "Minivan");
        swipe(row);  // the row's last type
        TestApp.tap(row, "Partner");
        TestApp.idle(1000);
        TestApp.tap(m.findViewById(R.id.footer_button));
        TestApp.idle(1000);
        return m;
    }

    /** A finger swiped across the crew row from right to left. */
    private static void swipe(View row) throws Exception {
        int y = row.getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1000, y, 0));
        for (int i = 1; i <= 10; i++) {
            TestApp.idle(16);
            row.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, 1000 - i * 80, y, 0));
        }
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 176, MotionEvent.ACTION_UP, 200, y, 0));
        TestApp.idle(1000);
    }

    /** The page's web view, shown, its page inside the window (Robolectric's WebView measures nothing: the page holding it is checked). */
    private static WebView page(MainActivity m) throws Exception {
        WebView page = webView(m.findViewById(R.id.main_view_container));
        TestApp.apart(m, page.getParent());
        assertTrue(page.isShown());
        assertEquals(1f, ((ViewGroup) m.findViewById(R.id.main_view_container)).getChildAt(0).getAlpha(), 0f);  // not left faded out
        return page;
    }

    private static WebView webView(View v) {
        if (v instanceof WebView) return (WebView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView w = webView(((ViewGroup) v).getChildAt(i));
            if (w != null) return w;
        }
        return null;
    }
}
