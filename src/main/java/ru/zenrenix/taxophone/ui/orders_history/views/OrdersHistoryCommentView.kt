/*
 * Edits a free-text comment for a history order and keeps the trimmed text in comment. Attach
 * copies comment into the field, moves the cursor to its end and only then starts the watcher;
 * detach removes the watcher. The watcher trims each change and stores null when nothing but
 * whitespace remains. The done button leaves through the activity's back handling.
 */
package ru.zenrenix.taxophone.ui.orders_history.views

import android.content.Context
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import butterknife.BindView
import butterknife.ButterKnife
import java.util.ArrayList
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import ru.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity
import app.util.CollectionUtils
import ui.widgets.OverScrollView
import ui.widgets.SafeTextFilter

class OrdersHistoryCommentView : OverScrollView {
    @BindView(R.id.order_comment)
    lateinit var orderComment: EditText
    @BindView(R.id.order_comment_done)
    lateinit var orderCommentDone: Button

    /**
     * Created once in the property initializer, so the same instance is added on attach and
     * removed on detach.
     */
    private val watcher: TextWatcher = getWatcher()

    var comment: String? = null
    var historyItem: OrdersHistoryItem? = null

    constructor(context: Context) : super(context) {inflateLayout()}

    override fun onReadyToShow() {}

    private fun inflateLayout() {
        LayoutInflater.from(context).inflate(R.layout.orders_history_comment_view, this, true)
        ButterKnife.bind(this)
        setupFilters()
        setupDoneButton()
    }

    private fun setupFilters() {
        // SafeTextFilter is appended to the filters already set from the layout rather than
        // replacing them.
        val inputFilters = orderComment.filters
        val filterList = CollectionUtils.toList(inputFilters)
        val actualFilterList = ArrayList(filterList)
        actualFilterList.add(SafeTextFilter())
        val actualFilters = actualFilterList.toTypedArray()
        orderComment.filters = actualFilters
    }

    private fun setupDoneButton() {
        val label = resources.getText(R.string.fragment_referral_code_checked_button)
        orderCommentDone.let {
            it.text = label
            it.setOnClickListener { v -> onDoneClicked(this, v) }
        }
    }

    private fun onDoneClicked(view: OrdersHistoryCommentView, v: View) {
        // The cast requires the view to be created with an OrdersHistoryActivity as its context;
        // any other context throws ClassCastException.
        val activity = view.context as OrdersHistoryActivity
        activity.onBackPressed()
    }

    private fun getWatcher(): TextWatcher {
        return object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Trims the way String.trim does, dropping leading and then trailing characters up
                // to and including space. For "  ab " st stops at 2 and et at 3, which gives "ab".
                s.toString().let {
                    var st = 0
                    var et = it.length - 1
                    var gotCharacter = false
                    while (st <= et) {
                        val noNeedToTrim =
                            if (!gotCharacter) {
                                it[st] > ' '
                            } else {
                                it[et] > ' '
                            }
                        if (!gotCharacter) {
                            if (noNeedToTrim) { gotCharacter = true }
                            else { st++ }
                        } else {
                            if (noNeedToTrim) { break }
                            else { et-- }
                        }
                    }
                    // Empty or all-whitespace input leaves st past et, so the empty result is
                    // stored as null; "   " ends with st 3 and et 2.
                    comment = it.subSequence(st, et + 1).toString().let { s ->
                        if (s.isEmpty()) null else s
                    }
                }
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // setText runs before the watcher is added, so restoring the text does not pass through
        // the watcher.
        orderComment.setText(comment)

        if (!TextUtils.isEmpty(comment)) {
            orderComment.setSelection(comment!!.length)
        }

        orderComment.let {
            it.addTextChangedListener(watcher)
            it.requestFocus()
        }
    }

    override fun onDetachedFromWindow() {
        orderComment.removeTextChangedListener(watcher)
        super.onDetachedFromWindow()
    }

    fun clearComment() {
        comment = null
        orderComment.setText(null)
    }

}
