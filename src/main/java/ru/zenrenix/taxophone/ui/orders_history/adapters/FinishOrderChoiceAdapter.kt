/*
 * Renders a list of ChoiceItem entries as rows with an icon and a title in a RecyclerView, and
 * tints both the icon and the title with the accent colour when an item is selected. Assigning
 * items stores the list and works out the horizontal spacing from the screen width and dimension
 * values. Each bind then applies that spacing as a right margin to every row but the last, when
 * right margins are enabled. Both the spacing calculation and binding read the context field with
 * !!, so it must be set before items is assigned or any row is bound.
 */
package ru.zenrenix.taxophone.ui.orders_history.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.Keep
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.util.DisplayUtils
import base.BaseRecyclerAdapter
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.utils.BitmapUtils

class FinishOrderChoiceAdapter : BaseRecyclerAdapter<FinishOrderChoiceAdapter.ChoiceViewHolder>() {

    inner class ChoiceViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val rootLayout: LinearLayout = view.findViewById(R.id.root)
        private val iconView: ImageView = view.findViewById(R.id.icon)
        private val titleView: TextView = view.findViewById(R.id.choice)

        /**
         * A string resource takes priority over the plain string. The position is needed so the
         * margin logic can tell the last row from the rest.
         */
        fun bind(item: ChoiceItem, position: Int) {
            if (item.title != ChoiceItem.NO_RES) {
                titleView.setText(item.title)
            } else if (item.titleStr != null) {
                // Titles may carry an escaped "\n" that has to become a real line break
                if (item.titleStr.contains("\\n")) {
                    val separator = System.getProperty("line.separator")
                    if (separator != null) {
                        titleView.text = item.titleStr.replace("\\n", separator)
                    }
                } else {
                    titleView.text = item.titleStr
                }
            }

            // One colour resource drives both the text colour and the icon tint, so selection
            // changes them together.
            titleView.setTextColor(ContextCompat.getColor(context!!, getIconColor(item)))
            iconView.setImageDrawable(BitmapUtils.getTintedDrawable(item.icon, getIconColor(item)))
            applyItemMargins(rootLayout, position)
            // With rightMarginEnabled and four items, positions 0 to 2 get the spacing on their
            // right and position 3 is reset to 0. The reset matters because a recycled row keeps
            // the margin from its previous position.
            items?.let { frozenChoices ->
                if (position < frozenChoices.size - 1 && rightMarginEnabled) {
                    applyRightMargin(rootLayout)
                } else {
                    resetRightMargin(rootLayout)
                }
            }
        }

        private fun getIconColor(choiceItem: ChoiceItem): Int {
            return if (choiceItem.selected) R.color.accent else R.color.finish_order_choice_icon_color
        }

        private fun resetRightMargin(view: View?) {
            if (view != null) {
                // The cast assumes the row's parent supplies MarginLayoutParams. Reassigning
                // layoutParams makes the view lay itself out again.
                val params = view.layoutParams as ViewGroup.MarginLayoutParams
                params.rightMargin = 0
                view.layoutParams = params
            }
        }

        /**
         * While spacing is 0, which holds until a list of four or eight items has been set, the
         * row's previous margin is left as it was.
         */
        private fun applyRightMargin(view: View?) {
            if (view != null && spacing > 0) {
                val params = view.layoutParams as ViewGroup.MarginLayoutParams
                params.rightMargin = spacing
                view.layoutParams = params
            }
        }
    }

    /**
     * Setting the list recomputes spacing but does not notify the adapter's observers of any
     * change.
     */
    var items: List<ChoiceItem>? = null
        set(choices) {
            field = choices
            updateSpacing()
        }

    private var rightMarginEnabled = false
    /**
     * Gap between rows in pixels, written only by updateSpacing.
     */
    private var spacing = 0

    @Keep
    class ChoiceItem {
        constructor (icon: Int, title: Int) {
            this.icon = icon
            this.title = title
            this.titleStr = null
        }

        /**
         * The string form sets title to NO_RES so that bind falls back to titleStr.
         */
        constructor (icon: Int, title: String) {
            this.icon = icon
            this.title = NO_RES
            this.titleStr = title
        }

        val icon: Int
        val title: Int
        val titleStr: String?

        var selected = false

        companion object {
            const val NO_RES = -1
        }
    }

    @JvmField
    var context: Context? = null

    init {
        // Injection runs in the constructor, before any caller can assign items, and assigning
        // items reads context.
        injectDependencies()
    }

    /**
     * The local spacing shadows the field, hence the qualified assignments below. For four items,
     * the two side margins and four item widths are subtracted from the screen width, and the rest
     * is split into three gaps. For example, width 1080, small_margin 16 and item width 240 give
     * (1048 - 960) / 3 = 29 after integer division. Eight items use normal_margin, and any other
     * size keeps the previous spacing.
     */
    private fun updateSpacing() {
        val spacing = context!!.resources.getDimension(R.dimen.small_margin).toInt()
        val maxWidth = DisplayUtils.getScreenWidth() - 2 * spacing
        val itemWidth = context!!.resources.getDimension(R.dimen.answer_item_width).toInt()
        val normalMargin = context!!.resources.getDimension(R.dimen.normal_margin).toInt()

        items?.apply {
            if (size == 4) {
                this@FinishOrderChoiceAdapter.spacing = (maxWidth - itemWidth * 4) / 3
            }

            if (size == 8) {
                this@FinishOrderChoiceAdapter.spacing = normalMargin
            }
        }
    }

    fun setRightMarginEnabled(rightMarginEnabled: Boolean) {
        this.rightMarginEnabled = rightMarginEnabled
    }

    private fun injectDependencies() {
        TaxophoneApplication.getInstance().injector.getComponent().inject(this)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChoiceViewHolder {
        return ChoiceViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_choice, parent, false))
    }

    /**
     * Nothing is bound while items is null, which matches getItemCount returning 0.
     */
    override fun onBindViewHolder(holder: ChoiceViewHolder, position: Int) {
        items?.let {
            holder.bind(it[position], position)
        }
    }

    override fun getItemCount(): Int {
        items?.let {
            return it.size
        }

        return 0
    }
}
