/*
 * A list row that shows an employee's name and phone and a radio-style icon reflecting checked.
 * Callers set employee and checked, then call onReadyToShow to render them.
 */
package ru.zenrenix.taxophone.ui.family.views

import android.content.Context
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import ui.widgets.OverScrollView
import butterknife.BindView
import butterknife.ButterKnife
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo
import ru.zenrenix.taxophone.utils.BitmapUtils

class CheckableEmployeeItemView(context: Context) : OverScrollView(context) {

    @BindView(R.id.familyMemberName) lateinit var familyMemberName: TextView
    @BindView(R.id.familyMemberPhone) lateinit var familyMemberPhone: TextView
    @BindView(R.id.familyOptionCheck) lateinit var familyOptionCheck: ImageView

    var checked: Boolean = false
    var employee: ClientInfo.Employee? = null

    /**
     * Reads the displayed text, so it is empty until onReadyToShow has rendered an employee.
     * Surrounding whitespace is trimmed.
     */
    val phone: String
        get() = familyMemberPhone.text.toString().trim()

    init {
        initViews()
    }

    private fun initViews() {
        LayoutInflater.from(context).inflate(R.layout.checkable_employee_item_view, this, true)
        ButterKnife.bind(this)
    }

    public override fun onReadyToShow() {
        // With no employee, nothing is updated and the earlier text and icon stay. Changing
        // checked has no visible effect until this runs again.
        employee?.let {
            familyMemberName.text = it.name
            familyMemberPhone.text = it.phone
            familyOptionCheck.setImageDrawable(
                    if (checked)
                        BitmapUtils.getAccentTintedDrawable(R.drawable.icon_radio_button_active)
                    else
                        BitmapUtils.getTintedDrawable(R.drawable.icon_radio_button_inactive_empty, R.color.auth_view_toolbar_action_color)
            )
        }
    }
}
