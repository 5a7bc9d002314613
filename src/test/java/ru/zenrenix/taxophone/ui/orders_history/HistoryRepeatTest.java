/*
 * Drives a finished ride's history detail through three flows: repeat and its reverse, a gallery
 * photo added to feedback and viewed again, and the answers of a rated ride. Each test signs in,
 * launches MainActivity and creates finished orders. It then uses ride() to open the history from
 * the drawer and the wanted row, waiting for the "№ id" title. Gallery is a MediaStore provider
 * whose every query returns one file path held in a static field. assertAddresses reads the
 * OrderManager singleton's address list and the main screen's pin title.
 */
package ru.zenrenix.taxophone.ui.orders_history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import app.wiring.ApiClient;
import auth.AuthManager;
import com.google.gson.JsonParser;
import order.OrderManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.testing.TestApp;
import ru.zenrenix.taxophone.ui.media_viewer.MediaViewerActivity;
import ru.zenrenix.taxophone.ui.media_viewer.MediaViewerView;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HistoryRepeatTest {
    @After
    public void stop() {
        StubServer.stop();
    }

    /** A finished ride's detail: "repeat" opens the main screen with the ride's pickup and destination, its menu's return with them swapped. */
    @Test
    public void repeatAndReturnGiveTheRidesAddresses() throws Exception {
        TestApp.signedIn();
        MainActivity m = TestApp.launch(MainActivity.class);
        long id = TestApp.finishedOrder(1);
        TestApp.idle(1500);

        // The repeat keeps the ride's direction, so pickup "Main st 1" and destination "River st
        // 9" are expected; the return below expects the same pair swapped.
        Activity a = ride(m, id);
        a.findViewById(R.id.order_history_detail_buttons_repeat_view).performClick();
        MainActivity repeated = (MainActivity) TestApp.next(a);
        assertAddresses(repeated, "Main st 1", "River st 9");

        // The second flow starts from the main screen that the repeat opened, not from the first
        // one.
        a = ride(repeated, id);
        a.findViewById(R.id.order_history_detail_buttons_detail_view).performClick();
        TestApp.idle(500);
        // The detail menu is a DialogFragment; the loop keeps the dialog of the last one listed,
        // and if none is shown menu stays null and the click below throws.
        Dialog menu = null;
        for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment) menu = ((DialogFragment) f).getDialog();
        }
        menu.findViewById(R.id.order_history_repeat_reverse).performClick();
        assertAddresses((MainActivity) TestApp.next(a), "River st 9", "Main st 1");
    }

    /** A rated ride's feedback offers "add photo": a photo picked in the gallery for it reaches the server and opens again from the ride's detail. */
    @Test
    public void galleryPhotoReachesTheServerAndOpensFromTheDetail() throws Exception {
        TestApp.signedIn();
        MainActivity m = TestApp.launch(MainActivity.class);
        long id = TestApp.finishedOrder(1);
        TestApp.idle(1500);
        // the device's gallery: one photo, which the app may read
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ride.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // query() reads this static field on every call, so it must hold the photo's path before
        // the app first asks the gallery.
        Gallery.path = photo.getPath();
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        // Grants the media image read permission, so the app's check of it succeeds here.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_MEDIA_IMAGES");

        Activity a = ride(m, id);
        a.findViewById(R.id.order_history_add_feedback_clickable).performClick();
        TestApp.idle(1000);
        ((RatingBar) a.findViewById(R.id.rb_order_rating)).setRating(5f);
        // The rating is set first and the activity laid out, since isShown needs the add-photo
        // view and all its ancestors visible and attached.
        TestApp.idle(500);
        TestApp.layout(a);
        assertTrue(a.findViewById(R.id.add_photo).isShown());  // offered to the signed-in client
        a.findViewById(R.id.add_photo).performClick();
        Activity gallery = TestApp.next(a);
        // The gallery's MediaViewerView is the first child of its content container; its grid must
        // hold exactly the one row that Gallery returns.
        MediaViewerView galleryView = (MediaViewerView) ((ViewGroup) gallery.findViewById(R.id.content_container)).getChildAt(0);
        RecyclerView grid = galleryView.getRecycler();
        TestApp.await(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 1);
        TestApp.layout(gallery);
        ((ViewGroup) grid.getChildAt(0)).getChildAt(1).performClick();  // its check mark
        TestApp.idle(300);
        // Confirming the selection must finish the gallery at once; the form is then laid out
        // again to find the picked photo list.
        galleryView.getSelectImageView().performClick();
        assertTrue(gallery.isFinishing());
        TestApp.idle(500);
        TestApp.layout(a);
        RecyclerView picked = a.findViewById(R.id.selected_files);  // the feedback form shows the picked photo
        assertTrue(picked.isShown());
        assertEquals(1, picked.getAdapter().getItemCount());
        a.findViewById(R.id.btn_send_feedback).performClick();
        // Success is judged on the server's side. TestApp.state(id) must hold a feedback object
        // with exactly one photo, and both parts are re-read on each poll.
        TestApp.await(() -> TestApp.state(id).get("feedback").isJsonObject()
                && TestApp.state(id).getAsJsonObject("feedback").getAsJsonArray("photos").size() == 1);

        // After sending, the ride's detail must list the one photo under its rating; tapping that
        // row must open MediaViewerActivity.
        TestApp.await(a, "№ " + id);
        TestApp.idle(1000);
        TestApp.layout(a);
        RecyclerView photos = a.findViewById(R.id.order_history_rating_photos);
        TestApp.await(() -> photos.getAdapter() != null && photos.getAdapter().getItemCount() == 1);
        assertTrue(photos.isShown());
        TestApp.rows(photos, 0);
        Activity viewer = TestApp.next(a);
        assertEquals(MediaViewerActivity.class, viewer.getClass());
        MediaViewerView shown = (MediaViewerView) ((ViewGroup) viewer.findViewById(R.id.content_container)).getChildAt(0);
        TestApp.await(() -> shown.getSingleImageView().getDrawable() != null);
        Drawable d = shown.getSingleImageView().getDrawable();  // the 40 x 30 photo, scaled to the screen
        // Checks the shape, not the size. A 40 by 30 photo scaled to any width gives 3 * width /
        // height = 4, e.g. 3 * 720 / 540 = 4. A 30 by 40 image would give 2.25, which rounds to 2.
        assertEquals(4, Math.round(3.0 * d.getIntrinsicWidth() / d.getIntrinsicHeight()));
    }

    /** After a ride rated "Fine", a ride rated with answers and a comment ("Clean;Polite(Thanks)") shows the answers, one a line. */
    @Test
    public void ratedRideShowsItsAnswers() throws Exception {
        TestApp.signedIn();
        MainActivity m = TestApp.launch(MainActivity.class);
        long fine = TestApp.finishedOrder(1), answered = TestApp.finishedOrder(1);
        // Both orders are rated 5 straight through ApiClient. Each string completes the JSON after
        // "order_id":, e.g. {"rating":5,"order_id":7,"text":"Fine"} for id 7.
        for (String text : new String[] {fine + ",\"text\":\"Fine\"", answered + ",\"text\":\"Clean;Polite(Thanks)\""}) {
            ApiClient.getInstance().sendOrderFeedback(AuthManager.getInstance().getAccessToken(),
                    JsonParser.parseString("{\"rating\":5,\"order_id\":" + text + "}").getAsJsonObject());
        }
        TestApp.idle(1500);

        // Row 1 must be the "Fine" ride and row 0 the answered one, since each open waits for the
        // matching "№ id" title.
        Activity a = ride(m, fine, 2, 1);
        // Back returns from the detail to the list in the same activity, which is why a is
        // searched again for the list.
        a.onBackPressed();
        TestApp.idle(1000);
        TestApp.layout(a);
        TestApp.rows((RecyclerView) a.findViewById(R.id.orders_recycler_view), 0);
        TestApp.await(a, "№ " + answered);
        TestApp.idle(1000);
        TestApp.layout(a);
        TextView answers = a.findViewById(R.id.order_history_rating_answers);
        assertTrue(answers.isShown());
        // "Clean;Polite(Thanks)" must show as "Clean" and "Polite" on separate lines, with the
        // bracketed part absent from this view.
        assertEquals("Clean\nPolite", answers.getText().toString());
    }

    /** The device's gallery as the app queries it (MediaStore images): one photo's path. */
    public static class Gallery extends ContentProvider {
        /**
         * Static, so the provider instance Robolectric creates reads the value the test set.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            c.addRow(new Object[] {path});
            return c;
        }

        /**
         * Type lookup and writes change nothing: null for type and insert, 0 rows for delete and
         * update.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The history from the main screen's side menu, and the ride's detail opened. */
    private static Activity ride(MainActivity m, long id) throws Exception {
        // The single-ride case: one ride listed, opened from row 0.
        return ride(m, id, 1, 0);
    }

    /** The same with count rides in the history, the one in the given row opened. */
    private static Activity ride(MainActivity m, long id, int count, int row) throws Exception {
        TestApp.layout(m);
        Activity a = TestApp.drawerEntry(m, R.id.nav_item_orders_history);
        RecyclerView[] list = new RecyclerView[1];
        TestApp.await(() -> (list[0] = a.findViewById(R.id.orders_recycler_view)) != null && list[0].getAdapter().getItemCount() == count);
        TestApp.rows(list[0], row);
        TestApp.await(a, "№ " + id);
        // The pause lets the detail's fade finish before the last layout, so callers can click its
        // buttons at once.
        TestApp.idle(1000);
        TestApp.layout(a);
        return a;
    }

    /** The order being built, which the main screen shows: the ride's two points, from and to. */
    private static void assertAddresses(MainActivity m, String from, String to) throws Exception {
        // Waits first, so the new main screen has time to take up the repeated order.
        TestApp.idle(1000);
        OrderManager om = OrderManager.getInstance();
        // Exactly two points are required. The titles are matched with contains, so a title
        // holding more than the street still passes, while the pin's title must equal the pickup
        // text.
        assertEquals(2, om.getAddressList().size());
        assertTrue(om.getAddressList() + " " + om.getDepartureAddress(), om.getDepartureAddress().getTitle().contains(from));
        assertTrue(String.valueOf(om.getArrivalAddress()), om.getArrivalAddress().getTitle().contains(to));
        // the main screen's pin names the pickup
        assertEquals(from, ((TextView) m.findViewById(R.id.pre_screen_position_pin_address_title)).getText().toString());
    }
}
