/*
 * A scrolling card that shows one order bundle: its id, start date and time, work type name,
 * departure address, duration, and an optional requirements row. Callers set the public fields and
 * then call onReadyToShow, which fills every text view and then lays out and measures the
 * requirements row. The measured heights are cached in attrHeight and viewHeight and read back
 * through getViewInitialHeight and getAttrViewHeight, so those getters reflect only the last
 * onReadyToShow pass. Start times are ISO 8601 strings converted into the bundle's zone through
 * the injected TimeManager.
 */
package ru.zenrenix.taxophone.ui.bundles_history.views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Group

import app.address2.AddressItem
import app.time.TimeManager
import app.timezone.DriverTrack
import app.util.DateUtils2
import app.util.DeviceUtils
import app.util.MathUtils

import butterknife.BindView
import butterknife.ButterKnife

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.concurrent.ConcurrentHashMap

import javax.inject.Inject

import kotlin.math.max

import language.LanguageManager

import ui.widgets.OverScrollView

import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle
import ru.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder
import ru.zenrenix.taxophone.provider.special_transport_provider.models.WorkType
import ru.zenrenix.taxophone.utils.BitmapUtils
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils

class JaldaToBundleInfoView2(
    context: Context
) : OverScrollView(context) {

    companion object

    /**
     * Callback for taps on the requirements row; while listener is null a tap does nothing.
     */
    interface AttrClickListener {
        fun onAttrClick()
    }

    @BindView(R.id.header_id)
    lateinit var headerIdTextView: TextView

    @BindView(R.id.header)
    lateinit var headerTextView: TextView

    @BindView(R.id.work_name)
    lateinit var workNameTextView: TextView

    @BindView(R.id.work_address)
    lateinit var workAddressTextView: TextView

    @BindView(R.id.work_duration)
    lateinit var workDurationTextView: TextView

    @BindView(R.id.work_type_attrs)
    lateinit var workAttrTextView: TextView

    @BindView(R.id.attr_group)
    lateinit var attrGroup: Group

    @Inject
    lateinit var timeProvider: TimeManager

    @Inject
    lateinit var localeProvider: LanguageManager

    var listener: AttrClickListener? = null
    var workTypes: List<WorkType>? = null
    /**
     * Must be non-null whenever currentBundle is set and the header is updated, because
     * isEmptyBundle dereferences it with !!.
     */
    var orderBundles: ConcurrentHashMap<OrderBundle, List<JaldaToOrder>>? = null
    var currentBundle: OrderBundle? = null
    /**
     * When set, this order's start time and duration can replace the bundle's in the header and
     * duration row.
     */
    var jaldaToOrder: JaldaToOrder? = null
    var workType: WorkType? = null
    /**
     * Both heights are written only by updateAttrLayout and stay 0 until it runs with a bundle
     * set.
     */
    private var attrHeight = 0
    private var viewHeight = 0


    init {
        initView()
    }

    private fun initView() {
        // Inflating with attachToRoot true makes the layout's views children of this view, so
        // ButterKnife.bind must follow to find them; setupAttrRow must come after bind because it
        // uses workAttrTextView.
        LayoutInflater.from(context).inflate(R.layout.layout_bundle_info_view, this, true)
        ButterKnife.bind(this)
        // Injection runs before any time or locale lookup, since later updates read timeProvider
        // and localeProvider.
        injectDependencies()
        setupAttrRow()
    }

    private fun setupAttrRow() {
        workAttrTextView.setText(R.string.special_transport_request_attrs_hint)
        findViewById<ImageView>(R.id.work_type_attr_icon).apply {
            setImageDrawable(BitmapUtils.getAccentDrawable(R.drawable.ic_arrow_default_v))
            // In right-to-left layouts the arrow icon is turned 180 degrees so it is mirrored.
            if (DeviceUtils.isRtl()) {
                rotation = 180f
            }
        }

        // The listener is read at click time, so it may be assigned after construction.
        findViewById<View>(R.id.work_type_attrs_clickable).setOnClickListener {
            listener?.onAttrClick()
        }
    }

    /**
     * The row counts as available only when requirements is non-null and non-empty; a null bundle
     * leaves the layout and cached heights untouched.
     */
    private fun updateAttrLayout() {
        currentBundle?.let { bundle ->
            val isAttrsAvailable =
                bundle.requirements?.isNullOrEmpty()?.not() ?: false
            attrGroup.visibility = if (isAttrsAvailable) VISIBLE else INVISIBLE
            if (isAttrsAvailable) {
                // When requirements exist, the attr row is measured at the taller of its text and
                // its icon, and the view is measured after the row is laid out.
                attrHeight = max(
                    AnimationUtils.measureHeight(workAttrTextView),
                    resources.getDimension(R.dimen.icon_size).toInt()
                )
                showAttrRow()
                viewHeight = AnimationUtils.measureHeight(this)
            } else {
                // With no requirements, the attr row stays invisible and attrHeight is 0.
                attrHeight = 0
                layoutDurationWithoutAttr()
                viewHeight = AnimationUtils.measureHeight(this)
            }
        }
    }

    private fun injectDependencies() {
        TaxophoneApplication.getInstance().injector
            .component.inject(this)
    }

    /**
     * True only when a bundle is set and the current moment is later than its start time converted
     * into the bundle's zone.
     */
    private val isBundleStarted: Boolean
        get() = currentBundle?.let { bundle ->
            val now = Calendar.getInstance()
            val sourceTime =
                DateUtils2.getCalendarFromIso8601String(bundle.startTime).time
            now > timeProvider.calendarInZone(sourceTime, bundle.timeZone)
        } ?: false

    private val hasCustomTime: Boolean
        get() {
            // Bundle duration is in hours and order duration in minutes, so for a 2 hour bundle an
            // order of 120 minutes counts as the same duration, while 90 minutes makes the time
            // custom.
            return jaldaToOrder?.let { order ->
                currentBundle?.let { bundle ->
                    val bundleStartTime = bundle.startTime
                    val orderStartTime = order.sourceTime
                    // A custom time needs both start strings present and either a case-insensitive
                    // difference between them or a different duration; otherwise the bundle's own
                    // times are shown.
                    bundleStartTime?.isNotEmpty() ?: false
                            && orderStartTime?.isNotEmpty() ?: false
                            && (!bundleStartTime.equals(orderStartTime, ignoreCase = true)
                            || bundle.duration * 60 != order.durationMinutes)
                }
            } ?: false
        }

    //Check if the bundle is empty
    //I.e. has started, but there are no orders
    private val isEmptyBundle: Boolean
        get() {
            // A bundle missing from the map gives null orders and so false; a present but empty
            // list gives true only once the bundle has started.
            val bundle = currentBundle ?: return false
            val orders = orderBundles!![bundle]
            return orders?.let { it.isEmpty() && isBundleStarted } ?: false
        }

    private val isDurationHidden: Boolean
        get() {
            // Duration is hidden only when the work type does not allow changing the duration and
            // the bundle is still NEW; if either is null it is shown.
            val workType = workType
            val bundle = currentBundle
            return workType?.let { type ->
                bundle?.let { (!type.isCanChangeDuration && it.state == OrderBundle.State.NEW) }
            } ?: false
        }

    private fun updateWorkAddress() {
        currentBundle?.let { bundle ->
            val addresses = bundle.addresses
            if (!addresses.isNullOrEmpty()) {
                // Only the first address is used as the departure; an empty list or a null first
                // item leaves the previous text in place.
                val departureAddress = addresses[0]
                departureAddress?.let {
                    val workAddress = "${
                        it.buildFullAddress(
                            AddressItem.AddressType.DEPARTURE,
                            ", "
                        )
                    }, ${it.locationName}"
                    workAddressTextView.text = workAddress
                }
            }
        }
    }


    private fun updateHeaderId() {
        val headerIdTemplate =
            resources.getString(R.string.special_transport_state_view_header_id)
        currentBundle?.let { bundle ->
            val headerId = if (DeviceUtils.isLtr()) {
                String.format(headerIdTemplate, bundle.id.toString())
            } else {
                String.format(headerIdTemplate, MathUtils.toLocalDigits(bundle.id.toString()))
            }
            headerIdTextView.text = headerId
        }

    }

    private fun updateWorkDuration() {
        if (isDurationHidden) {
            workDurationTextView.visibility = GONE
        } else {
            workDurationTextView.visibility = VISIBLE
            // The start comes from the order when hasCustomTime holds, otherwise from the bundle.
            val startTimeStr = if (hasCustomTime) {
                if (jaldaToOrder != null) jaldaToOrder!!.sourceTime else ""
            } else {
                if (currentBundle != null) currentBundle!!.startTime else ""
            }
            val startTime = DateUtils2.getCalendarFromIso8601String(startTimeStr).time
            val zone = if (currentBundle != null) currentBundle!!.timeZone else DriverTrack.TimeZoneInfo
            val startTimeWithZone = timeProvider.calendarInZone(startTime, zone)
            val endTimeCalendar = Calendar.getInstance()
            endTimeCalendar.timeInMillis = startTimeWithZone.timeInMillis
            // End time is start plus the order's minutes when it has a duration, else start plus
            // the bundle's hours. For 90 minutes the difference is 5,400,000 ms, that is 90
            // minutes, shown as 1 hour 30 minutes with the long template.
            val endTimeUnits = if (jaldaToOrder?.hasDuration() == true) {
                Calendar.MINUTE to jaldaToOrder!!.durationMinutes
            } else {
                // Reached only with a bundle set, which onReadyToShow ensures before calling this.
                Calendar.HOUR to currentBundle!!.duration
            }
            endTimeCalendar.add(endTimeUnits.first, endTimeUnits.second)
            val diffMs = endTimeCalendar.timeInMillis - startTimeWithZone
                .timeInMillis
            val diffSeconds = diffMs / 1000L
            val diffMinutes = diffSeconds / 60L
            // Clamping at 0 sends a negative difference to the final branch, as with a zero one.
            val diffHours = max(diffMinutes / 60L, 0L)
            val diffMinutesPart = max(diffMinutes % 60L, 0L)
            val durationTemplate =
                resources.getString(R.string.special_transport_state_duration)
            val durationLongTemplate =
                resources.getString(R.string.special_transport_state_duration_long)
            val durationShortTemplate =
                resources.getString(R.string.special_transport_state_duration_short)
            // A 2 hour bundle gives 2 and 0 and uses the hours-only template; 45 minutes gives 0
            // and 45 and uses the short one.
            val durationString: String = if (diffHours > 0 && diffMinutesPart > 0L) {
                String.format(durationLongTemplate, diffHours, diffMinutesPart)
            } else if (diffHours > 0 && diffMinutesPart == 0L) {
                String.format(durationTemplate, diffHours)
            } else if (diffHours == 0L && diffMinutesPart > 0L) {
                String.format(durationShortTemplate, diffMinutesPart)
            } else return
            workDurationTextView.text = durationString
        }
    }

    private fun updateHeader() {
        // INVISIBLE rather than GONE keeps the header's space in the layout for a started bundle
        // with no orders.
        if (isEmptyBundle) {
            headerTextView.text = null
            headerTextView.visibility = INVISIBLE
        } else {
            val startTimeStr: String? = if (hasCustomTime) {
                if (jaldaToOrder != null) jaldaToOrder!!.sourceTime else ""
            } else {
                if (currentBundle != null) currentBundle!!.startTime else ""
            }
            val startTime = DateUtils2.getCalendarFromIso8601String(startTimeStr).time
            val zone = if (currentBundle != null) currentBundle!!.timeZone else DriverTrack.TimeZoneInfo
            val startTimeWithZone = timeProvider.calendarInZone(startTime, zone)
            // Both formats use the app's current locale; the date and then the time fill the
            // header template.
            val dateFormat = SimpleDateFormat("dd.MM.yyyy", localeProvider.currentLocale)
            val timeFormat = SimpleDateFormat("HH:mm", localeProvider.currentLocale)
            val headerTime = String.format(
                resources.getString(R.string.special_transport_state_view_header),
                dateFormat.format(startTimeWithZone.time),
                timeFormat.format(startTimeWithZone.time)
            )
            headerTextView.text = headerTime
            headerTextView.visibility = VISIBLE
        }
    }

    private fun updateWorkName() {
        currentBundle?.let { bundle ->
            workTypes?.apply {
                val bundleWorkTypeId = bundle.workTypeId
                // Finds the first work type with the bundle's type id; with no match or no list,
                // the previous name stays.
                val sourceWorkType = find { it.typeId == bundleWorkTypeId }
                sourceWorkType?.let {
                    workNameTextView.text = it.typeName
                }
            }
        }
    }

    /**
     * Show row with the Attrs view
     */
    private fun showAttrRow() {
        // Show the attrs group
        attrGroup.visibility = VISIBLE

        // Set bottom margin of the attrs hint text
        val layoutParams = workAttrTextView.layoutParams as ViewGroup.MarginLayoutParams
        // The margin puts space below the requirements text once the row is shown.
        layoutParams.bottomMargin =
            resources.getDimension(R.dimen.medium_margin).toInt()
        workAttrTextView.layoutParams = layoutParams
        workAttrTextView.requestLayout()

        // Detach the Duration text view from the bottom
        val constraintSet = ConstraintSet()
        val rootView = findViewById<ConstraintLayout>(R.id.root_view)
        constraintSet.clone(rootView)
        // Clearing the bottom constraint unpins the duration from the root's bottom;
        // layoutDurationWithoutAttr connects it again, and cloning each time keeps the other
        // constraints.
        constraintSet.clear(
            R.id.work_duration,
            ConstraintSet.BOTTOM
        )
        constraintSet.applyTo(rootView)
    }

    /**
     * Align the Duration text view to the bottom
     * without the Attr row group
     */
    private fun layoutDurationWithoutAttr() {
        attrGroup.visibility = INVISIBLE
        val constraintSet = ConstraintSet()
        val rootView = findViewById<ConstraintLayout>(R.id.root_view)
        constraintSet.clone(rootView)
        // The duration is tied to the root's bottom with a medium margin so the card ends at it
        // when no requirements are shown.
        constraintSet.connect(
            R.id.work_duration,
            ConstraintSet.BOTTOM,
            R.id.root_view, ConstraintSet.BOTTOM,
            resources.getDimension(R.dimen.medium_margin).toInt()
        )
        constraintSet.applyTo(rootView)
    }


    /**
     * Calculate the correction value that deducts
     * Duration TextView height and bottom margin size
     * from expanded View height
     */
    private fun getDurationTextCorrection(): Int {
        // For example a 40 px duration text plus an 8 px small margin gives 48, which
        // getViewInitialHeight subtracts when the duration is hidden.
        return AnimationUtils.measureHeight(workDurationTextView) + resources.getDimension(
            R.dimen.small_margin
        ).toInt()
    }

    /**
     * Text is filled before updateAttrLayout so the measured viewHeight includes the final
     * content; with no bundle nothing is changed.
     */
    public override fun onReadyToShow() {
        if (currentBundle != null) {
            updateHeaderId()
            updateHeader()
            updateWorkName()
            updateWorkAddress()
            updateWorkDuration()
            updateAttrLayout()
        }
    }

    fun getViewInitialHeight() = if (isDurationHidden) {
        // With viewHeight 400 and a correction of 48 this returns 352.
        viewHeight - getDurationTextCorrection()
    } else viewHeight

    /**
     * The header id view is left out of the returned views.
     */
    fun getInnerViews(): Array<View> {
        return arrayOf(
            headerTextView,
            workNameTextView,
            workAddressTextView,
            workDurationTextView,
            workAttrTextView
        )
    }

    fun getAttrViewHeight() =
        currentBundle?.let { bundle ->
            val isAttrsAvailable =
                bundle.requirements?.isNullOrEmpty()?.not() ?: false
            // When requirements exist this returns attrHeight, which updateAttrLayout measures in
            // that case. Otherwise it returns 1, and 0 when no bundle is set.
            if (isAttrsAvailable) attrHeight else 1
        } ?: 0

}
