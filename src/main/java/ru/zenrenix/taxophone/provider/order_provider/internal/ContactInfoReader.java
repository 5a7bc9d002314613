package ru.zenrenix.taxophone.provider.order_provider.internal;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * Reads the phone number and display name of a picked contact row.
 */
public class ContactInfoReader {
    public static String getContactInfo(Uri contactUri) {
        String contactName = null;
        String phoneNumber = null;

        String[] columns = new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER
                , ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};

        Cursor cursor = TaxophoneApplication.instance().getContentResolver()
                .query(contactUri, columns, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            }
            cursor.close();
        }

        if (!TextUtils.isEmpty(phoneNumber) && !TextUtils.isEmpty(contactName)) {
            return phoneNumber + "#*/*#" + contactName;
        }

        return phoneNumber;
    }
}
