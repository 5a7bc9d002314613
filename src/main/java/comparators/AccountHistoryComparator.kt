package comparators

import ru.zenrenix.taxophone.provider.client_info_provider.models.AccountHistoryItem

/**
 * Newest operation first. Create times ("yyyyMMddHHmmss") sort as text; at the same time the later
 * operation id comes first.
 */
class AccountHistoryComparator : Comparator<AccountHistoryItem> {
    override fun compare(first: AccountHistoryItem, second: AccountHistoryItem): Int {
        val byTime = (second.createTime ?: "").compareTo(first.createTime ?: "")
        return if (byTime != 0) byTime else second.operationId.compareTo(first.operationId)
    }
}
