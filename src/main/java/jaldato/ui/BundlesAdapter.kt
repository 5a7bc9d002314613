/*
 * Shows a list of order bundles in a RecyclerView, one list_item_bundles row each. The list is
 * replaced wholesale by setBundles or, from server orders, by setItems; neither sends a change
 * notification here. Each row's holder reads its bundle by position and fills in the state, date
 * header, work name, first address and duration, looking work types up in the OrderManager
 * singleton. It then hands the row's root view to the base adapter's onItemClick with the same
 * position.
 */
package jaldato.ui

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.address2.AddressItem
import app.time.TimeManager
import base.BaseRecyclerAdapter
import freight.FreightOrder
import app.util.DateUtils2
import language.LanguageManager
import order.OrderManager
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle
import ru.zenrenix.taxophone.provider.special_transport_provider.models.WorkType
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

class BundlesAdapter : BaseRecyclerAdapter<BundlesAdapter.BundleViewHolder>() {
    private var bundles: List<OrderBundle>? = ArrayList()

    inner class BundleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val rootView: ViewGroup = itemView.findViewById(R.id.root_view)
        private val stateView: TextView = itemView.findViewById(R.id.state)
        private val dateTimeHeader: TextView = itemView.findViewById(R.id.date_time_header)
        private val workName: TextView = itemView.findViewById(R.id.work_name)
        private val workAddressTitle: TextView = itemView.findViewById(R.id.work_address_title)
        private val workAddressSubTitle: TextView = itemView.findViewById(R.id.work_address_sub_title)
        private val workDuration: TextView = itemView.findViewById(R.id.work_duration)

        fun bind(position: Int) {
            // The !! holds because onBindViewHolder only asks for positions below getItemCount,
            // which is 0 while bundles is null.
            val bundle = bundles!![position]
            bindState(bundle)
            bindDateTime(bundle)
            bindWorkName(bundle)
            bindAddress(bundle)
            bindDuration(bundle)
            onItemClick(rootView, position)
        }

        // Takes the first work type whose typeId equals the bundle's workTypeId. With no service
        // list or no match, the name view is left untouched.
        private fun bindWorkName(bundle: OrderBundle) {
            val services = OrderManager.getInstance().filteredServices ?: return
            var foundWorkType: WorkType? = null
            for (workType in services) {
                if (workType.typeId == bundle.workTypeId) {
                    foundWorkType = workType
                    break
                }
            }
            if (foundWorkType != null) {
                workName.text = foundWorkType.typeName
            }
        }

        private fun bindDateTime(bundle: OrderBundle) {
            val context = TaxophoneApplication.instance()
            // An empty or null startTime clears and hides the header instead of parsing it.
            if (!TextUtils.isEmpty(bundle.startTime)) {
                // The ISO 8601 start time is shifted into the bundle's own time zone by
                // resolveTime, and both parts of the header are then formatted from that same
                // Date.
                val calendar = DateUtils2.getCalendarFromIso8601Str(bundle.startTime)
                val locale = LanguageManager.getInstance().currentLocale
                val dateFormat = SimpleDateFormat("dd.MM.yyyy", locale)
                val timeFormat = SimpleDateFormat("", locale)
                val stateTimeHeader = context.resources.getString(R.string.special_transport_state_view_header)
                val time = resolveTime(bundle, calendar.time)
                dateTimeHeader.text = String.format(stateTimeHeader, dateFormat.format(time), timeFormat.format(time))
                dateTimeHeader.visibility = View.VISIBLE
            } else {
                dateTimeHeader.text = null
                dateTimeHeader.visibility = View.GONE
            }
        }

        private fun bindState(bundle: OrderBundle) {
            val locale = LanguageManager.getInstance().currentLocale
            stateView.text = String.format(locale, "", bundle.id, bundle.stateName)
        }

        private fun bindAddress(bundle: OrderBundle) {
            val addressList = bundle.addresses
            // Only the first address is shown, built as a departure address joined with ", ". A
            // null or empty list, or a null first entry, leaves both address views unchanged.
            if (addressList == null || addressList.isEmpty()) {
                return
            }
            val address = addressList[0] ?: return
            workAddressTitle.text = address.buildFullAddress(AddressItem.AddressType.DEPARTURE, ", ")
            workAddressSubTitle.text = address.locationName
        }

        private fun bindDuration(bundle: OrderBundle) {
            if (shouldHideDuration(bundle)) {
                workDuration.visibility = View.GONE
            } else {
                // The duration value is inserted into the special_transport_state_duration
                // resource string, and the view is made visible again, which matters for recycled
                // rows that an earlier bundle had hidden.
                workDuration.text = String.format(TaxophoneApplication.instance().resources.getString(R.string.special_transport_state_duration), bundle.duration)
                workDuration.visibility = View.VISIBLE
            }
        }

        // A new bundle whose work type doesn't allow changing the duration shows no duration.
        private fun shouldHideDuration(bundle: OrderBundle?): Boolean {
            // A null bundle counts as not hidden, and so does a bundle whose service
            // findServiceForBundle cannot find.
            if (bundle == null) {
                return false
            }
            val service: WorkType? = OrderManager.getInstance().findServiceForBundle(bundle)
            return service != null && !service.isCanChangeDuration && bundle.state == OrderBundle.State.NEW
        }

        // Falls back to the current moment when either input is null. Otherwise it returns the
        // instant from TimeManager's calendar for the bundle's timeZone.
        private fun resolveTime(bundle: OrderBundle?, time: Date?): Date {
            return if (bundle == null || time == null) {
                Date()
            } else TimeManager.getInstance().calendarInZone(time, bundle.timeZone).time
        }
    }

    fun getBundleList() = bundles
    fun setBundles(bundles: List<OrderBundle>?) {
        this.bundles = bundles
    }

    /**
     * The history list gives the bundles as the server's orders; each is shown as its bundle.
     */
    fun setItems(items: List<FreightOrder>?) {
        this.bundles = items?.map { OrderBundle(it) }
    }

    override fun getItemCount() = bundles?.size ?: 0
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BundleViewHolder {
        return BundleViewHolder(
                LayoutInflater.from(parent.context)
                        .inflate(R.layout.list_item_bundles, parent, false)
        )
    }

    override fun onBindViewHolder(holder: BundleViewHolder, position: Int) {
        holder.bind(position)
    }
}
