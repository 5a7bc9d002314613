/*
 * Provides the editable favourite-address field: it inflates its layout during construction, binds
 * child views, sets the default icon and label, wires listeners and appends a text filter. Typed
 * text is published on a ContentSubject only while contentChangesEnabled is true. setAddressText
 * turns the flag off and turns it back on 100 ms later, so its own updates are not reported as
 * typing. Clearing, touching the field and the keyboard Done action go to a single
 * AddressEditListener. Focus changes swap the background and the icon tint, and the delete and
 * text handlers ignore events while the view is hidden.
 */
package ru.zenrenix.taxophone.ui.favorite.views

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import butterknife.BindView
import butterknife.ButterKnife
import formatting.HtmlUtils
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.utils.BitmapUtils
import streams.ContentSubject
import ui.widgets.OverScrollView
import ui.widgets.SafeTextFilter

class FavoriteAddressEditTextView(context: Context, attrs: AttributeSet?) : OverScrollView(context, attrs) {
    /**
     * Returned by getContentChangeObservable; receives the full text on each change while
     * reporting is enabled, including an empty string.
     */
    private val contentChangeSubject: ContentSubject<String> = ContentSubject.create()
    /**
     * Starts false and only the delayed task in setAddressText sets it true, so anything typed
     * before the first setAddressText call is never reported.
     */
    private var contentChangesEnabled = false

    @BindView(R.id.address_name_sub)
    lateinit var subTitleTextView: TextView

    @BindView(R.id.address_name_sup)
    lateinit var supTitleTextView: TextView

    @BindView(R.id.address_icon)
    lateinit var iconImageView: ImageView

    @BindView(R.id.icon_delete_address)
    lateinit var deleteImageView: ImageView

    @BindView(R.id.root_view)
    lateinit var rootLayout: ConstraintLayout

    @BindView(R.id.address_name)
    lateinit var searchEditText: EditText

    @BindView(R.id.progress_icon)
    lateinit var searchProgressBar: ProgressBar

    /**
     * A single slot: a second call replaces the first listener. It receives clear, touch and
     * submit events.
     */
    private var addressRemoveListener: AddressEditListener? = null

    fun setAddressRemoveListener(listener: AddressEditListener) {
        addressRemoveListener = listener
    }

    fun getContentChangeObservable(): ContentSubject<String> {
        return contentChangeSubject
    }

    public override fun onReadyToShow() {}
    fun getFocus() {
        prepareForFocus()
        searchEditText.requestFocus()
        rootLayout.setBackgroundResource(R.drawable.edited_address_background_default_favorite)
        // Puts the cursor at the end of any existing text.
        if (searchEditText.text != null) searchEditText.setSelection(searchEditText.text!!.length)
    }

    /** The field takes focus only while shown, and its text is editable from the keyboard. */
    private fun prepareForFocus() {
        visibility = View.VISIBLE
        searchEditText.isFocusableInTouchMode = true
    }

    val addressText: String
        get() = searchEditText.text.toString().trim()

    fun setAddressText(text: String?) {
        // With reporting off, the watcher still sees this setText but neither emits nor calls
        // onClear, even when text is null.
        contentChangesEnabled = false
        searchEditText.setText(text)
        searchEditText.setSelection(searchEditText.text!!.length)
        // Change events stay suppressed until the programmatic update has been handled
        searchEditText.postDelayed({ contentChangesEnabled = true }, 100)
    }

    fun setSubtitle(text: String?) {
        subTitleTextView.text = text
    }

    fun setSubtitleText(text: String?) {
        // Null or empty clears the subtitle; any other text is parsed as HTML.
        if (text == null || text.isEmpty()) {
            subTitleTextView.text = null
        } else {
            subTitleTextView.text = HtmlUtils.fromHtml(text)
        }
    }

    fun setTitleText(text: String?) {
        if (text == null || text.isEmpty()) {
            searchEditText.setText(null)
        } else {
            // A non-empty title is written as "title, " with the cursor after the separator, e.g.
            // "Lenina" becomes "Lenina, "; unlike setAddressText this does not pause reporting, so
            // the watcher may emit it.
            searchEditText.setText("$text, ")
            searchEditText.setSelection(searchEditText.text!!.length)
        }
    }

    fun showSearchProgress(show: Boolean) {
        if (show) {
            // INVISIBLE keeps the icon's space, so the spinner appears without shifting the
            // layout; hiding the spinner uses GONE.
            iconImageView.visibility = View.INVISIBLE
            searchProgressBar.visibility = View.VISIBLE
        } else {
            searchProgressBar.visibility = View.GONE
            iconImageView.visibility = View.VISIBLE
        }
    }

    private fun setupListeners() {
        deleteImageView.setOnClickListener(OnClickListener { v ->
            if (visibility != View.VISIBLE) return@OnClickListener
            searchEditText.setText(null)
            subTitleTextView.text = null
            // While change events are enabled the text watcher has already reported the clear
            if (!contentChangesEnabled && addressRemoveListener != null) {
                addressRemoveListener!!.onClear()
            }
        })
        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (visibility != View.VISIBLE) return
                // Empty text also triggers onClear and clears the subtitle, which covers the case
                // where the user erases everything by keyboard.
                if (contentChangesEnabled) {
                    contentChangeSubject.onNext(s.toString())
                    if (s.toString().isEmpty()) {
                        if (addressRemoveListener != null) {
                            addressRemoveListener!!.onClear()
                        }
                        subTitleTextView.text = null
                    }
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })
        searchEditText.onFocusChangeListener = OnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                rootLayout.setBackgroundResource(R.drawable.edited_address_background_default_favorite)
                val drawable = BitmapUtils.getAccentTintedDrawable(R.drawable.icon_favorite_inactive)
                iconImageView.setImageDrawable(drawable)
            } else {
                rootLayout.setBackgroundResource(R.drawable.edited_address_background_no_focus)
                val drawable = BitmapUtils.getTintedDrawable(R.drawable.icon_favorite_inactive, R.color.driver_msg_background_color)
                iconImageView.setImageDrawable(drawable)
            }
        }
        searchEditText.setOnTouchListener { v, event ->
            if (MotionEvent.ACTION_UP == event.action) {
                if (addressRemoveListener != null) {
                    addressRemoveListener!!.onSearchTouched()
                }
            }
            false
        }
        searchEditText.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (addressRemoveListener != null) {
                    addressRemoveListener!!.onSearchSubmitted()
                }
            }
            false
        }
    }

    private fun initView() {
        val inflater = LayoutInflater.from(context)
        // attachToRoot adds the layout's views under this view, which the ButterKnife bind on the
        // next line needs in order to find them.
        inflater.inflate(R.layout.favorite_address_edit_view, this, true)
        ButterKnife.bind(this)
        setupDefaultViews()
        setupListeners()
        setupInputFilters()
    }

    private fun setupDefaultViews() {
        iconImageView.setImageDrawable(BitmapUtils.getAccentTintedDrawable(R.drawable.icon_favorite_inactive))
        supTitleTextView.setText(context.getText(R.string.favorite_address_label))
    }

    private fun setupInputFilters() {
        // Filters already on the field are kept, and SafeTextFilter is appended after them.
        val filters: MutableList<InputFilter> = ArrayList()
        filters.addAll(searchEditText.filters)
        filters.add(SafeTextFilter())
        val result = filters.toTypedArray()
        searchEditText.filters = result
    }

    interface AddressEditListener {
        fun onSearchTouched()
        fun onClear()
        fun onSearchSubmitted()
    }

    /**
     * This init block comes after the property initializers above, so contentChangeSubject and the
     * flag already exist when the listeners are wired.
     */
    init {
        initView()
    }


    companion object {
    }
}
