/*
 * Shows the rating, comment, answers and photos left as feedback on a past order. onReadyToShow
 * runs bindRating, bindComment and bindPhotos in that order, and each one reads the shared
 * historyItem. While details are not loaded, each method hides its own widgets. When feedback is
 * missing, the whole view is hidden. Answers come from one of two sources: the text before the
 * first "(" in the feedback text, or feedback attribute ids matched against the crew type's
 * requirements from RequirementsManager. Photos fill a horizontal list, and a delayed callback
 * then places the photos icon using the list's measured width.
 */
package ru.zenrenix.taxophone.ui.orders_history.views

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.order.adapters.SelectedPhotosAdapter
import app.requirements.RequirementsManager
import butterknife.BindView
import butterknife.ButterKnife
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.Feedback
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement
import ru.zenrenix.taxophone.utils.BitmapUtils
import ui.widgets.OverScrollView

/**
 * Callers set historyItem, then call onReadyToShow. Calling onReadyToShow again after changing the
 * item rebinds every part.
 */
internal class OrderHistoryRatingView(
    context: Context,
    attrs: AttributeSet?
) : OverScrollView(context, attrs) {

    companion object {
        /**
         * Used only by bindPhotos. It is the delay in milliseconds before the photos icon margin
         * is computed from the list width.
         */
        private const val CHECK_EMPTY_PHONES_DELAY_MS = 250L
        /**
         * In the comment trim loop, any character whose code is at or below this value counts as
         * whitespace. That covers the space character and all control characters.
         */
        private const val MIN_ILLEGAL_CODE = 32
    }

    @BindView(R.id.order_history_rating_bar) lateinit var orderRatingBar: RatingBar
    @BindView(R.id.order_history_rating_comment) lateinit var ratingCommentTextView: TextView
    @BindView(R.id.order_history_rating_photos_icon) lateinit var photosIconImageView: ImageView
    @BindView(R.id.order_history_rating_comment_icon) lateinit var commentImageView: ImageView
    @BindView(R.id.order_history_rating_photos) lateinit var photosRecyclerView: RecyclerView
    @BindView(R.id.order_history_rating_answers) lateinit var answersTextView: TextView


    /**
     * Created during init by setupPhotosList, so setImageSelectionListener and bindPhotos can use
     * it at any time after construction.
     */
    private lateinit var photosAdapter: SelectedPhotosAdapter

    /**
     * bindAnswers force-unwraps this, so it must be non-null whenever feedback text without "(" or
     * with empty text is bound.
     */
    var historyItem: OrdersHistoryItem? = null

    init { initViews() }

    private fun initViews() {
        LayoutInflater.from(context).inflate(R.layout.orders_history_rating_view, this, true)
        ButterKnife.bind(this)
        setupPhotosList()
        setupOverScroll(photosRecyclerView)
    }

    private fun setupPhotosList() {
        photosAdapter = SelectedPhotosAdapter()

        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        // Anchors the horizontal items to the end of the list rather than the start.
        layoutManager.setStackFromEnd(true)

        photosRecyclerView.layoutManager = layoutManager
        photosRecyclerView.adapter = photosAdapter
        commentImageView.setImageDrawable(BitmapUtils.getAccentTintedDrawable(R.drawable.ic_history_comment))
    }

    /**
     * Scans the crew type's sorted requirements in order and returns the first one whose
     * requirementId equals id. It returns null for a null crew type, a null or empty list, or no
     * match. Null entries are skipped.
     */
    private fun findRequirement(crewType: CrewType?, id: Int): Requirement? {
        if (crewType == null) { return null }

        val provider = RequirementsManager.getInstance()

        provider.getSortedRequirements(crewType)?.let { requirements ->
            if (requirements.isEmpty()) { return@let }
            for (item in requirements) {
                item ?: continue
                if (item.requirementId == id) { return item }
            }
        }

        return null
    }

    /**
     * Builds one line per feedback attribute that resolves to a requirement name, each followed by
     * "\n". Attributes with no matching requirement are silently dropped, so a non-empty attribute
     * list can still produce hidden answers.
     */
    private fun bindAnswers(feedback: Feedback?) {
        feedback ?: run { answersTextView.visibility = View.GONE; answersTextView.text = null; return }
        val requirements = feedback.attributes ?: run { answersTextView.visibility = View.GONE; answersTextView.text = null; return }
        if (requirements.isEmpty()) { answersTextView.visibility = View.GONE; answersTextView.text = null; return }

        val historyItem = historyItem!!
        // The crew group, not the assigned crew, is the key passed to findRequirement.
        val assignedCrew = historyItem.crewGroup ?: run { answersTextView.visibility = View.GONE; answersTextView.text = null; return }

        val userAnswers = StringBuilder()
        for (item in requirements) {
            item ?: continue

            findRequirement(assignedCrew, item.id)?.let {
                userAnswers.append(it.name)
                userAnswers.append("\n")
            }
        }
        val text = userAnswers.toString()
        if (text.isNotEmpty()) {
            answersTextView.text = userAnswers
            answersTextView.visibility = View.VISIBLE
            // The comment icon is only ever shown here, never hidden. A caller that wants it
            // hidden must set that itself.
            commentImageView.visibility = View.VISIBLE
        } else {
            answersTextView.visibility = View.GONE
            answersTextView.text = null
        }
    }

    /**
     * Decides between the two answer sources. Text without "(" shows the whole text as the comment
     * and builds answers from attributes. Text with "(" splits at the first "(".
     */
    private fun bindComment() {
        val historyItem = historyItem

        if (historyItem == null || !historyItem.isDetailsLoaded) {
            ratingCommentTextView.text = null
            answersTextView.text = null
            ratingCommentTextView.visibility = View.GONE
            answersTextView.visibility = View.GONE
            return
        }

        val feedback = historyItem.feedback
        if (feedback == null) {
            ratingCommentTextView.text = null
            answersTextView.text = null
            ratingCommentTextView.visibility = View.GONE
            answersTextView.visibility = View.GONE
            // Hides the whole view, matching bindRating's handling of missing feedback.
            visibility = View.GONE
            return
        }

        if (TextUtils.isEmpty(feedback.text)) {
            ratingCommentTextView.visibility = View.GONE
            setAnswersTopMargin(0)
            bindAnswers(feedback)
            // Runs after bindAnswers, so this overrides any comment icon state set there: the icon
            // shows whenever attributes exist, even if none resolved to a name.
            commentImageView.visibility = if (feedback.attributes.orEmpty().isNotEmpty()) View.VISIBLE else View.GONE
        } else {
            var text = feedback.text
            // Example: "A;B (  nice ride )" has "(" at index 4, giving a comment part of "(  nice
            // ride )" and an answers part of "A;B ".
            var firstIndex = text.indexOf("(")

            if (firstIndex == -1) {
                ratingCommentTextView.text = feedback.text
                ratingCommentTextView.visibility = View.VISIBLE
                commentImageView.visibility = View.VISIBLE
                bindAnswers(feedback)
            } else {
                // The part from "(" on holds the comment, the part before it ';'-separated answers
                text = feedback.text.substring(firstIndex)
                // Removes every parenthesis in the comment part, not only the outer pair, so "(x
                // (y))" becomes "x y".
                text = text.replace(Regex("[()]"), "")

                // Trim characters up to and including space from both ends
                var start = 0
                var end = text.length - 1
                var startFound = false
                // First advances start past leading whitespace. Once a non-whitespace character is
                // found, it moves end back past trailing whitespace. For "  nice ride " this gives
                // start=2 and end=10, i.e. "nice ride".
                while (start <= end) {
                    val letter = if (startFound) text[end] else text[start]
                    val currentIsWhiteSpace = letter.code - MIN_ILLEGAL_CODE <= 0
                    if (!startFound) {
                        if (!currentIsWhiteSpace) {
                            startFound = true
                        } else {
                            start++
                        }
                    } else {
                        if (!currentIsWhiteSpace) break
                        end--
                    }
                }

                // If the text is all whitespace or empty, start ends at end+1 and the result is
                // empty. For example, "  " gives start=2, end=1, subSequence(2,2).
                val cleanText = text.subSequence(start, end + 1).toString()
                if (!TextUtils.isEmpty(cleanText)) {
                    ratingCommentTextView.text = cleanText
                    ratingCommentTextView.visibility = View.VISIBLE
                } else {
                    ratingCommentTextView.visibility = View.GONE
                }

                text = feedback.text.substring(0, firstIndex)
                if (!TextUtils.isEmpty(text)) {
                    // The answers part is split on ';' without trimming, so "A;B " shows "A" and
                    // "B " on separate lines.
                    answersTextView.text = TextUtils.join("\n", text.split(";").toTypedArray())
                    answersTextView.visibility = View.VISIBLE
                } else {
                    // Empty leading text clears and hides the answers.
                    answersTextView.visibility = View.GONE
                    answersTextView.text = null
                }

                commentImageView.visibility = View.VISIBLE
            }
            // Any comment text, even one that trims to empty, puts a small gap above the answers.
            // Empty comment text sets the gap to 0 instead.
            setAnswersTopMargin(context.resources.getDimension(R.dimen.small_margin).toInt())
        }

        visibility = View.VISIBLE
    }

    /**
     * Hides the list and its icon when details are not loaded or there are no photos. Otherwise it
     * replaces the adapter's photos, redraws and scrolls to the first item.
     */
    private fun bindPhotos() {
        val historyItem = historyItem

        if (historyItem == null || !historyItem.isDetailsLoaded) {
            photosRecyclerView.visibility = View.GONE
            photosIconImageView.visibility = View.GONE
            return
        }

        val feedback = historyItem.feedback
        val photos = feedback?.photos.orEmpty()
        if (photos.isEmpty()) {
            photosRecyclerView.visibility = View.GONE
            photosIconImageView.visibility = View.GONE
            return
        }

        photosRecyclerView.visibility = View.VISIBLE
        photosIconImageView.visibility = View.VISIBLE

        photosAdapter.setPhotos(photos)
        photosAdapter.notifyDataSetChanged()
        photosRecyclerView.scrollToPosition(0)

        // Runs later on the current thread's looper, so photosRecyclerView.width is read at that
        // later time rather than during binding.
        Handler(Looper.myLooper()!!).postDelayed({
            setImagesIconMargin(photos.size)
        }, CHECK_EMPTY_PHONES_DELAY_MS)
    }

    private fun bindRating() {
        val historyItem = historyItem

        if (historyItem == null || !historyItem.isDetailsLoaded) {
            orderRatingBar.visibility = View.GONE
            return
        }

        val feedback = historyItem.feedback
        if (feedback == null) {
            orderRatingBar.rating = 0f
            orderRatingBar.visibility = View.GONE
            visibility = View.GONE
            return
        }

        if (feedback.rating > 0) {
            orderRatingBar.rating = feedback.rating.toFloat()
            orderRatingBar.visibility = View.VISIBLE
        } else {
            orderRatingBar.rating = 0f
            orderRatingBar.visibility = View.GONE
        }

        visibility = View.VISIBLE
    }

    private fun setAnswersTopMargin(top: Int) {
        with(answersTextView.layoutParams as ViewGroup.MarginLayoutParams) {
            topMargin = top
            answersTextView.layoutParams = this
        }
        answersTextView.requestLayout()
    }

    /**
     * Example: with 80px items and a 300px list, 3 photos are 240 < 300, giving 240 +
     * normal_margin. 5 photos are 400, capped to 300, giving 300 + smallest_margin.
     */
    private fun setImagesIconMargin(count: Int) {
        if (count == 0) { return }

        val allImagesWidth = context.resources.getDimension(R.dimen.images_list_item_width).toInt() * count
        val marginValue = if (allImagesWidth < photosRecyclerView.width) {
            context.resources.getDimension(R.dimen.normal_margin).toInt()
        } else {
            context.resources.getDimension(R.dimen.smallest_margin).toInt()
        }
        setPhotosIconMargin(allImagesWidth.coerceAtMost(photosRecyclerView.width) + marginValue)
    }

    /**
     * Adds small_margin to the given margin, clamps the result at 0 and applies it as the icon's
     * end margin.
     */
    private fun setPhotosIconMargin(margin: Int) {
        val padding = context.resources.getDimension(R.dimen.small_margin).toInt()
        with(photosIconImageView.layoutParams as ViewGroup.MarginLayoutParams) {
            marginEnd = (margin + padding).coerceAtLeast(0)
            photosIconImageView.layoutParams = this
        }
        photosIconImageView.requestLayout()
    }

    /**
     * bindComment runs after bindRating, and both set the view's own visibility from the same
     * feedback check, so the final state agrees.
     */
    public override fun onReadyToShow() {
        bindRating()
        bindComment()
        bindPhotos()
    }

    fun setImageSelectionListener(imageClickHandler: (Int) -> Unit) {
        // Forwards the adapter position of the tapped photo to the handler, replacing any earlier
        // listener.
        photosAdapter.setItemClickListener { position -> imageClickHandler.invoke(position) }
    }

}
