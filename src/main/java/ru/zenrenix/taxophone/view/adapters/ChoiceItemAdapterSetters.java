package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;

/**
 * Sets the context field of a ChoiceItemAdapter from outside its class.
 */
public final class ChoiceItemAdapterSetters {
    public static void setContext(final ChoiceItemAdapter instance, final Context context) {
        instance.context = context;
    }
}
