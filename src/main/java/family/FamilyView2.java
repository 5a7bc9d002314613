/*
 * Declares what a family view must offer its presenter: messages, progress and loading indicators,
 * keyboard control, the invite and payment sections, an employee list, a confirm dialog and the
 * selected payment items. Handlers are Kotlin function types (Function0 and Function1 returning
 * Unit), so Java lambdas passed to them must return Unit.INSTANCE. The current DisplayMode can be
 * read and set. It is one of four modes.
 */
package family;

import app.ui.base.Callback;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function0;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import familymodel.FamilyMember;
import app.ui.funds.PaymentItem;

import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.BankCard;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public interface FamilyView2 {

    void showMessage(String message);

    void showInviteScreen();

    void hideInviteScreen();

    void hideProgress();

    boolean hasPendingInvite();

    boolean isEditable();

    void setInviteButtonEnabled(final boolean enabled);

    void setLoadingVisible(final boolean visible);
    void setBalanceVisible(final boolean visible);

    void dismissKeyboard();

    void setupTopBar(TopBarView topBarView, Callback callback);

    /**
     * The handler takes Function1 over a wildcard Boolean, so both a Kotlin (Boolean) -> Unit
     * lambda and a Java lambda returning Unit.INSTANCE fit. The same holds for loadInviteState
     * below.
     */
    void loadPaymentState(Function1<? super Boolean, Unit> onChangeState, final boolean visible);
    void loadInviteState(Function1<? super Boolean, Unit> onChangeState, final boolean visible);

    void setMemberSelectable(boolean selected);

    void setInviteMemberButtonState(boolean state);
    void setInviteMemberSendHandler(Function0<Unit> callback);
    void setInviteMemberSendState(boolean state);
    void setCommonLoadProgress(boolean visible);

    /**
     * Looks up a member by phone number and delivers the result to validateHandler.
     */
    void requestFamilyMember(Function1<? super FamilyMember, Unit> validateHandler, final String phone);

    void setFamilyMember(FamilyMember member);

    /**
     * The four modes the view can be in. getDisplayMode and setDisplayMode read and change the
     * current one.
     */
    enum DisplayMode {
        MAIN, INVITE, EDIT, REQUEST
    }

    DisplayMode getDisplayMode();

    void setDisplayMode(DisplayMode mode);

    String getFamilyMemberName();
    String getFamilyMemberPhone();

    void showConfirmDialog(String message, boolean showCancel, Function0<Unit> confirmHandler);

    /**
     * Two separate listeners each receive an Integer, one for editing a member and one for
     * removing an employee. Because of ? extends, the list is read-only here.
     */
    void showEmployees(List<? extends ClientInfo.Employee> employees, Function1<? super Integer, Unit> editMemberListener, Function1<? super Integer, Unit> employeeRemoveListener);

    /**
     * Passes the whole invite form state in one call, so every argument must be supplied each
     * time. The name and number Strings come before the button texts, and the card list holds
     * BankCard values.
     */
    void showInviteForm(Function1<? super PaymentItem, Unit> paymentListener, Function0<Unit> addFundsHandler, boolean sendButtonState, String name, String number, String codeButtonText, boolean codeButtonVisible, boolean paymentButtonVisible, boolean paymentButtonLeftPadding, List<? extends BankCard> cards, boolean cardListVisible, String paymentForWhomText, String sendButtonText);

    ArrayList<PaymentItem> getSelectedItems();

    void showUpdatingCards();

    void hideBottomBar();

    void setSelectedItems(List<PaymentItem> items);

    void setPaymentSubtitle(String text);

    void setSendInviteButtonText(String text);

    void setTopBarTitle(String text);

    FamilyMember getFamilyMember();
}
