/*
 * Declares thirty-five abstract field-filling entry points, one per presenter, adapter, view or
 * API client type, and thirty-five inject overloads that each forward their argument unchanged to
 * exactly one of them. The overload is picked at compile time from the argument's declared type,
 * not its runtime class. The defaults keep no state and add no checks, so a null argument reaches
 * the injectX method as given. An implementation only has to supply the injectX methods.
 */
package app.di;

import about.AboutPresenter2;
import accountdelete.AccountDeletePresenter2;
import addcard.AddCardPresenter;
import addresses.presenter.FavoriteAddressPresenter;
import agreement.AgreementPresenter2;
import allalin.ApiFactory;
import api.payment.PaymentApi;
import app.accounthistory.AccountHistoryPresenter;
import app.auth.AuthPresenter;
import app.news.NewsAdapter;
import app.news.NewsTabsPresenter;
import app.tariffs.BrowserPresenter;
import app.ui.funds.PaymentCardPresenter;
import app.ui.main_menu.ProfilePresenter;
import app.wiring.ApiClient;
import app.sharing.OrderListItem;
import feedbacks.FeedbacksPresenterImpl;
import family.FamilyPaymentsPresenter;
import geocoder.Geocoder;
import guides2.GuidesPresenter;
import app.privacy.ui.MapPresenter;
import priravan.ResultFilters;
import orders.list.OrdersListPresenter;
import orders_history.OrdersHistoryPresenter;
import pushapi.PushApiClient;
import ru.zenrenix.taxophone.ui.balance_detail.adapters.BalanceDetailAdapter;
import ru.zenrenix.taxophone.ui.bundles_history.views.JaldaToBundleInfoView2;
import ru.zenrenix.taxophone.ui.bundles_history.views.MenuSpecTransportAttrsListView2;
import ru.zenrenix.taxophone.view.adapters.ChoiceItemAdapter;
import ru.zenrenix.taxophone.view.adapters.FinishOrderChoiceAdapter;
import settings.SettingsPresenter;
import ui.ImageViewerPresenter;
import yandex.RetrofitClient;
import zaltanix.BundlesHistoryDetailPresenter;

/**
 * The application graph: each injectX method fills the fields of one kind of object from the
 * shared providers; inject(x) picks the method by the argument's type.
 */
public interface AppComponent {
  /**
   * These abstract methods are what an implementation must provide; the inject overloads below add
   * nothing but the dispatch.
   */
  void injectAboutPresenter2(AboutPresenter2 instance);

  void injectAccountDeletePresenter2(AccountDeletePresenter2 instance);

  void injectAddCardPresenter(AddCardPresenter instance);

  void injectAgreementPresenter2(AgreementPresenter2 instance);

  void injectAuthPresenter(AuthPresenter instance);

  void injectBalanceDetailAdapter(BalanceDetailAdapter instance);

  void injectAccountHistoryPresenter(AccountHistoryPresenter instance);

  void injectBundlesHistoryDetailPresenter(BundlesHistoryDetailPresenter instance);

  void injectOrdersListPresenter(OrdersListPresenter instance);

  void injectApiFactory(ApiFactory instance);

  void injectFamilyPaymentsPresenter(FamilyPaymentsPresenter instance);

  void injectFavoriteAddressPresenter(FavoriteAddressPresenter instance);

  /**
   * The parameter type is FeedbacksPresenterImpl; inject(FeedbacksPresenterImpl) is the overload
   * that reaches this method.
   */
  void injectEventView(FeedbacksPresenterImpl instance);

  /**
   * This takes the imported view.adapters FinishOrderChoiceAdapter; the class of the same simple
   * name in orders_history.adapters goes to injectOrdersHistoryChoiceAdapter instead.
   */
  void injectFinishOrderChoiceAdapter(FinishOrderChoiceAdapter instance);

  void injectOrdersHistoryChoiceAdapter(ru.zenrenix.taxophone.ui.orders_history.adapters.FinishOrderChoiceAdapter instance);

  void injectPaymentCardPresenter(PaymentCardPresenter instance);

  void injectGuidesPresenter(GuidesPresenter instance);

  void injectImageViewerPresenter(ImageViewerPresenter instance);

  void injectMenuSpecTransportAttrsListView(MenuSpecTransportAttrsListView2 instance);

  void injectNewsAdapter(NewsAdapter instance);

  void injectNewsTabsPresenter(NewsTabsPresenter instance);

  void injectOrdersHistoryPresenter(OrdersHistoryPresenter instance);

  void injectPaymentApi(PaymentApi instance);

  void injectMapPresenter(MapPresenter instance);

  /**
   * Its parameter is PushApiClient, and inject(PushApiClient) forwards here.
   */
  void injectPushRegistrar(PushApiClient instance);

  /**
   * Its parameter is ResultFilters, and inject(ResultFilters) forwards here.
   */
  void injectMenuView(ResultFilters instance);

  void injectChoiceItemAdapter(ChoiceItemAdapter instance);

  void injectSettingsPresenter(SettingsPresenter instance);

  /**
   * OrderListItem is also the class that ActivityModule2.createPresenter returns as the sharing
   * presenter.
   */
  void injectContentView(OrderListItem instance);

  void injectJaldaToBundleInfoView(JaldaToBundleInfoView2 instance);

  void injectGeocoder(Geocoder instance);

  void injectBrowserPresenter(BrowserPresenter instance);

  void injectApiClient(ApiClient instance);

  void injectProfilePresenter(ProfilePresenter instance);

  void injectRetrofitClient(RetrofitClient instance);

  /**
   * An object held in a variable whose declared type matches none of these overloads, such as
   * Object, needs a cast before inject will compile.
   */
  default void inject(AboutPresenter2 instance) {
    injectAboutPresenter2(instance);
  }

  default void inject(AccountDeletePresenter2 instance) {
    injectAccountDeletePresenter2(instance);
  }

  default void inject(AddCardPresenter instance) {
    injectAddCardPresenter(instance);
  }

  default void inject(AgreementPresenter2 instance) {
    injectAgreementPresenter2(instance);
  }

  default void inject(AuthPresenter instance) {
    injectAuthPresenter(instance);
  }

  default void inject(BalanceDetailAdapter instance) {
    injectBalanceDetailAdapter(instance);
  }

  default void inject(AccountHistoryPresenter instance) {
    injectAccountHistoryPresenter(instance);
  }

  default void inject(BundlesHistoryDetailPresenter instance) {
    injectBundlesHistoryDetailPresenter(instance);
  }

  default void inject(OrdersListPresenter instance) {
    injectOrdersListPresenter(instance);
  }

  default void inject(ApiFactory instance) {
    injectApiFactory(instance);
  }

  default void inject(FamilyPaymentsPresenter instance) {
    injectFamilyPaymentsPresenter(instance);
  }

  default void inject(FavoriteAddressPresenter instance) {
    injectFavoriteAddressPresenter(instance);
  }

  /**
   * Forwards to injectEventView; no method here is named after FeedbacksPresenterImpl.
   */
  default void inject(FeedbacksPresenterImpl instance) {
    injectEventView(instance);
  }

  default void inject(FinishOrderChoiceAdapter instance) {
    injectFinishOrderChoiceAdapter(instance);
  }

  /**
   * The full qualification keeps this overload apart from the one for the imported
   * FinishOrderChoiceAdapter. With the short name, both would have the same signature and the
   * interface would not compile.
   */
  default void inject(ru.zenrenix.taxophone.ui.orders_history.adapters.FinishOrderChoiceAdapter instance) {
    injectOrdersHistoryChoiceAdapter(instance);
  }

  default void inject(PaymentCardPresenter instance) {
    injectPaymentCardPresenter(instance);
  }

  default void inject(GuidesPresenter instance) {
    injectGuidesPresenter(instance);
  }

  default void inject(ImageViewerPresenter instance) {
    injectImageViewerPresenter(instance);
  }

  default void inject(MenuSpecTransportAttrsListView2 instance) {
    injectMenuSpecTransportAttrsListView(instance);
  }

  default void inject(NewsAdapter instance) {
    injectNewsAdapter(instance);
  }

  default void inject(NewsTabsPresenter instance) {
    injectNewsTabsPresenter(instance);
  }

  default void inject(OrdersHistoryPresenter instance) {
    injectOrdersHistoryPresenter(instance);
  }

  default void inject(PaymentApi instance) {
    injectPaymentApi(instance);
  }

  default void inject(MapPresenter instance) {
    injectMapPresenter(instance);
  }

  /**
   * Forwards to injectPushRegistrar.
   */
  default void inject(PushApiClient instance) {
    injectPushRegistrar(instance);
  }

  /**
   * Forwards to injectMenuView.
   */
  default void inject(ResultFilters instance) {
    injectMenuView(instance);
  }

  default void inject(ChoiceItemAdapter instance) {
    injectChoiceItemAdapter(instance);
  }

  default void inject(SettingsPresenter instance) {
    injectSettingsPresenter(instance);
  }

  /**
   * Forwards to injectContentView.
   */
  default void inject(OrderListItem instance) {
    injectContentView(instance);
  }

  default void inject(JaldaToBundleInfoView2 instance) {
    injectJaldaToBundleInfoView(instance);
  }

  default void inject(Geocoder instance) {
    injectGeocoder(instance);
  }

  default void inject(BrowserPresenter instance) {
    injectBrowserPresenter(instance);
  }

  default void inject(ApiClient instance) {
    injectApiClient(instance);
  }

  default void inject(ProfilePresenter instance) {
    injectProfilePresenter(instance);
  }

  default void inject(RetrofitClient instance) {
    injectRetrofitClient(instance);
  }
}
