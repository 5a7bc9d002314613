/*
 * Shows a list of orders in a RecyclerView, where each row is either a placed Order or an unsent
 * OrderDraft. The holder's bind checks the item's runtime type. Orders go through the bind*
 * methods, which read the order's own route points, bid, state and fare. Drafts go through the
 * bindUncreated* methods, which wrap the draft's raw route points in AddressItem and take price
 * and visibility decisions from shared manager state. Many branches also consult singletons
 * (OrderManager, CrewManager, PaymentManager, OrderHistoryManager, TimeManager), so the same item
 * can render differently depending on their state at bind time. Since holders are recycled, most
 * bind methods set or clear each view they touch.
 */
package jaldato.ui

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.address2.AddressItem
import order.OrderManager
import app.order3.Order
import app.order3.OrderDraft
import app.order3.OrderEntity
import app.order.payment.PaymentManager
import app.crew.CrewManager
import app.time.TimeManager
import app.timezone.DriverTrack
import base.BaseRecyclerAdapter
import app.util.DateUtils2
import orderhistory.OrderHistoryManager
import language.LanguageManager
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType
import ru.zenrenix.taxophone.provider.crew_types_provider.models.PlaceholderCrewType
import ru.zenrenix.taxophone.utils.BitmapUtils
import java.util.Date

/**
 * The adapter owns only the items list. Row layout comes from onCreateViewHolder, and all per-row
 * logic lives in OrderViewHolder.bind.
 */
class OrdersAdapter : BaseRecyclerAdapter<OrdersAdapter.OrderViewHolder>() {

    /**
     * The application instance serves as context for string lookups and for the inflater used by
     * stop rows, so none of these depend on the hosting screen's context.
     */
    private val context = TaxophoneApplication.instance()
    /**
     * This uses the default setter, so assigning a new list only swaps the reference. Nothing in
     * this class signals the RecyclerView that the data changed.
     */
    var items: List<OrderEntity> = ArrayList()

    /**
     * Every row view is looked up once when the holder is built. Later binds only rewrite text and
     * visibility on these cached references.
     */
    inner class OrderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val itemsView: ViewGroup = itemView.findViewById(R.id.item_orders_view)
        private val consumerText: TextView = itemView.findViewById(R.id.order_consumer)
        private val departureIcon: ImageView =
            itemView.findViewById(R.id.departure_icon)
        private val itemIdText: TextView = itemView.findViewById(R.id.order_item_id)
        private val headerText: TextView = itemView.findViewById(R.id.order_item_header)
        private val totalAmountText: TextView = itemView.findViewById(R.id.total_amount)
        private val destinationIcon: ImageView =
            itemView.findViewById(R.id.destination_icon)
        private val departureTitle: TextView = itemView.findViewById(R.id.departure_title)
        private val departureSubtitle: TextView = itemView.findViewById(R.id.departure_subtitle)
        private val departurePlaceholder: TextView =
            itemView.findViewById(R.id.departure_placeholder)
        private val arrivalTitle: TextView = itemView.findViewById(R.id.arrival_title)
        private val arrivalSubtitle: TextView = itemView.findViewById(R.id.arrival_subtitle)
        private val arrivalPlaceholder: TextView =
            itemView.findViewById(R.id.arrival_placeholder)
        private val stopsBlock: LinearLayout =
            itemView.findViewById(R.id.stops_block)
        private val orderStatusText: TextView =
            itemView.findViewById(R.id.order_status)
        private val assignedCrewText: TextView =
            itemView.findViewById(R.id.assigned_crew)
        private val assignedCrewNumberText: TextView =
            itemView.findViewById(R.id.assigned_crew_number)
        // This is read fresh on each access, and a PlaceholderCrewType stands in when no crew type
        // is selected. Only the draft price path uses it.
        private val selectedCrewType: CrewType
            get() = CrewManager.getInstance().currentCrewType ?: PlaceholderCrewType()

        // The order's passengers value is used as a crew type id. A null order, a value of zero or
        // less, or an id with no match all give a PlaceholderCrewType, so callers never get null.
        private fun getCrewTypeOfOrder(order: Order?): CrewType {
            if (order != null && order.passengers > 0) {
                return CrewManager.getInstance().getCrewTypeById(order.passengers)
                    ?: PlaceholderCrewType()
            }
            return PlaceholderCrewType()
        }

        // A missing current crew type gives false, the same as one whose isDelivery is false. The
        // draft arrival binder hides the arrival section when this is true.
        private val isSelectedCrewTypeEnabled: Boolean
            get() {
                val crewType = CrewManager.getInstance().currentCrewType
                return crewType?.isDelivery == true
            }

        // A null order counts as unassigned, as does any order with isUnassigned set.
        private fun isOrderUnassigned(order: Order?): Boolean {
            return order == null || order.isUnassigned
        }

        // True only for an order that is assigned and whose state is "waiting_confirm" or
        // "driver_refused". While this holds, bindCrewInfo hides the crew details.
        private fun isWaitingForCrewConfirm(order: Order): Boolean {
            val state = order.state
            return (
              !isOrderUnassigned(order) &&
                state != null &&
                (state == "waiting_confirm" || state == "driver_refused")
            )
        }

        // All four arrival views are forced to VISIBLE before the text is set, so an Order row
        // always shows its arrival section whatever a previous draft bind left behind.
        private fun bindArrivalAddress(order: Order) {
            destinationIcon.setImageDrawable(
                BitmapUtils.createTintedDrawable(
                    R.drawable.ic_arrival,
                    R.color.accent
                )
            )
            arrivalTitle.visibility = View.VISIBLE
            arrivalSubtitle.visibility = View.VISIBLE
            arrivalPlaceholder.visibility = View.VISIBLE
            destinationIcon.visibility = View.VISIBLE
            // There are three outcomes. With a location name, the title and subtitle are filled
            // and the placeholder is cleared. With a point but no location name, only the
            // placeholder is filled. With no point at all, the three views are cleared.
            val arrivalAddressItem = order.lastRoutePoint
            if (arrivalAddressItem != null && !TextUtils.isEmpty(arrivalAddressItem.locationName)) {
                val arrivalAddressItemType = AddressItem.AddressType.ARRIVAL
                // When the point has a location name, the full address is built with a space
                // separator for the title, and the location name becomes the subtitle. For
                // example, a point whose full address comes back empty takes its title from
                // buildDisplayTitle joined with ", ".
                var addressFullName =
                    arrivalAddressItem.buildFullAddress(arrivalAddressItemType, " ")
                val subtitleText = arrivalAddressItem.locationName
                if (addressFullName.isEmpty()) {
                    addressFullName =
                        AddressItem.buildDisplayTitle(arrivalAddressItem, arrivalAddressItemType, ", ")
                }
                val titleText = addressFullName
                arrivalPlaceholder.text = null
                arrivalTitle.text = titleText
                arrivalSubtitle.text = subtitleText
            } else if (arrivalAddressItem != null) {
                // The !! makes a non-null result from buildFullAddress a precondition here,
                // because a null would throw. An empty result falls back to the point's title in
                // the placeholder.
                val titleText =
                    arrivalAddressItem.buildFullAddress(AddressItem.AddressType.ARRIVAL, ", ")!!
                val placeholderText = if (titleText.isNotEmpty()) titleText else arrivalAddressItem.title
                arrivalTitle.text = null
                arrivalSubtitle.text = null
                arrivalPlaceholder.text = placeholderText
            } else {
                arrivalTitle.text = null
                arrivalSubtitle.text = null
                arrivalPlaceholder.text = null
            }
        }

        // The arrival section is shown only when the order is linked and the selected crew type is
        // not a delivery type. For example, a delivery crew type hides it even for a linked draft.
        private fun bindUncreatedArrivalAddress(order: OrderDraft) {
            if (OrderManager.getInstance().isOrderLinked && !isSelectedCrewTypeEnabled) {
                destinationIcon.setImageDrawable(
                    BitmapUtils.createTintedDrawable(
                        R.drawable.ic_arrival,
                        R.color.accent
                    )
                )
                arrivalTitle.visibility = View.VISIBLE
                arrivalSubtitle.visibility = View.VISIBLE
                arrivalPlaceholder.visibility = View.VISIBLE
                destinationIcon.visibility = View.VISIBLE
                // The draft keeps a raw point rather than an AddressItem. It is wrapped with the
                // same constructor flag used for departure and stops, then laid out with the same
                // three-way rule as bindArrivalAddress.
                val arrivalRoutePoint = order.lastPoint
                if (arrivalRoutePoint != null) {
                    val arrivalAddressItem = AddressItem(arrivalRoutePoint, true)
                    if (!TextUtils.isEmpty(arrivalAddressItem.locationName)) {
                        val arrivalAddressItemType = AddressItem.AddressType.ARRIVAL
                        var addressFullName = arrivalAddressItem.buildFullAddress(
                            arrivalAddressItemType,
                            " "
                        )
                        val subtitleText = arrivalAddressItem.locationName
                        if (addressFullName.isEmpty()) {
                            addressFullName = AddressItem.buildDisplayTitle(
                                arrivalAddressItem,
                                arrivalAddressItemType,
                                ", "
                            )
                        }
                        val titleText = addressFullName
                        arrivalPlaceholder.text = null
                        arrivalTitle.text = titleText
                        arrivalSubtitle.text = subtitleText
                    } else {
                        val titleText = arrivalAddressItem.buildFullAddress(
                            AddressItem.AddressType.ARRIVAL,
                            ", "
                        )!!
                        val placeholderText = if (titleText.isNotEmpty()) titleText else arrivalAddressItem.title
                        arrivalTitle.text = null
                        arrivalSubtitle.text = null
                        arrivalPlaceholder.text = placeholderText
                    }
                } else {
                    // Unlike the Order path, a linked draft with no last point shows the
                    // empty-address text in the placeholder instead of leaving all three views
                    // blank.
                    arrivalPlaceholder.setText(R.string.orders_activity_empty_address)
                    arrivalTitle.text = null
                    arrivalSubtitle.text = null
                }
            } else {
                // The GONE visibility set below is switched back to VISIBLE when the holder is
                // later bound to a linked draft or an Order.
                arrivalTitle.text = null
                arrivalSubtitle.text = null
                arrivalPlaceholder.text = null
                destinationIcon.setImageDrawable(null)
                arrivalTitle.visibility = View.GONE
                arrivalSubtitle.visibility = View.GONE
                arrivalPlaceholder.visibility = View.GONE
                destinationIcon.visibility = View.GONE
                // Hiding stopsBlock here overrides bindUncreatedStops, which bind calls just
                // before this method. So a draft that is unlinked or uses a delivery crew type
                // shows no stops, even if it has intermediate points.
                stopsBlock.visibility = View.GONE
            }
        }

        // The cancel reason is shown only when it is non-empty and stateCode is above zero. For
        // example, stateCode 0 hides a non-empty reason. INVISIBLE keeps the line's space in the
        // layout, unlike GONE.
        private fun bindComment(order: Order?) {
            val cancelReason = order?.cancelReason
            if (order != null && !TextUtils.isEmpty(cancelReason) && order.stateCode > 0) {
                consumerText.text = cancelReason
                consumerText.visibility = View.VISIBLE
            } else {
                consumerText.text = null
                consumerText.visibility = View.INVISIBLE
            }
        }

        // Crew details stay hidden when there is no active bid or while the order waits for crew
        // confirmation. Otherwise the driver name and phone are joined with a single space.
        private fun bindCrewInfo(order: Order) {
            val activeBid = order.activeBid
            if (activeBid == null || isWaitingForCrewConfirm(order)) {
                clearCrewInfo()
            } else {
                val info = String.format("%s %s", activeBid.driverName, activeBid.driverPhone)
                if (info.isNotEmpty()) {
                    assignedCrewText.text = info
                    assignedCrewText.visibility = View.VISIBLE
                } else {
                    assignedCrewText.text = null
                    assignedCrewText.visibility = View.GONE
                }
                val number = activeBid.routeNumber
                // When a bid has no number, the number view is cleared and hidden.
                if (number != null && number.isNotEmpty()) {
                    assignedCrewNumberText.text = number
                    assignedCrewNumberText.visibility = View.VISIBLE
                } else {
                    assignedCrewNumberText.text = null
                    assignedCrewNumberText.visibility = View.GONE
                }
            }
        }

        // Both text views are emptied and set to GONE so their space collapses. Both the Order
        // path (no bid or awaiting confirmation) and the draft path call this.
        private fun clearCrewInfo() {
            assignedCrewText.text = null
            assignedCrewText.visibility = View.GONE
            assignedCrewNumberText.text = null
            assignedCrewNumberText.visibility = View.GONE
        }

        // Unlike arrival, this never changes visibility. No method in this class hides the
        // departure views, so only their text changes between binds.
        private fun bindDepartureAddress(order: Order) {
            departureIcon.setImageDrawable(
                BitmapUtils.getTintedDrawable(
                    R.drawable.ic_departure,
                    R.color.accent
                )
            )
            // This has the same three-way layout as bindArrivalAddress. With no first route point,
            // the departure views are cleared.
            val departureAddressItem: AddressItem? = order.firstRoutePoint
            if (departureAddressItem != null && !TextUtils.isEmpty(departureAddressItem.locationName))
            {
                val departureAddressItemType = AddressItem.AddressType.DEPARTURE
                // For departure, the title with a location name is built with ", " as separator,
                // whereas arrival uses a single space in the same case.
                var addressFullName =
                    departureAddressItem.buildFullAddress(departureAddressItemType, ", ")
                val subtitleText = departureAddressItem.locationName
                if (addressFullName.isEmpty()) {
                    addressFullName =
                        AddressItem.buildDisplayTitle(departureAddressItem, departureAddressItemType, ", ")
                }
                val titleText = addressFullName
                departurePlaceholder.text = null
                departureTitle.text = titleText
                departureSubtitle.text = subtitleText
            } else if (departureAddressItem != null) {
                val titleText = departureAddressItem.buildFullAddress(
                    AddressItem.AddressType.DEPARTURE,
                    ", "
                )!!
                // A departure point without a location name shows only the placeholder: the full
                // address if non-empty, otherwise the point's title.
                val placeholderText =
                    if (titleText.isNotEmpty()) titleText else departureAddressItem.title
                departureTitle.text = null
                departureSubtitle.text = null
                departurePlaceholder.text = placeholderText
            } else {
                departureTitle.text = null
                departureSubtitle.text = null
                departurePlaceholder.text = null
            }
        }

        // The draft's first point is wrapped in AddressItem with the same flag as the other draft
        // points, then given the location-name or placeholder layout used for Orders.
        private fun bindUncreatedDepartureAddress(order: OrderDraft) {
            departureIcon.setImageDrawable(
                BitmapUtils.getTintedDrawable(
                    R.drawable.ic_departure,
                    R.color.accent
                )
            )
            val departureRoutePoint = order.firstPoint
            if (departureRoutePoint != null) {
                // The AddressItem is built from the raw draft point so that locationName,
                // buildFullAddress and title can be read the same way as for an Order's route
                // points.
                val departureAddressItem = AddressItem(departureRoutePoint, true)
                if (!TextUtils.isEmpty(departureAddressItem.locationName)) {
                    val departureAddressItemType = AddressItem.AddressType.DEPARTURE
                    var addressFullName =
                        departureAddressItem.buildFullAddress(departureAddressItemType, ", ")
                    val subtitleText = departureAddressItem.locationName
                    if (addressFullName.isEmpty()) {
                        addressFullName = AddressItem.buildDisplayTitle(
                            departureAddressItem,
                            departureAddressItemType,
                            ", "
                        )
                    }
                    val titleText = addressFullName
                    departurePlaceholder.text = null
                    departureTitle.text = titleText
                    departureSubtitle.text = subtitleText
                } else {
                    val titleText = departureAddressItem.buildFullAddress(
                        AddressItem.AddressType.DEPARTURE,
                        ", "
                    )!!
                    val placeholderText =
                        if (titleText.isNotEmpty()) titleText else departureAddressItem.title
                    departureTitle.text = null
                    departureSubtitle.text = null
                    departurePlaceholder.text = placeholderText
                }
            }
        }

        // The id line depends on the history being loaded and collapses with GONE otherwise. The
        // header is always shown, built by parsing orderTime and formatting it through the history
        // manager.
        private fun bindOrderIdAndHeader(order: Order) {
            val historyManager = OrderHistoryManager.getInstance()
            if (OrderHistoryManager.getInstance().isHistoryLoaded) {
                val idText = historyManager.getFormattedDate(order)
                itemIdText.text = idText
                itemIdText.visibility = View.VISIBLE
            } else {
                itemIdText.text = null
                itemIdText.visibility = View.GONE
            }

            val headerTextValue = historyManager.formatDate(historyManager.parseDate(order.orderTime))
            headerText.text = headerTextValue
            headerText.visibility = View.VISIBLE
        }

        // INVISIBLE rather than GONE keeps both lines' space, so a draft row keeps the same top
        // layout as an Order row whose history is loaded.
        private fun clearOrderIdAndHeader() {
            itemIdText.text = null
            itemIdText.visibility = View.INVISIBLE
            headerText.text = null
            headerText.visibility = View.INVISIBLE
        }

        // Checks run in a fixed order: the auto-auction case first, then state-based text for
        // regular orders, then the preorder rules. The first match writes orderStatusText and
        // returns.
        private fun bindStatus(order: Order) {
            // A valid order with no bid that is still unassigned shows the auto-auction text no
            // matter what its state string says.
            if (order.isValid && !order.hasBid() && order.isUnassigned) {
                orderStatusText.text =
                    context.getString(R.string.order_list_state_auto_auction)
                return
            }
            if (!order.isPreorder) {
                val orderState = order.state ?: return
                // This maps each known state string to one text, and any state not listed falls
                // through to the auto-search text.
                val statusText = when (orderState) {
                    "finished" ->
                        context.getString(R.string.order_list_state_complete)
                    "crew_assigned" -> {
                        // formatArrivalTime is called again for the comparison and the output, and
                        // each call reads the current time. The match ignores case. When the
                        // arrival counts as now, only that text is shown, with no prefix.
                        if (formatArrivalTime(order).equals(context.getString(R.string.available_crews_time_to_arrive_now_2), true)) {
                            orderStatusText.text = formatArrivalTime(order)
                            return
                        }
                        var prefix = ""
                        // The elapsed-time prefix is added only when the crew is not arriving
                        // soon. For example, an arrival 5 minutes out with isArrivingSoon false
                        // gives the prefix, a space, then the minutes text. With isArrivingSoon
                        // true the result starts with a single space.
                        if (!order.isArrivingSoon) {
                            prefix = context.getString(R.string.available_crews_status_elapsed_time)
                        }
                        orderStatusText.text =
                            String.format("%s %s", prefix, formatArrivalTime(order) ?: "")
                        return
                    }
                    "moving_to_source_address" ->
                        context.getString(R.string.available_crews_time_to_arrive_now_2)
                    "crew_at_place" ->
                        context.getString(R.string.available_crews_status_crew_arrived_to_departure_address)
                    "client_inside" ->
                        context.getString(R.string.available_crews_status_on_the_way)
                    "aborted" ->
                        context.getString(R.string.special_transport_work_status_client_aborted)
                    "in_queue" ->
                        context.getString(R.string.order_in_queue)
                    "new" -> {
                        // The suggested-crew message appears only while the manager reports the
                        // order as updatable. Otherwise a new order reads as auto search.
                        if (OrderManager.getInstance().isOrderUpdatable) {
                            context.getString(R.string.suggested_crew_msg)
                        } else {
                            context.getString(R.string.order_list_state_auto_search)
                        }
                    }
                    "waiting_confirm" -> {
                        // An unassigned (or null) order shows the availability check, and an
                        // assigned one shows auto search.
                        if (isOrderUnassigned(order)) {
                            context.getString(R.string.available_crews_status_checking_availability)
                        } else {
                            context.getString(R.string.order_list_state_auto_search)
                        }
                    }
                    "pay_type_defined" -> {
                        // Both pay_type_defined and calc_completed map to the same description
                        // string.
                        context.getString(R.string.order_state_pay_type_defined_desc)
                    }
                    "calc_completed" -> {
                        context.getString(R.string.order_state_pay_type_defined_desc)
                    }
                    "driver_refused" -> {
                        // Only an unassigned (or null) order shows the refusal description. An
                        // assigned order in this state shows auto search.
                        if (isOrderUnassigned(order)) {
                            context.getString(R.string.order_state_driver_refused_desc)
                        } else {
                            context.getString(R.string.order_list_state_auto_search)
                        }
                    }
                    else -> context.getString(R.string.order_list_state_auto_search)
                }
                orderStatusText.text = statusText
            } else {
                // For preorders, only "aborted" has its own text. Otherwise the accepted message
                // needs both crewArrival and a track. If either is missing, the status is cleared.
                val orderState = order.state ?: return
                if (orderState == "aborted") {
                    orderStatusText.text =
                        context.getString(R.string.special_transport_work_status_client_aborted)
                    return
                }

                val arrivalTime = order.crewArrival
                val track: DriverTrack? = order.track
                if (arrivalTime == null || track == null) {
                    orderStatusText.text = null
                    return
                }
                // The accepted message has the preorder time string from DateUtils2 inserted into
                // the pre_order_accepted_message format.
                val message = context.getString(
                    R.string.pre_order_accepted_message,
                    DateUtils2.getPreOrderTimeString(order, true)
                )
                orderStatusText.text = message
            }
        }

        // This always sets VISIBLE. No Order path changes the status view's visibility, so the
        // view stays visible once shown.
        private fun bindUncreatedStatus() {
            orderStatusText.text =
                context.getString(R.string.order_list_state_uncreated)
            orderStatusText.visibility = View.VISIBLE
        }

        // The difference is arrival time minus the current time shifted by TimeManager's hours
        // offset. More than 60000 ms gives whole minutes by integer division. For example, 150000
        // ms gives 2, while exactly 60000 ms or any past time gives the now text. An empty or null
        // arrivalText gives null.
        private fun formatArrivalTime(order: Order): String? {
            val arrivalText = order.arrivalText
            if (!TextUtils.isEmpty(arrivalText)) {
                val differenceMillis = DateUtils2.parseDate(arrivalText).time - TimeManager.getInstance()
                    .applyHoursOffset(Date()).time
                if (differenceMillis > 60000) {
                    return context.getString(
                        R.string.time_minutes_abbr,
                        differenceMillis / 60000
                    )
                }
                return context.getString(R.string.available_crews_time_to_arrive_now_2)
            }
            return null
        }

        // Null entries are dropped before binding. If the list is empty, or if it has only nulls
        // such as [null, null], the stops block is hidden.
        private fun bindOrderStops(order: Order) {
            val middlePoints: List<AddressItem?> = order.middleRoutePoints
            if (middlePoints.isNotEmpty()) {
                val stops = ArrayList<AddressItem>()
                for (item in middlePoints) {
                    if (item != null) {
                        stops.add(item)
                    }
                }
                if (stops.isNotEmpty()) {
                    bindStops(stops)
                    return
                }
            }
            stopsBlock.visibility = View.GONE
        }

        // This mirrors bindOrderStops for drafts. Each non-null intermediate point is wrapped in
        // AddressItem, and the block is hidden when nothing is left.
        private fun bindUncreatedStops(order: OrderDraft) {
            val middlePoints = order.intermediatePoints
            if (middlePoints.isNotEmpty()) {
                val stops = ArrayList<AddressItem>()
                for (point in middlePoints) {
                    if (point != null) {
                        stops.add(AddressItem(point, true))
                    }
                }
                if (stops.isNotEmpty()) {
                    bindStops(stops)
                    return
                }
            }
            stopsBlock.visibility = View.GONE
        }

        // The holder is recycled, so old stop views are removed before the new ones are added.
        // Without this, each bind would append stops onto the previous row's list.
        private fun bindStops(stops: List<AddressItem>) {
            stopsBlock.visibility = View.VISIBLE
            if (stopsBlock.childCount > 0) {
                stopsBlock.removeAllViews()
            }
            for (i in stops.indices) {
                val stop = stops[i]
                val view = inflateStopView()
                if (view != null) {
                    val stopPlaceholderText: TextView =
                        view.findViewById(R.id.address_placeholder)
                    val stopTitleText: TextView = view.findViewById(R.id.address_title)
                    val stopSubtitleText: TextView = view.findViewById(R.id.address_subtitle)
                    val stopStartTime: TextView = view.findViewById(R.id.stop_time_start)
                    val stopEndTime: TextView = view.findViewById(R.id.stop_time_end)
                    // The address is built with a space separator, then stripped of leading and
                    // trailing characters up to space. One trailing comma is dropped, so "Main St
                    // 5," becomes "Main St 5". A lone "," of length 1 is kept.
                    var fullAddress =
                        stop.buildFullAddress(AddressItem.AddressType.ARRIVAL, " ").trim { it <= ' ' }
                    if (fullAddress.length > 1 && fullAddress.endsWith(",")) {
                        fullAddress = fullAddress.substring(0, fullAddress.length - 1)
                    }
                    // A stop without a location name shows only the placeholder line. If the
                    // cleaned address is empty, it falls back to buildDisplayTitle joined with
                    // DELIMITER.
                    if (TextUtils.isEmpty(stop.locationName)) {
                        var fallbackAddress =
                            stop.buildFullAddress(AddressItem.AddressType.ARRIVAL, " ").trim { it <= ' ' }
                        if (fallbackAddress.length > 1 && fallbackAddress.endsWith(",")) {
                            fallbackAddress =
                                fallbackAddress.substring(0, fallbackAddress.length - 1)
                        }
                        if (fallbackAddress.isEmpty()) {
                            fallbackAddress = AddressItem.buildDisplayTitle(
                                stop,
                                AddressItem.AddressType.ARRIVAL,
                                DELIMITER
                            )
                        }
                        stopTitleText.text = null
                        stopSubtitleText.text = null
                        stopPlaceholderText.text = fallbackAddress
                    } else {
                        // With a location name, the title gets the cleaned address, or the
                        // DELIMITER display title when that is empty, and the subtitle gets the
                        // location name.
                        if (fullAddress.isEmpty()) {
                            fullAddress = AddressItem.buildDisplayTitle(
                                stop,
                                AddressItem.AddressType.ARRIVAL,
                                DELIMITER
                            )
                        }
                        stopPlaceholderText.text = null
                        stopTitleText.text = fullAddress
                        stopSubtitleText.text = stop.locationName
                    }
                    stopsBlock.addView(view)
                    // The stop layout's start and end time views are hidden for every stop added
                    // here.
                    stopStartTime.visibility = View.GONE
                    stopEndTime.visibility = View.GONE
                    // The cast needs the title's parent in the stop layout to be a
                    // ConstraintLayout, or it throws ClassCastException. getDimension returns
                    // pixels as a float, and toInt truncates it to set the left margin.
                    val params =
                        stopTitleText.layoutParams as ConstraintLayout.LayoutParams
                    params.leftMargin = context.resources
                        .getDimension(R.dimen.small_margin).toInt()
                    stopTitleText.layoutParams = params
                }
            }
        }

        // The stop view is inflated with a null root, so the layout's own root layout_ attributes
        // are not applied. The stops block gives it default params when addView is called.
        private fun inflateStopView(): View? {
            val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
                    as LayoutInflater
            return layoutInflater.inflate(
                R.layout.layout_order_history_detail_single_address,
                null
            )
        }

        // Prices go through the crew type found by the order's passengers value. A non-final
        // estimate gets a "~" prefix, and the fare is formatted with the currency pattern in the
        // system locale. An unknown crew type gives an empty string.
        private fun formatOrderPrice(order: Order): String {
            val crewType = CrewManager.getInstance().getCrewTypeById(order.passengers)
            if (crewType != null) {
                val costPreffix = if (!crewType.isEstimateFinal) "~" else ""
                val formattedCost = String.format(
                    LanguageManager.getInstance().systemLocale,
                    PaymentManager.getInstance().currencyFormat,
                    order.fare
                )
                return costPreffix + formattedCost
            }
            return ""
        }

        // The price is shown only when the order is scheduled and the order's crew type allows an
        // estimate. Recent orders use formatAmount with no "~" prefix, and others use
        // formatOrderPrice with the prefix rule.
        private fun bindOrderPrice(order: Order?) {
            if (OrderManager.getInstance().isOrderScheduled && getCrewTypeOfOrder(order).isEstimateVisible) {
                if (order == null) {
                    return
                }
                var totalText = if (OrderManager.getInstance().isOrderRecent) {
                    PaymentManager.getInstance().formatAmount(order.fare)
                } else {
                    formatOrderPrice(order)
                }
                totalAmountText.text = totalText
                totalAmountText.visibility = View.VISIBLE
            } else {
                totalAmountText.text = null
                totalAmountText.visibility = View.INVISIBLE
            }
        }

        // The visibility gate reads the currently selected crew type, while the cost uses the crew
        // type found by the draft's maxPoints. The two can differ.
        private fun bindUncreatedPrice(order: OrderDraft) {
            if (OrderManager.getInstance().isOrderScheduled && selectedCrewType.isEstimateVisible) {
                val paymentManager = PaymentManager.getInstance()
                val crewTypeId = order.maxPoints
                val crewType = CrewManager.getInstance().getCrewTypeById(crewTypeId)
                val preliminaryInfo = OrderManager.getInstance().preliminaryInfoValue
                if (preliminaryInfo != null && crewType != null) {
                    val cost = preliminaryInfo.findCost(crewType)
                    // The "~" appears only for a non-final estimate with a cost above zero. For
                    // example, a cost of 0.0 is shown without the tilde.
                    val costPreffix = if (!crewType.isEstimateFinal && cost.cost > 0.0) "~" else ""
                    val totalText: String? = if (OrderManager.getInstance().isOrderRecent) {
                        String.format(
                            "%s%s",
                            costPreffix,
                            paymentManager.formatAmount(cost.cost)
                        )
                    } else {
                        String.format(
                            "%s%s",
                            costPreffix,
                            paymentManager.formatPriceText(cost.cost)
                        )
                    }
                    totalAmountText.text = totalText
                    totalAmountText.visibility = View.VISIBLE
                    return
                }

                // Without preliminary info, a recent draft shows the "from" minimum cost even when
                // minCost is 0. A non-recent draft shows it only when minCost is above 0 and is
                // hidden otherwise.
                if (OrderManager.getInstance().isOrderRecent && crewType != null) {
                    val formatText = TaxophoneApplication.instance().getString(
                        R.string.available_crew_minimal_cost_format_from
                    )
                    val costText = String.format(
                        formatText,
                        paymentManager.formatAmount(crewType.minCost)
                    )
                    totalAmountText.text = costText
                    totalAmountText.visibility = View.VISIBLE
                } else if (crewType != null && crewType.minCost > 0.0) {
                    val formatText = TaxophoneApplication.instance().getString(
                        R.string.available_crew_minimal_cost_format_from
                    )
                    val costText = String.format(
                        formatText,
                        paymentManager.formatPriceText(crewType.minCost)
                    )
                    totalAmountText.text = costText
                    totalAmountText.visibility = View.VISIBLE
                } else {
                    totalAmountText.text = null
                    totalAmountText.visibility = View.INVISIBLE
                }
                return
            }

            totalAmountText.text = null
            totalAmountText.visibility = View.INVISIBLE
        }

        // Orders bind stops before arrival, and drafts must keep that order too, because the
        // hidden-arrival branch of bindUncreatedArrivalAddress also hides the stops block. Any
        // other OrderEntity type returns early, with no views written and no click dispatch.
        fun bind(orderEntity: OrderEntity, position: Int) {
            if (orderEntity is Order) {
                val order = orderEntity
                bindOrderIdAndHeader(order)
                bindComment(order)
                bindOrderPrice(order)
                bindDepartureAddress(order)
                bindOrderStops(order)
                bindArrivalAddress(order)
                bindStatus(order)
                bindCrewInfo(order)
            } else {
                if (orderEntity !is OrderDraft) {
                    return
                }
                val order = orderEntity
                clearOrderIdAndHeader()
                bindUncreatedPrice(order)
                bindUncreatedStatus()
                clearCrewInfo()
                bindUncreatedDepartureAddress(order)
                bindUncreatedStops(order)
                bindUncreatedArrivalAddress(order)
            }
            // The row container and the bind-time position are passed to dispatchItemClick for
            // both orders and drafts.
            dispatchItemClick(itemsView, position)
        }
    }

    /**
     * The parent is passed so the row gets its layout params, and attachToRoot is false because
     * RecyclerView attaches the view itself. There is only one view type, so viewType is ignored.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_orders, parent, false)
        return OrderViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * The position is forwarded to bind along with the item, so that the click dispatch gets the
     * same index.
     */
    override fun onBindViewHolder(holder: OrderViewHolder, position: Int) {
        holder.bind(items[position], position)
    }

    companion object {
        // Separator passed when building a fallback address for a stop
        private const val DELIMITER = ", "
    }
}
