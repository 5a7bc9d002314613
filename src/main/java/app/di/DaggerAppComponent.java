/*
 * Wires the app's shared services into screens, adapters and API clients through a Dagger
 * component. A caller takes a Builder from builder(), sets all 34 module and holder objects on it,
 * and calls build(). build() refuses to continue while any of them is unset, then passes them to
 * AppComponentImpl. Its initialize step wraps each module's factory in a caching provider, so each
 * service is created on first request and the same instance is handed out afterwards within that
 * component. Each public inject method of the AppComponent interface delegates to a private bind
 * method, which pulls the needed instances from those providers and passes them to the target
 * through static setter helpers.
 */
package app.di;

import dagger.internal.Preconditions;
import dagger.internal.DoubleCheck;
import javax.inject.Provider;

import android.content.Context;

import ru.zenrenix.taxophone.api.double_gis.AllaLinApiService;
import ru.zenrenix.taxophone.api.payment.PaymentGateService;
import ru.zenrenix.taxophone.api.push.PushApiService;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiService;
import ru.zenrenix.taxophone.api.tmgeoservice.TMGeoserviceApiService;
import ru.zenrenix.taxophone.api.yandex.YandexApiService;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.ui.balance_detail.adapters.BalanceDetailAdapter;
import ru.zenrenix.taxophone.ui.bundles_history.views.MenuSpecTransportAttrsListView2;
import ru.zenrenix.taxophone.ui.bundles_history.views.JaldaToBundleInfoView2;
import ru.zenrenix.taxophone.view.adapters.ChoiceItemAdapter;
import ru.zenrenix.taxophone.view.adapters.ChoiceItemAdapterSetters;
import ru.zenrenix.taxophone.view.adapters.FinishOrderChoiceAdapter;
import ru.zenrenix.taxophone.view.adapters.FinishOrderChoiceAdapterHelper;

import about.AboutPresenter2;
import about.ViewFieldInjector;
import accountdelete.AccountDeletePresenter2;
import accountdelete.ScreenInjector;
import app.accounthistory.AccountHistoryPresenter;
import app.accounthistory.BalanceBinder;
import addcard.AddCardInjector;
import addcard.AddCardPresenter;
import agreement.AgreementInjector;
import agreement.AgreementPresenter2;
import app.analytics.Analytics;
import auth.AuthManager;
import app.auth.AuthPresenter;
import app.auth.ScreenFieldSetters;
import ui.balance.BalanceDetailAdapterSetters;
import app.tariffs.BrowserPresenter;
import app.tariffs.TariffsBinder;
import zaltanix.ZaltaNixInjector;
import zaltanix.BundlesHistoryDetailPresenter;
import bundleviews.MenuSpecTransportAttrsListViewSetters;
import bundleviews.JaldaToBundleInfoViewSetters;
import clientinfo.ClientInfoRepository;
import app.order.repository.CompanyInfo;
import app.sharing.OrderListItem;
import app.sharing.SharingFieldInjector;
import app.context.ContextHolder;
import app.context.ContextFactory;
import app.crew.CrewManager;
import allalin.ApiFactory;
import allalin.ApiFactoryInjector;
import feedbacks.FeedbacksPresenterImpl;
import feedbacks.FeedbacksPresenterSetters;
import family.FamilyDependencyInjector;
import family.FamilyPaymentsPresenter;
import addresses.presenter.ScreenFieldInjector;
import addresses.presenter.FavoriteAddressPresenter;
import geocoder.Geocoder;
import geocoder.GeocoderInjector;
import guides2.GuideDataSetter;
import guides2.GuidesPresenter;
import app.history.HistoryRepository;
import historyadapters.FinishOrderChoiceAdapterSetters;
import media.ImageContentProvider;
import imageviewer.ImageViewerBinder;
import ui.ImageViewerPresenter;
import language.LanguageManager;
import app.location.nearby.LocationState;
import app.rx.schedulers.DebugLogger;
import app.privacy.ui.MapPresenter;
import app.privacy.ui.MapPresenterBinder;
import map.MapServiceHelper;
import priravan.MenuInjector;
import priravan.ResultFilters;
import modules.AuthManagerModule;
import app.di2.BillingFactory;
import app.di2.ChatFactory;
import modules.ClientInfoRepositoryFactory;
import modules.ClientInfoRepositoryModule;
import modules.CompanyInfoModule;
import app.di2.CredentialFactory;
import modules.CrewManagerFactory;
import modules.CrewManagerModule;
import app.di2.DataSetFactory;
import app.di2.DataSetModule;
import app.di2.AllaLinApiServiceFactory;
import app.di2.AllaLinModule;
import modules.HistoryRepositoryModule;
import modules.ImageContentModule;
import modules.LanguageManagerFactory;
import modules.LanguageModule;
import app.di2.MapModule;
import app.di2.MapProviderFactory;
import modules.MapServiceHelperFactory;
import modules.MapServiceModule;
import app.di2.NetworkClientFactory;
import app.di2.NetworkModule;
import modules.OrderHistoryFactory;
import modules.OrderHistoryModule;
import modules.OrderListFactory;
import modules.OrderListModule;
import modules.OrderManagerFactory;
import modules.OrderManagerModule;
import app.di2.PaymentGateServiceFactory;
import modules.PaymentManagerFactory;
import modules.PaymentManagerModule;
import app.di2.PaymentModule;
import app.di2.ProfileSyncFactory;
import modules.PromoModule;
import app.di2.PushApiServiceFactory;
import app.di2.PushApiServiceHolder;
import modules.PushNotificationModule;
import app.di2.ReceiverFactory;
import app.di2.ReportFactory;
import modules.RequirementsModule;
import modules.RouteManagerFactory;
import modules.RouteManagerModule;
import modules.RxRepositoryFactory;
import modules.RxRepositoryModule;
import modules.SavedAddressesFactory;
import modules.SavedAddressesModule;
import app.di2.SettingsModule;
import app.di2.SettingsRepositoryFactory;
import app.di2.StorageFactory;
import app.di2.StorageModule;
import app.di2.SubscriptionFactory;
import app.di2.TMGeoserviceApiServiceFactory;
import app.di2.TMGeoserviceModule;
import app.di2.TaxophoneApiHolder;
import app.di2.TaxophoneApiServiceFactory;
import app.di2.TaxophoneApiWrapper;
import modules.TaxophoneApiWrapperFactory;
import modules.TimeFactory;
import modules.TimeModule;
import modules.VirtualServiceManagerFactory;
import modules.VirtualServiceModule;
import modules.WebContentHelperFactory;
import modules.WebContentModule;
import app.di2.YandexApiServiceFactory;
import app.di2.YandexModule;
import app.news.MapViewBinder;
import app.news.NewsAdapter;
import app.news.NewsBinder;
import app.news.NewsTabsPresenter;
import order.OrderManager;
import orderhistory.OrderHistoryManager;
import app.orders.OrderListManager;
import orders.list.CurrentOrdersFieldInjector;
import orders.list.OrdersListPresenter;
import orders_history.OrdersHistoryPresenterSetters;
import orders_history.OrdersHistoryPresenter;
import app.order.payment.PaymentManager;
import app.ui.funds.PaymentCardPresenter;
import app.ui.funds.PaymentFieldSetter;
import api.payment.PaymentApi;
import api.payment.PaymentApiInjector;
import app.ui.main_menu.MainMenuDependencies;
import app.ui.main_menu.ProfilePresenter;
import app.promo.PromoManager;
import push.PushApiBinder;
import pushapi.PushApiClient;
import push2.PushNotificationHandler;
import app.requirements.RequirementsManager;
import routes.RouteManager;
import rxrepository.RxRepository;
import app.session.SessionManager;
import settings.SettingsInjector;
import settings.SettingsPresenter;
import app.wiring.ApiClient;
import app.wiring.ServiceInjector;
import app.time.TimeManager;
import app.events.VirtualServiceManager;
import app.webview.WebContentHelper;
import yandex.RetrofitClient;
import yandex.RetrofitClientInjector;

/**
 * Entry point for assembling the component. It holds no state of its own and is reached only
 * through the static builder() method and its nested types.
 */
public final class DaggerAppComponent {
  /**
   * Returns a fresh Builder on each call. Providers live in each AppComponentImpl instance, so two
   * components built from separate builders cache their services separately, even when the same
   * module objects are passed to both.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Collects the module and holder objects the component needs. Its fields start null and are
   * filled only by the fluent setters below; build() checks every one of them before constructing
   * the component.
   */
  public static final class Builder {
    /**
     * Feeds ContextFactory, which supplies the Context later given to the four adapters that take
     * one. Like every field here, it must be non-null by the time build() runs.
     */
    private ContextHolder contextHolder;
    private VirtualServiceModule virtualServiceModule;
    private CompanyInfoModule companyInfoModule;
    private LanguageModule languageModule;
    private NetworkModule networkModule;
    private AuthManagerModule authManagerModule;
    private ClientInfoRepositoryModule clientInfoRepositoryModule;
    private PushNotificationModule pushNotificationModule;
    private WebContentModule webContentModule;
    private StorageModule storageModule;
    private HistoryRepositoryModule historyRepositoryModule;
    private DataSetModule dataSetModule;
    private PromoModule promoModule;
    private MapModule mapModule;
    private PaymentManagerModule paymentManagerModule;
    private OrderManagerModule orderManagerModule;
    /**
     * taxophoneApiWrapper and taxophoneApiHolder are separate sources of the same
     * TaxophoneApiService type. The wrapper backs the service that ApiClient gets as its fallback,
     * and the holder backs the one it gets as its main service.
     */
    private TaxophoneApiWrapper taxophoneApiWrapper;
    private TaxophoneApiHolder taxophoneApiHolder;
    private ImageContentModule imageContentModule;
    private SettingsModule settingsModule;
    private CrewManagerModule crewManagerModule;
    private TimeModule timeModule;
    private RequirementsModule requirementsModule;
    private SavedAddressesModule savedAddressesModule;
    private MapServiceModule mapServiceModule;
    private TMGeoserviceModule tMGeoserviceModule;
    private PaymentModule paymentModule;
    private PushApiServiceHolder pushApiServiceHolder;
    private YandexModule yandexModule;
    private AllaLinModule allaLinModule;
    private OrderHistoryModule orderHistoryModule;
    private OrderListModule orderListModule;
    private RxRepositoryModule rxRepositoryModule;
    private RouteManagerModule routeManagerModule;

    /**
     * Private, so builder() is the only way to obtain an instance.
     */
    private Builder() {}

    /**
     * Every setter in this class follows this pattern. checkNotNull throws NullPointerException at
     * the setter call, so a null argument fails here rather than later in build(). Calling a
     * setter a second time replaces the earlier value, and returning this lets the calls be
     * chained in any order.
     */
    public Builder savedAddressesModule(SavedAddressesModule savedAddressesModule) {
      this.savedAddressesModule = Preconditions.checkNotNull(savedAddressesModule);
      return this;
    }

    /**
     * settingsModule is the source of the second OrderManager provider, which is separate from the
     * one backed by orderManagerModule. Screens that receive one of them do not automatically
     * share state with screens that receive the other.
     */
    public Builder settingsModule(SettingsModule settingsModule) {
      this.settingsModule = Preconditions.checkNotNull(settingsModule);
      return this;
    }

    /**
     * The service built from this module is passed to exactly one target, Geocoder.
     */
    public Builder tMGeoserviceModule(TMGeoserviceModule tMGeoserviceModule) {
      this.tMGeoserviceModule = Preconditions.checkNotNull(tMGeoserviceModule);
      return this;
    }

    public Builder companyInfoModule(CompanyInfoModule companyInfoModule) {
      this.companyInfoModule = Preconditions.checkNotNull(companyInfoModule);
      return this;
    }

    /**
     * The holder is turned into the TaxophoneApiService that ApiClient receives through
     * setApiService.
     */
    public Builder taxophoneApiHolder(TaxophoneApiHolder taxophoneApiHolder) {
      this.taxophoneApiHolder = Preconditions.checkNotNull(taxophoneApiHolder);
      return this;
    }

    /**
     * The wrapper is turned into the TaxophoneApiService that ApiClient receives through
     * setFallbackApiService.
     */
    public Builder taxophoneApiWrapper(TaxophoneApiWrapper taxophoneApiWrapper) {
      this.taxophoneApiWrapper = Preconditions.checkNotNull(taxophoneApiWrapper);
      return this;
    }

    /**
     * The TimeManager built from this module goes to the bundles history, current orders, orders
     * history and bundle info view targets.
     */
    public Builder timeModule(TimeModule timeModule) {
      this.timeModule = Preconditions.checkNotNull(timeModule);
      return this;
    }

    /**
     * The VirtualServiceManager built from this module goes to the about, auth, feedbacks, news
     * tabs, settings, tariffs browser and profile targets.
     */
    public Builder virtualServiceModule(VirtualServiceModule virtualServiceModule) {
      this.virtualServiceModule = Preconditions.checkNotNull(virtualServiceModule);
      return this;
    }

    /**
     * Only RetrofitClient receives the YandexApiService built from this module.
     */
    public Builder yandexModule(YandexModule yandexModule) {
      this.yandexModule = Preconditions.checkNotNull(yandexModule);
      return this;
    }

    /**
     * storageModule, through StorageFactory, is the source of the shared Analytics instance. More
     * than half of the bind methods below use that instance, so a failure while creating it
     * affects most injections.
     */
    public Builder storageModule(StorageModule storageModule) {
      this.storageModule = Preconditions.checkNotNull(storageModule);
      return this;
    }

    /**
     * contextHolder is the only source of the Context handed to the adapters, through
     * ContextFactory.
     */
    public Builder contextHolder(ContextHolder contextHolder) {
      this.contextHolder = Preconditions.checkNotNull(contextHolder);
      return this;
    }

    /**
     * mapModule feeds MapProviderFactory, and that factory supplies the cached SessionManager.
     */
    public Builder mapModule(MapModule mapModule) {
      this.mapModule = Preconditions.checkNotNull(mapModule);
      return this;
    }

    /**
     * authManagerModule is the source of the AuthManager, through ProfileSyncFactory.
     */
    public Builder authManagerModule(AuthManagerModule authManagerModule) {
      this.authManagerModule = Preconditions.checkNotNull(authManagerModule);
      return this;
    }

    /**
     * Validates all 34 fields in the fixed order listed, then constructs AppComponentImpl. No
     * field has a default value, so leaving out any setter call fails here.
     */
    public AppComponent build() {
      // checkBuilderRequirement throws IllegalStateException naming the missing class. The checks
      // run top to bottom, so the first unset field in this order is the one reported. For
      // example, if languageModule and routeManagerModule are both unset, the error names
      // LanguageModule. After that one is set, the next build() call reports RouteManagerModule.
      Preconditions.checkBuilderRequirement(contextHolder, ContextHolder.class);
      Preconditions.checkBuilderRequirement(virtualServiceModule, VirtualServiceModule.class);
      Preconditions.checkBuilderRequirement(companyInfoModule, CompanyInfoModule.class);
      Preconditions.checkBuilderRequirement(languageModule, LanguageModule.class);
      Preconditions.checkBuilderRequirement(networkModule, NetworkModule.class);
      Preconditions.checkBuilderRequirement(authManagerModule, AuthManagerModule.class);
      Preconditions.checkBuilderRequirement(clientInfoRepositoryModule, ClientInfoRepositoryModule.class);
      Preconditions.checkBuilderRequirement(pushNotificationModule, PushNotificationModule.class);
      Preconditions.checkBuilderRequirement(webContentModule, WebContentModule.class);
      Preconditions.checkBuilderRequirement(storageModule, StorageModule.class);
      Preconditions.checkBuilderRequirement(historyRepositoryModule, HistoryRepositoryModule.class);
      Preconditions.checkBuilderRequirement(dataSetModule, DataSetModule.class);
      Preconditions.checkBuilderRequirement(promoModule, PromoModule.class);
      Preconditions.checkBuilderRequirement(mapModule, MapModule.class);
      Preconditions.checkBuilderRequirement(paymentManagerModule, PaymentManagerModule.class);
      Preconditions.checkBuilderRequirement(orderManagerModule, OrderManagerModule.class);
      Preconditions.checkBuilderRequirement(taxophoneApiWrapper, TaxophoneApiWrapper.class);
      Preconditions.checkBuilderRequirement(taxophoneApiHolder, TaxophoneApiHolder.class);
      Preconditions.checkBuilderRequirement(imageContentModule, ImageContentModule.class);
      Preconditions.checkBuilderRequirement(settingsModule, SettingsModule.class);
      Preconditions.checkBuilderRequirement(crewManagerModule, CrewManagerModule.class);
      Preconditions.checkBuilderRequirement(timeModule, TimeModule.class);
      Preconditions.checkBuilderRequirement(requirementsModule, RequirementsModule.class);
      Preconditions.checkBuilderRequirement(savedAddressesModule, SavedAddressesModule.class);
      Preconditions.checkBuilderRequirement(mapServiceModule, MapServiceModule.class);
      Preconditions.checkBuilderRequirement(tMGeoserviceModule, TMGeoserviceModule.class);
      Preconditions.checkBuilderRequirement(paymentModule, PaymentModule.class);
      Preconditions.checkBuilderRequirement(pushApiServiceHolder, PushApiServiceHolder.class);
      Preconditions.checkBuilderRequirement(yandexModule, YandexModule.class);
      Preconditions.checkBuilderRequirement(allaLinModule, AllaLinModule.class);
      Preconditions.checkBuilderRequirement(orderHistoryModule, OrderHistoryModule.class);
      Preconditions.checkBuilderRequirement(orderListModule, OrderListModule.class);
      Preconditions.checkBuilderRequirement(rxRepositoryModule, RxRepositoryModule.class);
      Preconditions.checkBuilderRequirement(routeManagerModule, RouteManagerModule.class);
      // Every constructor parameter has a distinct type, so an argument list in the wrong order
      // fails to compile instead of silently wiring the wrong module. Calling build() twice on the
      // same builder produces two components that share the module objects but each keep their own
      // cached services.
      return new AppComponentImpl(contextHolder, virtualServiceModule, companyInfoModule, languageModule, networkModule, authManagerModule, clientInfoRepositoryModule, pushNotificationModule, webContentModule, storageModule, historyRepositoryModule, dataSetModule, promoModule, mapModule, paymentManagerModule, orderManagerModule, taxophoneApiWrapper, taxophoneApiHolder, imageContentModule, settingsModule, crewManagerModule, timeModule, requirementsModule, savedAddressesModule, mapServiceModule, tMGeoserviceModule, paymentModule, pushApiServiceHolder, yandexModule, allaLinModule, orderHistoryModule, orderListModule, rxRepositoryModule, routeManagerModule);
    }

    /**
     * ClientInfoRepository built from this module is shared by the account deletion, auth, account
     * history, current orders, family payments, payment card, orders history, settings and profile
     * targets.
     */
    public Builder clientInfoRepositoryModule(ClientInfoRepositoryModule clientInfoRepositoryModule) {
      this.clientInfoRepositoryModule = Preconditions.checkNotNull(clientInfoRepositoryModule);
      return this;
    }

    /**
     * The RxRepository built from this module is handed only to AboutPresenter2.
     */
    public Builder rxRepositoryModule(RxRepositoryModule rxRepositoryModule) {
      this.rxRepositoryModule = Preconditions.checkNotNull(rxRepositoryModule);
      return this;
    }

    /**
     * CrewManager goes to both the current orders and the orders history presenters.
     */
    public Builder crewManagerModule(CrewManagerModule crewManagerModule) {
      this.crewManagerModule = Preconditions.checkNotNull(crewManagerModule);
      return this;
    }

    /**
     * The OrderListManager built from this module is used only by OrdersHistoryPresenter, as its
     * crews provider.
     */
    public Builder orderListModule(OrderListModule orderListModule) {
      this.orderListModule = Preconditions.checkNotNull(orderListModule);
      return this;
    }

    /**
     * Only ApiFactory receives the service built from this module.
     */
    public Builder allaLinModule(AllaLinModule allaLinModule) {
      this.allaLinModule = Preconditions.checkNotNull(allaLinModule);
      return this;
    }

    /**
     * The MapServiceHelper built from this module goes only to FavoriteAddressPresenter, through
     * injectGeocoder.
     */
    public Builder mapServiceModule(MapServiceModule mapServiceModule) {
      this.mapServiceModule = Preconditions.checkNotNull(mapServiceModule);
      return this;
    }

    /**
     * The WebContentHelper built from this module goes to the about, guides and news tabs
     * presenters.
     */
    public Builder webContentModule(WebContentModule webContentModule) {
      this.webContentModule = Preconditions.checkNotNull(webContentModule);
      return this;
    }

    /**
     * LanguageManager is given to the auth, balance detail, news adapter, menu, settings and
     * bundle info targets.
     */
    public Builder languageModule(LanguageModule languageModule) {
      this.languageModule = Preconditions.checkNotNull(languageModule);
      return this;
    }

    /**
     * Through DataSetFactory this module supplies LocationState, which only NewsTabsPresenter
     * receives.
     */
    public Builder dataSetModule(DataSetModule dataSetModule) {
      this.dataSetModule = Preconditions.checkNotNull(dataSetModule);
      return this;
    }

    /**
     * Through NetworkClientFactory this module supplies the DebugLogger, which more than half of
     * the bind methods request.
     */
    public Builder networkModule(NetworkModule networkModule) {
      this.networkModule = Preconditions.checkNotNull(networkModule);
      return this;
    }

    /**
     * Through BillingFactory this module supplies the ImageContentProvider, used by the image
     * viewer and orders history presenters.
     */
    public Builder imageContentModule(ImageContentModule imageContentModule) {
      this.imageContentModule = Preconditions.checkNotNull(imageContentModule);
      return this;
    }

    /**
     * Through CredentialFactory this module supplies the HistoryRepository, given only to
     * NewsTabsPresenter.
     */
    public Builder historyRepositoryModule(HistoryRepositoryModule historyRepositoryModule) {
      this.historyRepositoryModule = Preconditions.checkNotNull(historyRepositoryModule);
      return this;
    }

    /**
     * This module backs the main OrderManager provider, the one used by most
     * OrderManager-consuming targets.
     */
    public Builder orderManagerModule(OrderManagerModule orderManagerModule) {
      this.orderManagerModule = Preconditions.checkNotNull(orderManagerModule);
      return this;
    }

    /**
     * The OrderHistoryManager built from this module goes only to OrdersHistoryPresenter.
     */
    public Builder orderHistoryModule(OrderHistoryModule orderHistoryModule) {
      this.orderHistoryModule = Preconditions.checkNotNull(orderHistoryModule);
      return this;
    }

    public Builder paymentManagerModule(PaymentManagerModule paymentManagerModule) {
      this.paymentManagerModule = Preconditions.checkNotNull(paymentManagerModule);
      return this;
    }

    /**
     * The PaymentGateService built from this module is handed only to PaymentApi.
     */
    public Builder paymentModule(PaymentModule paymentModule) {
      this.paymentModule = Preconditions.checkNotNull(paymentModule);
      return this;
    }

    /**
     * Through ReceiverFactory this module supplies the PromoManager, used by the account deletion,
     * auth, order list item and profile targets.
     */
    public Builder promoModule(PromoModule promoModule) {
      this.promoModule = Preconditions.checkNotNull(promoModule);
      return this;
    }

    /**
     * The PushApiService built from this holder is handed only to PushApiClient.
     */
    public Builder pushApiServiceHolder(PushApiServiceHolder pushApiServiceHolder) {
      this.pushApiServiceHolder = Preconditions.checkNotNull(pushApiServiceHolder);
      return this;
    }

    /**
     * Through ReportFactory this module supplies the PushNotificationHandler.
     */
    public Builder pushNotificationModule(PushNotificationModule pushNotificationModule) {
      this.pushNotificationModule = Preconditions.checkNotNull(pushNotificationModule);
      return this;
    }

    /**
     * Through SubscriptionFactory this module supplies the RequirementsManager, used by the
     * current orders presenter and the transport attributes list view.
     */
    public Builder requirementsModule(RequirementsModule requirementsModule) {
      this.requirementsModule = Preconditions.checkNotNull(requirementsModule);
      return this;
    }

    /**
     * The RouteManager built from this module goes only to OrdersListPresenter.
     */
    public Builder routeManagerModule(RouteManagerModule routeManagerModule) {
      this.routeManagerModule = Preconditions.checkNotNull(routeManagerModule);
      return this;
    }
  }

  /**
   * Holds one caching provider per service, 34 in all, and performs every injection that
   * AppComponent exposes. It is constructed only by Builder.build(), after all arguments have been
   * checked.
   */
  private static final class AppComponentImpl implements AppComponent {
    private final AppComponentImpl self = this;

    /**
     * Every provider field is assigned once in initialize() and not reassigned afterwards. Each
     * get() on it returns the instance cached by DoubleCheck.
     */
    private Provider<Context> contextProvider;

    private Provider<PaymentGateService> paymentGateServiceProvider;

    private Provider<PushApiService> pushApiServiceProvider;

    private Provider<TMGeoserviceApiService> provideTMGeoserviceApiServiceProvider;

    private Provider<MapServiceHelper> provideHelperProvider;

    private Provider<RouteManager> provideRouteManagerProvider;

    private Provider<AllaLinApiService> provideAllaLinApiServiceProvider;

    private Provider<YandexApiService> yandexApiServiceProvider;

    /**
     * This and the next field hold the same TaxophoneApiService type from different sources: this
     * one from taxophoneApiWrapper, the next from taxophoneApiHolder. bindApiClient gives them
     * different roles.
     */
    private Provider<TaxophoneApiService> apiServiceProvider;

    private Provider<TaxophoneApiService> provideServiceProvider;

    /**
     * This Analytics provider is built from storageModule through StorageFactory.
     */
    private Provider<Analytics> provideAnalyticsProvider;

    private Provider<OrderListManager> provideOrderListManagerProvider;

    private Provider<RxRepository> provideRxRepositoryProvider;

    private Provider<PushNotificationHandler> providePushNotificationHandlerProvider;

    private Provider<ClientInfoRepository> provideClientInfoRepositoryProvider;

    private Provider<PaymentManager> providePaymentManagerProvider;

    private Provider<OrderManager> provideOrderManagerProvider;

    private Provider<ImageContentProvider> providesImageContentProvider;

    private Provider<SavedAddressesProvider> provideSavedAddressesProvider;

    private Provider<LocationState> provideLocationStateProvider;

    private Provider<RequirementsManager> provideRequirementsManagerProvider;

    private Provider<VirtualServiceManager> provideVirtualServiceManagerProvider;

    /**
     * A second OrderManager provider, built from settingsModule. It caches an object separate from
     * provideOrderManagerProvider, so the two are the same instance only if the modules themselves
     * return the same object.
     */
    private Provider<OrderManager> provideOrderManagerProvider2;

    private Provider<LanguageManager> provideLanguageManagerProvider;

    private Provider<CrewManager> provideCrewManagerProvider;

    private Provider<PromoManager> providePromoManagerProvider;

    private Provider<WebContentHelper> provideWebContentHelperProvider;

    private Provider<HistoryRepository> provideHistoryRepositoryProvider;

    /**
     * The SessionManager provider is built from mapModule through MapProviderFactory.
     */
    private Provider<SessionManager> provideSessionManagerProvider;

    private Provider<TimeManager> provideTimeManagerProvider;

    /**
     * The DebugLogger provider is built from networkModule through NetworkClientFactory.
     */
    private Provider<DebugLogger> provideDebugLoggerProvider;

    private Provider<OrderHistoryManager> provideOrderHistoryManagerProvider;

    /**
     * The AuthManager provider is built from authManagerModule through ProfileSyncFactory.
     */
    private Provider<AuthManager> provideAuthManagerProvider;

    /**
     * The CompanyInfo provider is built from companyInfoModule through ChatFactory.
     */
    private Provider<CompanyInfo> provideCompanyInfoProvider;

    /**
     * Only forwards the 34 checked builder arguments to initialize, where all wiring happens.
     */
    private AppComponentImpl(ContextHolder contextHolderParam,
        VirtualServiceModule virtualServiceModule, CompanyInfoModule companyInfoModule,
        LanguageModule languageModule, NetworkModule networkModule,
        AuthManagerModule authManagerModule, ClientInfoRepositoryModule clientInfoRepositoryModule,
        PushNotificationModule pushNotificationModule, WebContentModule webContentModule,
        StorageModule storageModule, HistoryRepositoryModule historyRepositoryModule,
        DataSetModule dataSetModule, PromoModule promoModule, MapModule mapModule,
        PaymentManagerModule paymentManagerModule, OrderManagerModule orderManagerModule,
        TaxophoneApiWrapper taxophoneApiWrapper, TaxophoneApiHolder taxophoneApiHolder,
        ImageContentModule imageContentModule, SettingsModule settingsModule,
        CrewManagerModule crewManagerModule, TimeModule timeModule,
        RequirementsModule requirementsModule, SavedAddressesModule savedAddressesModule,
        MapServiceModule mapServiceModule, TMGeoserviceModule tMGeoserviceModule,
        PaymentModule paymentModule, PushApiServiceHolder pushApiServiceHolder,
        YandexModule yandexModule, AllaLinModule allaLinModule,
        OrderHistoryModule orderHistoryModule, OrderListModule orderListModule,
        RxRepositoryModule rxRepositoryModule, RouteManagerModule routeManagerModule) {
      // Every bind method reads these provider fields, so they must be assigned before any inject
      // method can run. Doing it inside the constructor guarantees that.
      initialize(contextHolderParam, virtualServiceModule, companyInfoModule, languageModule, networkModule, authManagerModule, clientInfoRepositoryModule, pushNotificationModule, webContentModule, storageModule, historyRepositoryModule, dataSetModule, promoModule, mapModule, paymentManagerModule, orderManagerModule, taxophoneApiWrapper, taxophoneApiHolder, imageContentModule, settingsModule, crewManagerModule, timeModule, requirementsModule, savedAddressesModule, mapServiceModule, tMGeoserviceModule, paymentModule, pushApiServiceHolder, yandexModule, allaLinModule, orderHistoryModule, orderListModule, rxRepositoryModule, routeManagerModule);
    }

    /**
     * Wraps each module's factory in DoubleCheck.provider, which does not call the wrapped factory
     * until the first get(). Services are therefore created lazily, the first time some bind
     * method asks for them, and not when the component is built.
     */
    private void initialize(ContextHolder contextHolderParam,
        VirtualServiceModule virtualServiceModule, CompanyInfoModule companyInfoModule,
        LanguageModule languageModule, NetworkModule networkModule,
        AuthManagerModule authManagerModule,
        ClientInfoRepositoryModule clientInfoRepositoryModule,
        PushNotificationModule pushNotificationModule, WebContentModule webContentModule,
        StorageModule storageModule, HistoryRepositoryModule historyRepositoryModule,
        DataSetModule dataSetModule, PromoModule promoModule,
        MapModule mapModule, PaymentManagerModule paymentManagerModule,
        OrderManagerModule orderManagerModule, TaxophoneApiWrapper taxophoneApiWrapper,
        TaxophoneApiHolder taxophoneApiHolder, ImageContentModule imageContentModule,
        SettingsModule settingsModule, CrewManagerModule crewManagerModule,
        TimeModule timeModule, RequirementsModule requirementsModule,
        SavedAddressesModule savedAddressesModule, MapServiceModule mapServiceModule,
        TMGeoserviceModule tMGeoserviceModule, PaymentModule paymentModule,
        PushApiServiceHolder pushApiServiceHolder, YandexModule yandexModule,
        AllaLinModule allaLinModule, OrderHistoryModule orderHistoryModule,
        OrderListModule orderListModule, RxRepositoryModule rxRepositoryModule,
        RouteManagerModule routeManagerModule) {
      // every dependency is created once and then shared
      this.contextProvider = DoubleCheck.provider(ContextFactory.create(contextHolderParam));
      // DoubleCheck stores the first result and uses double-checked locking. If two threads make
      // the first call at the same time, both still end up with one instance.
      this.paymentGateServiceProvider = DoubleCheck.provider(PaymentGateServiceFactory.create(paymentModule));
      this.pushApiServiceProvider = DoubleCheck.provider(PushApiServiceFactory.create(pushApiServiceHolder));
      this.provideTMGeoserviceApiServiceProvider = DoubleCheck.provider(TMGeoserviceApiServiceFactory.create(tMGeoserviceModule));
      this.provideHelperProvider = DoubleCheck.provider(MapServiceHelperFactory.create(mapServiceModule));
      this.provideRouteManagerProvider = DoubleCheck.provider(RouteManagerFactory.create(routeManagerModule));
      this.provideAllaLinApiServiceProvider = DoubleCheck.provider(AllaLinApiServiceFactory.create(allaLinModule));
      this.yandexApiServiceProvider = DoubleCheck.provider(YandexApiServiceFactory.create(yandexModule));
      // The wrapper-backed service, later given to ApiClient as its fallback.
      this.apiServiceProvider = DoubleCheck.provider(TaxophoneApiWrapperFactory.create(taxophoneApiWrapper));
      // The holder-backed service, later given to ApiClient as its main service.
      this.provideServiceProvider = DoubleCheck.provider(TaxophoneApiServiceFactory.create(taxophoneApiHolder));
      // Example: inject AddCardPresenter and then AgreementPresenter2. The first
      // provideAnalyticsProvider.get() runs the StorageFactory path and caches the result. The
      // second returns that cached object, so both presenters hold the same Analytics.
      this.provideAnalyticsProvider = DoubleCheck.provider(StorageFactory.create(storageModule));
      this.provideOrderListManagerProvider = DoubleCheck.provider(OrderListFactory.create(orderListModule));
      this.provideRxRepositoryProvider = DoubleCheck.provider(RxRepositoryFactory.create(rxRepositoryModule));
      // The PushNotificationHandler comes from pushNotificationModule through ReportFactory.
      this.providePushNotificationHandlerProvider = DoubleCheck.provider(ReportFactory.create(pushNotificationModule));
      this.provideClientInfoRepositoryProvider = DoubleCheck.provider(ClientInfoRepositoryFactory.create(clientInfoRepositoryModule));
      this.providePaymentManagerProvider = DoubleCheck.provider(PaymentManagerFactory.create(paymentManagerModule));
      // The main OrderManager, from orderManagerModule.
      this.provideOrderManagerProvider = DoubleCheck.provider(OrderManagerFactory.create(orderManagerModule));
      // The ImageContentProvider comes from imageContentModule through BillingFactory.
      this.providesImageContentProvider = DoubleCheck.provider(BillingFactory.create(imageContentModule));
      this.provideSavedAddressesProvider = DoubleCheck.provider(SavedAddressesFactory.create(savedAddressesModule));
      // LocationState comes from dataSetModule through DataSetFactory.
      this.provideLocationStateProvider = DoubleCheck.provider(DataSetFactory.create(dataSetModule));
      // The RequirementsManager comes from requirementsModule through SubscriptionFactory.
      this.provideRequirementsManagerProvider = DoubleCheck.provider(SubscriptionFactory.create(requirementsModule));
      this.provideVirtualServiceManagerProvider = DoubleCheck.provider(VirtualServiceManagerFactory.create(virtualServiceModule));
      // The second OrderManager comes from settingsModule through SettingsRepositoryFactory and is
      // cached separately from the orderManagerModule one above.
      this.provideOrderManagerProvider2 = DoubleCheck.provider(SettingsRepositoryFactory.create(settingsModule));
      this.provideLanguageManagerProvider = DoubleCheck.provider(LanguageManagerFactory.create(languageModule));
      this.provideCrewManagerProvider = DoubleCheck.provider(CrewManagerFactory.create(crewManagerModule));
      // The PromoManager comes from promoModule through ReceiverFactory.
      this.providePromoManagerProvider = DoubleCheck.provider(ReceiverFactory.create(promoModule));
      this.provideWebContentHelperProvider = DoubleCheck.provider(WebContentHelperFactory.create(webContentModule));
      // The HistoryRepository comes from historyRepositoryModule through CredentialFactory.
      this.provideHistoryRepositoryProvider = DoubleCheck.provider(CredentialFactory.create(historyRepositoryModule));
      // The SessionManager comes from mapModule through MapProviderFactory.
      this.provideSessionManagerProvider = DoubleCheck.provider(MapProviderFactory.create(mapModule));
      this.provideTimeManagerProvider = DoubleCheck.provider(TimeFactory.create(timeModule));
      // The DebugLogger comes from networkModule through NetworkClientFactory.
      this.provideDebugLoggerProvider = DoubleCheck.provider(NetworkClientFactory.create(networkModule));
      this.provideOrderHistoryManagerProvider = DoubleCheck.provider(OrderHistoryFactory.create(orderHistoryModule));
      // The AuthManager comes from authManagerModule through ProfileSyncFactory.
      this.provideAuthManagerProvider = DoubleCheck.provider(ProfileSyncFactory.create(authManagerModule));
      // The CompanyInfo comes from companyInfoModule through ChatFactory.
      this.provideCompanyInfoProvider = DoubleCheck.provider(ChatFactory.create(companyInfoModule));
    }

    /**
     * Each inject method implements an AppComponent entry point by calling the matching bind
     * method. The bind methods return the same object they receive, so discarding the result loses
     * nothing.
     */
    @Override
    public void injectAboutPresenter2(AboutPresenter2 aboutPresenter2) {
      bindAboutPresenter2(aboutPresenter2);
    }

    @Override
    public void injectAccountDeletePresenter2(AccountDeletePresenter2 presenter) {
      bindAccountDeletePresenter2(presenter);
    }

    @Override
    public void injectAddCardPresenter(AddCardPresenter presenter) {
      bindAddCardPresenter(presenter);
    }

    @Override
    public void injectAgreementPresenter2(AgreementPresenter2 presenter) {
      bindAgreementPresenter2(presenter);
    }

    @Override
    public void injectAuthPresenter(AuthPresenter presenter) {
      bindAuthPresenter(presenter);
    }

    @Override
    public void injectBalanceDetailAdapter(BalanceDetailAdapter adapter) {
      bindBalanceDetailAdapter(adapter);
    }

    @Override
    public void injectAccountHistoryPresenter(AccountHistoryPresenter presenter) {
      bindAccountHistoryPresenter(presenter);
    }

    @Override
    public void injectBundlesHistoryDetailPresenter(BundlesHistoryDetailPresenter presenter) {
      bindBundlesHistoryDetailPresenter(presenter);
    }

    @Override
    public void injectOrdersListPresenter(OrdersListPresenter presenter) {
      bindOrdersListPresenter(presenter);
    }

    @Override
    public void injectApiFactory(ApiFactory apiFactory) {
      bindApiFactory(apiFactory);
    }

    @Override
    public void injectFamilyPaymentsPresenter(FamilyPaymentsPresenter presenter) {
      bindFamilyPaymentsPresenter(presenter);
    }

    @Override
    public void injectFavoriteAddressPresenter(FavoriteAddressPresenter presenter) {
      bindFavoriteAddressPresenter(presenter);
    }

    @Override
    public void injectEventView(FeedbacksPresenterImpl eventView) {
      bindEventView(eventView);
    }

    @Override
    public void injectFinishOrderChoiceAdapter(FinishOrderChoiceAdapter adapter) {
      bindFinishOrderChoiceAdapter(adapter);
    }

    /**
     * Takes the orders_history FinishOrderChoiceAdapter, a different class from the imported
     * FinishOrderChoiceAdapter, which is why the name is fully qualified. Its bind method goes
     * through FinishOrderChoiceAdapterSetters rather than FinishOrderChoiceAdapterHelper.
     */
    @Override
    public void injectOrdersHistoryChoiceAdapter(
        ru.zenrenix.taxophone.ui.orders_history.adapters.FinishOrderChoiceAdapter adapter) {
      bindOrdersHistoryChoiceAdapter(adapter);
    }

    @Override
    public void injectPaymentCardPresenter(PaymentCardPresenter presenter) {
      bindPaymentCardPresenter(presenter);
    }

    @Override
    public void injectGuidesPresenter(GuidesPresenter presenter) {
      bindGuidesPresenter(presenter);
    }

    @Override
    public void injectImageViewerPresenter(ImageViewerPresenter presenter) {
      bindImageViewerPresenter(presenter);
    }

    @Override
    public void injectMenuSpecTransportAttrsListView(MenuSpecTransportAttrsListView2 view) {
      bindMenuSpecTransportAttrsListView(view);
    }

    @Override
    public void injectNewsAdapter(NewsAdapter adapter) {
      bindNewsAdapter(adapter);
    }

    @Override
    public void injectNewsTabsPresenter(NewsTabsPresenter presenter) {
      bindNewsTabsPresenter(presenter);
    }

    @Override
    public void injectOrdersHistoryPresenter(OrdersHistoryPresenter presenter) {
      bindOrdersHistoryPresenter(presenter);
    }

    @Override
    public void injectPaymentApi(PaymentApi api) {
      bindPaymentApi(api);
    }

    @Override
    public void injectMapPresenter(MapPresenter presenter) {
      bindMapPresenter(presenter);
    }

    @Override
    public void injectPushRegistrar(PushApiClient registrar) {
      bindPushRegistrar(registrar);
    }

    @Override
    public void injectMenuView(ResultFilters view) {
      bindMenuView(view);
    }

    @Override
    public void injectChoiceItemAdapter(ChoiceItemAdapter adapter) {
      bindChoiceItemAdapter(adapter);
    }

    @Override
    public void injectSettingsPresenter(SettingsPresenter presenter) {
      bindSettingsPresenter(presenter);
    }

    @Override
    public void injectContentView(OrderListItem view) {
      bindContentView(view);
    }

    @Override
    public void injectJaldaToBundleInfoView(JaldaToBundleInfoView2 view) {
      bindJaldaToBundleInfoView(view);
    }

    @Override
    public void injectGeocoder(Geocoder geocoder) {
      bindGeocoder(geocoder);
    }

    @Override
    public void injectBrowserPresenter(BrowserPresenter presenter) {
      bindBrowserPresenter(presenter);
    }

    @Override
    public void injectApiClient(ApiClient apiClient) {
      bindApiClient(apiClient);
    }

    @Override
    public void injectProfilePresenter(ProfilePresenter presenter) {
      bindProfilePresenter(presenter);
    }

    @Override
    public void injectRetrofitClient(RetrofitClient retrofitClient) {
      bindRetrofitClient(retrofitClient);
    }

    /**
     * Hands six shared services to AboutPresenter2 through ViewFieldInjector. The argument, not
     * the setter name, shows which service each line supplies. setProfile receives the
     * VirtualServiceManager, setCardInfo the CompanyInfo, setPaymentMethod the WebContentHelper,
     * setGatewayConfig the DebugLogger, setToolbarModel the Analytics and setToolbarDisplay the
     * RxRepository.
     */
    private AboutPresenter2 bindAboutPresenter2(AboutPresenter2 aboutPresenter2) {
      ViewFieldInjector.setProfile(aboutPresenter2, provideVirtualServiceManagerProvider.get());
      ViewFieldInjector.setCardInfo(aboutPresenter2, provideCompanyInfoProvider.get());
      ViewFieldInjector.setPaymentMethod(aboutPresenter2, provideWebContentHelperProvider.get());
      ViewFieldInjector.setGatewayConfig(aboutPresenter2, provideDebugLoggerProvider.get());
      ViewFieldInjector.setToolbarModel(aboutPresenter2, provideAnalyticsProvider.get());
      ViewFieldInjector.setToolbarDisplay(aboutPresenter2, provideRxRepositoryProvider.get());
      return aboutPresenter2;
    }

    /**
     * Supplies nine services through ScreenInjector. injectNavigator gets Analytics,
     * injectSettings the AuthManager, injectAccountStore the SessionManager,
     * injectAddressRepository the PaymentManager, injectPreferences the PromoManager and
     * injectResourceProvider the PushNotificationHandler. The first get() of any not-yet-created
     * service builds it at that moment.
     */
    private AccountDeletePresenter2 bindAccountDeletePresenter2(AccountDeletePresenter2 accountDeletePresenter2) {
      ScreenInjector.injectNavigator(accountDeletePresenter2, provideAnalyticsProvider.get());
      ScreenInjector.injectSettings(accountDeletePresenter2, provideAuthManagerProvider.get());
      ScreenInjector.injectLogger(accountDeletePresenter2, provideDebugLoggerProvider.get());
      ScreenInjector.injectProfileRepository(accountDeletePresenter2, provideClientInfoRepositoryProvider.get());
      ScreenInjector.injectAccountStore(accountDeletePresenter2, provideSessionManagerProvider.get());
      ScreenInjector.injectAddressRepository(accountDeletePresenter2, providePaymentManagerProvider.get());
      ScreenInjector.injectPreferences(accountDeletePresenter2, providePromoManagerProvider.get());
      ScreenInjector.injectSavedAddresses(accountDeletePresenter2, provideSavedAddressesProvider.get());
      ScreenInjector.injectResourceProvider(accountDeletePresenter2, providePushNotificationHandlerProvider.get());
      return accountDeletePresenter2;
    }

    /**
     * Gives the add card screen the shared Analytics, PaymentManager and DebugLogger.
     */
    private AddCardPresenter bindAddCardPresenter(AddCardPresenter addCardPresenter) {
      AddCardInjector.setAnalytics(addCardPresenter, provideAnalyticsProvider.get());
      AddCardInjector.setPaymentManager(addCardPresenter, providePaymentManagerProvider.get());
      AddCardInjector.setLogger(addCardPresenter, provideDebugLoggerProvider.get());
      return addCardPresenter;
    }

    /**
     * Gives AgreementPresenter2 Analytics, the DebugLogger and the main OrderManager, the one
     * backed by orderManagerModule and not the settings-backed one.
     */
    private AgreementPresenter2 bindAgreementPresenter2(AgreementPresenter2 agreementPresenter2) {
      AgreementInjector.setAnalytics(agreementPresenter2, provideAnalyticsProvider.get());
      AgreementInjector.setLogger(agreementPresenter2, provideDebugLoggerProvider.get());
      AgreementInjector.setOrderManager(agreementPresenter2, provideOrderManagerProvider.get());
      return agreementPresenter2;
    }

    /**
     * Supplies eleven services through ScreenFieldSetters. setTaxiInfo gets the AuthManager,
     * setOrderData the ClientInfoRepository, setTariffInfo the DebugLogger, setRouteInfo the
     * LanguageManager, setGeoInfo the CompanyInfo, setParams the Analytics, setMenuData the
     * VirtualServiceManager, setTrackInfo the PushNotificationHandler, setUserProfile the
     * SessionManager, setSession the PaymentManager and setMapState the PromoManager.
     */
    private AuthPresenter bindAuthPresenter(AuthPresenter authPresenter) {
      ScreenFieldSetters.setTaxiInfo(authPresenter, provideAuthManagerProvider.get());
      ScreenFieldSetters.setOrderData(authPresenter, provideClientInfoRepositoryProvider.get());
      ScreenFieldSetters.setTariffInfo(authPresenter, provideDebugLoggerProvider.get());
      ScreenFieldSetters.setRouteInfo(authPresenter, provideLanguageManagerProvider.get());
      ScreenFieldSetters.setGeoInfo(authPresenter, provideCompanyInfoProvider.get());
      ScreenFieldSetters.setParams(authPresenter, provideAnalyticsProvider.get());
      ScreenFieldSetters.setMenuData(authPresenter, provideVirtualServiceManagerProvider.get());
      ScreenFieldSetters.setTrackInfo(authPresenter, providePushNotificationHandlerProvider.get());
      ScreenFieldSetters.setUserProfile(authPresenter, provideSessionManagerProvider.get());
      ScreenFieldSetters.setSession(authPresenter, providePaymentManagerProvider.get());
      ScreenFieldSetters.setMapState(authPresenter, providePromoManagerProvider.get());
      return authPresenter;
    }

    /**
     * BalanceDetailAdapter is the only target that receives the Context together with other
     * services: the LanguageManager, DebugLogger and PaymentManager. The Context comes from the
     * cached contextHolder path, so every adapter that asks for it gets the same Context object.
     */
    private BalanceDetailAdapter bindBalanceDetailAdapter(BalanceDetailAdapter balanceDetailAdapter) {
      BalanceDetailAdapterSetters.setLocaleProvider(balanceDetailAdapter, provideLanguageManagerProvider.get());
      BalanceDetailAdapterSetters.setLoggingProvider(balanceDetailAdapter, provideDebugLoggerProvider.get());
      BalanceDetailAdapterSetters.setPaymentProvider(balanceDetailAdapter, providePaymentManagerProvider.get());
      BalanceDetailAdapterSetters.setContext(balanceDetailAdapter, contextProvider.get());
      return balanceDetailAdapter;
    }

    /**
     * Through BalanceBinder, setPresenter gets Analytics, setRouter the AuthManager, setNavigator
     * the ClientInfoRepository, setInteractor the DebugLogger and setCallback the
     * PushNotificationHandler.
     */
    private AccountHistoryPresenter bindAccountHistoryPresenter(
        AccountHistoryPresenter accountHistoryPresenter) {
      BalanceBinder.setPresenter(accountHistoryPresenter, provideAnalyticsProvider.get());
      BalanceBinder.setRouter(accountHistoryPresenter, provideAuthManagerProvider.get());
      BalanceBinder.setNavigator(accountHistoryPresenter, provideClientInfoRepositoryProvider.get());
      BalanceBinder.setInteractor(accountHistoryPresenter, provideDebugLoggerProvider.get());
      BalanceBinder.setCallback(accountHistoryPresenter, providePushNotificationHandlerProvider.get());
      return accountHistoryPresenter;
    }

    /**
     * Receives both OrderManager instances. setSource gets the settings-backed one and
     * setNavigator the orderManagerModule one, so swapping the two providers would change which
     * cached object each role uses. setFormatter gets the TimeManager.
     */
    private BundlesHistoryDetailPresenter bindBundlesHistoryDetailPresenter(
        BundlesHistoryDetailPresenter bundlesHistoryDetailPresenter) {
      ZaltaNixInjector.setSource(bundlesHistoryDetailPresenter, provideOrderManagerProvider2.get());
      ZaltaNixInjector.setRouter(bundlesHistoryDetailPresenter, provideAnalyticsProvider.get());
      ZaltaNixInjector.setInteractor(bundlesHistoryDetailPresenter, provideDebugLoggerProvider.get());
      ZaltaNixInjector.setNavigator(bundlesHistoryDetailPresenter, provideOrderManagerProvider.get());
      ZaltaNixInjector.setFormatter(bundlesHistoryDetailPresenter, provideTimeManagerProvider.get());
      return bundlesHistoryDetailPresenter;
    }

    /**
     * The current orders presenter takes eleven services. setSpTransportProvider gets the
     * settings-backed OrderManager and setOrdersProvider the main one. setApplicationProvider
     * receives the SessionManager, and setRoutesProvider the RouteManager, which no other target
     * uses.
     */
    private OrdersListPresenter bindOrdersListPresenter(OrdersListPresenter ordersListPresenter) {
      CurrentOrdersFieldInjector.setSpTransportProvider(ordersListPresenter, provideOrderManagerProvider2.get());
      CurrentOrdersFieldInjector.setCrewTypesProvider(ordersListPresenter, provideCrewManagerProvider.get());
      CurrentOrdersFieldInjector.setClientInfoProvider(ordersListPresenter, provideClientInfoRepositoryProvider.get());
      CurrentOrdersFieldInjector.setOrdersProvider(ordersListPresenter, provideOrderManagerProvider.get());
      CurrentOrdersFieldInjector.setLoggingProvider(ordersListPresenter, provideDebugLoggerProvider.get());
      CurrentOrdersFieldInjector.setTimeProvider(ordersListPresenter, provideTimeManagerProvider.get());
      CurrentOrdersFieldInjector.setAnalyticsProvider(ordersListPresenter, provideAnalyticsProvider.get());
      CurrentOrdersFieldInjector.setPaymentProvider(ordersListPresenter, providePaymentManagerProvider.get());
      CurrentOrdersFieldInjector.setRequirementsProvider(ordersListPresenter, provideRequirementsManagerProvider.get());
      CurrentOrdersFieldInjector.setApplicationProvider(ordersListPresenter, provideSessionManagerProvider.get());
      CurrentOrdersFieldInjector.setRoutesProvider(ordersListPresenter, provideRouteManagerProvider.get());
      return ordersListPresenter;
    }

    /**
     * ApiFactory receives only the AllaLinApiService.
     */
    private ApiFactory bindApiFactory(ApiFactory apiFactory) {
      ApiFactoryInjector.setAllaLinApiService(apiFactory, provideAllaLinApiServiceProvider.get());
      return apiFactory;
    }

    /**
     * Through FamilyDependencyInjector, injectNavigator gets Analytics, injectTracker the
     * ClientInfoRepository, injectRepository the AuthManager, injectHandler the SessionManager,
     * injectSession the PaymentManager and injectSettings the main OrderManager.
     */
    private FamilyPaymentsPresenter bindFamilyPaymentsPresenter(
        FamilyPaymentsPresenter familyPaymentsPresenter) {
      FamilyDependencyInjector.injectNavigator(familyPaymentsPresenter, provideAnalyticsProvider.get());
      FamilyDependencyInjector.injectTracker(familyPaymentsPresenter, provideClientInfoRepositoryProvider.get());
      FamilyDependencyInjector.injectRepository(familyPaymentsPresenter, provideAuthManagerProvider.get());
      FamilyDependencyInjector.injectLogger(familyPaymentsPresenter, provideDebugLoggerProvider.get());
      FamilyDependencyInjector.injectHandler(familyPaymentsPresenter, provideSessionManagerProvider.get());
      FamilyDependencyInjector.injectSession(familyPaymentsPresenter, providePaymentManagerProvider.get());
      FamilyDependencyInjector.injectSettings(familyPaymentsPresenter, provideOrderManagerProvider.get());
      return familyPaymentsPresenter;
    }

    /**
     * Both OrderManager instances are used here: injectNavigator takes the main one and
     * injectPreferences the settings-backed one. injectGeocoder receives the MapServiceHelper, and
     * injectLocationProvider the DebugLogger.
     */
    private FavoriteAddressPresenter bindFavoriteAddressPresenter(FavoriteAddressPresenter favoritePresenter) {
      ScreenFieldInjector.injectLocationProvider(favoritePresenter, provideDebugLoggerProvider.get());
      ScreenFieldInjector.injectRouter(favoritePresenter, provideAnalyticsProvider.get());
      ScreenFieldInjector.injectSavedAddresses(favoritePresenter, provideSavedAddressesProvider.get());
      ScreenFieldInjector.injectNavigator(favoritePresenter, provideOrderManagerProvider.get());
      ScreenFieldInjector.injectGeocoder(favoritePresenter, provideHelperProvider.get());
      ScreenFieldInjector.injectPreferences(favoritePresenter, provideOrderManagerProvider2.get());
      return favoritePresenter;
    }

    /**
     * The feedbacks presenter gets the VirtualServiceManager, CompanyInfo and Analytics.
     */
    private FeedbacksPresenterImpl bindEventView(FeedbacksPresenterImpl eventView) {
      FeedbacksPresenterSetters.setVirtualServiceManager(eventView, provideVirtualServiceManagerProvider.get());
      FeedbacksPresenterSetters.setCompanyInfo(eventView, provideCompanyInfoProvider.get());
      FeedbacksPresenterSetters.setAnalytics(eventView, provideAnalyticsProvider.get());
      return eventView;
    }

    /**
     * The order finish choice adapter only needs the shared Context, set through
     * FinishOrderChoiceAdapterHelper.
     */
    private FinishOrderChoiceAdapter bindFinishOrderChoiceAdapter(
        FinishOrderChoiceAdapter finishOrderChoiceAdapter) {
      FinishOrderChoiceAdapterHelper.setContext(finishOrderChoiceAdapter, contextProvider.get());
      return finishOrderChoiceAdapter;
    }

    /**
     * Same single Context dependency as the other choice adapter, but set through the
     * orders_history FinishOrderChoiceAdapterSetters helper.
     */
    private ru.zenrenix.taxophone.ui.orders_history.adapters.FinishOrderChoiceAdapter bindOrdersHistoryChoiceAdapter(
        ru.zenrenix.taxophone.ui.orders_history.adapters.FinishOrderChoiceAdapter finishOrderChoiceAdapter) {
      FinishOrderChoiceAdapterSetters.setContext(finishOrderChoiceAdapter, contextProvider.get());
      return finishOrderChoiceAdapter;
    }

    /**
     * Through PaymentFieldSetter, setToolbarModel gets Analytics, setBalanceModel the
     * ClientInfoRepository, setGatewayConfig the DebugLogger, setBalance the PaymentManager and
     * setPaymentSource the main OrderManager.
     */
    private PaymentCardPresenter bindPaymentCardPresenter(
        PaymentCardPresenter paymentCardPresenter) {
      PaymentFieldSetter.setToolbarModel(paymentCardPresenter, provideAnalyticsProvider.get());
      PaymentFieldSetter.setBalanceModel(paymentCardPresenter, provideClientInfoRepositoryProvider.get());
      PaymentFieldSetter.setGatewayConfig(paymentCardPresenter, provideDebugLoggerProvider.get());
      PaymentFieldSetter.setBalance(paymentCardPresenter, providePaymentManagerProvider.get());
      PaymentFieldSetter.setPaymentSource(paymentCardPresenter, provideOrderManagerProvider.get());
      return paymentCardPresenter;
    }

    /**
     * GuideDataSetter gives setGestureListener the WebContentHelper, setHandler the Analytics and
     * setTouchListener the DebugLogger.
     */
    private GuidesPresenter bindGuidesPresenter(GuidesPresenter guidesPresenter) {
      GuideDataSetter.setGestureListener(guidesPresenter, provideWebContentHelperProvider.get());
      GuideDataSetter.setHandler(guidesPresenter, provideAnalyticsProvider.get());
      GuideDataSetter.setTouchListener(guidesPresenter, provideDebugLoggerProvider.get());
      return guidesPresenter;
    }

    /**
     * Besides Analytics and the DebugLogger, the image viewer gets the ImageContentProvider built
     * from imageContentModule.
     */
    private ImageViewerPresenter bindImageViewerPresenter(
        ImageViewerPresenter imageViewerPresenter) {
      ImageViewerBinder.setAnalytics(imageViewerPresenter, provideAnalyticsProvider.get());
      ImageViewerBinder.setLogger(imageViewerPresenter, provideDebugLoggerProvider.get());
      ImageViewerBinder.setContentProvider(imageViewerPresenter, providesImageContentProvider.get());
      return imageViewerPresenter;
    }

    /**
     * The transport attributes list view gets the RequirementsManager and, as its order flow
     * manager, the settings-backed OrderManager rather than the main one.
     */
    private MenuSpecTransportAttrsListView2 bindMenuSpecTransportAttrsListView(
        MenuSpecTransportAttrsListView2 menuSpecTransportAttrsListView) {
      MenuSpecTransportAttrsListViewSetters.setRequirementsManager(menuSpecTransportAttrsListView, provideRequirementsManagerProvider.get());
      MenuSpecTransportAttrsListViewSetters.setOrderFlowManager(menuSpecTransportAttrsListView, provideOrderManagerProvider2.get());
      return menuSpecTransportAttrsListView;
    }

    /**
     * The news adapter gets the LanguageManager through setMapView and the DebugLogger through
     * setLocation.
     */
    private NewsAdapter bindNewsAdapter(NewsAdapter newsAdapter) {
      MapViewBinder.setMapView(newsAdapter, provideLanguageManagerProvider.get());
      MapViewBinder.setLocation(newsAdapter, provideDebugLoggerProvider.get());
      return newsAdapter;
    }

    /**
     * Takes eight services, including the only uses of the HistoryRepository (setTracker) and
     * LocationState (setNavigator). setTabsProvider gets the main OrderManager and setRouter the
     * WebContentHelper.
     */
    private NewsTabsPresenter bindNewsTabsPresenter(NewsTabsPresenter newsTabsPresenter) {
      NewsBinder.setInteractor(newsTabsPresenter, provideDebugLoggerProvider.get());
      NewsBinder.setTracker(newsTabsPresenter, provideHistoryRepositoryProvider.get());
      NewsBinder.setRouteHolder(newsTabsPresenter, provideVirtualServiceManagerProvider.get());
      NewsBinder.setPresenter(newsTabsPresenter, provideAnalyticsProvider.get());
      NewsBinder.setRouter(newsTabsPresenter, provideWebContentHelperProvider.get());
      NewsBinder.setDataSource(newsTabsPresenter, providePushNotificationHandlerProvider.get());
      NewsBinder.setNavigator(newsTabsPresenter, provideLocationStateProvider.get());
      NewsBinder.setTabsProvider(newsTabsPresenter, provideOrderManagerProvider.get());
      return newsTabsPresenter;
    }

    /**
     * The widest set of dependencies in this component: eleven services. It is the only target of
     * the OrderHistoryManager and OrderListManager, and it receives both OrderManager instances,
     * the settings-backed one as setJaldaToProvider and the main one as setOrderProvider.
     */
    private OrdersHistoryPresenter bindOrdersHistoryPresenter(
        OrdersHistoryPresenter ordersHistoryPresenter) {
      OrdersHistoryPresenterSetters.setAnalyticsProvider(ordersHistoryPresenter, provideAnalyticsProvider.get());
      OrdersHistoryPresenterSetters.setOrdersHistoryProvider(ordersHistoryPresenter, provideOrderHistoryManagerProvider.get());
      OrdersHistoryPresenterSetters.setLoggingProvider(ordersHistoryPresenter, provideDebugLoggerProvider.get());
      OrdersHistoryPresenterSetters.setClientInfoProvider(ordersHistoryPresenter, provideClientInfoRepositoryProvider.get());
      OrdersHistoryPresenterSetters.setCrewsProvider(ordersHistoryPresenter, provideOrderListManagerProvider.get());
      OrdersHistoryPresenterSetters.setJaldaToProvider(ordersHistoryPresenter, provideOrderManagerProvider2.get());
      OrdersHistoryPresenterSetters.setSavedAddressesProvider(ordersHistoryPresenter, provideSavedAddressesProvider.get());
      OrdersHistoryPresenterSetters.setTimeProvider(ordersHistoryPresenter, provideTimeManagerProvider.get());
      OrdersHistoryPresenterSetters.setMediaContentProvider(ordersHistoryPresenter, providesImageContentProvider.get());
      OrdersHistoryPresenterSetters.setOrderProvider(ordersHistoryPresenter, provideOrderManagerProvider.get());
      OrdersHistoryPresenterSetters.setCrewTypesProvider(ordersHistoryPresenter, provideCrewManagerProvider.get());
      return ordersHistoryPresenter;
    }

    /**
     * PaymentApi receives only the PaymentGateService built from paymentModule.
     */
    private PaymentApi bindPaymentApi(PaymentApi paymentApi) {
      PaymentApiInjector.setService(paymentApi, paymentGateServiceProvider.get());
      return paymentApi;
    }

    /**
     * MapPresenterBinder gives setEventListener the Analytics, setOrderSource the CompanyInfo and
     * setTariffSource the AuthManager.
     */
    private MapPresenter bindMapPresenter(MapPresenter mapPresenter) {
      MapPresenterBinder.setEventListener(mapPresenter, provideAnalyticsProvider.get());
      MapPresenterBinder.setOrderSource(mapPresenter, provideCompanyInfoProvider.get());
      MapPresenterBinder.setTariffSource(mapPresenter, provideAuthManagerProvider.get());
      return mapPresenter;
    }

    /**
     * PushApiClient receives only the PushApiService from pushApiServiceHolder.
     */
    private PushApiClient bindPushRegistrar(PushApiClient pushRegistrar) {
      PushApiBinder.setPushApi(pushRegistrar, pushApiServiceProvider.get());
      return pushRegistrar;
    }

    /**
     * MenuInjector gives setMenuCallback the Analytics, setMenuPresenter the LanguageManager and
     * setMenuInteractor the DebugLogger.
     */
    private ResultFilters bindMenuView(ResultFilters menuView) {
      MenuInjector.setMenuCallback(menuView, provideAnalyticsProvider.get());
      MenuInjector.setMenuPresenter(menuView, provideLanguageManagerProvider.get());
      MenuInjector.setMenuInteractor(menuView, provideDebugLoggerProvider.get());
      return menuView;
    }

    /**
     * ChoiceItemAdapter receives only the shared Context.
     */
    private ChoiceItemAdapter bindChoiceItemAdapter(ChoiceItemAdapter choiceItemAdapter) {
      ChoiceItemAdapterSetters.setContext(choiceItemAdapter, contextProvider.get());
      return choiceItemAdapter;
    }

    /**
     * Settings receives nine services through SettingsInjector, with each setter named after the
     * service type it is given. The OrderManager passed is the main one, not the settings-backed
     * one.
     */
    private SettingsPresenter bindSettingsPresenter(SettingsPresenter settingsPresenter) {
      SettingsInjector.setVirtualServiceManager(settingsPresenter, provideVirtualServiceManagerProvider.get());
      SettingsInjector.setLanguageManager(settingsPresenter, provideLanguageManagerProvider.get());
      SettingsInjector.setLogger(settingsPresenter, provideDebugLoggerProvider.get());
      SettingsInjector.setCompanyInfo(settingsPresenter, provideCompanyInfoProvider.get());
      SettingsInjector.setAuthManager(settingsPresenter, provideAuthManagerProvider.get());
      SettingsInjector.setClientInfoRepository(settingsPresenter, provideClientInfoRepositoryProvider.get());
      SettingsInjector.setPushNotificationHandler(settingsPresenter, providePushNotificationHandlerProvider.get());
      SettingsInjector.setAnalytics(settingsPresenter, provideAnalyticsProvider.get());
      SettingsInjector.setOrderManager(settingsPresenter, provideOrderManagerProvider.get());
      return settingsPresenter;
    }

    /**
     * The order list item view gets Analytics, the PromoManager, the PaymentManager and the
     * DebugLogger through SharingFieldInjector.
     */
    private OrderListItem bindContentView(OrderListItem contentView) {
      SharingFieldInjector.setAnalytics(contentView, provideAnalyticsProvider.get());
      SharingFieldInjector.setPromoManager(contentView, providePromoManagerProvider.get());
      SharingFieldInjector.setPaymentManager(contentView, providePaymentManagerProvider.get());
      SharingFieldInjector.setLogger(contentView, provideDebugLoggerProvider.get());
      return contentView;
    }

    /**
     * The bundle info view gets the TimeManager and the LanguageManager.
     */
    private JaldaToBundleInfoView2 bindJaldaToBundleInfoView(
        JaldaToBundleInfoView2 jaldaToBundleInfoView) {
      JaldaToBundleInfoViewSetters.setTimeManager(jaldaToBundleInfoView, provideTimeManagerProvider.get());
      JaldaToBundleInfoViewSetters.setLanguageManager(jaldaToBundleInfoView, provideLanguageManagerProvider.get());
      return jaldaToBundleInfoView;
    }

    /**
     * Geocoder receives only the TMGeoserviceApiService.
     */
    private Geocoder bindGeocoder(Geocoder geocoder) {
      GeocoderInjector.inject(geocoder, provideTMGeoserviceApiServiceProvider.get());
      return geocoder;
    }

    /**
     * Through TariffsBinder, injectStore gets the VirtualServiceManager, injectAnalytics the
     * CompanyInfo, injectNavigator the Analytics and injectRouter the DebugLogger.
     */
    private BrowserPresenter bindBrowserPresenter(BrowserPresenter browserPresenter) {
      TariffsBinder.injectStore(browserPresenter, provideVirtualServiceManagerProvider.get());
      TariffsBinder.injectAnalytics(browserPresenter, provideCompanyInfoProvider.get());
      TariffsBinder.injectNavigator(browserPresenter, provideAnalyticsProvider.get());
      TariffsBinder.injectRouter(browserPresenter, provideDebugLoggerProvider.get());
      return browserPresenter;
    }

    /**
     * ApiClient receives two TaxophoneApiService objects of the same type from separate caches.
     * The fallback comes from the wrapper-backed provider and the main service from the
     * holder-backed provider, so swapping the two providers compiles but reverses the roles.
     */
    private ApiClient bindApiClient(ApiClient apiClient) {
      ServiceInjector.setFallbackApiService(apiClient, apiServiceProvider.get());
      ServiceInjector.setApiService(apiClient, provideServiceProvider.get());
      return apiClient;
    }

    /**
     * Profile receives ten services through MainMenuDependencies. setMenuPresenter gets the
     * AuthManager, setOrderRepository the ClientInfoRepository, setNavigationModel the Analytics,
     * setStateManager the DebugLogger, setLocationTracker the PaymentManager, setChatRepository
     * the PromoManager, setAddressHistory the PushNotificationHandler, setNotificationManager the
     * VirtualServiceManager and setDriverSettings the SessionManager.
     */
    private ProfilePresenter bindProfilePresenter(ProfilePresenter profilePresenter) {
      MainMenuDependencies.setMenuPresenter(profilePresenter, provideAuthManagerProvider.get());
      MainMenuDependencies.setOrderRepository(profilePresenter, provideClientInfoRepositoryProvider.get());
      MainMenuDependencies.setNavigationModel(profilePresenter, provideAnalyticsProvider.get());
      MainMenuDependencies.setStateManager(profilePresenter, provideDebugLoggerProvider.get());
      MainMenuDependencies.setLocationTracker(profilePresenter, providePaymentManagerProvider.get());
      MainMenuDependencies.setChatRepository(profilePresenter, providePromoManagerProvider.get());
      MainMenuDependencies.setAddressHistory(profilePresenter, providePushNotificationHandlerProvider.get());
      MainMenuDependencies.setNotificationManager(profilePresenter, provideVirtualServiceManagerProvider.get());
      MainMenuDependencies.setDriverSettings(profilePresenter, provideSessionManagerProvider.get());
      MainMenuDependencies.setSavedAddresses(profilePresenter, provideSavedAddressesProvider.get());
      return profilePresenter;
    }

    /**
     * RetrofitClient receives only the YandexApiService built from yandexModule.
     */
    private RetrofitClient bindRetrofitClient(RetrofitClient retrofitClient) {
      RetrofitClientInjector.setYandexApiService(retrofitClient, yandexApiServiceProvider.get());
      return retrofitClient;
    }
  }
}
