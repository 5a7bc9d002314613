package app.di2;

import android.content.Context;

import addcard.AddCardContract;
import addcard.AddCardContractView;
import addcard.AddCardPresenter;
import ru.zenrenix.taxophone.ui.add_card.AddCardView;

/**
 * Creates the presenter and the view of the add-card screen; each call makes a new one.
 */
public final class AddCardComponentModule {
    private final Context context;

    public AddCardComponentModule(Context context) {
        this.context = context;
    }

    public AddCardContract createPresenter() {
        return new AddCardPresenter(context);
    }

    public AddCardContractView createView() {
        return new AddCardView(context);
    }
}
