package app.privacy.ui;

import app.ui.base.Callback;
import app.ui.base.ViewCallback;

import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/** Supplies business logic for the privacy policy screen. */
public interface PrivacyPolicyPresenter extends ViewCallback<PrivacyPolicyView> {

    /** Tells whether the privacy policy is accepted. */
    boolean isAccepted();

    /** Sets the status of the privacy policy. */
    void setPolicyStatus(PolicyStatus policyStatus);

    /** Sets the listener notified when the privacy policy is accepted. */
    void setAcceptListener(AcceptListener acceptListener);

    /** Closes the privacy policy screen. */
    void dismiss();

    /** Sets up the {@link TopBarView} of the privacy policy screen. */
    void bindTopBar(TopBarView topBar, Callback callback);

    /** Opens the given screen from the activity. */
    void openScreen(androidx.appcompat.app.AppCompatActivity activity, Class<Object> accumulator);

    /** Listens to accepting the privacy policy. */
    public interface AcceptListener {

        /** Called when the privacy policy is accepted. */
        void onAccepted();
    }
}
