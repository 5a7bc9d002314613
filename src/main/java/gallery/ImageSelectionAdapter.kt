/*
 * Builds a grid of square cells in code, each showing an image file loaded by Glide with a check
 * mark in its top end corner. The selection is kept as a list of paths, not positions:
 * toggleSelection adds or removes the path at a position, and onBindViewHolder shows a filled or
 * empty mark from that list. A tap on the mark only forwards the position to the selection
 * listener. None of the setters notify the adapter, so the caller rebinds the rows after changing
 * the images, the selection or the enabled flag.
 */
package gallery

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import base.BaseRecyclerAdapter
import com.bumptech.glide.Glide
import ru.zenrenix.taxophone.R
import java.io.File

/**
 * Grid of image files: a tap on an image reports its position (setOnItemClickListener), a tap on
 * its check mark asks the selection listener to toggle it while selection is enabled.
 */
class ImageSelectionAdapter(private val context: Context) : BaseRecyclerAdapter<ImageSelectionAdapter.ImageHolder>() {

    interface SelectionListener {
        fun onSelectionChanged(position: Int)
    }

    val images: MutableList<String> = ArrayList()
    val selectedImages: MutableList<String> = ArrayList()
    /**
     * This is the side of each cell in pixels. It must be set before views are created, because
     * cells and marks are sized from it; at 0 they come out zero-sized.
     */
    private var itemSize = 0
    private var selectionEnabled = false
    private var selectionListener: SelectionListener? = null

    fun setItemSize(size: Int) {
        itemSize = size
    }

    fun setImages(list: List<String>) {
        images.clear()
        images.addAll(list)
    }

    fun setSelectionEnabled(enabled: Boolean) {
        selectionEnabled = enabled
    }

    fun setSelectionListener(listener: SelectionListener) {
        selectionListener = listener
    }

    fun toggleSelection(position: Int) {
        val path = images.getOrNull(position) ?: return
        // remove returns false when the path was not selected, so one call either drops the path
        // or adds it; a position outside the list is ignored.
        if (!selectedImages.remove(path)) {
            selectedImages.add(path)
        }
    }

    class ImageHolder(val root: FrameLayout, val image: ImageView, val check: ImageView) : RecyclerView.ViewHolder(root)

    override fun getItemCount(): Int = images.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageHolder {
        val root = FrameLayout(context)
        root.layoutParams = RecyclerView.LayoutParams(itemSize, itemSize)
        val image = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        root.addView(image, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        val check = ImageView(context)
        // The mark is a quarter of the cell, so for example 240 px cells get 60 px marks.
        val checkSize = itemSize / 4
        root.addView(check, FrameLayout.LayoutParams(checkSize, checkSize, Gravity.TOP or Gravity.END))
        return ImageHolder(root, image, check)
    }

    override fun onBindViewHolder(holder: ImageHolder, position: Int) {
        val path = images[position]
        Glide.with(context).load(File(path)).override(itemSize, itemSize).centerCrop().into(holder.image)
        holder.check.setImageDrawable(ContextCompat.getDrawable(context,
            if (selectedImages.contains(path)) R.drawable.icon_checkbox_active else R.drawable.icon_radio_button_inactive_empty))
        holder.check.visibility = if (selectionEnabled) android.view.View.VISIBLE else android.view.View.INVISIBLE
        holder.check.setOnClickListener {
            if (selectionEnabled) {
                selectionListener?.onSelectionChanged(holder.bindingAdapterPosition)
            }
        }
        bindItemClick(holder.root, position)
    }
}
