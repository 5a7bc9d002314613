/*
 * Shows a panel with driver and partner details and an optional "download agreement" link for the
 * active bid of an order. Construction inflates the layout, binds the views and fills the fixed
 * titles. When onReadyToShow fires, the view rebuilds its content from createdOrder, so that field
 * must be set first. Tapping the link locks the view and asks listener to start a download. The
 * owner must later call setDownloadInProgress(false), or further taps are ignored.
 */
package ru.zenrenix.taxophone.view.view.select_crew

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import butterknife.BindView
import butterknife.ButterKnife
import app.crew5.AssignedCrew
import app.crew.CrewManager
import app.order3.Order
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType
import ru.zenrenix.taxophone.utils.BitmapUtils
import ui.widgets.AnimatedContainerView

/**
 * The header and the header divider are never hidden by this class; only the driver, partner and
 * offer blocks change visibility.
 */
class TransporterInfoView : AnimatedContainerView {
    @BindView(R.id.transporter_header)
    lateinit var header: TextView
    @BindView(R.id.transporter_driver_info_title)
    lateinit var driverInfoTitle: TextView
    @BindView(R.id.transporter_partner_info_title)
    lateinit var partnerInfoTitle: TextView
    @BindView(R.id.transporter_driver_info_content)
    lateinit var driverInfoContent: TextView
    @BindView(R.id.transporter_partner_info_content)
    lateinit var partnerInfoContent: TextView
    @BindView(R.id.transporter_partner_info_offer_icon)
    lateinit var downloadOfferImageView: ImageView
    @BindView(R.id.transporter_partner_info_offer_title)
    lateinit var downloadOfferTextView: TextView
    @BindView(R.id.transporter_partner_info_offer_progress)
    lateinit var downloadOfferProgressBar: ProgressBar
    @BindView(R.id.transporter_partner_info_offer)
    lateinit var offerContainerView: View
    @BindView(R.id.transporter_header_divider)
    lateinit var paymentDivider: View
    @BindView(R.id.transporter_partner_info_offer_title_divider)
    lateinit var offerDivider: View
    @BindView(R.id.transporter_partner_info_divider)
    lateinit var partnerInfoDivider: View
    @BindView(R.id.transporter_driver_info_divider)
    lateinit var driverInfoDivider: View

    /**
     * Read only in updateFromOrder, so changing it has no effect on screen until the next
     * onReadyToShow.
     */
    var createdOrder: Order? = null
    /**
     * Optional; if null, a tap still locks the view and shows the spinner, but nothing is
     * notified.
     */
    var listener: DownloadListener? = null
    /**
     * True from a tap until setDownloadInProgress(false); while true, startDownload does nothing.
     */
    var locked = false

    /**
     * Only the inflating constructor exists, so the bound views are ready before any other method
     * runs.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    interface DownloadListener {
        fun onDownloadRequested()
    }

    /**
     * Stops repeated taps from sending duplicate requests: the first tap sets locked, and later
     * taps return at once until the owner unlocks.
     */
    private fun startDownload() {
        if (!locked) {
            locked = true
            setDownloadInProgress(true)
            if (listener != null) {
                listener!!.onDownloadRequested()
            }
        }
    }

    /**
     * Used when there is no order or no active bid. Every block except the header and its divider
     * is hidden, including a spinner left over from an earlier download.
     */
    private fun hideAllInfo() {
        driverInfoContent.visibility = GONE
        driverInfoTitle.visibility = GONE
        driverInfoDivider.visibility = GONE
        partnerInfoContent.visibility = GONE
        partnerInfoTitle.visibility = GONE
        partnerInfoDivider.visibility = GONE
        offerContainerView.visibility = GONE
        offerDivider.visibility = GONE
        downloadOfferTextView.visibility = GONE
        downloadOfferImageView.visibility = GONE
        downloadOfferProgressBar.visibility = GONE
    }

    private fun init() {
        LayoutInflater
            .from(context)
            .inflate(R.layout.layout_transporter_info_view, this, true)
        // Binding must come after inflation, and setTitles needs the bound views, so these three
        // steps must stay in this order.
        ButterKnife.bind(this)
        setTitles()
    }

    private fun updateFromOrder() {
        var updated = false
        val order: Order? = createdOrder
        if (order != null) {
            // Without an active bid the whole info area is hidden, even if an order is set.
            val crew: AssignedCrew? = order.getActiveBid()
            if (crew != null) {
                setDriverInfo(crew)
                setPartnerInfo(crew)
                setDownloadAgreement(crew)
                updated = true
            }
        }
        if (!updated) {
            hideAllInfo()
        }
    }

    private fun setTitles() {
        header.text =
            context.getText(R.string.transporter_view_header)
        driverInfoTitle.text =
            context.getText(R.string.transporter_view_driver_header)
        partnerInfoTitle.text =
            context.getText(R.string.transporter_view_partner_header)
    }

    /**
     * Runs after setPartnerInfo, so a visibility it sets on partnerInfoDivider wins over the
     * earlier one.
     */
    private fun setDownloadAgreement(crew: AssignedCrew?) {
        if (crew != null && crew.tariffName == null && crew.vehicleType == null) {
            partnerInfoDivider.visibility = GONE
        }
        // With no crew, crewType is null, and the link is shown.
        val crewType: CrewType? =
            if (crew != null) CrewManager.getInstance().getCrewTypeById(crew.crewGroupId) else null
        var visibility = GONE
        // The offer is shown when the crew type is unknown or requires a client agreement;
        // otherwise all four offer views end up GONE.
        if (crewType == null || crewType.isClientAgreement) {
            visibility = VISIBLE
            downloadOfferTextView.text = context
                .getText(R.string.download_agreement_title)
            downloadOfferImageView.setImageDrawable(
                BitmapUtils.createStateListFromResources(
                    R.drawable.ic_transporter_partner_info_offer,
                    R.color.auth_view_toolbar_action_color,
                    R.color.secondary_text_color
                )
            )
            //Обрабатываем любое нажатие (и на картинку, и на текст)
            downloadOfferImageView.setOnClickListener { startDownload() }
            // Click handlers are only attached here. Handlers attached on an earlier refresh stay
            // in place when the offer is hidden later.
            downloadOfferTextView.setOnClickListener { startDownload() }
        }
        downloadOfferImageView.visibility = visibility
        downloadOfferTextView.visibility = visibility
        offerContainerView.visibility = visibility
        offerDivider.visibility = visibility
    }

    /**
     * A blank or null vehicleType hides the whole driver block. For example, "" leaves the
     * visibility at GONE.
     */
    private fun setDriverInfo(crew: AssignedCrew?) {
        var visibility: Int = GONE
        if (crew != null) {
            val driverInfo: String? = crew.vehicleType
            if (driverInfo != null && driverInfo.length > 0) {
                driverInfoContent.text = driverInfo
                visibility = VISIBLE
            }
        }
        // Both branches apply the same value to the content, the title and the divider, so the
        // three always share one visibility.
        if (visibility == VISIBLE) {
            driverInfoContent.visibility = visibility
            driverInfoTitle.visibility = visibility
            driverInfoDivider.visibility = visibility
        } else {
            driverInfoContent.visibility = visibility
            driverInfoTitle.visibility = visibility
            driverInfoDivider.visibility = visibility
        }
    }

    /**
     * Same rule as setDriverInfo, but keyed on tariffName: a non-empty name shows the partner
     * block, otherwise it is hidden.
     */
    private fun setPartnerInfo(crew: AssignedCrew?) {
        var visibility: Int = GONE
        if (crew != null) {
            val partnerInfo: String? = crew.tariffName
            if (partnerInfo != null && partnerInfo.length > 0) {
                partnerInfoContent.text = partnerInfo
                visibility = VISIBLE
            }
        }
        if (visibility == VISIBLE) {
            partnerInfoContent.visibility = visibility
            partnerInfoTitle.visibility = visibility
            partnerInfoDivider.visibility = visibility
        } else {
            partnerInfoContent.visibility = visibility
            partnerInfoTitle.visibility = visibility
            partnerInfoDivider.visibility = visibility
        }
    }

    /**
     * Every display rebuilds the content from createdOrder.
     */
    override fun onReadyToShow() {
        updateFromOrder()
    }

    /**
     * Public hook for the owner. Passing true locks the view and swaps the icon for a spinner;
     * passing false restores the icon and re-enables taps.
     */
    fun setDownloadInProgress(inProgress: Boolean) {
        if (inProgress) {
            locked = true
            // The icon is faded out rather than hidden, so it keeps its space in the layout under
            // the spinner.
            downloadOfferImageView.alpha = 0f
            downloadOfferProgressBar.visibility = VISIBLE
        } else {
            downloadOfferImageView.alpha = 1f
            downloadOfferProgressBar.visibility = GONE
            locked = false
        }
    }
}
