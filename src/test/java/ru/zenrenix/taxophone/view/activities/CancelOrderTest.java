package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.order3.Order;
import app.promo2.PromoRepository;
import clientinfo.ClientInfoRepository;
import order.OrderManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.testing.TestApp;
import ru.zenrenix.taxophone.view.view.select_crew.OrderCancelReasonView;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CancelOrderTest {
    @After
    public void stop() {
        StubServer.stop();
    }

    /** Reasons on and required: Cancel shows the server's reasons; one chosen, confirm cancels the order with it on the server and the screen leaves. */
    @Test
    public void cancelsWithTheChosenReason() throws Exception {
        Activity a = crewScreen(true);
        View reasons = reasonView(a);
        String shown = TestApp.texts(reasons);
        assertTrue(shown, shown.contains("Plans changed\n") && shown.contains("Waiting too long\n") && shown.contains("Ordered by mistake\n"));
        TestApp.find(reasons, "Waiting too long").performClick();  // a radio button: checked by its own click
        TestApp.tap(reasons, a.getString(R.string.available_crews_status_cancel_order_dialog_title));
        TestApp.await(a::isFinishing);
        assertEquals("aborted", TestApp.state(orderId).get("state").getAsString());
        assertEquals("Waiting too long", TestApp.state(orderId).get("abort_reason").getAsString());
    }

    /** A reason chosen, confirmed only after the screen's poll has loaded the order anew: the screen leaves and the server's order holds the reason. */
    @Test
    public void keepsTheChosenReasonPastAPoll() throws Exception {
        Activity a = crewScreen(true);
        View reasons = reasonView(a);
        TestApp.find(reasons, "Ordered by mistake").performClick();
        Order chosen = OrderManager.getInstance().getCurrentOrder();
        TestApp.await(() -> OrderManager.getInstance().getCurrentOrder() != chosen);  // the crew screen polls every ~1 s
        TestApp.apart(a, TestApp.find(reasons, a.getString(R.string.available_crews_status_cancel_order_dialog_title)));  // settled after the poll's update
        TestApp.tap(reasons, a.getString(R.string.available_crews_status_cancel_order_dialog_title));
        TestApp.await(a::isFinishing);
        assertEquals("Ordered by mistake", TestApp.state(orderId).get("abort_reason").getAsString());
    }

    /** Reasons required, none chosen: the reason view refuses to cancel; the order and the screen stay. */
    @Test
    public void noReasonChosenIsRefused() throws Exception {
        Activity a = crewScreen(true);
        View reasons = reasonView(a);
        View confirm = TestApp.find(reasons, a.getString(R.string.available_crews_status_cancel_order_dialog_title));
        assertFalse(confirm.isEnabled());
        TestApp.tap(reasons, a.getString(R.string.available_crews_status_cancel_order_dialog_title));
        TestApp.idle(1000);
        assertEquals("in_queue", TestApp.state(orderId).get("state").getAsString());
        assertFalse(a.isFinishing());
    }

    /** Reasons off: Cancel asks in the plain cancel dialog; Yes cancels the order on the server and the screen leaves. */
    @Test
    public void plainDialogCancels() throws Exception {
        Activity a = crewScreen(false);
        View[] dialog = new View[1];
        TestApp.await(() -> (dialog[0] = dialog(a)) != null && dialog[0].getHeight() > 0);  // its window drawn (frames run as the clock moves)
        assertTrue(TestApp.texts(dialog[0]).contains(a.getString(R.string.available_crews_status_cancel_order_dialog_message)));
        TestApp.tap(dialog[0], a.getString(R.string.app_yes));
        TestApp.await(a::isFinishing);
        assertEquals("aborted", TestApp.state(orderId).get("state").getAsString());
    }

    /** A crew assigned, the state says a cancel costs a penalty (50): Cancel shows it as an amount; Yes cancels through the penalty request, charged on the server. */
    @Test
    public void penaltyDialogCancelsWithThePenalty() throws Exception {
        Activity a = crewScreen(false, true);
        View[] dialog = new View[1];
        TestApp.await(() -> (dialog[0] = dialog(a)) != null && dialog[0].getHeight() > 0);
        assertTrue(TestApp.texts(dialog[0]), TestApp.texts(dialog[0]).contains("50.00\n"));
        TestApp.tap(dialog[0], a.getString(R.string.app_yes));
        TestApp.await(a::isFinishing);
        assertEquals("aborted", TestApp.state(orderId).get("state").getAsString());
        assertEquals(-50, ClientInfoRepository.getInstance().loadClientInfos().blockingGet().get(0).getBalance(), 0.001);
    }

    private long orderId;

    private Activity crewScreen(boolean reasons) throws Exception {
        return crewScreen(reasons, false);
    }

    /** A new order's crew screen (its crew assigned or not), the company's cancel reasons on (and required) or off; its panel's Cancel tapped. */
    private Activity crewScreen(boolean reasons, boolean crewAssigned) throws Exception {
        TestApp.signedIn();
        PromoRepository.getInstance().clearInstance();  // a new process has loaded no reasons
        StubServer.customize("north-taxi", "use_order_cancel_reasons", reasons);  // the company signedIn() chose
        StubServer.customize("north-taxi", "order_cancel_reasons_required", reasons);
        TestApp.launch(MainActivity.class);
        orderId = TestApp.order();
        if (crewAssigned) {
            TestApp.stepOnEachPoll();
            TestApp.state(orderId);
            System.setProperty("stub.stepMillis", "600000");
        }
        Activity a = TestApp.crewScreen(orderId);
        TestApp.await(a, crewAssigned ? "crew_assigned\n" : "in_queue\n");
        a.findViewById(R.id.order_cancel_button).findViewById(R.id.order_button_clickable_back).performClick();  // its label is cut short
        return a;
    }

    /** The shown cancel reason view, once it is shown. */
    private static View reasonView(Activity a) throws Exception {
        View[] v = new View[1];
        TestApp.await(() -> (v[0] = find(a.getWindow().getDecorView())) != null);
        TestApp.layout(a);
        return v[0];
    }

    private static View find(View v) {
        if (v.getVisibility() != View.VISIBLE || !v.isAttachedToWindow()) return null;
        if (v instanceof OrderCancelReasonView) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View r = find(((ViewGroup) v).getChildAt(i));
            if (r != null) return r;
        }
        return null;
    }

    private static View dialog(Activity a) {
        for (androidx.fragment.app.Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) {
                return ((DialogFragment) f).getDialog().getWindow().getDecorView();
            }
        }
        return null;
    }
}
