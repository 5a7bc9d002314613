/*
 * Computes distances and formats distances and numbers for display. Distances come from Android's
 * Location, decimal formats take their separators from MathUtils, and feature flags choose both
 * the distance pattern and the unit. parseAndFormat turns text into a number and passes it to
 * formatWithPattern, which prefers a flag-supplied pattern over formatNumber. formatDistance then
 * wraps an already formatted number in the km or mile resource.
 */
package app.util;

import android.location.Location;
import android.text.TextUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import app.rx.schedulers.DebugLogger;

import features.AddressFeatureFlags;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

public class FormatUtils
{
    /**
     * Вернуть расстояние в метрах.
     *
     * @param startLat  Начальная широта
     * @param startLon  Начальная долгота
     * @param endLat    Конечная широта
     * @param endLon    Конечная долгота
     * @return          Вычисленное расстояние в метрах
     * */
    public static double distanceMeters(double startLat, double startLon, double endLat, double endLon)
    {
        // Location.distanceBetween writes the distance into element 0, and the buffer leaves room
        // for bearings; any failure is logged and reported as 0.0, which looks the same as a zero
        // distance.
        try
        {
            // Буфер
            float[] buffer = new float[3];

            // Вычисляем
            Location.distanceBetween(startLat, startLon, endLat, endLon, buffer);

            // Возвращаем
            return (double)buffer[0];
        }
        catch(Exception ex)
        {
            DebugLogger.getInstance().logException(ex);

            return 0.0;
        }
    }

    /**
     * Возвращает отформатированное число.
     *
     * @param number    Переданное число
     * @return          Отформатированное число
     * */
    public static String formatNumber(double number)
    {
        // Внутренний класс форматирования чисел
        DecimalFormat format = new DecimalFormat("0.#");

        // Выполняем форматирование
        return format.format(number);
    }

    public static String formatWithPattern(double dist)
    {
        String formatPattern = AddressFeatureFlags.getDistanceFormat();

        String number;

        if (formatPattern != null)
        {
            // A String.format pattern such as "%.1f" would turn 2.345 into "2.3", using the
            // default locale's decimal mark.
            number = String.format(formatPattern, dist);
        }
        else
        {
            number = formatNumber(dist);
        }

        return number;
    }

    public static String parseAndFormat(String distanceString)
    {
        String result;

        double distance = 0d;

        try
        {
            // Null input or text that is not a number returns "0.0" directly, bypassing the
            // flag-supplied pattern.
            distance = Double.valueOf(distanceString);
        }
        catch(NumberFormatException | NullPointerException e)
        {
            return "0.0";
        }

        result = formatWithPattern(distance);

        return result;
    }

    /**
     * Преобразует метры в километры
     *
     * @param meters    Дистанция в метрах
     * @return          Форматированное числов в км
     */
    public static String metersToKm(double meters)
    {
        try
        {
            double km = meters / 1000;

            // Uses Java's own double text, so 1500 gives "1.5" and 0.1 gives "1.0E-4"; null is
            // returned only when an exception is caught.
            return String.valueOf(km);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return null;
    }

    public static String capitalize(String input)
    {
        // Uppercases only the first character; an empty or null input throws.
        String capitalized = input.substring(0, 1).toUpperCase() + input.substring(1);

        return capitalized;
    }

    public static DecimalFormat getDecimalFormat()
    {
        DecimalFormatSymbols symbols = applySeparators(
                new DecimalFormatSymbols(),
                MathUtils.getDecimalSeparator(),
                MathUtils.getGroupingSeparator()
        );

        // With the decimal separator always shown, 1234.5 becomes "1,234.5" and 12 becomes "12."
        // using the separators from MathUtils.
        DecimalFormat totalFareFormat = new DecimalFormat("#,###.##", symbols);
        totalFareFormat.setDecimalSeparatorAlwaysShown(true);
        // A grouping character of 0 is the marker applySeparators sets for "no grouping".
        totalFareFormat.setGroupingUsed(symbols.getGroupingSeparator() != 0);
        totalFareFormat.setGroupingSize(3);

        return totalFareFormat;
    }

    public static DecimalFormatSymbols applySeparators(DecimalFormatSymbols symbols,
                                                       String decimalSeparator,
                                                       String groupSeparator)
    {
        // Only the first character is used; an empty decimal separator throws.
        symbols.setDecimalSeparator(decimalSeparator.charAt(0));

        if (TextUtils.isEmpty(groupSeparator) == false)
        {
            symbols.setGroupingSeparator(groupSeparator.charAt(0));
        }
        else
        {
            // Char 0 means no grouping; both format builders check it before enabling grouping.
            char math = 0;
            symbols.setGroupingSeparator(math);
        }

        return symbols;
    }

    public static String formatDistance(String distanceText)
    {
        String result;

        // The unit comes from the feature flag; the number text is inserted unchanged.
        if (AddressFeatureFlags.isMiles())
        {
            result = TaxophoneApplication.instance().getString(R.string.distance_ml, distanceText);
        }
        else
        {
            result = TaxophoneApplication.instance().getString(R.string.distance_km, distanceText);
        }

        return result;
    }

    public static DecimalFormat getIntegerFormat()
    {
        DecimalFormatSymbols symbols = applySeparators(
                new DecimalFormatSymbols(),
                MathUtils.getDecimalSeparator(),
                MathUtils.getGroupingSeparator()
        );

        // No fraction digits, so 12345.6 becomes "12,346" under DecimalFormat's default half-even
        // rounding.
        DecimalFormat distanceFormat = new DecimalFormat("#,###", symbols);
        distanceFormat.setGroupingUsed(symbols.getGroupingSeparator() != 0);
        distanceFormat.setGroupingSize(3);

        return distanceFormat;
    }
}
