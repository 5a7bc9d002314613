package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import order.OrderManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.testing.TestApp;
import stubs.server.StubServer;

/** The full mode's requirements and pre-order time steps at phone size, opened from the main step's footer as a new user does. */
@RunWith(RobolectricTestRunner.class)
public class RequirementsStepTest {
    @After
    public void stop() {
        StubServer.stop();
    }

    /** The requirements step's pre-order tab: its switch tapped on shows its picker, both inside the window (see preOrderSwitchedOn);
     * tapped off again, the footer shows the preliminary cost again and the order sent (cash, Request, the crew screen's confirm) is a
     * now order on the server. */
    @Test
    public void preOrderSwitchedOnAndOffByTapsSendsANowOrder() throws Exception {
        MainActivity m = requirementsStep();
        View footer = m.findViewById(R.id.footer_button);
        TestApp.await(() -> TestApp.texts(footer).matches("(?s).*\\d.*"));
        String cost = TestApp.texts(footer);
        TestApp.tap(((TabLayout) m.findViewById(R.id.requirements_tabs)).getTabAt(1).view);
        preOrderSwitchedOn(m);
        TestApp.tap(m.findViewById(R.id.main_view_container).findViewById(R.id.requirements_switch));
        TestApp.idleUntil(() -> TestApp.texts(footer).equals(cost));  // the footer shows the preliminary cost again
        assertEquals(cost, TestApp.texts(footer));
        TestApp.payWith(m, m.getString(R.string.statistics_cash_text));

        ShadowChoreographer.setPaused(true);
        TestApp.tap(footer);
        Activity crewScreen = TestApp.next(m);
        TestApp.await(crewScreen, "Create order btn text");
        TestApp.tap(crewScreen, "Create order btn text");
        TestApp.await(() -> OrderManager.getInstance().getCurrentOrder() != null);
        assertFalse(TestApp.state(OrderManager.getInstance().getCurrentOrderId()).get("is_prior").getAsBoolean());
    }

    /** Each row of the requirements step (every requirement at its own height, the comment, another person's phone) lies inside the
     * window, at first and back from the comment step; the pre-order time step's switch tapped on leaves it, its picker and the pre-order
     * warning there. */
    @Test
    public void requirementsAndPreOrderTimeRowsLieInsideTheWindow() throws Exception {
        MainActivity m = requirementsStep();
        requirementRowsInsideTheWindow(m);
        TestApp.tap(m, m.getString(R.string.finish_order_comment_hint));
        TestApp.idle(500);
        EditText comment = TestApp.editText(m.findViewById(R.id.main_view_container));
        comment.setText("Gate 3");
        comment.onEditorAction(EditorInfo.IME_ACTION_DONE);  // the keyboard's Done: back to the requirements step
        TestApp.idle(1000);
        requirementRowsInsideTheWindow(m);

        TestApp.openTab(m, R.id.pre_order_time_tab_view);
        preOrderSwitchedOn(m);
    }

    /** The main screen with a destination and Comfort, and its footer's Next: the requirements step. */
    private static MainActivity requirementsStep() throws Exception {
        TestApp.signedIn();
        MainActivity m = TestApp.launch(MainActivity.class);
        TestApp.destination(m);
        TestApp.tap(m.findViewById(R.id.footer_button));
        TestApp.idle(1000);
        return m;
    }

    private static void requirementRowsInsideTheWindow(MainActivity m) throws Exception {
        TestApp.await(m, m.getString(R.string.menu_select_other_phone_desc));
        TestApp.layout(m);
        RecyclerView list = m.findViewById(R.id.main_view_container).findViewById(R.id.recycler);
        assertEquals("requirement rows laid out", list.getAdapter().getItemCount(), list.getChildCount());
        Object[] rows = new Object[list.getChildCount() + 2];
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows[i] = row;
            row.measure(View.MeasureSpec.makeMeasureSpec(row.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
            assertEquals("row " + i + "'s height", row.getMeasuredHeight(), row.getHeight());
        }
        rows[rows.length - 2] = TestApp.find(m.findViewById(R.id.main_view_container), m.getString(R.string.finish_order_comment_hint));
        rows[rows.length - 1] = TestApp.find(m.findViewById(R.id.main_view_container), m.getString(R.string.menu_select_other_phone_desc));
        TestApp.apart(m, rows);
    }

    /** The shown pre-order switch tapped on: its time picker, it and the pre-order warning lie inside the window. */
    private static void preOrderSwitchedOn(MainActivity m) throws Exception {
        View panel = m.findViewById(R.id.main_view_container);
        View preOrder = panel.findViewById(R.id.requirements_switch);
        TestApp.tap(preOrder);
        TestApp.idle(1000);
        TestApp.apart(m, panel.findViewById(R.id.requirements_datetime), preOrder, panel.findViewById(R.id.requirements_warning));
    }
}
