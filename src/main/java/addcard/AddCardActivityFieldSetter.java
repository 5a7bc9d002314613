package addcard;

import ru.zenrenix.taxophone.ui.add_card.AddCardActivity;

/**
 * Static setters that fill the add-card activity's presenter and view.
 */
public final class AddCardActivityFieldSetter {
    private AddCardActivityFieldSetter() {
    }

    public static void setPresenter(AddCardActivity activity, AddCardContract presenter) {
        activity.presenter = presenter;
    }

    public static void setView(AddCardActivity activity, AddCardContractView view) {
        activity.view = view;
    }
}
