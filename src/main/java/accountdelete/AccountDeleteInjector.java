/*
 * Static helpers that write a given presenter or view straight into the matching field of an
 * AccountDeleteActivity, replacing its current value.
 */
package accountdelete;

import ru.zenrenix.taxophone.ui.account_delete.AccountDeleteActivity;

public final class AccountDeleteInjector {

    public static void setPresenter(AccountDeleteActivity activity, AccountDeletePresenter presenter) {
        activity.presenter = presenter;
    }

    public static void setView(AccountDeleteActivity activity, AccountDeleteView view) {
        activity.view = view;
    }
}
