/*
 * Shows a finished order's crew group and its list of requirements, and hides the whole view when
 * neither has anything to show. The caller sets historyItem and then calls onReadyToShow, which
 * binds the crew label, rebuilds the requirement rows and then checks visibility. historyItem must
 * be non-null by then, because both bind steps dereference it with !!. updateVisibility can hide
 * the view but never shows it again, so visibility only moves one way.
 */
package ru.zenrenix.taxophone.ui.orders_history.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat.getColor
import butterknife.BindView
import butterknife.ButterKnife
import orderhistory.OrderHistoryManager
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.crew_types_provider.models.PlaceholderCrewType
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import ru.zenrenix.taxophone.view.view.EllipsizedTextView
import ui.widgets.OverScrollView

@SuppressLint("ViewConstructor")
class OrdersHistoryTariffAttrView(context: Context, attrs: AttributeSet) : OverScrollView(context, attrs) {

    @BindView(R.id.crew_group_text_view) lateinit var crewGroupTextView: TextView
    @BindView(R.id.requirements_list_layout) lateinit var requirementsListLayout: LinearLayout

    var historyItem: OrdersHistoryItem? = null

    init {
        initView()
    }

    private fun bindCrewGroup() {
        // An unfinished order clears and hides the crew label. For a finished order the result
        // depends on crewGroup.
        if (historyItem!!.isFinished) {
            historyItem!!.crewGroup?.let {
                // A real crew type shows its own name. A PlaceholderCrewType falls back to a
                // status text looked up by the details' crewTypeId.
                if (it !is PlaceholderCrewType) {
                    crewGroupTextView.visibility = View.VISIBLE
                    crewGroupTextView.text = it.getName()
                } else {
                    val status = historyItem!!.historyItemDetails.crewTypeId
                    val statusText: String? = OrderHistoryManager.getInstance().getStatusText(status)
                    // A null or empty status text hides the label, so no blank row is left.
                    crewGroupTextView.visibility = if (!TextUtils.isEmpty(statusText)) View.VISIBLE else View.GONE
                    crewGroupTextView.text = statusText
                }
            } ?: let {
                // With no crew group the text is cleared, but visibility is left as it was.
                crewGroupTextView.text = null
            }
        } else {
            crewGroupTextView.text = null
            crewGroupTextView.visibility = View.GONE
        }
    }

    private fun bindRequirements() {
        if (historyItem!!.isFinished) {
            val requirements = historyItem!!.requirementsList
            // Old rows are removed first, so repeated onReadyToShow calls do not stack duplicate
            // rows.
            requirementsListLayout.removeAllViews()
            val ctx = context
            if (requirements != null && requirements.isNotEmpty()) {
                for (requirement: String in requirements) {
                    val textView = EllipsizedTextView(context)

                    // Styling is applied only when context is non-null. Otherwise the row still
                    // gets its text, with default styling.
                    if (ctx != null) {
                        textView.apply {
                            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                            typeface = Typeface.create("sans-serif", Typeface.NORMAL)
                            setTextColor(getColor(ctx, R.color.order_history_text_color))
                            // getDimension already returns pixels, so the unit is PX to avoid
                            // scaling the size a second time.
                            setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.small_text_size))
                            maxLines = 2
                            alpha = 0.65f
                            ellipsize = TextUtils.TruncateAt.END
                        }
                    }

                    textView.text = requirement
                    requirementsListLayout.addView(textView)
                }
                // A non-empty list shows the layout, and the return skips the GONE at the end.
                requirementsListLayout.visibility = VISIBLE
                return
            }
        } else {
            requirementsListLayout.removeAllViews()
        }

        // Reached for an unfinished order, or for a finished one whose list is null or empty.
        requirementsListLayout.visibility = GONE
    }

    private fun initView() {
        // The layout is inflated into this view, and bind fills the lateinit fields. Touching
        // those fields before this point would throw.
        LayoutInflater.from(context).inflate(R.layout.orders_history_attr_view, this, true)
        ButterKnife.bind(this)
    }

    public override fun onReadyToShow() {
        bindCrewGroup()
        bindRequirements()
        updateVisibility()
    }

    private fun updateVisibility() {
        if (crewGroupTextView.visibility == View.GONE && requirementsListLayout.visibility == View.GONE) {
            visibility = View.GONE
        }
    }
}
