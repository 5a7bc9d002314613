/*
 * Shows a header followed by optional driver and partner sections. Each section's title, content
 * and divider appear only when its string is non-empty. The caller sets driverInfo and partnerInfo
 * and then calls onReadyToShow to bind the texts. setSpaceVisible toggles a spacer independently
 * and can be called at any time after construction.
 */
package ru.zenrenix.taxophone.ui.orders_history.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import butterknife.BindView
import butterknife.ButterKnife
import ru.zenrenix.taxophone.R
import ui.widgets.OverScrollView

class OrdersHistoryTransporterInfoView(context: Context, attrs: AttributeSet) : OverScrollView(context, attrs) {

    @BindView(R.id.header) lateinit var header: TextView
    @BindView(R.id.driver_top_divider) lateinit var driverTopDivider: View
    @BindView(R.id.driver_info_title) lateinit var driverInfoTitle: TextView
    @BindView(R.id.driver_info_content) lateinit var driverInfoContent: TextView
    @BindView(R.id.driver_info_divider) lateinit var driverInfoDivider: View
    @BindView(R.id.partner_info_title) lateinit var partnerInfoTitle: TextView
    @BindView(R.id.partner_info_content) lateinit var partnerInfoContent: TextView
    @BindView(R.id.space_view) lateinit var spaceView: View

    var driverInfo: String? = null
    var partnerInfo: String? = null

    init {
        initView()
    }

    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.layout_orders_history_transporter_info_view, this, true)
        ButterKnife.bind(this)
    }

    private fun bindDriverInfo() {
        // Null or empty driverInfo hides the top divider, title and content together. Otherwise
        // all three are shown and the title and content are filled.
        if (driverInfo.isNullOrEmpty()) {
            driverTopDivider.visibility = View.GONE
            driverInfoTitle.visibility = View.GONE
            driverInfoContent.visibility = View.GONE
        } else {
            driverTopDivider.visibility = View.VISIBLE
            driverInfoTitle.visibility = View.VISIBLE
            driverInfoContent.visibility = View.VISIBLE
            driverInfoTitle.text = context.getText(R.string.transporter_view_driver_header)
            driverInfoContent.text = driverInfo
        }
    }

    private fun bindPartnerInfo() {
        // driverInfoDivider is tied to the partner section, not the driver one, so it appears only
        // when partner info exists.
        if (partnerInfo.isNullOrEmpty()) {
            partnerInfoTitle.visibility = View.GONE
            partnerInfoContent.visibility = View.GONE
            driverInfoDivider.visibility = View.GONE
        } else {
            partnerInfoTitle.visibility = View.VISIBLE
            partnerInfoContent.visibility = View.VISIBLE
            driverInfoDivider.visibility = View.VISIBLE
            partnerInfoTitle.text = context.getText(R.string.transporter_view_partner_header)
            partnerInfoContent.text = partnerInfo
        }
    }

    public override fun onReadyToShow() {
        // The header is set on every call, whatever the two info strings hold.
        header.text = context.getText(R.string.transporter_view_header)
        bindDriverInfo()
        bindPartnerInfo()
    }

    fun setSpaceVisible(visible: Boolean) {
        spaceView.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
