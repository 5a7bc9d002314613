/*
 * Builds the feedbacks screen: each call makes a new FeedbacksPresenterImpl or FeedbacksView from
 * the stored Context.
 */
package app.di2

import android.content.Context
import feedbacks.FeedbacksContract
import feedbacks.FeedbacksPresenter
import feedbacks.FeedbacksPresenterImpl
import ru.zenrenix.taxophone.ui.feedbacks.FeedbacksView

class FeedbacksModule(private val context: Context) {

    fun createPresenter(): FeedbacksPresenter = FeedbacksPresenterImpl(context)

    fun createView(): FeedbacksContract = FeedbacksView(context)
}
