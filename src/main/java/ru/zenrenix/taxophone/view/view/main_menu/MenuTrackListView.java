/*
 * Shows the ordered addresses of an order in a RecyclerView and lets the user pick, reorder and
 * edit them in one of two modes. In draft mode (UNCREATED_ORDER) the addresses are read from and
 * written back to the OrderManager draft. In created mode (CREATED_ORDER) they are edited through
 * an Order2 copy. onReadyToShow copies the working list into the addresses field and hands it to
 * the adapter. Adapter callbacks for clicks, drags, list changes and the action button come back
 * here and are forwarded to the TrackListListener. setDisplayType must be called before
 * onReadyToShow, because with no mode getWorkingAddresses returns null and nothing is shown.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.address2.AddressBeforeCreating;
import app.address2.AddressItem;
import app.crew.CrewManager;
import order.OrderManager;
import app.order3.Order;
import app.order3.OrderDraft;
import app.order3.Order2;
import app.ui.swipe.SwipeHandler;
import app.ui.swipe.TrackSwipeCallback;

import ui.widgets.OverScrollView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.view.adapters.TrackListAdapter;
import ru.zenrenix.taxophone.view.adapters.ChatAdapter;

public class MenuTrackListView extends OverScrollView implements TrackListAdapter.TrackListListener, SwipeHandler {

    /**
     * Events this view forwards to its host; each call is skipped while no listener is set.
     */
    public interface TrackListListener {

        void onBackPressed();

        void onOrderUpdated();

        void onAddressesUpdated();

        void onAddressAdded();

        void onAddressRemoved();

        void onDragStarted();

        void onSelectionCleared();
    }

    /**
     * Picks where addresses come from and are written back to: the OrderManager draft or
     * updatedOrder. The same value is also handed to the adapter and to the swipe callback.
     */
    public enum DisplayType {
        UNCREATED_ORDER,
        CREATED_ORDER
    }

    private TrackListAdapter adapter;
    /**
     * Working copy shown by the adapter; it is replaced on each successful onReadyToShow and read
     * back by onTrackListChanged.
     */
    private List<AddressBeforeCreating> addresses = new ArrayList<>();
    private DisplayType displayType;
    private TrackListListener listener;
    private String orderState;
    /**
     * Edited copy of a created order, either set from outside or created lazily from the current
     * order's id in setSelectedIndex.
     */
    private Order2 updatedOrder;
    private ItemTouchHelper.Callback touchCallback;
    private ItemTouchHelper itemTouchHelper;

    /**
     * Shared by every instance; its top margin is read once from the application resources when
     * the class loads, so TaxophoneApplication.instance() must already be available then.
     */
    private static final ChatAdapter.ItemSpacingDecoration itemDecoration;

    static {
        final int topMargin = (int) TaxophoneApplication.instance().getResources()
                .getDimension(R.dimen.type_name_margin_top);
        itemDecoration = new ChatAdapter.ItemSpacingDecoration(topMargin, 0);
    }

    public MenuTrackListView(Context context) {
        super(context);
        initViews();
    }

    public MenuTrackListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * The adapter reports both item events and drag starts to this object, and the ItemTouchHelper
     * callback is built on the same adapter, so drags started in handleSwipe act on the rows it
     * shows.
     */
    private void initViews() {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        final View root = inflater.inflate(R.layout.layout_menu_track_list_view, this, true);

        adapter = new TrackListAdapter();
        adapter.setListener(this);
        adapter.setDragStartListener(this);
        final RecyclerView recyclerView = root.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(itemDecoration);

        adapter.setOnItemClickListener(position -> onAddressClicked(position));

        touchCallback = new TrackSwipeCallback(adapter);
        itemTouchHelper = new ItemTouchHelper(touchCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * With an edited order, looks up its crew group id (0 when null) and checks whether that type
     * is a delivery type; without one, asks CrewManager about the current crew instead.
     */
    private boolean isCrewTypeAvailable() {
        if (updatedOrder != null) {
            final int crewTypeId = updatedOrder.getCrewGroup() != null ? updatedOrder.getCrewGroup() : 0;
            final CrewType crewType = CrewManager.getInstance().getCrewTypeById(crewTypeId);
            return crewType != null && crewType.isDelivery();
        }
        return CrewManager.getInstance().isDeliveryCrew();
    }

    /**
     * True only for indices strictly between the first and last; for a list of 4 that is indices 1
     * and 2, and a list of 2 or fewer has none.
     */
    private boolean isMiddleAddressIndex(final int index) {
        return addresses != null && !addresses.isEmpty() && index > 0 && index < addresses.size() - 1;
    }

    /**
     * Row 0 clears the selection. In draft mode it also reports an order update; in created mode
     * it does so only when editing is allowed, after resetting the payment type to -1. Example:
     * row 2 of 4 in created mode calls setSelectedIndex(2), which sets payment type 1. It then
     * clears the selection, stores stop error index 2 and reports onAddressAdded.
     */
    private void onAddressClicked(final int position) {
        if (position == 0) {
            if (displayType == DisplayType.CREATED_ORDER && !adapter.isEditAllowed()) {
                return;
            }
            if (listener != null) {
                listener.onSelectionCleared();
                if (displayType != DisplayType.CREATED_ORDER) {
                    listener.onOrderUpdated();
                }
            }
            if (displayType == DisplayType.CREATED_ORDER && adapter.isEditAllowed()) {
                if (updatedOrder != null) {
                    updatedOrder.setPaymentType(-1);
                }
                if (listener != null) {
                    listener.onOrderUpdated();
                }
            }
        } else if (displayType == DisplayType.UNCREATED_ORDER) {
            OrderManager.getInstance().setStopErrorIndex(position - 1);
        } else if (displayType == DisplayType.CREATED_ORDER) {
            setSelectedIndex(position);
        }

        // Row 0 is fully handled above, so the steps below apply to the other rows only.
        if (position == 0 || listener == null) {
            return;
        }
        listener.onSelectionCleared();
        if (isMiddleAddressIndex(position)) {
            if (displayType == DisplayType.CREATED_ORDER) {
                OrderManager.getInstance().setStopErrorIndex(position);
            }
            listener.onAddressAdded();
        } else {
            listener.onAddressRemoved();
        }
    }

    private AddressBeforeCreating getEmptyDestAddress() {
        return new AddressBeforeCreating("");
    }

    /**
     * Draft mode returns the draft's point list as is, or null without a draft. Created mode
     * converts the order's AddressItems and drops null or untitled ones. It still returns null
     * when the order has no addresses, so an empty list comes back only if every item was dropped.
     */
    private List<AddressBeforeCreating> getWorkingAddresses() {
        if (displayType == DisplayType.UNCREATED_ORDER) {
            List<AddressBeforeCreating> addresses = null;

            final OrderDraft orderDraft = OrderManager.getInstance().getOrderDraft();
            if (orderDraft != null) {
                addresses = orderDraft.getPoints();
            }

            return addresses;
        } else if (displayType == DisplayType.CREATED_ORDER) {
            if (updatedOrder != null) {
                final List<AddressItem> addresses = updatedOrder.getAddresses();
                final List<AddressBeforeCreating> validAddresses = new ArrayList<>();
                if (addresses != null && !addresses.isEmpty()) {
                    for (AddressItem address : addresses) {
                        if (address != null && address.getTitle() != null && !address.getTitle().isEmpty()) {
                            validAddresses.add(new AddressBeforeCreating(address));
                        }
                    }
                    return validAddresses;
                }
            }
        }

        return null;
    }

    /**
     * The row index is shifted by one, so row 1 becomes payment type 0; the edited copy is then
     * registered as the pending order.
     */
    private void setSelectedIndex(final int index) {
        final Order currentOrder = OrderManager.getInstance().getCurrentOrder();
        // The edited copy is created from the current order on first use
        if (updatedOrder == null) {
            if (currentOrder == null) {
                return;
            }
            updatedOrder = new Order2(currentOrder.getId());
        }

        updatedOrder.setPaymentType(index - 1);
        OrderManager.getInstance().setPendingOrder(updatedOrder);
    }

    @Override
    public void handleSwipe(final RecyclerView.ViewHolder viewHolder) {
        if (displayType != null) {
            if (displayType == DisplayType.UNCREATED_ORDER) {
                itemTouchHelper.startDrag(viewHolder);
            } else if (displayType == DisplayType.CREATED_ORDER) {
                // The first address of a created order moves only when editing is allowed
                if (viewHolder.getAdapterPosition() != 0 || (viewHolder.getAdapterPosition() == 0 && adapter.isEditAllowed())) {
                    itemTouchHelper.startDrag(viewHolder);
                }
            }
        }
    }

    @Override
    public void onReadyToShow() {
        final List<AddressBeforeCreating> workingAddresses = getWorkingAddresses();
        // A null source leaves the previous list and the adapter contents unchanged.
        if (workingAddresses == null) {
            return;
        }

        // Copied so that appending the placeholder below does not change the source list.
        addresses = new ArrayList<>(workingAddresses);

        // A linked created order with a single address and no delivery crew type gets an empty
        // destination row appended, so two rows are shown.
        if (displayType == DisplayType.CREATED_ORDER && addresses.size() == 1
                && OrderManager.getInstance().isOrderLinked() && !isCrewTypeAvailable()) {
            addresses.add(getEmptyDestAddress());
        }

        adapter.setTracks(addresses);
        adapter.notifyDataSetChanged();
    }

    /**
     * Consumes the back press only while a listener exists and the view is shown.
     */
    public boolean handleBackPress() {
        if (listener != null) {
            if (isShown()) {
                listener.onBackPressed();
                return true;
            }
        }

        return false;
    }

    @Override
    public void onActionClicked() {
        if (listener != null) {
            listener.onAddressesUpdated();
        }
    }

    public List<AddressBeforeCreating> getAddresses() {
        return addresses;
    }

    public String getOrderState() {
        return orderState;
    }

    public Order2 getUpdatedOrder() {
        return updatedOrder;
    }

    @Override
    public void onCreatedOrderChanged() {
        if (listener != null) {
            listener.onDragStarted();
        }
    }

    @Override
    public void onTrackListChanged() {
        // Writes the shown list back to its source: the draft, whose preliminary info is then
        // invalidated, or the edited order. Then it emits false on the result subject.
        final List<AddressBeforeCreating> addresses = getAddresses();

        if (displayType == DisplayType.UNCREATED_ORDER) {
            OrderManager.getInstance().getOrderDraft().setPoints(addresses);
            OrderManager.getInstance().invalidateDraft();
        } else if (displayType == DisplayType.CREATED_ORDER) {
            if (updatedOrder != null) {
                updatedOrder.setAddressesFromCopies(addresses);
            }
        }

        OrderManager.getInstance().getResultSubject().onNext(false);
    }

    /**
     * Also pushes the mode into the adapter and the swipe callback, so row behaviour and dragging
     * follow the same mode.
     */
    public void setDisplayType(final DisplayType displayType) {
        this.displayType = displayType;
        if (adapter != null) {
            adapter.setOrderMode(displayType);
        }
        if (touchCallback != null) {
            ((TrackSwipeCallback) touchCallback).setOrderState(displayType);
        }
    }

    public void setListener(final TrackListListener listener) {
        this.listener = listener;
    }

    public void setOrderState(final String orderState) {
        this.orderState = orderState;
    }

    public void setUpdatedOrder(final Order2 updatedOrder) {
        this.updatedOrder = updatedOrder;
    }
}
