/*
 * Assigns an AgreementActivity's presenter and view fields directly; each setter overwrites the
 * current value and passes null through unchecked.
 */
package agreement;

import ru.zenrenix.taxophone.ui.agreement.AgreementActivity;

public final class AgreementActivityFieldSetter {
    public static void setPresenter(AgreementActivity agreementActivity, AgreementPresenter agreementPresenter) {
        agreementActivity.presenter = agreementPresenter;
    }

    public static void setView(AgreementActivity agreementActivity, AgreementViewContract agreementView) {
        agreementActivity.view = agreementView;
    }
}
