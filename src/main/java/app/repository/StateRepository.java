/*
 * Process-wide store for road-event state: the cached event types, the latest filtered offers, a
 * ready flag and the user's current selection. Network calls go through RoadEventApi, each using
 * the access token and selected service name read when the Rx source is built, not when it is
 * subscribed. Fetching types caches them so later fetches skip the request, polling offers
 * overwrites the cached offers on every tick, and sending a selection clears it once the API
 * returns true.
 */
package app.repository;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import auth.AuthManager;

import app.events.VirtualServiceManager;

import velvadex.RoadEventApi;
import velvadex.RoadEventMapper;
import velvadex.RoadEventSettings;

import velvadex.RoadEvent;
import velvadex.RoadEventSelection;
import velvadex.RoadEventType;

import io.reactivex.Flowable;
import io.reactivex.Single;

/**
 * Стейт хранилища
 **/
public class StateRepository {

    private static StateRepository instance;
    private final RoadEventSettings limiter = new RoadEventSettings();

    private List<RoadEventType> items;
    private List<RoadEvent> offers;
    private boolean ready;
    private RoadEventSelection selection;

    private StateRepository() { }

    /**
     * Created lazily on first call, with a second null check inside the class lock so concurrent
     * first callers do not build two instances.
     */
    public static StateRepository getInstance() {
        if (instance == null) {
            synchronized (StateRepository.class) {
                if (instance == null) {
                    instance = new StateRepository();
                }
            }
        }
        return instance;
    }

    /**
     * Token and endpoint are read now, but the selection is read only at subscription, so whatever
     * is set by then is sent; a true result clears it, a false one keeps it.
     */
    public Single<Boolean> sendRoadEvent() {
        final String token = AuthManager.getInstance().getAccessToken();
        final String endpoint = VirtualServiceManager.getInstance().getSelectedServiceName();
        return Single.fromCallable(() -> sendSelection(token, endpoint))
                .map(this::clearSelectionIfDone);
    }

    public List<RoadEvent> getOffers() {
        // Never returns null: until a poll stores offers, each call gets a new empty list, so
        // adding to it changes nothing stored.
        return offers == null ? new ArrayList<>() : offers;
    }

    public RoadEventSelection getSelection() {
        return selection;
    }

    /**
     * Linear search; returns null when types were never fetched or no id matches.
     */
    public RoadEventType findItemById(long id) {
        if (items != null) {
            for (RoadEventType item : items) {
                if (item.getId() == id) {
                    return item;
                }
            }
        }
        return null;
    }

    public List<RoadEventType> getItems() {
        return items;
    }

    public boolean isReady() {
        return ready;
    }

    public Single<List<RoadEventType>> fetchItems() {
        final String token = AuthManager.getInstance().getAccessToken();
        final String endpoint = VirtualServiceManager.getInstance().getSelectedServiceName();
        // Once stored, items are returned without a request even if the token or service changed;
        // a failed fetch leaves items null so the next call requests again, and two calls before
        // the first completes each send a request.
        if (items == null) {
            return Single.fromCallable(() -> requestItems(token, endpoint)).map(this::storeItems);
        }
        return Single.just(items);
    }

    public boolean isThrottled() {
        // Reads the settings' isVelvaDexEnabled flag on every call.
        return limiter.isVelvaDexEnabled();
    }

    public Flowable<List<RoadEvent>> observeOffers() {
        final String token = AuthManager.getInstance().getAccessToken();
        final String endpoint = VirtualServiceManager.getInstance().getSelectedServiceName();
        // First tick fires at once, then every 10 seconds until unsubscribed, each reusing the
        // token and endpoint captured here.
        return Flowable.interval(0L, 10L, TimeUnit.SECONDS)
                .map(tick -> requestOffers(token, endpoint, tick))
                .map(this::storeOffers);
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void setSelection(RoadEventSelection selection) {
        this.selection = selection;
    }

    private Boolean sendSelection(String token, String endpoint) throws Exception {
        return RoadEventApi.sendRoadEvent(selection, token, endpoint);
    }

    private Boolean clearSelectionIfDone(Boolean done) throws Exception {
        if (done) {
            selection = null;
        }
        return done;
    }

    private static List requestItems(String token, String endpoint) throws Exception {
        return RoadEventApi.fetchEventTypes(token, endpoint);
    }

    private List storeItems(List fetchedItems) throws Exception {
        items = fetchedItems;
        return fetchedItems;
    }

    private static List requestOffers(String token, String endpoint, Long tick) throws Exception {
        // The tick value is unused, so every poll sends the same request.
        return RoadEventApi.fetchVelvaDex(token, endpoint);
    }

    private List storeOffers(List fetchedOffers) throws Exception {
        // The cache keeps only what filterActiveEvents returns, while the stream emits the full
        // fetched list, so subscribers and getOffers can see different lists.
        offers = RoadEventMapper.filterActiveEvents(fetchedOffers);
        return fetchedOffers;
    }

}
