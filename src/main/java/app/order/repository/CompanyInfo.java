/*
 * Serves contact data for taxi companies from a ConfigHolder. Holders are looked up per company
 * and read for phone, email, description, links and share text, with the taxi office phone string
 * as a phone fallback. loadOrderAsync fills the store from the current cached holder when the API
 * client has caching on. Otherwise it fetches a holder, marks it, saves it and stores it. Methods
 * without a company argument work on the service currently selected in VirtualServiceManager.
 */
package app.order.repository;

import android.text.TextUtils;

import app.config.AppInfo;
import app.config.ChatsLinksParser;
import app.config.ConfigFetcher;
import app.config.ConfigHolder;
import app.events.VirtualServiceManager;
import app.wiring.ApiClient;
import app.rx.schedulers.DebugLogger;

import auth.AuthManager;

import company.Company;

import contacts.ContactInfo;
import contacts.ContactInfoHolder;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.taxi_company_provider.models.ChatsLinks;

import io.reactivex.processors.BehaviorProcessor;

import io.reactivex.Single;

import validation.ValidationStatus;

public class CompanyInfo {
    private final ConfigHolder storage;
    /**
     * Taken once from storage.observeConfig in the constructor and handed out unchanged by
     * getOrderCache.
     */
    private final BehaviorProcessor<ContactInfoHolder> cache;
    private final ChatsLinksParser formatter;

    public CompanyInfo() {
        this.storage = new ConfigHolder();
        this.cache = this.storage.observeConfig();
        this.formatter = new ChatsLinksParser();
    }

    private static CompanyInfo instance;

    /**
     * Creates the shared instance on first use; the re-check inside the synchronized block stops
     * two threads that both saw null from each building one.
     */
    public static CompanyInfo getInstance() {
        if (instance == null) {
            synchronized (CompanyInfo.class) {
                if (instance == null) {
                    instance = new CompanyInfo();
                }
            }
        }
        return instance;
    }

    private static ContactInfoHolder parseOrder(String currentOrderKey) throws Exception {
        return ConfigFetcher.fetchConfig(currentOrderKey);
    }

    /**
     * Marks the fetched holder NETWORK_VALID before saving it under the key and making it the
     * store's current holder, so the saved copy and the current one carry the same state.
     */
    private ContactInfoHolder applyNetworkOrder(String currentOrderKey, ContactInfoHolder order) throws Exception {
        order.setState(ValidationStatus.ValidationState.NETWORK_VALID);
        ConfigHolder.saveConfig(order, currentOrderKey);
        storage.setConfig(order);
        return order;
    }

    /**
     * True when there is no holder or its id differs from the company's; groupInfo is read only
     * when holder is non-null.
     */
    public static boolean isOutdated(ContactInfoHolder holder, Company groupInfo) {
        return holder == null || holder.getId() != groupInfo.getId();
    }

    public boolean canRequest(String currentOrderKey) {
        // All three must hold: group info present, isBlocked() false, and a key that is neither
        // null nor "".
        return VirtualServiceManager.getInstance().getGroupInfo() != null && !AuthManager.getInstance().isBlocked() && !TextUtils.isEmpty(currentOrderKey);
    }

    public String getCurrentOrderKey() {
        return AppInfo.getAboutApp();
    }

    /**
     * Parses the links string from AppInfo again on every call.
     */
    public ChatsLinks getChatsLinks() {
        return formatter.parseChatsLinks(AppInfo.getChatsLinks());
    }

    /**
     * Get taxi office phone
     * <p>
     * Used when fall back phone need to be used
     *
     * @return taxi office phone from resources
     */
    public String getTaxiOfficePhone() {
        return TaxophoneApplication.instance().getString(R.string.taxi_office_phone);
    }

    /**
     * Returns the value extracted from the company's contact info, or null
     *
     * @param company is selected Company
     * @return string or null
     */
    public String getOrderDescription(Company company) {
        if (company == null) return null;

        ContactInfoHolder contactInfo = findOrder(company);
        if(contactInfo == null)return null;

        return formatter.extractValue(contactInfo);
    }

    // Company email
    public String getOrderSubtitle(Company company) {
        // Returns null at each missing step: no company, no stored holder, or a holder without
        // info.
        if(company != null) {
            ContactInfoHolder contactInfo = storage.findConfig(company);
            if (contactInfo == null) return null;
            ContactInfo info = contactInfo.getInfo();
            if (info == null) return null;
            return info.getEmail();
        }
        return null;
    }

    /**
     * Resolves the company phone, with taxi office phone number as fallback
     *
     * @param company is selected Company
     */
    public String getOrderPhone(Company company) {
        if (company == null) return null;

        ContactInfoHolder contactInfo = findOrder(company);
        if(contactInfo == null)return null;
        // The office phone goes to resolvePhone as the fallback, which chooses between it and the
        // holder's data.
        return formatter.resolvePhone(contactInfo, getTaxiOfficePhone());
    }

    public ContactInfoHolder findOrder(Company company){
        return storage.findConfig(company);
    }



    public BehaviorProcessor<ContactInfoHolder> getOrderCache() {
        return cache;
    }


    /**
     * With caching enabled and a current holder stored, the holder is marked CACHE_CHECKED, stored
     * again and returned at once. Otherwise the returned Single does nothing until subscribed,
     * then fetches by key and applies the result; an exception from the fetch or the save becomes
     * the Single's error.
     */
    public Single<ContactInfoHolder> loadOrderAsync(String currentOrderKey) {
        DebugLogger.getInstance().debugWithTag(CompanyInfo.class, "LOADING", "I started");
        if(ApiClient.getInstance().isCacheEnabled()) {
            ContactInfoHolder order = storage.getConfig();
            if (order != null) {
                order.setState(ValidationStatus.ValidationState.CACHE_CHECKED);
                storage.setConfig(order);
                return Single.just(order);
            }
        }
        return Single.fromCallable(() -> parseOrder(currentOrderKey))
                .map(serverOrder -> applyNetworkOrder(currentOrderKey, serverOrder));
    }

    /**
     * Requires a stored holder for the company, since findOrder's result is used without a null
     * check; the updated holder becomes the store's current one.
     */
    public void setOrderState(ValidationStatus.ValidationState state, Company company) {
        ContactInfoHolder orderHolder = findOrder(company);
        orderHolder.setState(state);
        storage.setConfig(orderHolder);
    }

    private static Company selectedCompany() {
        return VirtualServiceManager.getInstance().getSelectedServiceOrNull();
    }

    /**
     * Null for a null company, for a company without a stored holder, or for a holder without
     * info; the description and link getters build on this.
     */
    private ContactInfo infoOf(Company company) {
        ContactInfoHolder holder = company != null ? findOrder(company) : null;
        return holder != null ? holder.getInfo() : null;
    }

    /** Phone of the selected company (the taxi office phone when it has none). */
    public String getPhone() {
        // getOrderPhone returns null when no service is selected or none is stored, and that null
        // is replaced by the office phone here as well.
        String phone = getOrderPhone(selectedCompany());
        return phone != null ? phone : getTaxiOfficePhone();
    }

    /** About text of the selected company. */
    public String getDescription() {
        ContactInfo info = infoOf(selectedCompany());
        return info != null ? info.getDescription() : null;
    }

    /**
     * Null when no service is selected.
     */
    public String getCompanyName() {
        Company company = selectedCompany();
        return company != null ? company.getName() : null;
    }

    /** Site of the company, or null. */
    public String getInfoLink(Company company) {
        ContactInfo info = infoOf(company);
        return info != null ? info.getUrl() : null;
    }

    /** Page with the company's tariffs, or null. */
    public String getTariffsLink(Company company) {
        ContactInfo info = infoOf(company);
        return info != null ? info.getTariffs() : null;
    }

    /** Where to chat with the company: its first messenger link, else its site. */
    public String getChatLink(Company company) {
        // Preference order is the Telegram link, then the WhatsApp link, then the company site,
        // with empty strings counted as absent. Example: an empty Telegram link and a non-empty
        // WhatsApp link yield the WhatsApp link.
        ChatsLinks links = getChatsLinks();
        if (links != null && !TextUtils.isEmpty(links.getTelegramChat())) return links.getTelegramChat();
        if (links != null && !TextUtils.isEmpty(links.getWhatsAppChat())) return links.getWhatsAppChat();
        return getInfoLink(company);
    }

    /** Text offered when the app is shared: the company name and its site. */
    public String getShareText(Company company) {
        // Example: name Taxi with site link L gives "Taxi L". An empty name gives just the link,
        // which may be null, and an empty link gives just the name.
        String link = getInfoLink(company);
        String name = company != null ? company.getName() : null;
        if (TextUtils.isEmpty(name)) return link;
        return TextUtils.isEmpty(link) ? name : name + " " + link;
    }

    /**
     * Surrounding spaces are trimmed before matching Android's EMAIL_ADDRESS pattern; null gives
     * false.
     */
    public boolean isEmailValid(String email) {
        return email != null && android.util.Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }
}
