package app.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import ru.zenrenix.taxophone.TaxophoneApplication;

public class DisplayUtils
{
    /**
     * System metrics, not the activity's. 10dp at density 2.0 gives 20.0 px.
     */
    public static float dpToPixels(float dp)
    {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return dp * metrics.density;
    }

    public static int dpToPixelsInt(int dp)
    {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // The cast truncates: 3dp at density 1.5 is 4.5, which becomes 4 px.
        return (int) (dp * metrics.density);
    }

    public static float getScreenDpi()
    {
        Context context = TaxophoneApplication.instance();
        WindowManager manager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        return getDpiOf(manager);
    }

    private static float getDpiOf(WindowManager manager)
    {
        if (manager == null)
        {
            // 0 when the window service is unavailable, which isSmallScreen then treats as a
            // density below 240.
            return 0;
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(displayMetrics);

        return displayMetrics.densityDpi;
    }

    public static int getScreenHeight()
    {
        Context context = TaxophoneApplication.instance();
        WindowManager manager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

        // Flag 1 selects height. Any other value selects width.
        return getDisplaySize(manager, 1);
    }

    /**
     * @param displaySize   1 - высота экрана, иначе ширина
     */
    private static int getDisplaySize(WindowManager manager,
                                      int displaySize)
    {
        if (manager == null)
        {
            // Without a window manager the size is 0, which counts as no more than 800 in
            // isSmallScreen.
            return 0;
        }
        else
        {
            Display display = manager.getDefaultDisplay();
            final Point size = new Point();
            // The size of the default display as that call reports it, in pixels.
            display.getSize(size);

            int result = 0;

            if (displaySize == 1)
            {
                result = size.y;
            }
            else
            {
                result = size.x;
            }

            return result;
        }
    }

    public static int getScreenWidth()
    {
        Context context = TaxophoneApplication.instance();
        WindowManager manager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

        return getDisplaySize(manager, 0);
    }

    /**
     * Calculate status bar height.
     * @return height in pixels or 0 if failed to get the value
     */
    public static int getStatusBarHeight()
    {
        Context context = TaxophoneApplication.instance();
        Resources resources = context.getResources();

        int statusBarHeight = 0;

        // A zero id means the system dimen is missing, so 0 is returned.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0)
        {
            statusBarHeight = resources.getDimensionPixelSize(resourceId);
        }

        return statusBarHeight;
    }

    /**
     * Проверяет, является ли экран устройства маленьким.
     * Используется, чтобы определить, нужно ли оптимизировать верстку
     * под устройства с малое разрешение (высота и плотность экрана)
     *
     * @return Результат проверки, нужно ли оптимизировать верстку
     */
    // A screen at least 600dp wide on its short side.
    public static boolean isTablet()
    {
        return TaxophoneApplication.instance().getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isSmallScreen()
    {
        // Получаем контекст приложения
        Context context = TaxophoneApplication.instance();

        // Получаем диспетчер окна, откуда мы получим информацию об окне
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // Разрешение по высоте (в пикселях)
        final int displayHeight = getDisplaySize(windowManager, 1);

        // Плотность (в dpi)
        final float displayDensity = getDpiOf(windowManager);

        // Is small screen, когда разрешение по высоте <= 800px и плотность >= 240dpi
        boolean isSmall = displayHeight <= 800 && displayDensity >= 240;

        // Возвращаем результат
        return isSmall;
    }
}
