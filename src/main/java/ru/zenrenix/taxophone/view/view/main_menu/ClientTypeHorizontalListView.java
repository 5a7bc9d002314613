/*
 * Horizontal list of the user's client profiles from ClientInfoRepository, kept in the
 * repository's sort order. The adapter and the scroll-position lookup both build the same sorted
 * copy, so their indices match. A subscription to the repository's client subject refreshes the
 * list on the main thread until releaseSubscription disposes it. Taps do nothing unless the view
 * is selectable; a tap applies the client's stored card, then either reports the entries with id
 * -100 or -200 or switches the current client and notifies the listener.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import ui.widgets.OverScrollView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.reactivex.disposables.Disposable;

import auth.AuthManager;

import app.order.payment.PaymentManager;

import app.crew.CrewManager;

import app.analytics.Analytics;

import clientinfo.ClientInfoRepository;

import app.rx.schedulers.DebugLogger;

import order.OrderManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.view.adapters.CustomLayoutManager;
import ru.zenrenix.taxophone.view.adapters.ClientTypeAdapter;
import io.reactivex.android.schedulers.AndroidSchedulers;

public class ClientTypeHorizontalListView extends OverScrollView {
    /**
     * Held so releaseSubscription can dispose it; it is created in the constructor through
     * initView.
     */
    private Disposable subscription;
    private ClientTypeAdapter adapter;
    private RecyclerView recyclerView;
    private ClientTypeListener listener;
    /**
     * Gates both item taps and raw touches on the list; setSelectable also dims the view when it
     * is false.
     */
    private boolean selectable;

    public ClientTypeHorizontalListView(final Context context,
                                        final AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * The guard runs only when there is no default client; it then returns false unless a current
     * client exists and is an individual family account. When a default client exists, the list is
     * indexed without those checks.
     */
    private boolean isSpecialClient(final int clientPosition, List<ClientInfo> clientList) {
        final ClientInfo currentClient = ClientInfoRepository.getInstance().getCurrentClient();
        final ClientInfo defaultClient = ClientInfoRepository.getInstance().getDefaultClient();
        if (defaultClient == null) {
            if (currentClient == null || clientList == null || clientList.size() < clientPosition ||
                    !currentClient.isIndividualFamilyAccount()) {
                return false;
            }
        }
        final ClientInfo selectedClient = clientList.get(clientPosition);
        if (selectedClient == null) {
            return false;
        }
        return selectedClient.getClientId() == -100 ||
                selectedClient.getClientId() == -200;
    }

    private boolean handleTouch(final View view,
                                final MotionEvent event) {
        // Returning true consumes the touch, so a non-selectable list can't be scrolled or tapped
        // by touch.
        return !selectable;
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_client_type_horizontal_list_view, this, true);
        recyclerView = findViewById(R.id.recycler);
        recyclerView.addOnItemTouchListener(getOnItemTouchListener());
        setupAdapter();
        setupLayoutManager();
        subscribeClientInfo();
    }

    /**
     * The emitted value is ignored; each emission rebuilds the list from the repository. The
     * throws clause matches the Rx consumer signature.
     */
    private void onClientInfoLoaded(final ClientInfo clientInfo) throws Exception {
        onReadyToShow();
    }

    private void onClientSelected(final int position) {
        final ClientInfoRepository clientInfoRepository = ClientInfoRepository.getInstance();
        // Marked authorized before any comparison, so this happens even when the method returns
        // early below.
        AuthManager.getInstance().setAuthorized(true);
        final ClientInfo selectedClient = getClientInfoList().get(position);
        final ClientInfo currentClient = ClientInfoRepository.getInstance().getCurrentClient();

        // Tapping the client that is already current, or either client being null, returns without
        // refreshing, scrolling or notifying.
        if (selectedClient != null && currentClient != null && !currentClient.equals(selectedClient)) {
            CrewManager.getInstance().setCacheEnabled(true);
            clientInfoRepository.selectClient(selectedClient);
            CrewManager.getInstance().setCrewSelected(true);
            CrewManager.getInstance().clearTypeCache();
        } else {
            return;
        }

        adapter.notifyDataSetChanged();

        // Switching clients clears the service of an active order.
        if (OrderManager.getInstance().isActive()) {
            OrderManager.getInstance().clearService();
        }

        // The position is looked up again in the freshly sorted list, after the selection has
        // changed.
        final int clientPosition = getPositionOfSelectedClientInfo();
        recyclerView.smoothScrollToPosition(clientPosition);

        if (listener != null) {
            listener.onClientChanged();
        }

        sendUserChangeEvent();
    }

    private void notifyListenerChanged() {
        if (listener != null) {
            listener.onDataChanged();
        }
    }

    private void onItemClicked(final int position) {
        if (selectable) {
            // Runs before the branch, so the special entries also get their stored card applied.
            updateCurrency(position, getClientInfoList());
            if (isSpecialClient(position, getClientInfoList())) {
                notifyListenerChanged();
                sendFamilyOpenEvent();
            } else {
                onClientSelected(position);
            }
        } else {
            return;
        }

        // Read after the branch, so after a switch this is the newly selected client; a client
        // without auction orders clears the card flag and zeroes the tariff amount.
        final ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();

        if (client != null && !client.isUseAuctionOrders()) {
            PaymentManager.getInstance().setCardFlag(false);
            PaymentManager.getInstance().setTariffAmount(0D);
        }
    }

    // Проверяет и устанавливает на пользователе выбранную карту для оплаты

    private void updateCurrency(final int position, final List<ClientInfo> clients) {
        if (ClientInfoRepository.getInstance().getCurrentClient() == null) return;
        if (clients == null || clients.size() < position) return;

        final ClientInfo clientInfo = clients.get(position);
        if (clientInfo == null) {
            return;
        }

        // An empty or null card id leaves the draft's selected card unchanged, as do null payment
        // options.
        final String currency = PaymentManager.getInstance().getCardForClient(clientInfo.getClientId());
        if (!TextUtils.isEmpty(currency)) {
            final PaymentOptions options = PaymentManager.getInstance().getOrderDraftOptions();
            if (options != null) options.setSelectedCardId(currency);
        }
    }

    private void sendUserChangeEvent() {
        final Analytics analytics = Analytics.getInstance();
        final Bundle bundle = new Bundle();
        analytics.logCustomEvent("on_user_change", bundle);
    }

    private void sendFamilyOpenEvent() {
        final Analytics analytics = Analytics.getInstance();
        final Bundle bundle = new Bundle();
        analytics.logCustomEvent("on_family_open", bundle);
    }

    /**
     * Logs the error; under the Rx contract the stream ends after an error, so the list stops
     * refreshing from the subject.
     */
    private static void handleError(final Throwable throwable) throws Exception {
        DebugLogger.getInstance().logException(throwable);
    }

    private void subscribeClientInfo() {
        subscription = ClientInfoRepository.getInstance().getClientSubject()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onClientInfoLoaded,
                        ClientTypeHorizontalListView::handleError);
    }

    private List<ClientInfo> getClientInfoList() {
        // Sorting a copy leaves the repository's own list in its order.
        List<ClientInfo> clientList = new ArrayList<>(ClientInfoRepository.getInstance().getClientList());
        Collections.sort(clientList, ClientInfoRepository.getInstance().getSortComparator());
        return clientList;
    }

    private void setupLayoutManager() {
        CustomLayoutManager layoutManager = new CustomLayoutManager(getContext(), LinearLayout.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // This needs setupAdapter to have run first, as initView does; otherwise a null adapter
        // would be attached.
        recyclerView.setAdapter(adapter);
        recyclerView.setOnTouchListener(this::handleTouch);
    }

    private void setupAdapter() {
        adapter = new ClientTypeAdapter();
        adapter.setClients(getClientInfoList());
        adapter.setOnItemClickListener(this::onItemClicked);
    }

    private RecyclerView.SimpleOnItemTouchListener getOnItemTouchListener() {
        return new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(final RecyclerView rv, final MotionEvent e) {
                final int action = e.getAction();

                if (action == MotionEvent.ACTION_DOWN) {
                    if (listener != null) {
                        listener.onTouchStart();
                    }
                } else if (action == MotionEvent.ACTION_UP) {
                    if (listener != null) {
                        listener.onTouchEnd();
                    }
                }

                // Returns the default result, so down and up events are only observed and still
                // reach the items.
                return super.onInterceptTouchEvent(rv, e);
            }
        };
    }

    private int getPositionOfSelectedClientInfo() {
        // This search uses the same sorted list the adapter shows, so the index matches the
        // displayed position. No match, or a null list or client, falls back to 0.
        final List<ClientInfo> clients = getClientInfoList();
        if (clients == null) {
            return 0;
        }
        final ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        if (clientInfo == null) {
            return 0;
        }

        for (int i = 0, max = clients.size(); i < max; i++) {
            final ClientInfo client = clients.get(i);

            if (client != null && client.equals(clientInfo)) {
                return i;
            }
        }
        return 0;
    }

    @Override
    protected void onReadyToShow() {
        adapter.setClients(getClientInfoList());
        adapter.notifyDataSetChanged();
        // Each refresh scrolls to the current client, or to position 0 when it is not found.
        recyclerView.smoothScrollToPosition(getPositionOfSelectedClientInfo());
    }

    public void releaseSubscription() {
        // Safe to call repeatedly; once disposed, repository emissions no longer refresh the list.
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
            subscription = null;
        }
    }

    public void setListener(final ClientTypeListener listener) {
        this.listener = listener;
    }

    public void setSelectable(final boolean selectable) {
        this.selectable = selectable;
        setAlpha(selectable ? 1.0f : 0.55f);
    }

    public interface ClientTypeListener {

        void onDataChanged();

        void onTouchStart();

        void onTouchEnd();

        void onClientChanged();
    }
}
