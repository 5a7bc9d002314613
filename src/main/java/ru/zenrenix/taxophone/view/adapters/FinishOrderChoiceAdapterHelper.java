/*
 * Stores the given context straight into the adapter's context field from outside the adapter
 * class.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;

public final class FinishOrderChoiceAdapterHelper {
    public static void setContext(final FinishOrderChoiceAdapter instance,
                                  final Context context) {
        instance.context = context;
    }
}
