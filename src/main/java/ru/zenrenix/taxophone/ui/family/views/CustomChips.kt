/*
 * Renders a list of Chip values as clickable TextView chips inside rootView, rebuilding them on
 * each onReadyToShow call. A click only forwards the chip's index to the listener. The view never
 * changes which chip is checked, so a caller must supply a new list and render again to move the
 * selection.
 */
package ru.zenrenix.taxophone.ui.family.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import ui.widgets.OverScrollView
import butterknife.BindView
import butterknife.ButterKnife
import ru.zenrenix.taxophone.R

class CustomChips(context: Context, attrs: AttributeSet?) : OverScrollView(context, attrs) {

    @BindView(R.id.rootView) lateinit var rootView: LinearLayout

    var list: List<Chip>? = null
    private var listener: OnChipClickListener? = null
    /**
     * Index of the first checked chip, or 0 when none is checked or list is null. For example,
     * with chips indexed 0, 1 and 2 and only 2 checked, this gives 2.
     */
    val selectedChip: Int
        get() = list?.find { it.checked }?.index ?: 0

    init {
        initViews()
    }

    fun setListener(listener: OnChipClickListener) {
        this.listener = listener
    }

    private fun createChipView(): View {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        return inflater.inflate(R.layout.custom_chips_item_view, null)
    }

    private fun initViews() {
        LayoutInflater.from(context).inflate(R.layout.custom_chips_view, this, true)
        ButterKnife.bind(this)
    }

    interface OnChipClickListener {
        fun onChipSelected(index: Int)
    }

    public override fun onReadyToShow() {
        // Cleared first so that repeated calls replace the chips rather than append to them.
        rootView.removeAllViews()
        list?.forEach { chip ->
            val chipView = createChipView()
            // An inflated view that is not a TextView is skipped, so that chip is not shown.
            if (chipView is TextView) {
                chipView.let {
                    it.text = chip.name
                    it.tag = chip.index
                    it.setBackgroundResource(
                            if (chip.checked)
                                R.drawable.chip_selected_background
                            else
                                R.drawable.chip_unselected_background
                    )
                    it.setOnClickListener { v -> onChipClicked(chip, v) }
                }
                rootView.addView(chipView)
            }
        }
    }

    private fun onChipClicked(chip: Chip, view: View) {
        listener?.onChipSelected(chip.index)
    }

    data class Chip(val name: String, val index: Int, val checked: Boolean)

    companion object
}
