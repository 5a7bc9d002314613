/*
 * Drives a fresh start through the start-up screens for a city with one company and one with two.
 * Each test resets the app, then reachMainScreen taps the city and follows whichever screen opens:
 * the company choice leads through a confirmed restart and a direct launch of the policy screen,
 * the initial screen leads straight to it. Accepting the policy must then open a main screen that
 * stays open, signed out, with no news icon.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import auth.AuthManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.testing.TestApp;
import ru.zenrenix.taxophone.ui.privacy_policy.PrivacyPolicyActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import stubs.server.StubServer;

/** A new user: city, company, the privacy policy accepted, then the main screen, signed out. */
@RunWith(RobolectricTestRunner.class)
public class NewUserStartTest {
    @Before
    public void start() throws Exception {
        TestApp.start();
        TestApp.fresh();
    }

    @After
    public void stop() {
        StubServer.stop();
    }

    @Test
    public void cityOfOneCompany() throws Exception {
        reachMainScreen("Lakeside", "North Taxi");
    }

    @Test
    public void cityOfTwoCompanies() throws Exception {
        reachMainScreen("Riverton", "City Cab");
    }

    private void reachMainScreen(String cityName, String company) throws Exception {
        Activity city = TestApp.launch(SelectCityActivity.class);
        TestApp.tap(city, cityName);
        Activity next = TestApp.next(city);
        Activity policy;
        // The screen the city tap opens decides the path; only the company choice screen ends in a
        // restart.
        if (next instanceof SelectVtmActivity) {
            TestApp.tap(next, company);
            TestApp.idle(300);  // the choice is applied 150 ms after the tap
            next.findViewById(R.id.select_vtm_button).performClick();
            Activity about = TestApp.next(next);
            // Exit is blocked before the tap is posted, so the exit that the tap causes is caught
            // while idleUntilExit runs it.
            TestApp.blockExit();
            about.getWindow().getDecorView().post(() -> TestApp.tap(about, "Activity taxi company select button"));
            TestApp.idleUntilExit();  // the app starts again from the choice
            while (org.robolectric.Shadows.shadowOf(about).getNextStartedActivity() != null) {
                // what the old process started before it ended
            }
            // The restarted app's own start is not followed; after a reset the policy screen is
            // launched directly.
            TestApp.fresh();
            policy = TestApp.launch(PrivacyPolicyActivity.class);
        } else {
            assertTrue(next instanceof InitialActivity);
            policy = TestApp.next(next);
        }
        assertTrue(policy instanceof PrivacyPolicyActivity);
        TestApp.layout(policy);
        View accept = policy.findViewById(R.id.accept_button);
        // The accept button must be visibly on screen after layout, not merely present.
        assertTrue(accept.getGlobalVisibleRect(new Rect()));
        accept.performClick();

        Activity main = TestApp.next(policy);
        assertTrue(main instanceof MainActivity);
        TestApp.idle(1000);
        assertFalse(main.isFinishing());
        assertFalse(AuthManager.getInstance().hasAccessToken());
        assertEquals(View.GONE, main.findViewById(R.id.taxi_company_news_available_icon).getVisibility());
        // The company picked, or the city's only one, must be the one serving requests.
        assertEquals(company + " (stand-in)", SelectCityTest.companyServingRequests());
    }
}
