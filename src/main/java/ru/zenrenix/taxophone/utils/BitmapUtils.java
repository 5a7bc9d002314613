/*
 * Static helpers that build and alter bitmaps, drawables and colors. Every helper that loads a
 * resource gets its Context from TaxophoneApplication.instance(). Pixel-level work follows one
 * pattern: turn a drawable into a bitmap with toBitmap, copy its pixels into an int array, rewrite
 * the array and write it into a new bitmap, as in createTintedDrawable and recolorDrawable.
 * Tinting goes through applyTint or applyTintColorRes, which mutate the drawable first. The
 * state-list, rotation and color helpers build on darkenColor, randomAngle and rotateAroundCenter.
 */
package ru.zenrenix.taxophone.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import java.util.Random;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

public class BitmapUtils {

    /**
     * Returns a new bitmap the size of background with overlayer centered on it, using
     * background's config. Offsets use integer halves: a 100x80 background and 30x20 overlay give
     * (50-15, 40-10) = (35, 30). The overlay is drawn first and the background after it, so the
     * background covers the overlay wherever it is opaque and the overlay shows only through
     * transparent background pixels.
     */
    public static Bitmap overlayCentered(Bitmap background, Bitmap overlayer) {
        int backgroundWidth = background.getWidth();
        int backgroundHeight = background.getHeight();
        int overlayWidth = overlayer.getWidth();
        int overlayHeight = overlayer.getHeight();
        float overlayWidthCentered = backgroundWidth/2 - overlayWidth/2;
        float overlayHeightCentered = backgroundHeight/2 - overlayHeight/2;

        Bitmap combo = Bitmap.createBitmap(backgroundWidth, backgroundHeight, background.getConfig());

        Canvas canvas = new Canvas(combo);
        canvas.drawBitmap(overlayer, overlayWidthCentered, overlayHeightCentered, null);
        canvas.drawBitmap(background, new Matrix(), null);

        return combo;
    }

    @Keep
    public enum IconPosition {START, TOP, END, BOTTOM}

    /**
     * Takes a drawable resource id and a color resource id and returns a new BitmapDrawable in
     * which every pixel keeps its own alpha but takes its red, green and blue from the color, a
     * flat single-color silhouette. Returns null when toBitmap yields no bitmap.
     */
    public static Drawable createTintedDrawable(int tintedDrawable, int tintColor) {
        Context context = TaxophoneApplication.instance();
        Resources resources = context.getResources();
        Drawable drawableMarkerGray = ResourcesCompat.getDrawable(resources, tintedDrawable, null);
        Bitmap bitmap = toBitmap(drawableMarkerGray);
        if (bitmap != null) {
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            int accentColor = context.getResources().getColor(tintColor);
            // One ARGB int per pixel in row-major order, so the buffer holds width * height
            // entries.
            int[] pixelBuffer = new int[bitmapWidth * bitmapHeight];
            bitmap.getPixels(pixelBuffer, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);
            // The recolored pixels go into a fresh bitmap, so the bitmap returned by toBitmap,
            // which for a BitmapDrawable is the one it holds, is left unchanged.
            Bitmap result = Bitmap.createBitmap(bitmapWidth, bitmapHeight, bitmap.getConfig());

            for(int i = 0; i < pixelBuffer.length; i++) {
                // The source alpha byte is kept and the color bits come from the accent color.
                int alpha = (pixelBuffer[i] & 0xff000000);
                // Example: a source pixel 0x80123456 with color 0xFFFF8800 becomes 0x80FF8800.
                pixelBuffer[i] = accentColor & 0x00ffffff;
                pixelBuffer[i] |= alpha;
            }
            result.setPixels(pixelBuffer, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);

            return new BitmapDrawable(context.getResources(), result);
        } else {
            return null;
        }
    }

    /**
     * Rotates about the origin through Bitmap.createBitmap, which sizes the output to the rotated
     * bounds, so a 100x50 bitmap turned 90 degrees comes back 50x100; filtering is on for smoother
     * edges.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, float degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * A degree of exactly 0 is replaced by a random angle in [0, 360). Unlike rotateBitmap, the
     * result keeps the input's width and height.
     */
    public static Bitmap rotateBitmapOrRandom(Bitmap bitmap, float degree) {
        if (degree == 0) {
            degree = randomAngle();
        }
        return rotateAroundCenter(bitmap, degree);
    }

    /**
     * Puts an accent-tinted icon on one side of btn; a null btn does nothing. Below API 23 it
     * tints drawable directly. From API 23 it loads layeredDrawable, which must be a LayerDrawable
     * whose first layer is a BitmapDrawable or the casts throw ClassCastException, and tints only
     * that first layer. Each setCompoundDrawablesWithIntrinsicBounds call replaces all four sides,
     * so an earlier icon on another side is removed.
     */
    public static void setButtonIcon(Button btn, @DrawableRes int drawable, @DrawableRes int layeredDrawable, IconPosition position) {
        if(btn != null) {
            Context context = TaxophoneApplication.instance();
            Drawable icon;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                icon = BitmapUtils.getAccentTintedDrawable(drawable);
                // START only leaves the switch, and the shared call after the if/else then puts
                // icon on the left; every other case sets its own side and returns.
                switch (position) {
                    case START:
                        break;
                    case TOP:
                        btn.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
                        return;
                    case END:
                        btn.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
                        return;
                    case BOTTOM:
                        btn.setCompoundDrawablesWithIntrinsicBounds(null, null, null, icon);
                        return;
                    default:
                        return;
                }
            } else {
                // Returns without touching the button if the layered resource or its first layer
                // is missing.
                icon = ResourcesCompat.getDrawable(context.getResources(), layeredDrawable, null);
                if(icon == null) {
                    return;
                }
                BitmapDrawable backgroundDrawable = (BitmapDrawable) ((LayerDrawable) icon).getDrawable(0);
                if(backgroundDrawable == null) {
                    return;
                }
                backgroundDrawable.setTint(ContextCompat.getColor(context, R.color.accent));
                switch (position) {
                    case START:
                        break;
                    case TOP:
                        btn.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
                        return;
                    case END:
                        btn.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
                        return;
                    case BOTTOM:
                        btn.setCompoundDrawablesWithIntrinsicBounds(null, null, null, icon);
                        return;
                    default:
                        return;
                }
            }
            btn.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        }
    }

    /**
     * Tints the view's current drawable through applyTint, mutating it first, and sets the result
     * back; a view with no drawable stays without one.
     */
    public static void tintImageView(ImageView target, int color) {
        target.setImageDrawable(applyTint(target.getDrawable(), color));
    }

    /**
     * Crops away outer rows and columns whose pixels are all exactly 0. Any nonzero ARGB value
     * counts as content, even a fully transparent pixel with color bits set. The scans run left,
     * top, right, bottom, each later one starting from borders already found. Example: a 10x10
     * bitmap with content only in x 3..5, y 4..6 gives left 3, top 4, right 6, bottom 7, so a 3x3
     * result. If every pixel is 0, all borders keep their defaults and the full size is kept.
     */
    public static Bitmap trimTransparentBorders(Bitmap source) {
        int leftBorderPosition = 0, rightBorderPosition = source.getWidth(), topBorderPosition = 0, bottomBorderPosition = source.getHeight();
        int width = source.getWidth(), height = source.getHeight();
        int[] pixelBuffer = new int[width * height];
        source.getPixels(pixelBuffer, 0, width, 0, 0, width, height);

        // Left border: the first column, scanning left to right and each column top to bottom,
        // that holds a nonzero pixel.
        for (int x = 0; x < width; x++) {
            boolean hasBorder = false;
            for (int y = 0; y < height; y++) {
                if(pixelBuffer[y * width + x] != 0) {
                    leftBorderPosition = x;
                    hasBorder = true;
                    break;
                }
            }
            if(hasBorder) {
                break;
            }
        }

        // Columns left of leftBorderPosition are already known to be empty, so each row is scanned
        // only from there.
        for (int y = 0; y < height; y++) {
            boolean hasBorder = false;
            for (int x = leftBorderPosition; x < width; x++) {
                if(pixelBuffer[y * width + x] != 0) {
                    topBorderPosition = y;
                    hasBorder = true;
                    break;
                }
            }
            if(hasBorder) {
                break;
            }
        }

        // right and bottom borders are exclusive, like their defaults
        for (int x = width - 1; x >= leftBorderPosition; x--) {
            boolean hasBorder = false;
            // Rows above topBorderPosition are known to be empty, so the scan stops there.
            for (int y = height - 1; y >= topBorderPosition; y--) {
                if(pixelBuffer[y * width + x] != 0) {
                    rightBorderPosition = x + 1;
                    hasBorder = true;
                    break;
                }
            }
            if(hasBorder) {
                break;
            }
        }

        for (int y = height - 1; y >= topBorderPosition; y--) {
            boolean hasBorder = false;
            for (int x = width - 1; x >= leftBorderPosition; x--) {
                if(pixelBuffer[y * width + x] != 0) {
                    bottomBorderPosition = y + 1;
                    hasBorder = true;
                    break;
                }
            }
            if(hasBorder) {
                break;
            }
        }

        // When any pixel is nonzero both sizes are at least 1, since right is found at or after
        // left and stored as x + 1, and likewise for bottom.
        int outputWidth = rightBorderPosition - leftBorderPosition;
        int outputHeight = bottomBorderPosition - topBorderPosition;

        return Bitmap.createBitmap(source, leftBorderPosition, topBorderPosition, outputWidth, outputHeight);
    }

    /**
     * Stacks two bitmaps vertically, centered horizontally, with the given spacing between them.
     */
    public static Bitmap stackVertically(Bitmap bitmap1, Bitmap bitmap2, int spacing) {
        // Example: 100x40 and 60x30 with spacing 10 give a 100x80 result; the second bitmap goes
        // at x = 50 - 30 = 20, y = 40 + 10 = 50.
        int totalHeight = bitmap1.getHeight() + bitmap2.getHeight();
        totalHeight += spacing;

        int totalWidth = Math.max(bitmap1.getWidth(), bitmap2.getWidth());
        // Always ARGB_8888, whatever the configs of the two inputs.
        Bitmap resultBitmap = Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(bitmap1, (float) totalWidth / 2 - (float) bitmap1.getWidth() / 2, 0, null);
        canvas.drawBitmap(bitmap2, (float) totalWidth / 2 - (float) bitmap2.getWidth() / 2, bitmap1.getHeight() + spacing, null);

        return resultBitmap;
    }

    /**
     * Returns a bitmap from given drawable of specified dimensions.
     */
    public static Bitmap drawableToBitmap(Drawable drawable, int width, int height) {
        // width and height must be positive or createBitmap throws IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // This sets the bounds of the passed drawable itself, and they stay set after the call.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Returns a bitmap from a given view.
     * @param view The view to get the bitmap from
     * @return A bitmap, or a 1x1 placeholder bitmap if the view is empty
     */
    public static Bitmap viewToBitmap(View view) {
        // Measuring with UNSPECIFIED in both directions lets the view report the size its content
        // wants rather than a size imposed by a parent; it is then laid out at that size from (0,
        // 0).
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache();

        int viewWidth = view.getMeasuredWidth();
        int viewHeight = view.getMeasuredHeight();
        // createBitmap rejects a zero side, so a zero-sized view gets the 1x1 bitmap instead.
        if (viewWidth <= 0 || viewHeight <= 0) {
            return createPlaceholderBitmap();
        }
        Bitmap bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC_IN);
        Drawable bgDrawable = view.getBackground();
        if (bgDrawable != null) {
            bgDrawable.draw(canvas);
        }
        view.draw(canvas);

        return bitmap;
    }

    /**
     * Always a fresh 1x1 ARGB_8888 bitmap, the smallest size Bitmap.createBitmap accepts.
     */
    private static Bitmap createPlaceholderBitmap() {
        return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    }

    /**
     * normalState is a color resource. Builds an oval that shows that color normally and the color
     * darkened by factor while pressed; factor must lie strictly between 0 and 1 or darkenColor
     * throws IllegalArgumentException.
     */
    public static StateListDrawable createPressedStateDrawable(@ColorRes int normalState, float factor) {
        Context context = TaxophoneApplication.instance();
        StateListDrawable drawable = new StateListDrawable();
        GradientDrawable gradientPressed = new GradientDrawable();
        gradientPressed.setColor(darkenColor(ContextCompat.getColor(context, normalState), factor));
        gradientPressed.setShape(GradientDrawable.OVAL);

        GradientDrawable gradientNormal = new GradientDrawable();
        gradientNormal.setColor(ContextCompat.getColor(context, normalState));
        gradientNormal.setShape(GradientDrawable.OVAL);
        // Order matters: a StateListDrawable uses the first matching entry and the empty state set
        // matches any state, so the pressed entry has to be added first.
        drawable.addState(new int[] {android.R.attr.state_pressed}, gradientPressed);
        drawable.addState(new int[] {}, gradientNormal);
        return drawable;
    }

    public static StateListDrawable createStateListDrawable(Drawable normalState, Drawable pressedState) {
        StateListDrawable drawable = new StateListDrawable();
        // Pressed goes before the empty catch-all set for the same first-match reason.
        drawable.addState(new int[] {android.R.attr.state_pressed}, pressedState);
        drawable.addState(new int[] {}, normalState);
        return drawable;
    }

    /**
     * Cuts the largest centered square: newWidth and newHeight both come out as the shorter side.
     * Example: 200x100 gives cropW (200-100)/2 = 50 and cropH -50 clamped to 0, so the 100x100
     * square starting at x 50. Odd differences round down, so 201x100 also starts at x 50. A null
     * bitmap gives null.
     */
    public static Bitmap cropToSquare(Bitmap bitmap){
        if (bitmap != null) {
            int width  = bitmap.getWidth();
            int height = bitmap.getHeight();
            int newWidth = (height > width) ? width : height;
            int newHeight = (height > width)? height - ( height - width) : height;
            int cropW = (width - height) / 2;
            cropW = (cropW < 0)? 0: cropW;
            int cropH = (height - width) / 2;
            cropH = (cropH < 0)? 0: cropH;

            return Bitmap.createBitmap(bitmap, cropW, cropH, newWidth, newHeight);
        }
        return null;
    }

    /**
     * Converts given drawable to a bitmap.
     */
    public static Bitmap toBitmap(Drawable drawable) {
        // A BitmapDrawable hands back the bitmap it already holds rather than a copy; the pixel
        // helpers in this class write their changes into new bitmaps.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable)drawable).getBitmap();
        } else {
            int drawableWidth = drawable.getIntrinsicWidth();
            // Drawables without an intrinsic size, such as a plain color, report -1; clamping to 1
            // keeps createBitmap from failing and yields a 1-pixel bitmap.
            if (drawableWidth <= 0) {
                drawableWidth = 1;
            }
            int drawableHeight = drawable.getIntrinsicHeight();
            if (drawableHeight <= 0) {
                drawableHeight = 1;
            }
            Bitmap bitmap = Bitmap.createBitmap(drawableWidth, drawableHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Bounds set to the canvas size make the drawable fill the whole bitmap, and they stay
            // on the passed drawable afterwards.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        }
    }

    /**
     * Rotates about the image center into an output of the input's size, so corners that turn
     * outside it are cut off. The matrix moves the center to the origin, rotates there, then moves
     * it back: for 100x60 that is translate (-50, -30), rotate, translate (50, 30).
     */
    private static Bitmap rotateAroundCenter(Bitmap bitmap, float degree) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Bitmap output = Bitmap.createBitmap(w, h, bitmap.getConfig());
        Canvas canvas = new Canvas(output);
        Rect rect = new Rect(0, 0, w, h);
        Matrix matrix = new Matrix();

        float centerX = rect.exactCenterX();
        float centerY = rect.exactCenterY();

        matrix.postTranslate(-bitmap.getWidth() / 2, -bitmap.getHeight() / 2);
        matrix.postRotate(degree);
        matrix.postTranslate(centerX, centerY);

        // Anti-aliasing, bitmap filtering and dithering smooth the resampled edges of the rotated
        // image.
        canvas.drawBitmap(bitmap, matrix, new Paint(Paint.ANTI_ALIAS_FLAG|
                Paint.FILTER_BITMAP_FLAG|
                Paint.DITHER_FLAG));
        matrix.reset();
        return output;
    }

    /**
     * Plain average of red, green and blue, ignoring alpha; pure red 0xFFFF0000 gives 255/3 = 85.
     * The result lies in 0..255.
     */
    public static int getColorBrightness(int color) {
        int brightness = (Color.red(color) + Color.green(color) + Color.blue(color)) / 3;
        brightness = Math.min(brightness, 0xff);
        brightness = Math.max(brightness, 0);
        return brightness;
    }

    /**
     * Scales red, green and blue by factor, truncating toward zero, and keeps alpha. Example with
     * factor 0.5: 0xFF804020 becomes 0xFF402010. factor must be strictly between 0 and 1; 0, 1 and
     * anything outside throw IllegalArgumentException.
     */
    public static int darkenColor(int color, float factor) {
        if(factor > 0 && factor < 1) {
            int a = Color.alpha(color),
                    r = Color.red(color),
                    g = Color.green(color),
                    b = Color.blue(color);

            r = Math.max((int)(r * factor), 0);
            g = Math.max((int)(g * factor), 0);
            b = Math.max((int)(b * factor), 0);

            color = Color.argb(a, r, g, b);
            return color;
        } else {
            throw new IllegalArgumentException("factor must be between 0 and 1.");
        }
    }

    /**
     * Decodes the drawable resource as a bitmap and returns its bottom-right pixel, the last in
     * row-major order, with alpha forced to 0xFF. Returns 0 when decoding yields no bitmap, as for
     * an XML drawable that BitmapFactory cannot read.
     */
    public static int getLastPixelColor(@DrawableRes int drawable) {
        Context context = TaxophoneApplication.instance();
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), drawable);
        if (bitmap != null) {
            int width = bitmap.getWidth(), height = bitmap.getHeight();
            int[] pixelBuffer = new int[width * height];
            bitmap.getPixels(pixelBuffer, 0, width, 0, 0, width, height);
            int color = pixelBuffer[pixelBuffer.length - 1];
            color = Color.argb(0xff, Color.red(color), Color.green(color), Color.blue(color));

            return color;
        }
        return 0;
    }

    /**
     * Adds 255 * factor to each of red, green and blue, rounds, and caps at 255; alpha is kept.
     * Example with factor 0.25: a channel of 128 becomes round(128 + 63.75) = 192. factor must be
     * strictly between 0 and 1 or IllegalArgumentException is thrown.
     */
    public static int lightenColor(int color, float factor) {
        if(factor > 0 && factor < 1) {
            int a = Color.alpha(color),
                    r = Color.red(color),
                    g = Color.green(color),
                    b = Color.blue(color);

            r = Math.round(r + (255 * factor));
            g = Math.round(g + (255 * factor));
            b = Math.round(b + (255 * factor));

            r = Math.min(r, 255);
            g = Math.min(g, 255);
            b = Math.min(b, 255);

            color = Color.argb(a, r, g, b);
            return color;
        } else {
            throw new IllegalArgumentException("factor must be between 0 and 1");
        }
    }

    /**
     * Works like getLastPixelColor but reads index width + 1, which for a bitmap of at least 2x2
     * is the pixel at column 1, row 1, just inside the top-left corner. Alpha is forced to 0xFF,
     * and 0 means the resource did not decode.
     */
    public static int getInnerPixelColor(@DrawableRes int drawable) {
        Context context = TaxophoneApplication.instance();
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), drawable);
        if (bitmap != null) {
            int width = bitmap.getWidth(), height = bitmap.getHeight();
            int[] pixelBuffer = new int[width * height];
            bitmap.getPixels(pixelBuffer, 0, width, 0, 0, width, height);
            int color = pixelBuffer[width + 1];
            color = Color.argb(0xff, Color.red(color), Color.green(color), Color.blue(color));

            return color;
        }
        return 0;
    }

    /**
     * nextFloat lies in [0, 1), so the angle lies in [0, 360) degrees; min is 0, so it adds no
     * offset. A new Random is made on each call.
     */
    public static float randomAngle() {
        Random random = new Random();
        float max = 360, min = 0;
        return random.nextFloat() * max + min;
    }

    /**
     * Takes height before width. Scales to the requested size; for example a 200x100 bitmap sent
     * to width 50 and height 50 uses scale factors 0.25 and 0.5. Filtering is on.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int newHeight, int newWidth) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scaleWidth = ((float)newWidth) / width;
        float scaleHeight = ((float)newHeight) / height;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    /**
     * stateDefault and statePressed are color resource ids. The icon is loaded twice and
     * applyTintColorRes mutates each copy before tinting, so the two colors do not overwrite each
     * other through shared drawable state.
     */
    public static StateListDrawable createStateListFromResources(@DrawableRes int icon, int stateDefault, int statePressed) {
        Drawable defaultStateDrawable = getDrawableWithColor(icon, stateDefault);
        Drawable pressedStateDrawable = getDrawableWithColor(icon, statePressed);

        return BitmapUtils.createStateListDrawable(defaultStateDrawable, pressedStateDrawable);
    }

    /**
     * Null when the resource cannot be loaded; otherwise a mutated, wrapped drawable tinted with
     * the accent color.
     */
    public static Drawable getAccentTintedDrawable(@DrawableRes int drawable) {
        Context context = TaxophoneApplication.instance();
        Drawable vectorDrawable = ContextCompat.getDrawable(context, drawable);
        if (vectorDrawable != null) {
            return applyTint(vectorDrawable, ContextCompat.getColor(context, R.color.accent));
        }
        return null;
    }

    /**
     * colorId is a color resource id resolved before tinting; tintDrawable is the variant that
     * takes a raw color.
     */
    public static Drawable getTintedDrawable(@DrawableRes int drawable, @ColorRes int colorId) {
        Context context = TaxophoneApplication.instance();
        Drawable vectorDrawable = ContextCompat.getDrawable(context, drawable);
        if (vectorDrawable != null) {
            return applyTint(vectorDrawable, ContextCompat.getColor(context, colorId));
        }
        return null;
    }

    /**
     * Tints given drawable and returns drawable instance.
     *
     * @param drawable {@link Drawable} to tint
     * @param color raw color to tint
     * @return tinted drawable
     */
    public static Drawable tintDrawable(Drawable drawable, int color) {
        return applyTint(drawable, color);
    }

    /**
     * mutate() gives this drawable its own state so the tint does not spread to other drawables
     * loaded from the same resource, and DrawableCompat.wrap lets setTint work on older platforms.
     * Callers must use the returned drawable, which can differ from the one passed in. Null in
     * gives null out.
     */
    private static Drawable applyTint(Drawable drawable, int color) {
        if (drawable != null) {
            drawable = DrawableCompat.wrap(drawable.mutate());
            DrawableCompat.setTint(drawable, color);
            return drawable;
        }
        return null;
    }

    /**
     * The drawable resource as it is, untinted; null when it cannot be loaded.
     */
    public static Drawable getDrawable(@DrawableRes int drawable) {
        return ContextCompat.getDrawable(TaxophoneApplication.instance(), drawable);
    }

    /**
     * The drawable tinted with a color resource, drawn over a background of the given raw color
     * that fills its bounds.
     */
    public static Drawable getTintedDrawableOnBackground(@DrawableRes int drawable, @ColorRes int colorId, int backgroundColor) {
        Drawable icon = getTintedDrawable(drawable, colorId);
        if (icon == null) {
            return null;
        }
        // A GradientDrawable with no shape set is a rectangle; as the first layer of the
        // LayerDrawable it is drawn under the icon.
        GradientDrawable background = new GradientDrawable();
        background.setColor(backgroundColor);
        return new LayerDrawable(new Drawable[] {background, icon});
    }

    /**
     * Tints with the accent color through applyTintColorRes, which tints in place and returns the
     * same unwrapped drawable; null if the resource cannot be loaded.
     */
    public static Drawable getAccentDrawable(@DrawableRes int drawable) {
        Context context = TaxophoneApplication.instance();
        Drawable vectorDrawable = ContextCompat.getDrawable(context, drawable);
        return applyTintColorRes(vectorDrawable, R.color.accent);
    }

    /**
     * src is tinted in place with the color resource, as in getAccentDrawable.
     */
    public static Drawable getDrawableWithColor(@DrawableRes int src, @ColorRes int color) {
        Context context = TaxophoneApplication.instance();
        Drawable vectorDrawable = ContextCompat.getDrawable(context, src);
        return applyTintColorRes(vectorDrawable, color);
    }
    /**
     * Paints every pixel of a drawable that is neither fully transparent nor equal to removeColor
     * with the given color resource.
     */
    public static Drawable recolorDrawable(@DrawableRes int drawable, @ColorRes int colorResId, int removeColor) {
        Context context = TaxophoneApplication.instance();
        Resources resources = context.getResources();
        Drawable sourceDrawable = ResourcesCompat.getDrawable(resources, drawable, null);
        Bitmap bitmap = toBitmap(sourceDrawable);
        if (bitmap != null) {
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            int accentColor = context.getResources().getColor(colorResId);
            int[] pixelBuffer = new int[bitmapWidth * bitmapHeight];
            bitmap.getPixels(pixelBuffer, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);
            Bitmap result = Bitmap.createBitmap(bitmapWidth, bitmapHeight, bitmap.getConfig());

            for(int i = 0; i < pixelBuffer.length; i++) {
                // Matching uses the exact ARGB int: only 0x00000000 counts as transparent here,
                // and removeColor must match all four bytes, alpha included, for a pixel to be
                // kept.
                if(pixelBuffer[i] == removeColor || pixelBuffer[i] == 0x00000000){
                    continue;
                }
                // The color's own alpha replaces the pixel's, unlike createTintedDrawable, which
                // keeps the source alpha.
                pixelBuffer[i] = accentColor;
            }
            result.setPixels(pixelBuffer, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);

            return new BitmapDrawable(context.getResources(), result);
        } else {
            return null;
        }
    }

    /**
     * Unlike applyTint there is no DrawableCompat.wrap: the mutated drawable is tinted and the
     * same object is returned. colorRes is resolved to a color through the application context.
     */
    private static Drawable applyTintColorRes(Drawable drawable, @ColorRes int colorRes) {
        if (drawable == null) {
            return null;
        }
        Context context = TaxophoneApplication.instance();
        int color = ContextCompat.getColor(context, colorRes);
        Drawable wrappedDrawable = drawable.mutate();
        DrawableCompat.setTint(wrappedDrawable, color);
        return drawable;
    }

    /**
     * Returns a round version of the bitmap: ThumbnailUtils.extractThumbnail crops and scales it
     * to a centered square whose side is the shorter dimension, and that square is then masked to
     * a circle. A null bitmap gives null.
     */
    public static Bitmap createCircleBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            int diameter = Math.min(bitmap.getWidth(), bitmap.getHeight());
            bitmap = ThumbnailUtils.extractThumbnail(bitmap, diameter, diameter);
            Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(result);
            Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

            final RectF rectF = new RectF(rect);

            paint.setAntiAlias(true);    /**  Ensures high quality on canvas   */
            paint.setDither(true);       /**  Smooth color/gradient transitions*/
            paint.setFilterBitmap(true); /**  Bitmap filtering                 */

            // The canvas starts fully transparent, so only the oval drawn next has any alpha.
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(0xffff0000);  /** Color picked up here not important*/

            canvas.drawOval(rectF, paint);

            paint.setColor(0xff0000ff);  /** Color picked up here not important*/
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4);

            // SRC_IN keeps the bitmap's pixels only where the destination already has alpha, that
            // is inside the oval, which makes the circular mask; everything outside stays
            // transparent.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);

            return result;
        } else {
            return null;
        }
    }
}
