package ru.zenrenix.taxophone.ui.family;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import java.util.List;
import androidx.fragment.app.FragmentActivity;
import clientinfo.ClientInfoRepository;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import payment.CardApi;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import stubs.server.StubServer;
import ru.zenrenix.taxophone.testing.TestApp;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.view.TaxophoneCheckbox;

@RunWith(RobolectricTestRunner.class)
public class FamilyActivityTest {
    /** The invite form sends the member's name and phone; the server's client info then lists the member. */
    @Test
    public void addsMemberByPhone() throws Exception {
        TestApp.signIn();
        FragmentActivity a = Robolectric.buildActivity(FamilyActivity.class).setup().get();
        TestApp.idle(2000);
        a.findViewById(R.id.invite_family_members).performClick();
        TestApp.idle(500);
        ((EditText) a.findViewById(R.id.family_payments_name_value)).setText("Anna");
        ((EditText) a.findViewById(R.id.family_payments_phone_value)).setText("+7 900 765-43-21");
        a.findViewById(R.id.family_payments_invite_send).performClick();
        TestApp.idle(2000);
        assertEquals(a.getString(R.string.family_member_invite_success), ((TextView) a.findViewById(R.id.family_invite_result_header)).getText().toString());
        List<ClientInfo.Employee> members = ClientInfoRepository.getInstance().loadClientInfos().blockingGet().get(0).getEmployees();
        assertEquals("Anna", members.get(0).getName());
        assertEquals("79007654321", members.get(0).getPhone());
    }

    /** Side menu → family, the account chosen for members: each push switch goes out under its own name and shows so
     *  when the screen opens again; the bonus row is chosen only once the user chose it. */
    @Test
    public void keepsPushSwitchesAndBonusChoice() throws Exception {
        TestApp.signedIn();
        MainActivity m = TestApp.launch(MainActivity.class);
        TestApp.idle(1500);
        TestApp.layout(m);
        Activity f = family(m, null);
        TestApp.tap(f, "Activity balance item client type individual");
        TestApp.idle(2000);
        TestApp.tap(f, "Family members push create order");
        TestApp.idle(2000);
        ClientInfo c = ClientInfoRepository.getInstance().loadClientInfos().blockingGet().get(0);
        assertEquals("finish false, create true, bonus false", "finish " + c.isNotifyFamilyMemberFinishOrder()
                + ", create " + c.isNotifyFamilyMemberCreateOrder() + ", bonus " + c.isFamilyAccountUseBonus());
        f = family(m, f);
        assertEquals("create on, finish off, bonus 0.5", shown(f));
        TestApp.tap(f, "Family members push create order");
        TestApp.idle(2000);
        TestApp.tap(f, "Family members push finish order");
        TestApp.idle(2000);
        TestApp.tap(f, "Select payment options bonus");
        TestApp.idle(2000);
        c = ClientInfoRepository.getInstance().loadClientInfos().blockingGet().get(0);
        assertEquals("finish true, create false, bonus true", "finish " + c.isNotifyFamilyMemberFinishOrder()
                + ", create " + c.isNotifyFamilyMemberCreateOrder() + ", bonus " + c.isFamilyAccountUseBonus());
        assertEquals("create off, finish on, bonus 1.0", shown(family(m, f)));
    }

    /** A card bound at the gate, chosen on the family screen as the members' payer: the family settings carry it and the gate makes
     *  it available to the family; it shows chosen when the screen opens again, and un-chosen it goes out too. */
    @Test
    public void choosesBoundCardAsFamilyPayer() throws Exception {
        StubServer.customize("north-taxi", "payment_system", "stand-in");  // cards at the stand-in's payment gate
        TestApp.signedIn();
        MainActivity m = TestApp.launch(MainActivity.class);
        TestApp.idle(1500);
        CardApi.authorizeCard((CardForGate) CardApi.bindCard(new CardForGate("4111111111111111", "ANN TESTER", "12/30", "123"), false, null),
                StubServer.lastCardCode());
        TestApp.layout(m);
        Activity p = TestApp.drawerEntry(m, R.id.nav_item_payment_methods);  // the app's payment methods list the card
        TestApp.await(p, "1111");
        Activity f = family(m, p);
        TestApp.await(f, "1111");
        TestApp.tap(f, "1111");
        TestApp.idle(2000);
        String id = CardApi.fetchCards(false, false).get(0).getId();
        assertEquals("card true " + id + ", family true", payer());
        f = family(m, f);
        TestApp.await(f, "1111");
        assertEquals(1f, row(f, "1111").getAlpha(), 0f);
        TestApp.tap(f, "1111");
        TestApp.idle(2000);
        assertEquals("card false " + id + ", family false", payer());
        assertEquals(0.5f, row(family(m, f), "1111").getAlpha(), 0f);
    }

    /** The server's family setting for bank cards and its card id, and whether the gate makes the card available to the family. */
    private static String payer() throws Exception {
        ClientInfo c = ClientInfoRepository.getInstance().loadClientInfos().blockingGet().get(0);
        return "card " + c.isFamilyAccountUseBankCard() + " " + c.getCardId() + ", family " + CardApi.fetchCards(false, false).get(0).isFamilyAvailable();
    }

    /** The payment row showing text on family screen f. */
    private static View row(Activity f, String text) {
        View v = TestApp.find(f.getWindow().getDecorView(), text);
        while (!(v instanceof ru.zenrenix.taxophone.view.view.PaymentOptionView)) v = (View) v.getParent();
        return v;
    }

    /** The family screen opened from m's side menu (the open one, if any, closed first), its rows shown. */
    private static Activity family(Activity m, Activity open) throws Exception {
        if (open != null) open.finish();
        Activity f = TestApp.drawerEntry(m, R.id.nav_item_favorites_family);
        TestApp.await(f, "Activity balance item client type individual");
        TestApp.layout(f);
        return f;
    }

    /** The push switches as shown and the bonus row's alpha (1 chosen, 0.5 not). */
    private static String shown(Activity f) {
        View bonus = row(f, "Select payment options bonus");
        return "create " + (((TaxophoneCheckbox) f.findViewById(R.id.layout_settings_push_info_family_order_create)).isChecked() ? "on" : "off")
                + ", finish " + (((TaxophoneCheckbox) f.findViewById(R.id.layout_settings_push_info_family_order_finish)).isChecked() ? "on" : "off")
                + ", bonus " + bonus.getAlpha();
    }
}
