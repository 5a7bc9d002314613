package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import order.OrderManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.testing.TestApp;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class OrderOptionsTest {
    @After
    public void stop() {
        StubServer.stop();
    }

    /** A comment set from the main screen's requirements tab goes to the order being built. */
    @Test
    public void setsOrderOptionsOnTheMainScreen() throws Exception {
        TestApp.signedIn();
        MainActivity m = TestApp.launch(MainActivity.class);
        TestApp.layout(m);
        TestApp.await(() -> OrderManager.getInstance().getFirstAddress() != null && OrderManager.getInstance().getFirstAddress().getTitle() != null);
        m.findViewById(R.id.pre_screen_open_departure).performClick();
        TestApp.idle(500);
        TestApp.layout(m);
        CreateOrderTest.editText(m.getWindow().getDecorView()).setText("Bridge Road 7");
        TestApp.await(m, "Bridge Road, 7");
        TestApp.tap(m, "Bridge Road, 7");
        TestApp.idle(1000);
        TestApp.await(m, "Comfort");
        TestApp.tap(m, "Comfort");
        TestApp.idle(1000);

        openRequirements(m);
        TestApp.tap(m, "Finish order comment hint");
        TestApp.idle(500);
        EditText comment = CreateOrderTest.editText(m.findViewById(R.id.main_view_container));
        comment.setText("Gate 3");
        comment.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestApp.idle(500);

        // What create_order would send from the order being built.
        assertEquals("Gate 3", OrderManager.getInstance().getComment());
    }

    private static void openRequirements(MainActivity m) throws Exception {
        TestApp.layout(m);
        View tab = m.findViewById(R.id.select_requirements_tab_view);
        assertTrue(tab.hasOnClickListeners());
        tab.performClick();
        TestApp.idle(1000);
        TestApp.layout(m);
    }
}
