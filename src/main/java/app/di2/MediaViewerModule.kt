/*
 * Builds the media viewer: a new ImageViewerPresenter or MediaViewerView per call, each
 * constructed from the stored Context.
 */
package app.di2

import android.content.Context
import ui.ImageViewerContract
import ui.ImageViewerPresenter
import ui.ImageViewerView
import ru.zenrenix.taxophone.ui.media_viewer.MediaViewerView

class MediaViewerModule(private val context: Context) {

    fun createPresenter(): ImageViewerContract = ImageViewerPresenter(context)

    fun createView(): ImageViewerView = MediaViewerView(context)
}
