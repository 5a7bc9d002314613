/*
 * Builds ImageView markers for the map by rendering marker views into bitmaps and wrapping them in
 * image views sized from those bitmaps. Route pins go through configurePin, which picks the point
 * style and time display from the scale factor. They then go through getScaledPinBitmap, which
 * renders the pin and shrinks it with scaleByFactor. Rendered bitmaps live in two static arrays
 * shared by all callers: one slot per scale factor for scaled pins, and one each for the start and
 * end point pins.
 */
package app.map.markers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.LinearLayout;

import order.OrderManager;

import auth.AuthManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.view.PinView;

import app.map.MapSettings;
import mapmarkers.BusStopMarkerView;
import mapmarkers.InfoMarkerView;
import mapmarkers.SuggestedBusStopMarkerView;

public class PinViewFactory {

    /**
     * Scaled pin bitmaps indexed by scale factor, so valid factors are 0 to 4; this class never
     * clears the entries.
     */
    private static final Bitmap[] timeBitmapCache = new Bitmap[5];
    /**
     * Index 0 holds the start point pin and index 1 the end point pin.
     */
    private static final Bitmap[] pointBitmapCache = new Bitmap[2];

    /**
     * Renders a fresh stop marker on every call, with no caching, and sizes the view to the
     * bitmap's pixel size.
     */
    public static ImageView createPlainPinView() {
        Context context = TaxophoneApplication.instance();
        BusStopMarkerView stopMarkerView = new BusStopMarkerView(context);
        Bitmap bitmap = BitmapUtils.viewToBitmap(stopMarkerView);

        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight()));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageBitmap(bitmap);

        return imageView;
    }

    public static ImageView createDurationPinView() {
        Context context = TaxophoneApplication.instance();
        final InfoMarkerView infoMarkerView = new InfoMarkerView(context);
        // The duration comes from OrderManager and is applied before the view is rendered to a
        // bitmap.
        infoMarkerView.setDurationMinutes(OrderManager.getInstance().getDurationMinutes());
        infoMarkerView.onReadyToShow();

        Bitmap infoMarkerBitmap = BitmapUtils.viewToBitmap(infoMarkerView);

        // A factor-1 pin, which configurePin gives point style 1 without time, and which comes
        // from the cache after its first render.
        ImageView endImageView = createPinView(1, false);

        endImageView.buildDrawingCache();
        final Bitmap markerBitmap = ((BitmapDrawable) endImageView.getDrawable()).getBitmap();

        if (infoMarkerBitmap != null && markerBitmap != null) {
            int margin = (int) context.getResources().getDimension(R.dimen.nano_margin);
            Bitmap unitedBitmap = BitmapUtils.stackVertically(infoMarkerBitmap, markerBitmap, margin);

            ImageView imageView = new ImageView(context);
            // The stacked bitmap is shrunk to 70% for the layout; for example, 100 by 140 px
            // becomes 70 by 98.
            imageView.setLayoutParams(new LinearLayout.LayoutParams(
                    scaleByFactor(unitedBitmap.getWidth(), 1),
                    scaleByFactor(unitedBitmap.getHeight(), 1)));

            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setImageBitmap(unitedBitmap);

            return imageView;
        } else {
            return null;
        }
    }

    /**
     * The cache is keyed by scale factor alone, which fits because every nonzero factor ignores
     * needToShowTimeInPin in configurePin. A factor outside 0 to 4 throws
     * ArrayIndexOutOfBoundsException on the first lookup.
     */
    private static Bitmap getScaledPinBitmap(int scaleFactor, PinView pinView) {
        if (timeBitmapCache[scaleFactor] != null) {
            return timeBitmapCache[scaleFactor];
        }

        Bitmap bmp = BitmapUtils.viewToBitmap(pinView);
        Bitmap scaledBitmap = BitmapUtils.scaleBitmap(bmp, scaleByFactor(bmp.getHeight(), scaleFactor),
                scaleByFactor(bmp.getWidth(), scaleFactor));
        if(scaledBitmap!=null) {
            bmp = scaledBitmap;
            // Factor 0 pins depend on MapSettings, the auth token and the time flag, so they are
            // rendered anew on each call. If scaling fails, the unscaled bitmap is returned and
            // not cached.
            if(scaleFactor!=0) {
                timeBitmapCache[scaleFactor] = scaledBitmap;
            }
        }

        return bmp;
    }

    /**
     * Start and end pins are rendered once each and reused afterwards; the point index also serves
     * as the cache index.
     */
    private static Bitmap getPointPinBitmap(boolean isStartPoint) {
        int index = isStartPoint ? 0 : 1;
        if (pointBitmapCache[index] != null) {
            return pointBitmapCache[index];
        }

        PinView pinView = new PinView(TaxophoneApplication.instance());
        pinView.setPoint(index);
        pinView.hideAddressWithCallback(false, null);

        Bitmap bmp = BitmapUtils.viewToBitmap(pinView);

        pointBitmapCache[index] = bmp;

        return bmp;
    }

    public static ImageView createPinView(int scaleFactor, boolean needToShowTimeInPin) {
        Context context = TaxophoneApplication.instance();
        PinView pinView = configurePin(scaleFactor, needToShowTimeInPin);
        Bitmap bmp = getScaledPinBitmap(scaleFactor, pinView);

        Drawable img = new BitmapDrawable(context.getResources(), bmp);

        ImageView imageView = new ImageView(context);
        // The bitmap was already scaled in getScaledPinBitmap, and here its intrinsic size is
        // scaled by the same factor again.
        imageView.setLayoutParams(new LinearLayout.LayoutParams(
                scaleByFactor(img.getIntrinsicWidth(), scaleFactor),
                scaleByFactor(img.getIntrinsicHeight(), scaleFactor)));

        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageDrawable(img);
        // The tag carries the pin's minutes tag, so code holding only the ImageView can read it.
        imageView.setTag(pinView.getMinutesTag());
        return imageView;
    }

    public static ImageView createPointView(boolean isStartPoint) {
        Context context = TaxophoneApplication.instance();
        Bitmap bmp = getPointPinBitmap(isStartPoint);

        Drawable img = new BitmapDrawable(context.getResources(), bmp);

        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(
                img.getIntrinsicWidth(),
                img.getIntrinsicHeight()));

        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageDrawable(img);
        return imageView;
    }

    /**
     * Any factor other than 0 to 4 gets only the base setup: the address is hidden and the point
     * stroke is set.
     */
    private static PinView configurePin(int scaleFactor, boolean needToShowTimeInPin) {
        PinView pinView = new PinView(TaxophoneApplication.instance());
        pinView.hideAddressWithCallback(false, null);
        pinView.updatePointStroke(scaleFactor);

        switch (scaleFactor) {
            case 0:
                // When the setting is off, the pin uses point style 4 with no time. When it is on,
                // the pin shows time as requested and refreshes only if an access token exists.
                boolean isAllowed = MapSettings.getInstance().isAllowed(true);

                if (isAllowed) {
                    pinView.setNeedToShowTimeInPin(needToShowTimeInPin);
                    pinView.setPoint(0);
                    pinView.cancelWaitingForTime();

                    if (AuthManager.getInstance().hasAccessToken()) {
                        pinView.refreshPoint(true);
                    }
                } else {
                    pinView.setNeedToShowTimeInPin(false);
                    pinView.setPoint(4);
                    pinView.cancelWaitingForTime();
                }
                break;
            case 1:
            case 3:
            case 4:
                pinView.setNeedToShowTimeInPin(false);
                pinView.setPoint(1);
                break;
            case 2:
                pinView.hideLayers();
                pinView.setNeedToShowTimeInPin(false);
                break;
        }

        return pinView;
    }

    // Scales a size by the factor belonging to the pin scale type; unknown types give 0
    private static int scaleByFactor(int size, int scaleFactor) {
        // Truncates toward zero, so size 45 at factor 0 gives 40; a zero or negative size returns
        // 0 for any factor.
        if (size <= 0) {
            return 0;
        }
        switch (scaleFactor) {
            case 0:
                return (int) (size * 0.9f);
            case 1:
                return (int) (size * 0.7f);
            case 2:
                return (int) (size * 0.5f);
            case 3:
                return (int) (size * 0.75f);
            case 4:
                return (int) (size * 0.65f);
            default:
                return 0;
        }
    }

    public static ImageView createLegendPinView() {
        Context context = TaxophoneApplication.instance();
        SuggestedBusStopMarkerView markerView = new SuggestedBusStopMarkerView(context);
        Bitmap bitmap = BitmapUtils.viewToBitmap(markerView);

        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight()));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageBitmap(bitmap);

        return imageView;
    }
}
