/*
 * A removable list row showing an employee's name and a phone number formatted through a decoro
 * mask. Callers set employee, then call onReadyToShow to render it and setOnRemoveEmployeeListener
 * to wire the remove button, which reports the employee's id.
 */
package ru.zenrenix.taxophone.ui.family.views

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import ui.widgets.OverScrollView
import butterknife.BindView
import butterknife.ButterKnife
import ru.tinkoff.decoro.MaskImpl as MaskSlotHelper
import auth.AuthManager
import ru.tinkoff.decoro.parser.UnderscoreDigitSlotsParser as MaskSlotParser
import ru.tinkoff.decoro.slots.PredefinedSlots as PhoneSlots
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.auth_provider.internal.AuthMaskConstants
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo

open class EmployeeItemView(context: Context) : OverScrollView(context) {

    @BindView(R.id.familyMemberName) lateinit var familyMemberName: TextView
    @BindView(R.id.familyMemberPhone) lateinit var familyMemberPhone: TextView
    @BindView(R.id.familyMemberRemove) lateinit var familyMemberRemove: TextView

    var employee: ClientInfo.Employee? = null

    init {
        initViews()
    }

    private fun initViews() {
        LayoutInflater.from(context).inflate(R.layout.employee_item_view, this, true)
        ButterKnife.bind(this)
        setRemoveButtonText()
    }

    private fun setRemoveButtonText() {
        familyMemberRemove.setText(R.string.order_history_delete_order)
    }

    override fun onReadyToShow() {
        employee?.let {
            familyMemberName.text = it.name
            familyMemberPhone.text = formatPhone(it.phone)
        }
    }

    fun setRemoveVisible(visible: Boolean) {
        familyMemberRemove.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Does nothing while employee is null, so employee must be assigned before this call. The
     * click handler reads employee only when clicked, so reassigning it later changes which id is
     * reported.
     */
    fun setOnRemoveEmployeeListener(removeListener: (Int) -> Unit) {
        if (employee != null) {
            familyMemberRemove.setOnClickListener { handleRemoveClick(removeListener) }
        }
    }

    private fun handleRemoveClick(removeListener: (Int) -> Unit) {
        removeListener(employee!!.id)
    }

    /**
     * Returns null for an empty phone, which leaves the phone field blank.
     */
    private fun formatPhone(phone: String): String? {
        return if (!TextUtils.isEmpty(phone)) {
            // The mask string comes from AuthManager's deviceId. When it is null, a single-slot
            // mask is used. Otherwise MASK_PLACEHOLDER is replaced by SLOT_PLACEHOLDER, ignoring
            // case, before the string is parsed into slots.
            val appMask = AuthManager.getInstance().deviceId
            val maskSlots = if (appMask == null)
                PhoneSlots.SINGLE_SLOT
            else MaskSlotParser().parseSlots(appMask.replace(AuthMaskConstants.MASK_PLACEHOLDER.toString(), AuthMaskConstants.SLOT_PLACEHOLDER.toString(), true))

            // The phone is inserted at the front of a terminated mask built from those slots, and
            // the mask's formatted text is returned.
            MaskSlotHelper.createTerminated(maskSlots).apply { insertFront(phone) }.toString()
        } else {
            null
        }
    }

}
