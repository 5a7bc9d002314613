/*
 * Pages account balances: getItem builds a new AccountBalanceFragment for the AccountModel at that
 * position, and getCount follows items.
 */
package ui.balance

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import balance.detail.pager.AccountBalanceFragment
import ru.zenrenix.taxophone.ui.balance_detail.models.AccountModel

// behavior 1: only the current fragment is resumed
class AccountPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm, 1) {

    /**
     * Changes to items reach the pager only after notifyDataSetChanged.
     */
    var items = ArrayList<AccountModel>()

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): Fragment {
        val model = items[position]
        return AccountBalanceFragment.create(model)
    }
}
