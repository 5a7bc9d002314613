/*
 * Feeds DiffUtil two fixed lists of balance items, indexed directly by the positions it passes in.
 * isSameRow decides whether two entries are the same row, and hasSameContent decides whether a row
 * needs rebinding; DiffUtil asks the second only for pairs that are the same row.
 */
package diff

import androidx.recyclerview.widget.DiffUtil
import balance.BalanceItem

/**
 * Tells the balance list which rows stayed, moved or changed between two loads.
 */
class BalanceItemDiffCallback(
    private val oldItems: List<BalanceItem>,
    private val newItems: List<BalanceItem>
) : DiffUtil.Callback() {
    override fun getOldListSize(): Int = oldItems.size

    override fun getNewListSize(): Int = newItems.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        oldItems[oldItemPosition].isSameRow(newItems[newItemPosition])

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        oldItems[oldItemPosition].hasSameContent(newItems[newItemPosition])
}
