package app.referral2;

import android.text.TextUtils;

import clientinfo.ClientInfoRepository;

import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;

public class ClientDataUtils {
    /**
     * The current client's referral code, or "" when there are no
     * available clients or the code is null.
     */
    public static String getReferralCode() {
        String referralCode = "";
        if (ClientInfoRepository.getInstance().hasAvailableClients()) {
            // Assumes getCurrentClient is non-null whenever hasAvailableClients is true.
            String clientReferralCode = ClientInfoRepository.getInstance().getCurrentClient().getReferralCode();
            referralCode = clientReferralCode != null ? clientReferralCode : referralCode;
        }

        return referralCode;
    }

    /**
     * The invite referral code, or "" when there is no current
     * client, the client is an individual with an employee name, or the code is null.
     */
    public static String getInviteReferralCode() {
        String inviteCode = "";
        ClientInfo currentClientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        if (currentClientInfo != null
                && !currentClientInfo.isIndividualWithEmployeeName()) {
            String clientInviteCode = currentClientInfo.getInviteReferralCode();
            inviteCode = clientInviteCode != null ? clientInviteCode : inviteCode;
        }

        return inviteCode;
    }

    /**
     * True only when a client is available and its referral code is non-empty; this matches
     * getReferralCode returning a non-empty value.
     */
    public static boolean hasReferralCode() {
        return ClientInfoRepository.getInstance().hasAvailableClients()
                && !TextUtils.isEmpty(ClientInfoRepository.getInstance()
                .getCurrentClient().getReferralCode());
    }

    public static boolean isClientActive() {
        return ClientInfoRepository.getInstance().hasAvailableClients()
                && ClientInfoRepository.getInstance().getCurrentClient().isInviteReferralCodeUsed();
    }
}
