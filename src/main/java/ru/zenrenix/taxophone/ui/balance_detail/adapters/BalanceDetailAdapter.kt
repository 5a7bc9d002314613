/*
 * Drives a RecyclerView list of balance history rows of three kinds (date headers, operation rows
 * and dividers) from a list of BalanceItem whose type ordinal selects both the view type and the
 * layout. The injected fields are filled in the init block before any binding, and ViewHolder, as
 * an inner class, reads the adapter's current list, formats and providers. StickyHeaderDecoration
 * calls isSticky, getHeaderPositionForItem and bindHeader to find and draw the pinned header.
 * Every displayed time passes through resolveItemDate, so headers and rows share one time zone
 * conversion.
 */
package ru.zenrenix.taxophone.ui.balance_detail.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.Keep
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import balance.BalanceItem
import app.util.DeviceUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import javax.inject.Inject
import language.LanguageManager
import app.rx.schedulers.DebugLogger
import app.util.MathUtils
import order.OrderManager
import app.order.payment.PaymentManager
import base.BaseRecyclerAdapter
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.provider.client_info_provider.models.AccountHistoryItem
import ru.zenrenix.taxophone.utils.BitmapUtils
import ru.zenrenix.taxophone.view.view.StickyHeaderDecoration
import app.time.TimeManager

class BalanceDetailAdapter : BaseRecyclerAdapter<BalanceDetailAdapter.ViewHolder>(),
	StickyHeaderDecoration.StickyHeaderAdapter {
	/**
	 * The ordinal is used as the RecyclerView view type, so reordering these constants changes the
	 * ints used in onCreateViewHolder and getItemViewType.
	 */
	@Keep
	enum class ViewType {
		HEADER, CONTENT, DIVIDER
	}

	@Inject
	lateinit var context: Context

	@Inject
	lateinit var localeProvider: LanguageManager

	@Inject
	lateinit var loggingProvider: DebugLogger

	@Inject
	lateinit var paymentProvider: PaymentManager

	private var items: MutableList<BalanceItem> = mutableListOf()

	/**
	 * This runs before the dateFormat and timeFormat initializers below because it is declared
	 * first, and the lateinit fields throw if read before injection.
	 */
	init {
		TaxophoneApplication.getInstance().injector.component.inject(this)
	}

	/**
	 * Day, month and year are separated by dots for left-to-right layouts and by slashes
	 * otherwise.
	 */
	private val dateFormat = SimpleDateFormat(
		if (DeviceUtils.isLtr()) "dd.MM.yyyy" else "dd/MM/yyyy",
		LanguageManager.getInstance().systemLocale
	)
	private val timeFormat =
		SimpleDateFormat(
			"HH:mm",
			LanguageManager.getInstance().systemLocale
		)

	fun getItems(): List<BalanceItem> {
		return items
	}

	/**
	 * The passed list itself is stored and the RecyclerView is not notified here, so the caller
	 * must trigger a refresh.
	 */
	fun setItems(itemsList: MutableList<BalanceItem>) {
		this.items = itemsList
	}

	/**
	 * Out-of-range positions count as not sticky, which keeps getHeaderPositionForItem's backward
	 * walk from indexing outside the list.
	 */
	override fun isSticky(position: Int): Boolean {
		return position in items.indices && items[position].type == ViewType.HEADER
	}

	override fun onBindViewHolder(holder: ViewHolder, position: Int) {
		holder.bind(position)
	}

	override fun getHeaderLayoutId(headerPosition: Int): Int {
		return R.layout.balance_list_item_header
	}

	/**
	 * Any view type other than HEADER or DIVIDER, CONTENT included, gets the content layout.
	 */
	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
		val view: View =
			if (viewType == ViewType.HEADER.ordinal) {
				LayoutInflater.from(parent.context)
					.inflate(R.layout.balance_list_item_header, parent, false)
			} else if (viewType == ViewType.DIVIDER.ordinal) {
				LayoutInflater.from(parent.context)
					.inflate(R.layout.balance_list_item_divider, parent, false)
			} else {
				LayoutInflater.from(parent.context)
					.inflate(R.layout.balance_list_item_content, parent, false)
			}

		return ViewHolder(
			view
		)
	}

	override fun bindHeader(headerView: View, headerPosition: Int) {
		val header: BalanceItem = items[headerPosition]
		val headerValueView = headerView!!.findViewById<TextView>(R.id.balance_list_item_header_value)
		val headerDate = resolveItemDate(header)
		//override header view margins
		val set = ConstraintSet()
		// The header layout's root must be a ConstraintLayout, otherwise this cast throws.
		val constraintLayout = headerView as ConstraintLayout
		set.clone(constraintLayout)
		val startMargin: Int
		val endMargin: Int
		// The value is pinned to the leading edge with medium_margin: its start goes to the root's
		// start in left-to-right layouts, and its end goes to the root's end in right-to-left
		// ones. The opposite side is cleared first so both sides are not constrained at once.
		if (DeviceUtils.isLtr()) {
			set.clear(R.id.balance_list_item_header_value, ConstraintSet.END)
			startMargin = ConstraintSet.START
			endMargin = ConstraintSet.START
		} else {
			set.clear(R.id.balance_list_item_header_value, ConstraintSet.START)
			startMargin = ConstraintSet.END
			endMargin = ConstraintSet.END
		}
		set.connect(
			R.id.balance_list_item_header_value,
			startMargin,
			R.id.balance_list_item_header_root,
			endMargin,
			context.resources.getDimension(R.dimen.medium_margin).toInt()
		)
		set.applyTo(constraintLayout)
		constraintLayout.requestLayout()

		//render
		try {
			headerValueView.text = dateFormat.format(headerDate)
			if (headerValueView.visibility != View.VISIBLE) headerValueView.visibility = View.VISIBLE
		} catch (e: IllegalArgumentException) {
			loggingProvider.logException(e)
		}
	}

	/**
	 * This walks backward to the nearest header. For types [HEADER, CONTENT, CONTENT, HEADER,
	 * CONTENT], position 2 gives 0 and position 4 gives 3. If no header is found, it falls back to
	 * 0.
	 */
	override fun getHeaderPositionForItem(position: Int): Int {
		var pos = position
		while (!isSticky(pos)) {
			pos--
			if (pos < 0) {
				return 0
			}
		}
		return pos
	}

	override fun getItemCount(): Int {
		return items.size
	}

	override fun getItemViewType(position: Int): Int {
		return items[position].type.ordinal
	}

	/**
	 * The item's time is converted by TimeManager.calendarInZone, with the order draft's
	 * serviceClass as the zone argument. A null date gives the current time instead.
	 */
	private fun resolveItemDate(item: BalanceItem): Date {
		val departureZone = OrderManager.getInstance().orderDraft.serviceClass
		val calendar: Date
		if (item.date() != null) {
			val itemCalendar = item.date()!!
			calendar = TimeManager.getInstance().calendarInZone(itemCalendar.time, departureZone).time
		} else {
			calendar = Calendar.getInstance().time
		}
		return calendar
	}

	/**
	 * One holder class serves all three layouts, so views missing from the inflated layout are
	 * null and the safe calls skip them.
	 */
	inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
		private val headerValueView: TextView? = itemView.findViewById(R.id.balance_list_item_header_value)
		private val iconView: ImageView? = itemView.findViewById(R.id.balance_list_item_content_icon)
		private val titleView: TextView? = itemView.findViewById(R.id.balance_list_item_content_title)
		private val timeView: TextView? = itemView.findViewById(R.id.balance_list_item_content_time)
		private val valueView: TextView? = itemView.findViewById(R.id.balance_list_item_content_value)

		/**
		 * Positions outside the list leave the view unbound, and dividers need no binding.
		 */
		fun bind(position: Int) {
			val items = items
			if (position !in items.indices) return

			val item = items[position]
			when (item.type) {
				ViewType.HEADER -> bindHeader(item)
				ViewType.CONTENT -> {
					bindContent(item)
					bindIcon(item)
				}
				else -> {}
			}
		}

		/**
		 * REFERRAL and REFERRER share one icon, and unlisted kinds fall back to ic_other. Every
		 * icon is tinted with the header text color.
		 */
		private fun bindIcon(item: BalanceItem) {
			val iconRes = when (item.operationKind) {
				AccountHistoryItem.OperationKind.REPLENISH_BALANCE -> R.drawable.ic_add_balance
				AccountHistoryItem.OperationKind.CANCEL_ORDER_PENALTY -> R.drawable.ic_cancel_order_penalty
				AccountHistoryItem.OperationKind.ORDER_PAYMENT -> R.drawable.ic_order_payment
				AccountHistoryItem.OperationKind.ORDER_EXTRA_OPERATIONS -> R.drawable.ic_order_extra_operations
				AccountHistoryItem.OperationKind.REFERRAL, AccountHistoryItem.OperationKind.REFERRER -> R.drawable.ic_referrer
				AccountHistoryItem.OperationKind.PROMO_CODE -> R.drawable.ic_promo_code
				else -> R.drawable.ic_other
			}
			iconView?.setImageDrawable(
				BitmapUtils.getTintedDrawable(
					iconRes,
					R.color.order_history_header_text_color
				)
			)
		}

		private fun bindHeader(item: BalanceItem) {
			if (item.date() != null) {
				val headerDate = resolveItemDate(item)
				try {
					headerValueView?.text = dateFormat.format(headerDate.time)
				} catch (e: IllegalArgumentException) {
					loggingProvider.logException(e)
				}

			} else {
				// Clearing the text keeps a recycled view from showing an earlier item's date.
				headerValueView?.text = null
			}
		}

		/**
		 * EXPENSE rows get a "-" prefix and order_history_text_color, and all other rows get "+"
		 * and check_mark_color. The sum, passed through MathUtils.orDefault with 0.0, is formatted
		 * with the currency pattern, so a pattern such as "%.2f" with an expense of 150.5 shows
		 * "-150.50".
		 */
		private fun bindContent(item: BalanceItem) {
			titleView?.text = item.title
			if (item.date() != null) {
				val itemDate = resolveItemDate(item)
				timeView?.text = timeFormat.format(itemDate)
			} else {
				timeView?.text = null
			}
			val prefix = if (item.operationType == AccountHistoryItem.OperationType.EXPENSE) "-" else "+"
			val floatFormat = paymentProvider.getCurrency()
			val valueSum = MathUtils.orDefault(item.sum, 0.0)
			valueView?.text = prefix + String.format(localeProvider.systemLocale, floatFormat, valueSum)
			valueView?.setTextColor(
				ContextCompat.getColor(
					context, if (item.operationType == AccountHistoryItem.OperationType.EXPENSE) R.color.order_history_text_color
					else R.color.check_mark_color
				)
			)
		}
	}

	companion object
}
