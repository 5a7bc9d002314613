package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import app.events.VirtualServiceManager;
import app.wiring.ApiClient;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.privacy_policy.PrivacyPolicyActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.view.activities.load.StartTest;
import stubs.server.StubServer;

/** City and company selection from a fresh install; the chosen company's key goes with every request. */
@RunWith(RobolectricTestRunner.class)
public class SelectCityTest {
    @Before
    public void start() throws Exception {
        StubServer.start();
        StubServer.reset();
        StartTest.freshProcess();
    }

    @After
    public void stop() {
        StubServer.stop();
    }

    /** Shows the screen an intent starts, taps the view that shows the text, returns the next screen. */
    static Intent tap(Intent intent, String text) throws Exception {
        Activity a = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        StartTest.click(a.getWindow().getDecorView(), text);
        return Shadows.shadowOf(a).getNextStartedActivity();
    }

    static String companyServingRequests() {
        return ApiClient.getInstance().getConfig(null).body().getAsJsonObject("data").get("descr").getAsString();
    }

    @Test
    public void cityOfOneCompanyTakesThatCompany() throws Exception {
        Intent restart = tap(StartTest.launch(), "Lakeside");
        assertEquals(InitialActivity.class.getName(), restart.getComponent().getClassName());
        Activity launcher = Robolectric.buildActivity(InitialActivity.class, restart).setup().get();
        assertEquals(PrivacyPolicyActivity.class.getName(), StartTest.next(launcher).getComponent().getClassName());
        assertEquals("North Taxi (stand-in)", companyServingRequests());
    }

    @Test
    public void cityOfTwoCompaniesAsksForTheCompany() throws Exception {
        Intent vtm = tap(StartTest.launch(), "Riverton");
        assertEquals(SelectVtmActivity.class.getName(), vtm.getComponent().getClassName());
        Activity select = Robolectric.buildActivity(SelectVtmActivity.class, vtm).setup().get();
        StartTest.click(select.getWindow().getDecorView(), "City Cab");
        select.findViewById(R.id.select_vtm_button).performClick();
        Intent company = Shadows.shadowOf(select).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), tap(company, "Activity taxi company select button").getComponent().getClassName());
        assertEquals("City Cab (stand-in)", companyServingRequests());

        StartTest.freshProcess();
        VirtualServiceManager.getInstance().reloadServices(true).blockingAwait();
        assertEquals("city-cab", VirtualServiceManager.getInstance().getServiceKey());
        assertEquals("Riverton", VirtualServiceManager.getInstance().getActiveAddress().getName());
    }
}
