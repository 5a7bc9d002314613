/*
 * Replaces Android's PDF renderer and its pages with Robolectric shadows, then checks that
 * downloading the agreement of a finished ride from the order history opens that ride's agreement
 * while a live order is the current one. The shadowed renderer skips opening the file, builds real
 * Page objects whose constructor is also shadowed, and its pages render nothing but reject bitmaps
 * that are not ARGB_8888. After the screen shows, the stub server is stopped and a second download
 * must fail with the history's own error.
 */
package ru.zenrenix.taxophone.ui.orders_history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;
import androidx.recyclerview.widget.RecyclerView;
import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import order.OrderManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.internal.AgreementPdf;
import ru.zenrenix.taxophone.testing.TestApp;
import ru.zenrenix.taxophone.ui.agreement.AgreementActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import stubs.server.StubServer;

/**
 * The qualifiers fix a 360 by 640 dp xxhdpi screen, and the config registers both shadows for
 * every test here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = {AgreementTest.Renderer.class, AgreementTest.Page.class})
public class AgreementTest {
    /** Android's PDF renderer runs on a native library Robolectric lacks: here a page opens, renders blank (into an
     *  ARGB_8888 bitmap only, as Android's does) and closes. */
    @Implements(PdfRenderer.class)
    public static class Renderer {
        /**
         * The renderer being shadowed, handed to each Page so the page is tied to it.
         */
        @RealObject PdfRenderer real;

        @Implementation
        protected void __constructor__(ParcelFileDescriptor input) {
        }

        /**
         * Page's constructor is not public, so it is called by reflection; the Page shadow then
         * replaces its body.
         */
        @Implementation
        protected PdfRenderer.Page openPage(int index) {
            return ReflectionHelpers.callConstructor(PdfRenderer.Page.class, ClassParameter.from(PdfRenderer.class, real),
                    ClassParameter.from(int.class, index));
        }

        @Implementation
        protected void close() {
        }
    }

    @Implements(PdfRenderer.Page.class)
    public static class Page {
        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
        }

        @Implementation
        protected void render(Bitmap bitmap, Rect clip, Matrix transform, int mode) {
            // A screen that renders into any other bitmap config fails here, as it would on a
            // device.
            if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) throw new IllegalArgumentException("Unsupported pixel format");
        }

        @Implementation
        protected void close() {
        }
    }

    @After
    public void stop() {
        StubServer.stop();
    }

    /** A finished ride's "Download agreement" in the history opens that ride's agreement while another ride is followed. */
    @Test
    public void historyRideAgreementIsItsOwn() throws Exception {
        TestApp.signedIn();
        MainActivity m = TestApp.launch(MainActivity.class);
        long done = TestApp.finishedOrder(2);  // a car class with a client agreement
        long live = TestApp.order();
        OrderManager.getInstance().observeOrders().blockingFirst();  // followed as the order list does
        // The live order is made current, so the history ride differs from the followed one and
        // the agreement must follow the tapped ride.
        OrderManager.getInstance().setCurrentOrderId(live);
        assertEquals(live, OrderManager.getInstance().getCurrentOrderId());
        app.crew.CrewManager.getInstance().loadCrews().blockingGet();  // the crew groups, as the main screen loads them
        TestApp.layout(m);
        Activity a = TestApp.drawerEntry(m, R.id.nav_item_orders_history);
        // A one-slot array lets the lambda store the view it finds.
        RecyclerView[] list = new RecyclerView[1];
        TestApp.await(() -> (list[0] = a.findViewById(R.id.orders_recycler_view)) != null && list[0].getAdapter().getItemCount() > 0);
        TestApp.rows(list[0], 0);
        TestApp.await(a, "№ " + done);
        TestApp.idle(1000);
        TestApp.tap(a, "Download agreement");
        Activity agreement = TestApp.next(a);
        assertTrue(agreement instanceof AgreementActivity);
        // ISO_8859_1 maps each byte to one char, so the binary PDF decodes without error and its
        // plain text can be searched.
        String pdf = new String(Files.readAllBytes(new File(URI.create(AgreementPdf.getAgreementUri())).toPath()), StandardCharsets.ISO_8859_1);
        // The trailing comma keeps order 1 from matching order 12.
        assertTrue(pdf, pdf.contains("Ride agreement for order " + done + ","));
        TestApp.idle(500);
        // A drawable on the image shows the page went through the shadowed render.
        assertTrue(((ImageView) agreement.findViewById(R.id.agreement_image)).getDrawable() != null);
        // an agreement the server does not give (here it does not answer): the history's own error, no screen
        StubServer.stop();
        TestApp.tap(a, "Download agreement");
        assertTrue(TestApp.await(a, "Download agreement error").contains("Download agreement error"));
        assertEquals(null, org.robolectric.Shadows.shadowOf(a).getNextStartedActivity());
    }
}
