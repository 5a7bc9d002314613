/*
 * Shows one account as a page: a client type title, the account name, an icon for the account type
 * and, when allowed, the formatted balance. create puts the account both in a field and in the
 * arguments. onViewCreated finds the item view, restores the account from the arguments when the
 * field is empty, and then bindContent fills the views. A public cache map of views is emptied
 * whenever the view is destroyed.
 */
package balance.detail.pager

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.fragment.OverScrollFragment
import app.order.payment.PaymentManager
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.ui.balance_detail.models.AccountModel
import ru.zenrenix.taxophone.ui.balance_detail.views.AccountItemView
import ru.zenrenix.taxophone.utils.BitmapUtils

class AccountBalanceFragment : OverScrollFragment() {
    companion object {
        private const val ARG_ACCOUNT = "account"

        /**
         * The account is set as a field and in the arguments, from which a fragment that the
         * system recreates takes it back.
         */
        fun create(account: AccountModel) =
            AccountBalanceFragment().apply {
                this.account = account
                arguments = Bundle().apply { putSerializable(ARG_ACCOUNT, account) }
            }
    }

    /**
     * Exposed as a plain public field for Java callers; onDestroyView clears it so entries do not
     * outlive the fragment's view.
     */
    @JvmField
    val cache = mutableMapOf<Int, View?>()
    private var account: AccountModel? = null
    private var itemView: AccountItemView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.layout_balance_detail_pager_fragment, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        itemView = view.findViewById(R.id.item)
        // A fragment built through create already has the field; a recreated one starts with null
        // and takes the account from the serialized argument.
        if (account == null) account = arguments?.getSerializable(ARG_ACCOUNT) as AccountModel?
        bindContent()
    }

    fun clearCache() {
        cache.clear()
    }

    private fun getClientTypeName(clientTypeEnum: AccountModel.Type?): String =
        with(requireContext()){
            getString(
                when (clientTypeEnum) {
                    AccountModel.Type.FAMILY -> R.string.nav_item_favorites_family_msg
                    AccountModel.Type.BUSINESS -> R.string.activity_balance_item_client_type_entity
                    AccountModel.Type.BONUS -> R.string.balance_detail_bonus_item
                    AccountModel.Type.PERSONAL -> R.string.activity_balance_item_client_type_individual
                    else -> R.string.activity_balance_item_client_type_individual
                }
            )
        }

    private fun bindContent() {
        // Returns early if the item view was not found, leaving all views unfilled.
        val itemView = itemView ?: return

        itemView.titleTextView.text = getClientTypeName(account?.type)
        itemView.subtitleTextView.text = account?.name
        when (account?.type) {
            AccountModel.Type.FAMILY -> {
                itemView.iconImageView.setImageDrawable(
                    BitmapUtils.getAccentDrawable(R.drawable.ic_acc_family)
                )
            }
            AccountModel.Type.BUSINESS -> {
                itemView.iconImageView.setImageDrawable(
                    BitmapUtils.getAccentDrawable(R.drawable.ic_acc_business)
                )
            }
            AccountModel.Type.BONUS -> {
                itemView.iconImageView.setImageDrawable(
                    BitmapUtils.getAccentDrawable(R.drawable.ic_bonus)
                )
            }
            AccountModel.Type.PERSONAL -> {
                itemView.iconImageView.setImageDrawable(
                    BitmapUtils.getAccentDrawable(R.drawable.ic_acc_personal)
                )
            }
            else -> {
            }
        }
        // The balance is formatted with PaymentManager's float format before showBalance is
        // checked; with showBalance false or the account null, the value text is cleared to null
        // instead.
        val balance = String.format(PaymentManager.getInstance().floatFormat, account?.value)
        itemView.valueTextView.text = if (account?.showBalance == true) {
            balance
        } else {
            null
        }
    }
}
