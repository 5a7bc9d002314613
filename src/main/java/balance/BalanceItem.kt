package balance

import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.provider.client_info_provider.models.AccountHistoryItem
import ru.zenrenix.taxophone.ui.balance_detail.adapters.BalanceDetailAdapter
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * One row of the balance history list: a day's header, an operation, or the divider after a day.
 * Every row keeps the operation it was made for.
 */
class BalanceItem(
    val listItem: AccountHistoryItem,
    val viewType: BalanceDetailAdapter.ViewType,
    date: Calendar?
) {
    private val calendar = date

    val type: BalanceDetailAdapter.ViewType
        get() = viewType

    val operationKind: AccountHistoryItem.OperationKind?
        get() = listItem.operationKind

    val operationType: AccountHistoryItem.OperationType?
        get() = listItem.operationType

    val sum: Double
        get() = listItem.sum

    /** What the operation was, by its kind. */
    val title: String
        get() = TaxophoneApplication.instance().getString(
            when (operationKind) {
                AccountHistoryItem.OperationKind.ORDER_PAYMENT -> R.string.balance_operation_order_payment
                AccountHistoryItem.OperationKind.ORDER_EXTRA_OPERATIONS -> R.string.balance_operation_order_extra
                AccountHistoryItem.OperationKind.REFERRAL -> R.string.balance_operation_referral
                AccountHistoryItem.OperationKind.REFERRER -> R.string.balance_operation_referrer
                AccountHistoryItem.OperationKind.PROMO_CODE -> R.string.balance_operation_promo_code
                AccountHistoryItem.OperationKind.CANCEL_ORDER_PENALTY -> R.string.balance_operation_cancel_penalty
                AccountHistoryItem.OperationKind.REPLENISH_BALANCE -> R.string.balance_operation_replenish
                else -> R.string.balance_operation_other
            }
        )

    fun date(): Calendar? = calendar

    /** Same row: same kind of row for the same operation. */
    fun isSameRow(other: BalanceItem): Boolean = viewType == other.viewType && listItem == other.listItem

    fun hasSameContent(other: BalanceItem): Boolean =
        isSameRow(other) && sum == other.sum && calendar == other.calendar

    companion object {
        /** Null for a missing text or one that does not fit the pattern. */
        @JvmStatic
        fun parseDate(pattern: String, text: String?): Calendar? {
            if (text.isNullOrEmpty()) return null
            return try {
                val date = SimpleDateFormat(pattern, Locale.US).parse(text) ?: return null
                Calendar.getInstance().apply { time = date }
            } catch (e: ParseException) {
                null
            }
        }
    }
}
