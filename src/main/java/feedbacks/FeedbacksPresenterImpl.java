/*
 * Runs the feedback screen. The constructor has the app component inject the three providers, init
 * reads the chat links from the company config, and onViewReady hands the view those links
 * together with openFeedback as the tap handler. onViewReady shows nothing unless attachView ran
 * first, and if init has not run, links stays null and every tap does nothing. openFeedback starts
 * the dialer for PHONE and the mail client for MAIL, opens a messenger link for the other types,
 * and does nothing for NONE.
 */
package feedbacks;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import app.analytics.Analytics;
import app.events.VirtualServiceManager;
import app.order.repository.CompanyInfo;
import app.rx.schedulers.DebugLogger;
import app.util.EmailLauncher;
import app.util.PhoneUtils;

import kotlin.Unit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.taxi_company_provider.models.ChatsLinks;

/**
 * Reads the company's contact links from the config and opens the chosen one: the dialer, the
 * mail client or the messenger link in a browser or its app.
 */
public class FeedbacksPresenterImpl implements FeedbacksPresenter {
    private final Context context;
    private FeedbacksContract view;
    private ChatsLinks links;

    // Set by the app component (FeedbacksPresenterSetters).
    VirtualServiceManager vtmGroupProvider;
    CompanyInfo taxiCompanyProvider;
    Analytics analyticsProvider;

    public FeedbacksPresenterImpl(Context context) {
        this.context = context;
        // init calls vtmGroupProvider and taxiCompanyProvider, so it depends on this injection
        // having filled them.
        TaxophoneApplication.getInstance().getInjector().getComponent().inject(this);
    }

    @Override
    public void attachView(FeedbacksContract view) {
        this.view = view;
    }

    @Override
    public void init() {
        // The links come from the selected company's config; without a company there are none.
        links = vtmGroupProvider.getSelectedServiceOrNull() != null ? taxiCompanyProvider.getChatsLinks() : null;
    }

    @Override
    public void onViewReady() {
        if (view != null) {
            view.showFeedbackLinks(this::openFeedback, links);
        }
    }

    @Override
    public Analytics router() {
        return analyticsProvider;
    }

    /**
     * Returns Unit because it is handed to the view as a Kotlin Function1; the returned value
     * itself carries nothing.
     */
    private Unit openFeedback(FeedbackType type) {
        if (links == null) return Unit.INSTANCE;
        switch (type) {
            case PHONE:
                PhoneUtils.callPhone(context, links.getPhone());
                break;
            case MAIL:
                EmailLauncher.instance.sendEmail(context, links.getMail(), this::showMessage);
                break;
            case WHATSAPP:
                openLink(links.getWhatsAppChat());
                break;
            case VIBER:
                openLink(links.getViberChat());
                break;
            case VK:
                openLink(links.getVkChat());
                break;
            case TELEGRAM:
                openLink(links.getTelegramChat());
                break;
            case OK:
                openLink(links.getOkChat());
                break;
            case INSTAGRAM:
                openLink(links.getInstagramChat());
                break;
            case FACEBOOK:
                openLink(links.getFacebookChat());
                break;
            default:
                break;
        }
        return Unit.INSTANCE;
    }

    private void openLink(String url) {
        if (TextUtils.isEmpty(url)) return;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // The context may not be an Activity, and starting an activity from any other kind of
            // context requires FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            DebugLogger.getInstance().logException(e);
            showMessage(R.string.activity_taxi_company_no_browser);
        }
    }

    private Unit showMessage(Integer messageRes) {
        if (view != null) {
            view.showMessage(context.getString(messageRes));
        }
        return Unit.INSTANCE;
    }
}
