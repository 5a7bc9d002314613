/*
 * Lists feedback photos as text rows, each titled with a numbered stub built from a string
 * resource rather than a file name. onBindViewHolder formats the title from the photo number and
 * passes it, with the availability flag, to the holder. The holder hides the remove icon,
 * registers the row root with the base adapter's onItemClick and colors the title by availability.
 */
package app.order.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import base.BaseRecyclerAdapter
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.Feedback

class SelectedPhotosAdapter : BaseRecyclerAdapter<SelectedPhotosAdapter.SelectedPhotoViewHolder>() {

    /**
     * Never null: setPhotos stores an empty list in place of null, so getItemCount returns 0.
     */
    private var photos: List<Feedback.Photos> = mutableListOf()

    override fun onBindViewHolder(holder: SelectedPhotoViewHolder, position: Int) {
        holder.bind(getFileStub(photos[position].number), photos[position].isAvailable, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectedPhotoViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_selected_file, parent, false)
        return SelectedPhotoViewHolder(view)
    }

    fun setPhotos(photos: List<Feedback.Photos>?) {
        this.photos = photos ?: ArrayList()
    }

    override fun getItemCount(): Int {
        return photos.size
    }

    inner class SelectedPhotoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val rootView: ViewGroup = itemView.findViewById(R.id.root_view)
        private val titleView: TextView = itemView.findViewById(R.id.order_statistics_remove_photo_title)
        private val iconView: ImageView = itemView.findViewById(R.id.order_statistics_remove_photo_img)

        fun bind(title: String?, isAvailable: Boolean, position: Int) {
            // A null or empty title leaves the row untouched, including its click registration.
            title?.let {
                if (it.isNotEmpty()) {
                    titleView.text = it
                    iconView.visibility = View.GONE
                    onItemClick(rootView, position)
                    titleView.setTextColor(
                        ContextCompat.getColor(
                            TaxophoneApplication.instance(), if (isAvailable) {
                                R.color.add_photo_color_selector
                            } else {
                                R.color.order_history_header_text_color
                            }
                        )
                    )
                }
            }
        }
    }

    private fun getFileStub(number: Int): String {
        // Reads the format string through the application instance rather than the row's context
        // and inserts the photo number into it.
        return String.format(TaxophoneApplication.instance().getString(R.string.image_viewer_file_stub), number)
    }
}
