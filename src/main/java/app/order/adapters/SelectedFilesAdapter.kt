/*
 * Lists attached files by name, each pair holding a display name first and a key second that is
 * matched against the selected and disabled key lists. Names are colored by that matching. When a
 * FileActionListener is set, tapping a name reports a removal and tapping the icon reports a
 * toggle, both by adapter position. The lists are set through the setters and read at bind time,
 * so their values when a row is bound decide how it looks.
 */
package app.order.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.util.Pair
import androidx.recyclerview.widget.RecyclerView
import base.BaseRecyclerAdapter
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.utils.BitmapUtils

class SelectedFilesAdapter: BaseRecyclerAdapter<SelectedFilesAdapter.SelectedFileViewHolder>() {
    companion object

    private var files: List<Pair<String, String>> = mutableListOf()
    private var selectedFiles: List<String>? = null
    private var disabledFiles: List<String> = mutableListOf()
    private var listener: FileActionListener? = null

    interface FileActionListener {
        fun onFileRemoved(position: Int)
        fun onFileToggled(position: Int)
    }

    override fun onBindViewHolder(holder: SelectedFileViewHolder, position: Int) {
        holder.bind(files[position], position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectedFileViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_selected_file, parent, false)
        return SelectedFileViewHolder(view)
    }

    /**
     * Java callers see this setter as updateFiles; a null list is stored as an empty one, so
     * getItemCount and binding never see null.
     */
    @JvmName("updateFiles")
    fun setFiles(files: List<Pair<String, String>>?) {
        this.files = files ?: ArrayList()
    }

    fun setListener(listener: FileActionListener?) {
        this.listener = listener
    }

    fun setDisabledFiles(disabledFiles: List<String>?) {
        this.disabledFiles = disabledFiles ?: ArrayList()
    }

    fun setSelectedFiles(selectedFiles: List<String>?) {
        this.selectedFiles = selectedFiles
    }

    override fun getItemCount(): Int = files.size

    fun getSelectedFiles(): List<String>? = selectedFiles

    inner class SelectedFileViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val nameView: TextView = itemView.findViewById(R.id.order_statistics_remove_photo_title)
        private val iconView: ImageView = itemView.findViewById(R.id.order_statistics_remove_photo_img)

        fun bind(file: Pair<String, String>?, position: Int) {
            if (file == null || file.first.isEmpty()) return

            nameView.text = file.first
            nameView.setTextColor(getFileColor(file.second))
            iconView.setImageDrawable(BitmapUtils.createStateListFromResources(R.drawable.ic_remove_photo, R.color.accent, R.color.accent_darken))

            // Without a listener, no click handlers are attached and the icon alpha is not
            // changed.
            if (listener != null) {
                nameView.setOnClickListener { onRemoveClick(this@SelectedFilesAdapter, position, it) }
                // isSelected is captured at bind time, so the icon click uses the selection state
                // from the last bind, not from any later setSelectedFiles call.
                val isSelected = isSelected(file.second)
                iconView.alpha = if (isSelected) 0.25f else 1f
                iconView.setOnClickListener { onFileClick(isSelected, this@SelectedFilesAdapter, position, it) }
            }
        }

        private fun onRemoveClick(adapter: SelectedFilesAdapter, position: Int, view: View) {
            adapter.listener!!.onFileRemoved(position)
        }

        private fun onFileClick(isSelected: Boolean, adapter: SelectedFilesAdapter, position: Int, view: View) {
            // A selected file's icon is dimmed to 0.25 alpha and its click does nothing; only
            // unselected files report onFileToggled.
            if (!isSelected) adapter.listener!!.onFileToggled(position)
        }

        private fun getFileColor(file: String): Int {
            val context = TaxophoneApplication.instance()
            // With a non-empty selection, a file whose key is neither selected nor disabled gets
            // the highlight color: for selectedFiles [a] and disabledFiles [b], key c gets
            // favorite_heart_color while a and b get add_photo_link_color. With a null or empty
            // selection every file gets add_photo_link_color.
            return if (selectedFiles?.isNotEmpty() == true) {
                if (selectedFiles?.contains(file) != true && disabledFiles.contains(file) != true) {
                    ContextCompat.getColor(context, R.color.favorite_heart_color)
                } else {
                    ContextCompat.getColor(context, R.color.add_photo_link_color)
                }
            } else {
                ContextCompat.getColor(context, R.color.add_photo_link_color)
            }
        }

        private fun isSelected(file: String): Boolean {
            return if (selectedFiles?.isNotEmpty() == true) {
                selectedFiles?.contains(file) == true
            } else {
                false
            }
        }
    }
}
