/*
 * Starts phone-related intents and cleans phone text. callPhone opens the dialer with a number and
 * falls back to an in-layout or toast message when no dialer exists; shareText offers text through
 * a chooser. splitPhoneNumbers strips letters and whitespace, splits on separators and keeps
 * distinct trimmed numbers.
 */
package app.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import app.rx.schedulers.DebugLogger;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.base.PermissionsActivity;

/**
 * Общие функции для работы с телефонными номерами
 */

public class PhoneUtils
{
    public static void callPhone(Context context, CharSequence phoneNumber)
    {
        // A null number returns without any message.
        if (phoneNumber == null)
        {
            return;
        }

        try
        {
            String uri = "tel:" + phoneNumber;
            // ACTION_DIAL only fills in the dialer and places no call, so it needs no call
            // permission; a SecurityException is still logged.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse(uri));
            try
            {
                context.startActivity(intent);
            }
            catch (ActivityNotFoundException exception)
            {
                // Нет приложения, способного открыть номер для звонка
                showNoPhoneMessage(context);
            }
        }
        catch (SecurityException exception)
        {
            DebugLogger.getInstance().logException(exception);
        }
    }

    // Offers the text to the apps that share text.
    public static void shareText(Context context, String text)
    {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser gets a null title.
        context.startActivity(Intent.createChooser(intent, null));
    }

    public static String[] splitPhoneNumbers(String phones)
    {
        if (phones == null)
        {
            return new String[]{""};
        }
        else
        {
            // Only ASCII letters match \p{Alpha} here; "tel 123 45, 678;123 45" becomes
            // "12345,678;12345", which splits into "12345", "678", "12345".
            String phoneNumbers = phones.replaceAll("\\p{Alpha}+", "");
            phoneNumbers = phoneNumbers.replaceAll("\\s", "");

            // Dots split too, so a number written with dots becomes several pieces.
            String[] tempPhoneNumbers = phoneNumbers.split("[.,;]");

            return distinctTrimmed(tempPhoneNumbers);
        }
    }

    private static void showNoPhoneMessage(Context context)
    {
        // PermissionsActivity shows the message in its layout; any other context gets a short
        // toast.
        if (context instanceof PermissionsActivity)
        {
            ((PermissionsActivity) context).showLayoutMessageById(R.string.activity_taxi_company_no_phone_client);
        }
        else
        {
            int displayLength = Toast.LENGTH_SHORT;
            Toast.makeText(
                    context,
                    R.string.activity_taxi_company_no_phone_client,
                    displayLength).show();
        }
    }

    private static String[] distinctTrimmed(String[] strings)
    {
        if (strings == null || strings.length == 0)
        {
            // Null or empty input yields a single empty string, but an array whose entries are all
            // empty yields an empty array.
            return new String[]{""};
        }
        else
        {
            List<String> distinctPhone = new ArrayList<>();

            for (String phone : strings)
            {
                // Duplicates are compared after trimming, so the earlier example keeps "12345" and
                // "678".
                if (TextUtils.isEmpty(phone) == false && distinctPhone.contains(phone.trim()) == false)
                {
                    distinctPhone.add(phone.trim());
                }
            }

            return (String[]) distinctPhone.toArray(new String[distinctPhone.size()]);
        }
    }
}
