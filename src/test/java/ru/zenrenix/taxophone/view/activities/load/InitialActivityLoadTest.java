package ru.zenrenix.taxophone.view.activities.load;

import static org.junit.Assert.*;

import android.app.Activity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import app.map2.MapSettings;
import app.order.repository.CompanyInfo;
import app.session.SessionManager;
import ru.zenrenix.taxophone.testing.TestApp;

/** A start of the launcher with a company chosen loads the company's settings, its contact info and the server time before the main screen opens. */
@RunWith(RobolectricTestRunner.class)
public class InitialActivityLoadTest {
    @Test
    public void startLoadsCompanySettingsAndInfo() throws Exception {
        TestApp.signedIn();   // the company's settings name an OSM map (map_type 3)
        assertEquals(0, MapSettings.getMapType());

        Activity a = Robolectric.buildActivity(InitialActivity.class).setup().get();
        TestApp.idleUntil(5000, () -> a.isFinishing());

        assertEquals("ru.zenrenix.taxophone.view.activities.MainActivity", Shadows.shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(3, MapSettings.getMapType());
        assertEquals("+700000000001", CompanyInfo.getInstance().getPhone());   // the company's phone, not the office fallback
        assertTrue("server time checked", SessionManager.getInstance().isListsLoaded());
    }
}
