package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import order.OrderManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderRemoteApi;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.testing.TestApp;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class OrderOptionsTest {
    @After
    public void stop() {
        StubServer.stop();
    }

    /** Two requirements, a comment, another person's phone and a pre-order time set on the main screen; the footer cost follows the requirements. */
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
        View footer = m.findViewById(R.id.footer_button);

        openRequirements(m);
        TestApp.await(() -> TestApp.texts(footer).matches("(?s).*\\d.*"));
        String cost = TestApp.texts(footer);
        RecyclerView list = shownList(m.findViewById(R.id.main_view_container));
        assertTrue(TestApp.rows(list, 0).contains("Child seat"));
        TestApp.idle(500);
        TestApp.rows(list, 1);
        TestApp.idle(500);
        TestApp.await(() -> !TestApp.texts(footer).equals(cost));
        assertNotEquals(cost, TestApp.texts(footer));

        TestApp.tap(m, "Finish order comment hint");
        TestApp.idle(500);
        EditText comment = CreateOrderTest.editText(m.findViewById(R.id.main_view_container));
        comment.setText("Gate 3");
        comment.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestApp.idle(500);

        openRequirements(m);
        TestApp.tap(m, "Menu select other phone desc");
        TestApp.idle(500);
        EditText phone = m.findViewById(R.id.main_view_container).findViewById(R.id.other_number);
        phone.setText("+7 (900) 765-43-21");
        phone.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestApp.idle(500);

        // The requirements step's pre-order tab: its switch makes the order a pre-order (at the earliest allowed time).
        openRequirements(m);
        ((TabLayout) m.findViewById(R.id.requirements_tabs)).getTabAt(1).select();
        TestApp.idle(500);
        TestApp.layout(m);
        m.findViewById(R.id.main_view_container).findViewById(R.id.requirements_switch).performClick();
        TestApp.idle(1000);

        // What create_order would send from the order being built.
        assertEquals("Gate 3", OrderManager.getInstance().getComment());
        assertTrue(OrderManager.getInstance().getFriendPhone(), OrderManager.getInstance().getFriendPhone().replaceAll("\\D", "").equals("79007654321"));
        List<String> picked = new ArrayList<>();
        for (Requirement r : OrderRemoteApi.getRequirementsForCrew()) if (r.getValue().getBooleanValue()) picked.add(r.getName());
        assertEquals("[Child seat, Pet in the car]", picked.toString());
        assertTrue(OrderManager.getInstance().isOrderScheduled());
    }

    private static void openRequirements(MainActivity m) throws Exception {
        TestApp.layout(m);
        View tab = m.findViewById(R.id.select_requirements_tab_view);
        assertTrue(tab.hasOnClickListeners());
        tab.performClick();
        TestApp.idle(1000);
        TestApp.layout(m);
    }

    private static RecyclerView shownList(View v) {
        if (v instanceof RecyclerView) return (RecyclerView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            RecyclerView r = shownList(((ViewGroup) v).getChildAt(i));
            if (r != null) return r;
        }
        return null;
    }
}
