package ru.zenrenix.taxophone.ui.settings;

import static org.junit.Assert.*;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import app.events.VirtualServiceManager;
import auth.AuthManager;
import clientdata.ClientInfoApi;
import map.MapServiceHelper;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.testing.TestApp;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.SelectCityActivity;
import ru.zenrenix.taxophone.view.view.TaxophoneCheckbox;
import stubs.server.StubServer;

/** Settings from the side menu: the informing switches and changing the city. */
@RunWith(RobolectricTestRunner.class)
public class SettingsSwitchesTest {
    @After
    public void tearDown() {
        StubServer.stop();
    }

    /** The launcher, with the map helper as a new process has it too (TestApp.fresh() leaves it; a restart may end while it geocodes). */
    private static MainActivity launchMain() throws Exception {
        ReflectionHelpers.setStaticField(MapServiceHelper.class, "instance", null);
        return TestApp.launch(MainActivity.class);
    }

    private static SettingsActivity settings() throws Exception {
        MainActivity main = launchMain();
        TestApp.idle(1500);
        main.findViewById(R.id.nav_item_settings).performClick();
        SettingsActivity s = (SettingsActivity) TestApp.next(main);
        TestApp.idle(500);
        return s;
    }

    /** The client as the server has it. */
    private static ClientInfo server() throws Exception {
        return ClientInfoApi.getClientInfos(AuthManager.getInstance().getAuthToken()).get(0);
    }

    /** Taps the switch shown in the window and waits until the server has the change. */
    private static void flip(SettingsActivity s, int id, java.util.function.Predicate<ClientInfo> changed) throws Exception {
        TaxophoneCheckbox item = s.findViewById(id);
        assertTrue(item.isShown());
        item.performClick();
        TestApp.await(() -> {
            try {
                return changed.test(server()) && item.isEnabled();
            } catch (Exception e) {
                return false;
            }
        });
        TestApp.idle(1000);  // the screen takes the server's answer before the next switch
    }

    @Test
    public void eachSwitchChangesOnlyItsSetting() throws Exception {
        TestApp.signedIn();
        SettingsActivity s = settings();

        flip(s, R.id.mailInfoItem, c -> c.isUseEmailInforming());
        flip(s, R.id.smsNotifyItem, c -> c.isDisableSms());
        flip(s, R.id.callsNotifyItem, c -> c.isDisableCallback());

        ClientInfo c = server();
        assertEquals(TestApp.NAME, c.getName());
        assertEquals(TestApp.EMAIL, c.getEmail());
        assertTrue(c.isUseEmailInforming() && c.isDisableSms() && c.isDisableCallback());
    }

    /** In Riverton with City Cab, Lakeside (North Taxi's only) is chosen; after the restart it is the active city and company. */
    @Test
    public void cityOfAnotherCompanyIsActiveAfterRestart() throws Exception {
        TestApp.signedIn();
        VirtualServiceManager services = VirtualServiceManager.getInstance();
        services.reloadServices(true).blockingAwait();
        services.setCurrentCity(services.getCities(true).get(0));
        services.selectServiceRemote(services.findServiceById("city-cab"));
        StubServer.customize("city-cab", "map_type", 3);
        StubServer.customize("city-cab", "geocoding_source", 2);
        TestApp.fresh();
        SettingsActivity s = settings();
        assertEquals("city-cab", VirtualServiceManager.getInstance().getSelectedServiceName());
        assertEquals("Riverton", VirtualServiceManager.getInstance().getActiveAddress().getName());

        TestApp.tap(s, s.getString(R.string.settings_view_change_city_title));
        SelectCityActivity cities = (SelectCityActivity) TestApp.next(s);
        TestApp.idle(500);
        TestApp.blockExit();
        TestApp.tap(cities, "Lakeside");
        TestApp.idleUntilExit();
        assertEquals(Integer.valueOf(0), TestApp.exitStatus);
        assertTrue(Shadows.shadowOf(cities).getNextStartedActivity().hasExtra("DEPARTURE_STRING"));  // the restart, from the city's address
        while (Shadows.shadowOf(cities).getNextStartedActivity() != null) {
            // what the old process started before it ended
        }

        TestApp.fresh();
        MainActivity main = launchMain();
        TestApp.idle(1000);
        assertFalse(main.isFinishing());
        assertEquals("north-taxi", VirtualServiceManager.getInstance().getSelectedServiceName());
        assertEquals("Lakeside", VirtualServiceManager.getInstance().getActiveAddress().getName());
    }
}
