package bonus;

import app.util.FormatUtils;

import clientinfo.ClientInfoRepository;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;

/**
 * Bonus amounts of the current client as shown in messages.
 */
public final class BonusFormatter {

    private BonusFormatter() {
    }

    /**
     * The step bonus payments are rounded to for the current client; 0 without a client.
     */
    public static double getBonusStep() {
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        return client != null ? client.getEffectiveBonusSumRounding() : 0.0;
    }

    /**
     * The string resource with the amount put into its placeholder as a formatted number.
     */
    public static String formatWithRes(int stringRes, double amount) {
        return TaxophoneApplication.instance().getString(stringRes, FormatUtils.formatNumber(amount));
    }
}
