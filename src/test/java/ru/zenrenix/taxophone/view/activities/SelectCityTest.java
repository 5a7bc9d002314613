package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import app.events.VirtualServiceManager;
import app.wiring.ApiClient;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.privacy_policy.PrivacyPolicyActivity;
import ru.zenrenix.taxophone.testing.TestApp;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import stubs.server.StubServer;

/** City and company selection from a fresh install; the chosen company's key goes with every request. */
@RunWith(RobolectricTestRunner.class)
public class SelectCityTest {
    @Before
    public void start() throws Exception {
        TestApp.start();
        TestApp.fresh();
    }

    @After
    public void stop() {
        StubServer.stop();
    }

    static String companyServingRequests() {
        return ApiClient.getInstance().getConfig(null).body().getAsJsonObject("data").get("descr").getAsString();
    }

    @Test
    public void cityOfOneCompanyTakesThatCompany() throws Exception {
        Activity city = TestApp.launch(SelectCityActivity.class);
        TestApp.tap(city, "Lakeside");
        Activity launcher = TestApp.next(city);
        assertTrue(launcher instanceof InitialActivity);
        assertTrue(TestApp.next(launcher) instanceof PrivacyPolicyActivity);
        assertEquals("North Taxi (stand-in)", companyServingRequests());
    }

    @Test
    public void cityOfTwoCompaniesAsksForTheCompany() throws Exception {
        Activity city = TestApp.launch(SelectCityActivity.class);
        TestApp.tap(city, "Riverton");
        Activity select = TestApp.next(city);
        assertTrue(select instanceof SelectVtmActivity);
        TestApp.tap(select, "City Cab");
        TestApp.idle(300);  // the choice is applied 150 ms after the tap
        select.findViewById(R.id.select_vtm_button).performClick();
        Activity company = TestApp.next(select);
        TestApp.blockExit();
        company.getWindow().getDecorView().post(() -> TestApp.tap(company, "Activity taxi company select button"));
        TestApp.idleUntilExit();  // the app starts again from the choice
        assertEquals(InitialActivity.class.getName(), Shadows.shadowOf(company).getNextStartedActivity().getComponent().getClassName());
        assertEquals("City Cab (stand-in)", companyServingRequests());

        TestApp.fresh();
        VirtualServiceManager.getInstance().reloadServices(true).blockingAwait();
        assertEquals("city-cab", VirtualServiceManager.getInstance().getServiceKey());
        assertEquals("Riverton", VirtualServiceManager.getInstance().getActiveAddress().getName());
    }

    /** Signed in at North Taxi in Riverton, City Cab chosen from the side menu: the app starts again with it, and its company screen shows it. */
    @Test
    public void companyChosenFromTheMenuIsKept() throws Exception {
        signedInAtRiverton();
        TestApp.blockExit();
        Activity chosen = companyScreen(TestApp.launch(MainActivity.class));
        showsCityCab(chosen);  // not yet chosen: its own page and phone
        chosen.getWindow().getDecorView().post(() -> chosen.findViewById(R.id.taxi_company_select).performClick());
        TestApp.idleUntilExit();
        TestApp.idle(1000);
        while (Shadows.shadowOf(chosen).getNextStartedActivity() != null) {
            // what the old process started before it ended
        }
        TestApp.fresh();
        Activity company = companyScreen(TestApp.launch(MainActivity.class));
        assertEquals("city-cab", VirtualServiceManager.getInstance().getSelectedServiceName());
        assertEquals("City Cab (stand-in)", companyServingRequests());
        showsCityCab(company);
    }

    /** Signed in at North Taxi in Riverton, the side menu's companies: the kept company is confirmed as it is, and its company screen opens. */
    @Test
    public void keptCompanyCanBeConfirmed() throws Exception {
        signedInAtRiverton();
        Activity select = companies(TestApp.launch(MainActivity.class));
        assertTrue(select.findViewById(R.id.select_vtm_button).isEnabled());
        TestApp.tap(select.findViewById(R.id.select_vtm_button));
        assertTrue(TestApp.next(select) instanceof TaxiCompanyActivity);
    }

    /** Signed in at North Taxi, Riverton (served by two companies) kept as the city; a new process. */
    private static void signedInAtRiverton() throws Exception {
        TestApp.signedIn();
        VirtualServiceManager services = VirtualServiceManager.getInstance();
        services.reloadServices(true).blockingAwait();
        services.setCurrentCity(services.getCities(true).get(0));  // Riverton
        TestApp.fresh();
    }

    /** Company screen a shows City Cab's page from the server, and its call button dials City Cab's phone. */
    private static void showsCityCab(Activity a) throws Exception {
        TestApp.await(() -> {
            android.view.View web = a.findViewById(R.id.taxi_company_container);
            while (!(web instanceof android.webkit.WebView) && web instanceof android.view.ViewGroup && ((android.view.ViewGroup) web).getChildCount() > 0) web = ((android.view.ViewGroup) web).getChildAt(0);
            return web instanceof android.webkit.WebView && Shadows.shadowOf((android.webkit.WebView) web).getLastLoadDataWithBaseURL().data.contains("City Cab (stand-in)");
        });
        TestApp.apart(a, R.id.taxi_company_call);
        a.findViewById(R.id.taxi_company_call).performClick();
        assertEquals("tel:+700000000002", Shadows.shadowOf(a).getNextStartedActivity().getDataString());
    }

    /** The side menu's companies, City Cab chosen there: its company screen. */
    private static Activity companyScreen(Activity main) throws Exception {
        Activity select = companies(main);
        TestApp.tap(select, "City Cab");
        TestApp.idle(300);  // the choice is applied 150 ms after the tap
        select.findViewById(R.id.select_vtm_button).performClick();
        return TestApp.next(select);
    }

    /** The side menu's companies. */
    private static Activity companies(Activity main) throws Exception {
        TestApp.idle(1500);
        return TestApp.drawerEntry(main, R.id.nav_item_about_company);
    }
}
