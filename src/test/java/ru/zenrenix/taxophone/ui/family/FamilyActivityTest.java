package ru.zenrenix.taxophone.ui.family;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.TextView;
import java.util.List;
import androidx.fragment.app.FragmentActivity;
import clientinfo.ClientInfoRepository;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import ru.zenrenix.taxophone.testing.TestApp;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;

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
}
