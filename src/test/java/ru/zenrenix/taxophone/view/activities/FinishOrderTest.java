package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import order.OrderManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.testing.TestApp;
import stubs.server.StubServer;

/** The finish screen of a finished order, opened as the push opens it: the rating with answers and a comment reaches the server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FinishOrderTest {
    @After
    public void stop() {
        StubServer.stop();
    }

    /** A finished order followed by the app, its finish screen opened the push's way. */
    private long id;

    private Activity open() throws Exception {
        TestApp.signedIn();
        TestApp.launch(MainActivity.class);
        id = TestApp.finishedOrder(1);
        OrderManager.getInstance().observeOrders().blockingFirst();
        OrderManager.getInstance().setCurrentOrderId(id);
        Activity a = Robolectric.buildActivity(FinishOrderActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FinishOrderActivity.class).putExtra("readyToProcessState", false)).setup().get();
        TestApp.await(a, a.getString(R.string.finish_order_rating_comment));
        TestApp.await(() -> {  // the screen is built anew once the order's state comes in
            io.reactivex.disposables.Disposable d = org.robolectric.util.ReflectionHelpers.getField(a, "orderStateSubscription");
            return d != null && d.isDisposed();
        });
        TestApp.layout(a);
        return a;
    }

    /** Taps the footer button, checking it is enabled and shown inside the window. */
    private static void footer(Activity a) {
        View footer = a.findViewById(R.id.finish_order_comment_and_button);
        TestApp.layout(a);
        int[] at = new int[2];
        footer.getLocationInWindow(at);
        assertTrue(footer.isEnabled() && footer.isShown() && footer.getHeight() > 0 && at[1] + footer.getHeight() <= 1920);
        footer.performClick();
    }

    /** The crew screen of a followed order opens the finish screen when the server finishes the order. */
    private Activity finished() throws Exception {
        TestApp.signedIn();
        TestApp.launch(MainActivity.class);
        id = TestApp.order();
        Activity crew = TestApp.crewScreen(id);
        TestApp.follow(crew, id);
        TestApp.stepOnEachPoll();
        Activity a = TestApp.next(crew);
        assertTrue(a.toString(), a instanceof FinishOrderActivity);
        TestApp.layout(a);
        return a;
    }

    /** The finish screen the crew screen opens shows the server's bill (and no tip given); 4 stars and a comment reach the server. */
    @Test
    public void crewScreenOpensTheBill() throws Exception {
        StubServer.customize("north-taxi", "currency_format", null);  // left unset: the bill keeps the default format
        Activity a = finished();
        String bill = String.format(java.util.Locale.US, "%.2f", TestApp.state(id).getAsJsonObject("bill").get("sum").getAsDouble());
        String shown = TestApp.await(a, bill);
        assertEquals(shown, 1, shown.split(java.util.regex.Pattern.quote(bill), -1).length - 1);
        double km = TestApp.state(id).getAsJsonObject("bill").get("trip_distance").getAsDouble();
        assertEquals(a.getString(R.string.distance_km, new java.text.DecimalFormat("0.#").format(km)),
                ((TextView) a.findViewById(R.id.statistics_dist_value)).getText().toString());
        assertTrue("the finish screen stays while its order is followed", !a.isFinishing());
        ((RatingBar) a.findViewById(R.id.finish_order_rating)).setRating(4);
        ((EditText) a.findViewById(R.id.order_comment)).setText("Fine");
        footer(a);
        TestApp.await(() -> TestApp.state(id).get("feedback").isJsonObject());
        assertEquals(4, TestApp.state(id).getAsJsonObject("feedback").get("rating").getAsInt());
    }

    @Test
    public void ratesWithAnswersAndComment() throws Exception {
        TestApp.start();
        Activity a = open();
        ((RatingBar) a.findViewById(R.id.finish_order_rating)).setRating(4);
        TestApp.rows((RecyclerView) a.findViewById(R.id.choice_recycler), 0);
        TestApp.rows((RecyclerView) a.findViewById(R.id.choice_recycler), 1);
        TestApp.idle(500);
        TestApp.tap(a.findViewById(R.id.finish_order_comment_link), a.getString(R.string.order_comment_title));
        TestApp.idle(500);
        TestApp.editText(a.findViewById(R.id.order_comment)).setText("Clean car");
        footer(a);
        footer(a);
        TestApp.await(() -> TestApp.state(id).get("feedback").isJsonObject());
        JsonObject feedback = TestApp.state(id).getAsJsonObject("feedback");
        assertEquals(4, feedback.get("rating").getAsInt());
        String text = feedback.get("text").getAsString();
        assertTrue(text, text.startsWith("Clean car") && text.contains(a.getString(R.string.finish_order_choice_0_good_msg))
                && text.contains(a.getString(R.string.finish_order_choice_1_good_msg)));
    }

    /** No stars, nothing typed: the screen closes and sends nothing. */
    @Test
    public void noStarsSendsNothing() throws Exception {
        TestApp.start();
        Activity a = open();
        assertTrue("no comment link without a rating", !a.findViewById(R.id.finish_order_comment_link).isShown());
        footer(a);
        TestApp.idle(1000);
        assertTrue(TestApp.state(id).get("feedback").isJsonNull());
    }
}
