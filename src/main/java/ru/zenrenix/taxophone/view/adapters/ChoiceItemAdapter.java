package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * Holder of the context the app graph gives the choice-item lists; it injects itself when made.
 */
public class ChoiceItemAdapter {
    /** Filled by the app graph in the constructor. */
    Context context;

    public ChoiceItemAdapter() {
        TaxophoneApplication.getApplication().getInjector().getComponent().inject(this);
    }
}
