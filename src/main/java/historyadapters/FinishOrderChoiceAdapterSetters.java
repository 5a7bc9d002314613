package historyadapters;

import android.content.Context;

import ru.zenrenix.taxophone.ui.orders_history.adapters.FinishOrderChoiceAdapter;

/**
 * Sets the context of the orders history choice adapter from the app component.
 */
public final class FinishOrderChoiceAdapterSetters {
    private FinishOrderChoiceAdapterSetters() {
    }

    public static void setContext(FinishOrderChoiceAdapter adapter, Context context) {
        adapter.context = context;
    }
}
