package ru.zenrenix.taxophone.view.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import order.OrderManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.testing.TestApp;
import stubs.server.StubServer;

/** The main, crew and finish screens at phone size (OSM map, real state): their key parts are shown inside the window, apart. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")  // the window TestApp.layout lays screens out in (1080x1920)
public class ScreensTest {
    @After
    public void stop() {
        StubServer.stop();
        OrderManager.getInstance().setDraft(null);  // a new process has no draft
    }

    /** The main screen with a live order (pin label, orders count, bonus, a crew type, Next) and its full-mode tab bar (requirements, payment,
     *  pre-order time; each tab opens its step), its crew screen, then a finished order's finish screen. */
    @Test
    public void mainCrewAndFinishScreens() throws Exception {
        TestApp.signedIn();
        MainActivity m = TestApp.launch(MainActivity.class);
        long id = TestApp.order();
        TestApp.pinAddress(m);
        TestApp.await(() -> m.findViewById(R.id.orders_button).isShown());
        TestApp.await(m, "Comfort");
        TestApp.apart(m, R.id.pre_screen_position_pin_address_sup_title, R.id.orders_title, R.id.orders_count, R.id.bonuses_title,
                TestApp.find(m.getWindow().getDecorView(), "Comfort"), R.id.footer_button);
        TestApp.openTab(m, R.id.payment_type_tab_view);  // Next: the full mode's tab bar
        View tabs = m.findViewById(R.id.crew_types_view_container);
        TestApp.apart(m, tabs.findViewById(R.id.requirements_label), tabs.findViewById(R.id.payment_type_name), tabs.findViewById(R.id.pre_order_lable),
                R.id.footer_button);
        TestApp.openTab(m, R.id.pre_order_time_tab_view);  // each tab opens its step
        TestApp.apart(m, R.id.flight_number_title);
        TestApp.openTab(m, R.id.requirements_tab_view);
        TestApp.apart(m, R.id.requirements_tabs);

        Activity crew = TestApp.crewScreen(id);
        TestApp.await(crew, "in_queue\n");
        TestApp.apart(crew, R.id.orders_count, R.id.order_status_view, R.id.order_cancel_button, R.id.order_chat_button, R.id.universal_action_button);

        long done = TestApp.finishedOrder(1);
        OrderManager.getInstance().observeOrders().blockingFirst();
        OrderManager.getInstance().setCurrentOrderId(done);
        Activity a = Robolectric.buildActivity(FinishOrderActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FinishOrderActivity.class).putExtra("readyToProcessState", false)).setup().get();
        TestApp.await(a, a.getString(R.string.finish_order_rating_comment));
        TestApp.apart(a, R.id.finish_order_rating, R.id.finish_order_rating_comment, R.id.finish_order_comment_and_button);
    }
}
