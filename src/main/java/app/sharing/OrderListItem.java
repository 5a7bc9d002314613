/*
 * Fills the sharing screen from the current client and shares the referral code. onStart wires the
 * share button and fills the view, and refresh reloads client infos and fills it again. Each fill
 * also starts a request for the code's terms, whose answer fills the third and fourth lines. All
 * subscriptions go into one CompositeDisposable that onStop clears and onDestroy disposes.
 */
package app.sharing;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import app.analytics.Analytics;
import app.events.VirtualServiceManager;
import app.order.payment.PaymentManager;
import app.order.repository.CompanyInfo;
import app.promo.PromoManager;
import app.referral.ReferralService;
import app.rx.schedulers.DebugLogger;
import clientinfo.ClientInfoRepository;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import kotlin.Unit;
import promocode.PromoStatus;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.ui.sharing.SharingActivity;

/**
 * Presenter of the referral sharing screen: shows the client's referral code with how many
 * friends it brought and what it earned, what a friend gets with it, and shares the code with a
 * link. The fields are set by SharingFieldInjector.
 */
public class OrderListItem implements SharingPresenter {
    // The place of the code in Analytics.promoLink.
    private static final String CODE_PLACEHOLDER = "###*###";

    /**
     * These are package-private so the injector can set them, and they stay null until inject runs
     * in the constructor.
     */
    Analytics analytics;
    DebugLogger logger;
    PaymentManager paymentManager;
    PromoManager promoManager;

    private final Context context;
    /**
     * Clearing in onStop keeps it usable for the next onStart, while after dispose in onDestroy
     * any later add disposes the new subscription at once.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private final ReferralService referralService = new ReferralService();
    private SharingScreenView view;
    private Listener listener;
    /**
     * Its name, lowercased, ends the analytics event of a share; it stays UNKNOWN when no mode was
     * set.
     */
    private SharingActivity.StartMode source = SharingActivity.StartMode.UNKNOWN;

    public OrderListItem(Context context) {
        this.context = context;
        TaxophoneApplication.getInstance().getInjector().getComponent().inject(this);
    }

    @Override
    public void onData(SharingScreenView view) {
        this.view = view;
    }

    @Override
    public void setCallback(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void setShareSource(SharingActivity.StartMode mode) {
        source = mode;
    }

    @Override
    public Analytics getResourceProvider() {
        return analytics;
    }

    @Override
    public void onStart() {
        // Needs a view from onData first, because view is not checked for null here.
        view.setShareClickHandler(() -> {
            onShareClick();
            return Unit.INSTANCE;
        });
        fillView();
    }

    @Override
    public void refresh() {
        // Each successful load refills the whole view, which starts another terms request too.
        disposables.add(ClientInfoRepository.getInstance().loadClientInfos()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(clients -> fillView(), logger::logException));
    }

    private String referralCode() {
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        return client != null ? client.getReferralCode() : null;
    }

    private String referralLink(String code) {
        // The code is URL-encoded before it replaces the placeholder, so characters such as spaces
        // or '&' cannot break the link.
        return Analytics.promoLink.replace(CODE_PLACEHOLDER, Uri.encode(code));
    }

    private void fillView() {
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        String code = referralCode();
        // With no client or an empty code, the code field is blank, its click does nothing and the
        // link row is hidden, while the other lines keep what they showed.
        if (client == null || TextUtils.isEmpty(code)) {
            view.showCode("", () -> Unit.INSTANCE);
            view.setSharingMoreVisible(false, () -> Unit.INSTANCE);
            return;
        }
        view.showCode(code, () -> {
            copyCode(code);
            return Unit.INSTANCE;
        });
        // The invited count and the bonus sum come from the client already loaded, without a
        // request.
        view.setFirstLineValue(String.valueOf(client.getInvitedClientsCount()));
        view.setSecondLineValue(paymentManager.formatAmount(client.getReferrerBonusTotalSum()));
        view.setSharingMoreVisible(true, () -> {
            openLink(referralLink(code));
            return Unit.INSTANCE;
        });
        disposables.add(referralService.loadReferral(code)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showReferralTerms, logger::logException));
    }

    // What a friend gets with the code, and until when.
    private void showReferralTerms(PromoStatus status) {
        // A bonus of zero or less shows as empty rather than as a formatted zero.
        view.setThirdLineValue(status.getBonus() > 0 ? paymentManager.formatAmount(status.getBonus()) : "");
        view.setFourLineValue(status.getValidUntil() != null ? status.getValidUntil() : "");
    }

    private void copyCode(String code) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The code is both the clip label and its text, and the confirmation appears only while a
        // listener is set.
        clipboard.setPrimaryClip(ClipData.newPlainText(code, code));
        if (listener != null) {
            listener.showMessage(context.getString(R.string.sharing_code_copied_msg));
        }
    }

    private void openLink(String link) {
        // When no installed app can open the link, startActivity throws, and the exception is
        // logged instead of reaching the screen.
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        } catch (Exception e) {
            logger.logException(e);
        }
    }

    @Override
    public void onShareClick() {
        String code = referralCode();
        if (TextUtils.isEmpty(code)) {
            return;
        }
        String company = CompanyInfo.getInstance().getShareText(VirtualServiceManager.getInstance().getSelectedServiceOrNull());
        // For a company text "Taxi" the message is "Taxi", the code and the link on three lines;
        // with no company text the first line is left out.
        String text = (TextUtils.isEmpty(company) ? "" : company + "\n") + code + "\n" + referralLink(code);
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        try {
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.sharing_screen_btn_text)));
            // The counter and the event are recorded only when the chooser opened without an
            // exception, and Locale.US keeps the lowercased name independent of the device
            // language.
            analytics.updateReferralShareCounter();
            analytics.logCustomEvent("on_referral_share_" + source.name().toLowerCase(java.util.Locale.US), new android.os.Bundle());
        } catch (Exception e) {
            logger.logException(e);
        }
    }

    @Override
    public void onStop() {
        disposables.clear();
    }

    @Override
    public void onDestroy() {
        disposables.dispose();
        // Dropping the listener keeps later copy messages from reaching a finished screen.
        listener = null;
    }
}
