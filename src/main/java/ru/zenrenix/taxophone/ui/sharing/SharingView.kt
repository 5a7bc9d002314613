/*
 * Builds the sharing screen's content as a scrollable view that inflates its own layout into
 * itself on construction, binds the child views and fills fixed labels and the share button's text
 * and icon. After that the presenter fills it through the screen-view methods: the code text, four
 * label/value rows, an optional link-style text and the share button. Each of these actions is
 * routed to a callback the presenter supplies. Each row shows or hides its label together with its
 * value, so an empty value removes the whole row.
 */
package ru.zenrenix.taxophone.ui.sharing

import android.content.Context
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.ui.base.Callback
import butterknife.BindView
import butterknife.ButterKnife
import callbacks.UnitCallback
import app.sharing.SharingScreenView
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.utils.BitmapUtils
import ui.widgets.OverScrollView

class SharingView(context: Context) : OverScrollView(context), SharingScreenView {
    @BindView(R.id.sharing_title)
    lateinit var titleTextView: TextView

    @BindView(R.id.sharing_code_hint)
    lateinit var codeHintTextView: TextView

    @BindView(R.id.sharing_code)
    lateinit var codeTextView: TextView

    @BindView(R.id.sharing_line_1_label)
    lateinit var lineFirstLabelTextView: TextView

    @BindView(R.id.sharing_line_1_value)
    lateinit var lineFirstValueTextView: TextView

    @BindView(R.id.sharing_line_2_label)
    lateinit var lineSecondLabelTextView: TextView

    @BindView(R.id.sharing_line_2_value)
    lateinit var lineSecondValueTextView: TextView

    @BindView(R.id.sharing_line_3_label)
    lateinit var lineThirdLabelTextView: TextView

    @BindView(R.id.sharing_line_3_value)
    lateinit var lineThirdValueTextView: TextView

    @BindView(R.id.sharing_line_4_label)
    lateinit var lineFourLabelTextView: TextView

    @BindView(R.id.sharing_line_4_value)
    lateinit var lineFourValueTextView: TextView

    @BindView(R.id.sharing_more)
    lateinit var sharingMoreTextView: TextView

    @BindView(R.id.sharing_button)
    lateinit var shareButton: Button

    init {
        initViews()
    }

    override fun onReadyToShow() {

    }

    /**
     * With a null callback the click is ignored; each call sets the icon again and replaces the
     * previous listener.
     */
    override fun bindCloseButton(closeImage: ImageView, callback: Callback?) {
        closeImage.setImageResource(R.drawable.ic_sharing_close)
        closeImage.setOnClickListener { callback?.call() }
    }

    /**
     * Each call replaces the previous click listener, so only the latest callback runs when the
     * code is tapped.
     */
    override fun showCode(code: String, onClickListener: UnitCallback<Unit>) {
        codeTextView.text = code
        codeTextView.setOnClickListener { onClickListener.invoke() }
    }

    /**
     * An empty value hides both label and value with GONE, so the row takes no space, and clears
     * the text. For example "" hides row one, while "120" shows both views with that text. The
     * other three row setters follow the same rule.
     */
    override fun setFirstLineValue(value: String) {
        if (value.isNotEmpty()) {
            lineFirstValueTextView.text = value
            lineFirstValueTextView.visibility = View.VISIBLE
            lineFirstLabelTextView.visibility = View.VISIBLE
        } else {
            lineFirstValueTextView.text = null
            lineFirstValueTextView.visibility = View.GONE
            lineFirstLabelTextView.visibility = View.GONE
        }
    }

    override fun setSecondLineValue(value: String) {
        if (value.isNotEmpty()) {
            lineSecondValueTextView.text = value
            lineSecondValueTextView.visibility = View.VISIBLE
            lineSecondLabelTextView.visibility = View.VISIBLE
        } else {
            lineSecondValueTextView.text = null
            lineSecondValueTextView.visibility = View.GONE
            lineSecondLabelTextView.visibility = View.GONE
        }
    }

    override fun setThirdLineValue(value: String) {
        if (value.isNotEmpty()) {
            lineThirdValueTextView.text = value
            lineThirdValueTextView.visibility = View.VISIBLE
            lineThirdLabelTextView.visibility = View.VISIBLE
        } else {
            lineThirdValueTextView.text = null
            lineThirdValueTextView.visibility = View.GONE
            lineThirdLabelTextView.visibility = View.GONE
        }
    }

    override fun setFourLineValue(value: String) {
        if (value.isNotEmpty()) {
            lineFourValueTextView.text = value
            lineFourValueTextView.visibility = View.VISIBLE
            lineFourLabelTextView.visibility = View.VISIBLE
        } else {
            lineFourValueTextView.text = null
            lineFourValueTextView.visibility = View.GONE
            lineFourLabelTextView.visibility = View.GONE
        }
    }

    override fun setSharingMoreVisible(isVisible: Boolean, onClickListener: UnitCallback<Unit>) {
        if (isVisible) {
            // Gives press feedback: the text is underlined on ACTION_DOWN, and the underline is
            // cleared on ACTION_UP, which also runs the callback, and on ACTION_CANCEL, which does
            // not. Returning true consumes every event, so no ordinary click handling runs on this
            // view.
            sharingMoreTextView.setOnTouchListener { _, event ->
                if (event != null && event.action == MotionEvent.ACTION_DOWN) {
                    // OR sets only the underline bit, leaving the other paint flags as they are.
                    sharingMoreTextView.setPaintFlags(sharingMoreTextView.paintFlags or Paint.UNDERLINE_TEXT_FLAG)
                } else if (event != null && event.action == MotionEvent.ACTION_UP) {
                    // AND with the inverted bit clears only the underline bit.
                    sharingMoreTextView.setPaintFlags(sharingMoreTextView.paintFlags and Paint.UNDERLINE_TEXT_FLAG.inv())
                    onClickListener.invoke()
                } else if (event != null && event.action == MotionEvent.ACTION_CANCEL) {
                    sharingMoreTextView.setPaintFlags(sharingMoreTextView.paintFlags and Paint.UNDERLINE_TEXT_FLAG.inv())
                }
                true
            }

            sharingMoreTextView.visibility = View.VISIBLE
        } else {
            // The touch listener set earlier stays attached, but a GONE view receives no touches.
            sharingMoreTextView.visibility = View.GONE
        }
    }

    override fun setShareClickHandler(onClickListener: UnitCallback<Unit>) {
        // A later call replaces this listener.
        shareButton.setOnClickListener { onClickListener.invoke() }
    }

    private fun setupTexts() {
        // Only labels and fixed captions are set here; row values come later from the row setters.
        titleTextView.setText(R.string.sharing_screen_title)
        codeHintTextView.setText(R.string.code_sharing_hint)
        lineFirstLabelTextView.setText(R.string.code_sharing_line_1_label)
        lineSecondLabelTextView.setText(R.string.code_sharing_line_2_label)
        lineThirdLabelTextView.setText(R.string.code_sharing_line_3_label)
        lineFourLabelTextView.setText(R.string.code_sharing_line_4_label)
        sharingMoreTextView.setText(R.string.code_sharing_link_text)
        shareButton.setText(R.string.sharing_screen_btn_text)

        val shareButtonDrawable = BitmapUtils.getTintedDrawable(R.drawable.ic_sharing_button_img, R.color.accent_button_text_color)
        // The tinted icon goes in the end (right) slot of the button, sized by its own intrinsic
        // bounds.
        shareButton.setCompoundDrawablesWithIntrinsicBounds(null, null, shareButtonDrawable, null)
    }

    private fun initViews() {
        // attachToRoot true adds the layout's children directly under this view, which must happen
        // before binding because ButterKnife looks the ids up among them.
        LayoutInflater.from(context).inflate(R.layout.layout_sharing_view, this, true)

        ButterKnife.bind(this)

        // Runs after binding because it writes to the bound fields.
        setupTexts()
    }
}
