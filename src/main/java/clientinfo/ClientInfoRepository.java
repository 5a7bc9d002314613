/*
 * Keeps the signed-in user's client accounts in memory, picks which one is current and sends
 * profile, family-account and employee changes to the server through ClientInfoApi. A load goes
 * through loadClientInfos or loadClientsFromServer; on success the list is filtered, sorted and
 * stored in clientInfos, a current client is chosen from the id saved in PrefsStore, and that
 * choice is pushed to promos, payments and crews before loadSubject completes. clientInfos is
 * shared by all lookups and stays null until the first load or after clearClients. Most server
 * calls return lazy Singles that only hit the network when subscribed.
 */
package clientinfo;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import auth.AuthManager;
import app.session.SessionManager;

import app.events.VirtualServiceManager;

import app.crew.CrewManager;

import app.model.HistoryAddress;

import app.order.payment.PaymentManager;

import app.promo.PromoManager;

import app.rx.schedulers.DebugLogger;

import clientdata.ClientInfoApi;
import clientdata.ClientInfoHelper;

import prefs.PrefsStore;

import ru.zenrenix.taxophone.provider.client_info_provider.internal.ChangeEmployeeRequest;
import ru.zenrenix.taxophone.provider.client_info_provider.internal.ChangeFamilyAccountRequest;
import ru.zenrenix.taxophone.provider.client_info_provider.models.AccountHistoryItem;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;

import io.reactivex.processors.PublishProcessor;

import io.reactivex.Single;

import io.reactivex.subjects.PublishSubject;

import io.reactivex.disposables.CompositeDisposable;

public class ClientInfoRepository {
    /**
     * Created lazily by getInstance.
     */
    private static ClientInfoRepository instance;
    /**
     * Completed after each load attempt, whether or not a client could be selected.
     */
    private final PublishSubject loadSubject = PublishSubject.create();
    /**
     * Emits the selected client only while AuthManager reports a client selection pending.
     */
    private final PublishProcessor<ClientInfo> clientSubject = PublishProcessor.create();
    /**
     * Holds the startLoading subscription so dispose can cancel it.
     */
    private final CompositeDisposable subscriptions = new CompositeDisposable();
    /**
     * Set by markNeedsReload and cleared by the next applyClientInfo, which then refreshes the
     * payment controller once.
     */
    private boolean needsReload;
    /**
     * Null until a load finishes or after clearClients; reassigned wholesale, never edited in
     * place here.
     */
    private List<ClientInfo> clientInfos;

    public static ClientInfoRepository getInstance() {
        if (instance == null) {
            synchronized (ClientInfoRepository.class) {
                if (instance == null) {
                    instance = new ClientInfoRepository();
                }
            }
        }
        return instance;
    }

    private static Integer sendChangeEmployee(String authToken, JsonObject json) throws Exception {
        return ClientInfoApi.changeEmployee(authToken, json);
    }

    // Individual accounts are ordered after all other client types
    private static int compareClientTypes(ClientInfo a, ClientInfo b) {
        
        // A null on either side compares equal, so nulls keep their position in a stable sort.
        if (a != null && b != null) {
            ClientInfo.ClientType typeA = a.getClientType();
            ClientInfo.ClientType typeB = b.getClientType();
            if (typeA == ClientInfo.ClientType.INDIVIDUAL && typeB != ClientInfo.ClientType.INDIVIDUAL) {
                return 1;
            }
            if (typeB == ClientInfo.ClientType.INDIVIDUAL && typeA != ClientInfo.ClientType.INDIVIDUAL) {
                return -1;
            }
        }
        return 0;
    }

    private static List fetchAccountHistory(AccountHistoryItem.AccountKind kind, int offset, int limit, int filterParam) throws Exception {
        return ClientInfoApi.getAccountHistory(kind, offset, limit, filterParam);
    }

    private static List<ClientInfo> fetchClientInfos(String authToken) throws Exception {
        return ClientInfoApi.getClientInfos(authToken);
    }

    /**
     * The helper sort runs first; Collections.sort is stable, so the second pass only moves
     * individual accounts to the end and keeps the helper's order inside each group.
     */
    private void onClientsLoaded(List clients) throws Exception {
        List filtered = filterEntityClients(clients);
        clientInfos = filtered;
        List sorted = sortClients(filtered);
        clientInfos = sorted;
        Collections.sort(clientInfos, createClientComparator());
        // Selection needs clientInfos already replaced, because selectCurrentClient reads it
        // through getClientList and findClientById.
        ClientInfo selected = selectCurrentClient();
        if (selected != null) {
            selectClient(selected);
            loadSubject.onComplete();
        } else {
            loadSubject.onComplete();
        }
    }

    /**
     * Runs after onClientsLoaded in the startLoading chain and completes loadSubject with the same
     * signal.
     */
    private void onLoadComplete(List items) throws Exception {
        loadSubject.onComplete();
    }

    private static void discardList(List loadedClients) throws Exception {
    }

    private static Boolean requestFamilyAccountChange(String authToken, JsonObject json) throws Exception {
        return ClientInfoApi.changeFamilyAccount(authToken, json);
    }

    private static List<ClientInfo> fetchClientsFromServer(String authToken) throws Exception {
        return ClientInfoApi.getClients(authToken);
    }

    private static Boolean sendClientSettings(String clientName, String virtualService, JsonObject json) throws Exception {
        return ClientInfoApi.updateClientProfile(clientName, virtualService, json);
    }

    private static Boolean sendClientProfile(String clientName, String virtualService, JsonObject json) throws Exception {
        return ClientInfoApi.updateClientProfile(clientName, virtualService, json);
    }

    private static Boolean sendClientProfileWithFavourites(String clientName, String virtualService, JsonObject json) throws Exception {
        return ClientInfoApi.updateClientProfile(clientName, virtualService, json);
    }

    /**
     * Promos are applied for any non-null client, the stored one before the default one.
     */
    private void applyClientInfo(ClientInfo info) {
        if (info != null) {
            PromoManager.getInstance().applyStoredPromo();
            PromoManager.getInstance().applyDefaultPromo();
        }
        if (needsReload) {
            needsReload = false;
            PaymentManager.getInstance().getPaymentController().refresh();
        }
        AuthManager authManager = AuthManager.getInstance();
        if (info != null) {
            // The pending flag is cleared before emitting, so one pending selection produces a
            // single clientSubject emission and a crew apply; otherwise the crew store is reset.
            if (authManager.isClientSelectionPending()) {
                authManager.setClientSelectionPending(false);
                clientSubject.onNext(info);
                CrewManager.getInstance().applyCrew();
            } else {
                CrewManager.getInstance().resetStore();
            }
        }
    }

    private Comparator<ClientInfo> createClientComparator() {
        return (a, b) -> compareClientTypes(a, b);
    }

    /**
     * In corporate-only mode keeps ENTITY clients, skipping nulls; if none are ENTITY the whole
     * list is kept. Example: [ENTITY A, INDIVIDUAL B] gives [A], [INDIVIDUAL B] gives [B]. The
     * result is always a new list.
     */
    private List<ClientInfo> filterEntityClients(List clients) {
        if (PaymentManager.getInstance().isCorporateOnly() && !clients.isEmpty()) {
            List filteredList = new ArrayList();
            for (Object client : clients) {
                ClientInfo info = (ClientInfo) client;
                if (info != null && info.getClientType().equals(ClientInfo.ClientType.ENTITY)) {
                    filteredList.add(info);
                }
            }
            if (!filteredList.isEmpty()) {
                return filteredList;
            } else {
                return new ArrayList(clients);
            }
        } else {
            return new ArrayList(clients);
        }
    }

    private List<ClientInfo> sortClients(List clients) {
        return ClientInfoHelper.sortClients(clients);
    }

    /**
     * Empty strings count as absent, and any null value leaves its key out. Example: name "",
     * email "a@b", everything else null and includeFavourites false gives {"email":"a@b"}.
     */
    private JsonObject buildProfileJson(String name, String email, String birthday, Boolean useEmailInforming, String paymentOwnerId, List favourites, Boolean disableSms, Boolean disableCallback, boolean includeFavourites) {
        if (name == null || name.isEmpty()) {
            name = null;
        }
        String optionalEmail;
        if (email == null || email.isEmpty()) {
            optionalEmail = null;
        }
        else{
            optionalEmail = email;
        }
        if (birthday == null || birthday.isEmpty()) {
            birthday = null;
        }
        JsonObject json = new JsonObject();
        if (name != null) {
            json.addProperty("name", name);
        }
        if (optionalEmail != null) {
            json.addProperty("email", optionalEmail);
        }
        if (useEmailInforming != null) {
            json.addProperty("use_email_informing", useEmailInforming);
        }
        if (birthday != null) {
            json.addProperty("birthday", birthday);
        }
        if (disableSms != null) {
            json.addProperty("disable_sms", disableSms);
        }
        if (disableCallback != null) {
            json.addProperty("disable_callback", disableCallback);
        }
        if (includeFavourites) {
            List favList = favourites;
            // A null favourites argument falls back to the current client's saved favourites.
            if (favList == null) {
                favList = getFavourites();
            }
            if (favList != null && !favList.isEmpty()) {
                // Beyond Gson's usual skipping of static and transient fields, final fields are
                // also left out of each favourite.
                Gson gson = new GsonBuilder()
                        .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                        .create();
                JsonElement favElement = JsonParser.parseString(gson.toJson(favList));
                json.add("favourite_addresses", favElement);
            } else {
                // With includeFavourites set, the key is always sent, as an empty array when there
                // is nothing to send.
                json.add("favourite_addresses", new JsonArray());
            }
        }
        if (paymentOwnerId != null) {
            json.addProperty("payment_gate_owner_id", paymentOwnerId);
        }
        return json;
    }

    public ClientInfo getDefaultClient() {
        return ClientInfoHelper.getDefaultClient(getClients());
    }

    public ClientInfo findClientByName(String name) {
        return ClientInfoHelper.findClient(getClients(), name);
    }

    public List<HistoryAddress> getClientItems() {
        return ClientInfoHelper.getHistoryAddresses(getCurrentClient());
    }

    public List<ClientInfo.Favourite> getFavourites() {
        ClientInfo current = getCurrentClient();
        if (current != null) {
            return current.getFavouriteAddresses();
        }
        return null;
    }

    public List<ClientInfo> getClientList() {
        return ClientInfoHelper.getClientList(getClients());
    }

    public PublishSubject getLoadSubject() {
        return loadSubject;
    }

    /**
     * -1 means no client id has been saved.
     */
    public int getSavedClientId() {
        return PrefsStore.getInt("client_id", -1);
    }

    /**
     * Chooses the current client on every call from clientInfos and the saved id. If the saved id
     * is found in the list it wins. If the saved id is 0 and not found, the first INDIVIDUAL is
     * taken, for example B from [ENTITY A, INDIVIDUAL B]. Any other unmatched id takes the first
     * client. With no saved id, the first ENTITY is taken, or else the first client. An empty list
     * gives null.
     */
    ClientInfo selectCurrentClient() {
        List<ClientInfo> clients = getClientList();
        int storedId = getSavedClientId();
        if (storedId != -1) {
            ClientInfo found = findClientById(storedId);
            if (found != null && clients.contains(found)) {
                return found;
            } else if (clients != null && clients.size() > 0) {
                if (storedId == 0) {
                    Iterator it = clients.iterator();
                    ClientInfo individual;
                    // Walks the list until an INDIVIDUAL appears and falls back to the first
                    // client when the iterator runs out.
                    do {
                        if (!it.hasNext()) {
                            return clients.get(0);
                        }
                        individual = (ClientInfo) it.next();
                    } while (!individual.getClientType().equals(ClientInfo.ClientType.INDIVIDUAL));
                    return individual;
                } else {
                    return clients.get(0);
                }
            } else {
                return null;
            }
        } else if (clients != null && clients.size() > 0) {
            for (ClientInfo entity : clients) {
                if (entity.getClientType().equals(ClientInfo.ClientType.ENTITY)) {
                    return entity;
                }
            }
            return clients.get(0);
        } else {
            return null;
        }
    }

    public PublishProcessor<ClientInfo> getClientSubject() {
        return clientSubject;
    }

    public boolean hasClientWithId(int clientId) {
        List<ClientInfo> allClients = clientInfos;
        if (allClients != null) {
            for (ClientInfo client : allClients) {
                if (client != null && client.getClientId() == clientId) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * False when signed out, when nothing is loaded, or when no current client can be chosen.
     */
    public boolean hasAvailableClients() {
        if (!AuthManager.getInstance().isAuthorized()) {
            return false;
        }
        List<ClientInfo> allClients = clientInfos;
        return allClients != null && allClients.size() > 0 && selectCurrentClient() != null;
    }

    /**
     * The token is read now rather than at subscription; the fetch runs on the subscribing
     * scheduler, and onClientsLoaded runs there on success.
     */
    public Single<List<ClientInfo>> loadClientInfos() {
        DebugLogger.getInstance().debugWithTag(ClientInfoRepository.class, "LOADING", "I started");
        if (!AuthManager.getInstance().isAuthorized()) {
            return Single.error(new IOException("UNAUTHORIZED"));
        } else {
            String authToken = AuthManager.getInstance().getAuthToken();
            ClientInfoRepository instance = this;
            return Single.fromCallable(() -> fetchClientInfos(authToken))
                    .doOnSuccess(loadedClients -> instance.onClientsLoaded((List) loadedClients));
        }
    }

    /**
     * Blocks the calling thread on the network. The list is filtered but not sorted. The current
     * client is reselected only if no id is saved or the saved id is still present; for example,
     * with saved id 42 missing, the selection and the stored preference stay as they were.
     */
    public void refreshClients() throws IOException {
        List<ClientInfo> clients = ClientInfoApi.getClientInfos(AuthManager.getInstance().getAuthToken());
        clientInfos = filterEntityClients(clients);
        int savedId = getSavedClientId();
        if (savedId == -1 || hasClientWithId(savedId)) {
            ClientInfo selected = selectCurrentClient();
            selectClient(selected);
        }
    }

    /**
     * Both the fetch and the callbacks run on the io scheduler; failures go to DebugLogger, and
     * the loaded list is not used past onLoadComplete.
     */
    public void startLoading() {
        ClientInfoRepository instance = this;
        io.reactivex.disposables.Disposable disposable = loadClientInfos().subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.schedulers.Schedulers.io())
                .doOnSuccess(loadedClients -> instance.onLoadComplete((List) loadedClients))
                .subscribe(loadedClients -> discardList((List) loadedClients), DebugLogger.getInstance()::logException);
        subscriptions.add(disposable);
    }

    public boolean hasClientsInfo() {
        return ClientInfoHelper.hasClientsInfo(getClients());
    }

    /**
     * Resolves the current client's payment gate owner id through findClientByName and passes the
     * match, possibly null, to ClientInfoHelper.markSelected together with the loaded list.
     */
    public void saveSelectedClient() {
        ClientInfo selected = selectCurrentClient();
        if (selected != null) {
            String ownerName = selected.getPaymentGateOwnerId();
            ClientInfo defaultClient = findClientByName(ownerName);
            ClientInfoHelper.markSelected(clientInfos, defaultClient);
        }
    }

    /**
     * Checks run in order (signed in, then non-null request) and each failure becomes an errored
     * Single; the JSON is built before subscription.
     */
    public Single<Boolean> changeFamilyAccount(ChangeFamilyAccountRequest request) {
        if (!AuthManager.getInstance().isAuthorized()) {
            return Single.error(new IOException("unauthorized access"));
        } else {
            String authToken = AuthManager.getInstance().getAuthToken();
            if (!AuthManager.getInstance().isAuthorized()) {
                return Single.error(new IOException("auth token cannot be empty"));
            } else if (request == null) {
                return Single.error(new IOException("request param cannot be empty"));
            } else {
                JsonObject json = ClientInfoHelper.familyAccountToJson(request);
                return Single.fromCallable(() -> requestFamilyAccountChange(authToken, json));
            }
        }
    }

    public void markNeedsReload() {
        needsReload = true;
    }

    /**
     * Persists the id first so later selectCurrentClient calls return this client; a null client
     * is ignored.
     */
    public void selectClient(ClientInfo client) {
        if (client != null) {
            PrefsStore.putInt("client_id", client.getClientId());
            applyClientInfo(client);
        }
    }

    /**
     * Same flow as loadClientInfos but through the getClients endpoint, and success goes to
     * onClientsFetched; when signed out the IOException carries no message.
     */
    public Single<List<ClientInfo>> loadClientsFromServer() {
        DebugLogger.getInstance().debugWithTag(ClientInfoRepository.class, "LOADING", "I started");
        if (!AuthManager.getInstance().isAuthorized()) {
            return Single.error(new IOException());
        }
        String authToken = AuthManager.getInstance().getAuthToken();
        return Single.fromCallable(() -> fetchClientsFromServer(authToken))
                .doOnSuccess(this::onClientsFetched);
    }

    /**
     * No sign-in check here; with includeFavourites false, the favourites argument never reaches
     * the JSON.
     */
    public Single<Boolean> updateClientProfile(String name, String email, String birthday, Boolean useEmailInforming, String paymentOwnerId, List favourites) {
        String authToken = AuthManager.getInstance().getAuthToken();
        String virtualService = VirtualServiceManager.getInstance().getServiceKey();
        JsonObject json = buildProfileJson(name, email, birthday, useEmailInforming, paymentOwnerId, favourites, null, null, false);
        return Single.fromCallable(() -> sendClientProfile(authToken, virtualService, json));
    }

    /**
     * Callers pass the stored sign-in code first (AuthManager.getStoredCode); it is no part of the
     * profile, so the client's name is left as the server has it.
     */
    public Single<Boolean> updateClientSettings(String code, String email, String birthday, boolean useEmailInforming, String paymentOwnerId, Boolean disableSms, Boolean disableCallback) {
        // useEmailInforming is a primitive, so use_email_informing is always sent; no name key is
        // ever sent.
        String authToken = AuthManager.getInstance().getAuthToken();
        String virtualService = VirtualServiceManager.getInstance().getServiceKey();
        JsonObject json = buildProfileJson(null, email, birthday, useEmailInforming, paymentOwnerId, null, disableSms, disableCallback, false);
        return Single.fromCallable(() -> sendClientSettings(authToken, virtualService, json));
    }

    /**
     * Always sends favourite_addresses, taken from the argument, or the current client's list when
     * the argument is null, or as an empty array.
     */
    public Single<Boolean> updateClientProfileWithFavourites(String name, String email, String birthday, Boolean useEmailInforming, String paymentOwnerId, List favourites) {
        String authToken = AuthManager.getInstance().getAuthToken();
        String virtualService = VirtualServiceManager.getInstance().getServiceKey();
        JsonObject json = buildProfileJson(name, email, birthday, useEmailInforming, paymentOwnerId, favourites, null, null, true);
        return Single.fromCallable(() -> sendClientProfileWithFavourites(authToken, virtualService, json));
    }

    /**
     * Same filter, sort, select and complete steps as onClientsLoaded, for lists from
     * loadClientsFromServer.
     */
    void onClientsFetched(List clients) {
        List filtered = filterEntityClients(clients);
        clientInfos = filtered;

        List sorted = sortClients(filtered);
        clientInfos = sorted;

        Collections.sort(sorted, createClientComparator());
        ClientInfo selected = selectCurrentClient();
        if (selected != null) {
            selectClient(selected);

            loadSubject.onComplete();
        } else {
            loadSubject.onComplete();
        }
    }

    /**
     * Adds a request.isCorrect() check after the null check; the error message embeds the
     * request's toString.
     */
    public Single<Integer> changeEmployee(ChangeEmployeeRequest request) {
        if (!AuthManager.getInstance().isAuthorized()) {
            return Single.error(new IOException("unauthorized access"));
        } else {
            String authToken = AuthManager.getInstance().getAuthToken();
            if (!AuthManager.getInstance().isAuthorized()) {
                return Single.error(new IOException("auth token cannot be empty"));
            } else if (request == null) {
                return Single.error(new IOException("request param cannot be empty"));
            } else if (!request.isCorrect()) {
                return Single.error(new IOException(String.format("request param is invalid %s", request.toString())));
            } else {
                JsonObject json = ClientInfoHelper.employeeToJson(request);
                return Single.fromCallable(() -> sendChangeEmployee(authToken, json));
            }
        }
    }

    /**
     * clear disposes the held subscriptions but leaves the container usable, so startLoading can
     * be called again.
     */
    public void dispose() {
        subscriptions.clear();
    }

    public List<ClientInfo.Favourite> toFavourites(List<HistoryAddress> addresses) {
        return ClientInfoHelper.toFavourites(addresses);
    }

    public void clearClients() {
        clientInfos = null;
    }

    /**
     * Lazy and with no sign-in check; the arguments are passed to the API unchanged.
     */
    public Single<List<AccountHistoryItem>> getAccountHistory(AccountHistoryItem.AccountKind accountKind, int offset, int limit, int filterParam) {
        return Single.fromCallable(() -> fetchAccountHistory(accountKind, offset, limit, filterParam));
    }

    /**
     * Yields the current client's email, or null when none can be chosen.
     */
    public String getCurrentClientName() {
        ClientInfo current = getCurrentClient();
        if (current == null) {
            return null;
        }
        return current.getEmail();

    }

    /**
     * Not cached: each call repeats the selection from the saved id.
     */
    public ClientInfo getCurrentClient() {
        return selectCurrentClient();
    }

    /**
     * Searches a copy of the list; any throwable while copying or searching is logged and becomes
     * null.
     */
    public ClientInfo findClientById(int clientId) {
        try {
            List<ClientInfo> clientsCopy = clientInfos != null ? new ArrayList(clientInfos) : null;

            if (clientsCopy != null && !clientsCopy.isEmpty()) {
                for (ClientInfo client : clientsCopy) {
                    if (client != null && client.getClientId() == clientId) {
                        return client;
                    }
                }
                return null;
            }

            return null;
        } catch (Throwable error) {
            DebugLogger.getInstance().logException(error);
            return null;
        }
    }

    public Comparator<ClientInfo> getSortComparator() {
        return ClientInfoHelper.getComparator();
    }

    public List<ClientInfo> getClients() {
        return clientInfos;
    }

    /** The account with this id among the loaded ones, or null. */
    public ClientInfo getClientInfo(int clientId) {
        List<ClientInfo> clients = clientInfos;
        if (clients != null) {
            for (ClientInfo client : clients) {
                if (client != null && client.getClientId() == clientId) return client;
            }
        }
        return null;
    }

    /** The account the session was opened for. */
    public ClientInfo getSessionClient() {
        String id = SessionManager.getInstance().getClientId();
        if (id == null || id.isEmpty()) return null;
        try {
            // The session keeps the id as text; for example "17" looks up client 17, while a
            // non-numeric id gives null.
            return getClientInfo(Integer.parseInt(id));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A finished order changes balances and bonuses, so the accounts are loaded again next time. */
    public void onOrderFinished() {
        // The next applyClientInfo will refresh the payment controller.
        markNeedsReload();
    }
}
