package app.privacy.ui;

import ru.zenrenix.taxophone.ui.privacy_policy.PrivacyPolicyActivity;

/** Injects presenter and view into the {@link PrivacyPolicyActivity}. */
public final class PrivacyPolicyBinder {

    /** Injects the presenter into the activity. */
    public static void setPresenter(PrivacyPolicyActivity fragment, PrivacyPolicyPresenter policyPresenter) {
        // Writes the field directly; nothing checks for null or for a presenter already set.
        fragment.presenter = policyPresenter;
    }

    /** Injects the view into the activity. */
    public static void setView(PrivacyPolicyActivity fragment, PrivacyPolicyView view) {
        // Replaces any view set earlier; null is stored as given.
        fragment.view = view;
    }
}
