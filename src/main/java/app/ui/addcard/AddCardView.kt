/*
 * A card-entry form that inflates one layout holding four text fields (card number, holder, expiry
 * date, CVV), each with its own remove icon, and reports every edit to an optional CardListener.
 * The number and date fields are driven by decoro mask watchers and forward their formatted text,
 * while the holder and CVV fields forward raw text through plain TextWatchers. Every callback
 * reads the listener when the event fires, so a listener assigned after construction still
 * receives later edits. The Done action on the CVV field ends input, and setFieldsEnabled locks or
 * unlocks all fields and icons together.
 */
package app.ui.addcard

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import ru.tinkoff.decoro.FormattedTextChangeListener
import ru.tinkoff.decoro.MaskImpl
import ru.tinkoff.decoro.parser.UnderscoreDigitSlotsParser
import ru.tinkoff.decoro.watchers.FormatWatcher
import ru.tinkoff.decoro.watchers.MaskFormatWatcher
import ru.zenrenix.taxophone.R
import ui.widgets.OverScrollView

class AddCardView(context: Context) : OverScrollView(context) {
    companion object {
        /**
         * Each underscore becomes a digit slot and the hyphens stay fixed, so 16 typed digits such
         * as 1234567812345678 show as 1234-5678-1234-5678.
         */
        private const val CARD_NUMBER_MASK = "____-____-____-____"
        /**
         * Four digits typed as 1234 display as 12/34.
         */
        private const val EXPIRATION_DATE_MASK = "__/__"
        // EditorInfo.IME_ACTION_DONE
        private const val DONE = 6
    }

    /**
     * Every callback reaches this through a safe call, so while it is null all edits and the Done
     * action are simply dropped.
     */
    var listener : CardListener? = null

    init {
        // Must run before anything else, because every later findViewById depends on the children
        // inflated here.
        setupViews()
    }

    private fun setupViews() {
        // Passing true attaches the inflated children directly to this view, which is why
        // findViewById on this view finds the fields.
        LayoutInflater.from(context).inflate(R.layout.add_card_app_type_view, this, true)
        setupNumberField()
        setupHolderField()
        setupDateField()
        setupCvvField()

        setupRemoveButtons()
    }

    private fun setupRemoveButtons() {
        findViewById<ImageView>(R.id.card_number_remove).setOnClickListener {
            clearCardNumber(it)
        }
        findViewById<ImageView>(R.id.card_holder_remove).setOnClickListener {
            clearCardHolder(it)
        }
        findViewById<ImageView>(R.id.card_date_remove).setOnClickListener {
            clearCardDate(it)
        }
        findViewById<ImageView>(R.id.card_cvv_remove).setOnClickListener {
            clearCardCvv(it)
        }
    }

    /**
     * Empties the field, focuses it and opens the keyboard so typing can restart at once.
     */
    private fun clearCardNumber(view: View) {
        findViewById<TextInputEditText>(R.id.card_number_edit).setText(null)
        findViewById<TextInputEditText>(R.id.card_number_edit).requestFocus()
        showKeyboard(findViewById<TextInputEditText>(R.id.card_number_edit))
    }

    private fun clearCardHolder(view: View) {
        findViewById<TextInputEditText>(R.id.card_holder_edit).setText(null)
        findViewById<TextInputEditText>(R.id.card_holder_edit).requestFocus()
        showKeyboard(findViewById<TextInputEditText>(R.id.card_holder_edit))
    }

    private fun clearCardDate(view: View) {
        findViewById<TextInputEditText>(R.id.card_date_edit).setText(null)
        findViewById<TextInputEditText>(R.id.card_date_edit).requestFocus()
        showKeyboard(findViewById<TextInputEditText>(R.id.card_date_edit))
    }

    private fun clearCardCvv(view: View) {
        findViewById<TextInputEditText>(R.id.card_cvv_edit).setText(null)
        findViewById<TextInputEditText>(R.id.card_cvv_edit).requestFocus()
        showKeyboard(findViewById<TextInputEditText>(R.id.card_cvv_edit))
    }

    private fun setupNumberField() {
        findViewById<TextInputLayout>(R.id.card_number_layout).hint =
            context.getText(R.string.add_card_number_hint)
        // Turns the mask into slots: each underscore becomes an input slot and every other
        // character becomes fixed text.
        val parser = UnderscoreDigitSlotsParser()
        val slots = parser.parseSlots(CARD_NUMBER_MASK)

        // A terminated mask stops taking input once its last slot is filled, so no digits go
        // beyond the mask.
        val primaryFormat = MaskImpl.createTerminated(slots)
        val primaryFormatter = MaskFormatWatcher(primaryFormat)

        with (primaryFormatter) {
            installOn(findViewById(R.id.card_number_edit))
            setCallback(object : FormattedTextChangeListener {
                // Returning false lets formatting go ahead; this callback never blocks a change.
                override fun beforeFormatting(oldValue: String, newValue: String): Boolean {
                    return false
                }

                override fun onTextFormatted(formatter: FormatWatcher, newFormattedText: String) {
                    // The listener receives the masked text, hyphens included, not bare digits.
                    listener?.onNumberChanged(newFormattedText)
                }
            })
        }
    }

    private fun setupCvvField() {
        findViewById<TextInputLayout>(R.id.card_cvv_layout).hint =
            context.getText(R.string.add_card_cvv_hint)
        findViewById<TextInputEditText>(R.id.card_cvv_edit).addTextChangedListener(object :
            TextWatcher {
            override fun afterTextChanged(editable: Editable) {
            }

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                // Sends the field's whole current text after each change, with no mask or length
                // limit applied in this code.
                listener?.onCvvChanged(charSequence.toString())
            }
        })
        findViewById<TextInputEditText>(R.id.card_cvv_edit).setOnEditorActionListener { _, action, _ ->
            if (action == DONE) {
                listener?.onDone()
                with (findViewById<TextInputEditText>(R.id.card_cvv_edit)) {
                    clearFocus()
                    hideKeyboard(this)
                }
                // Returning true consumes the Done action, while returning false below leaves
                // every other action to default handling.
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }
    }

    private fun setupDateField() {
        findViewById<TextInputLayout>(R.id.card_date_layout).hint =
            context.getText(R.string.add_card_date_hint)
        val parser = UnderscoreDigitSlotsParser()
        val slots = parser.parseSlots(EXPIRATION_DATE_MASK)

        val primaryFormat = MaskImpl.createTerminated(slots)
        val primaryFormatter = MaskFormatWatcher(primaryFormat)

        with (primaryFormatter) {
            installOn(findViewById(R.id.card_date_edit))
            setCallback(object : FormattedTextChangeListener {
                override fun beforeFormatting(oldValue: String, newValue: String): Boolean {
                    return false
                }

                // Like the number field, this reports the masked form, for example 12/34 with its
                // slash.
                override fun onTextFormatted(formatter: FormatWatcher, newFormattedText: String) {
                    listener?.onDateChanged(newFormattedText)
                }
            })
        }
    }

    private fun setupHolderField() {
        findViewById<TextInputLayout>(R.id.card_holder_layout).hint =
            context.getText(R.string.fragment_add_card_owner_hint)
        findViewById<TextInputEditText>(R.id.card_holder_edit).addTextChangedListener(object :
            TextWatcher {
            override fun afterTextChanged(editable: Editable) {
            }

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                // The holder name is passed through exactly as typed, with no formatting.
                listener?.onHolderChanged(charSequence.toString())
            }
        })
    }

    /**
     * Nothing needs to happen here when the parent reports the view as ready to show.
     */
    override fun onReadyToShow() {

    }

    /**
     * Toggles the four edit fields and all four remove icons in one call, setting both clickable
     * and enabled on each icon.
     */
    fun setFieldsEnabled(enabled: Boolean) {
        findViewById<TextInputEditText>(R.id.card_number_edit).isEnabled = enabled
        findViewById<TextInputEditText>(R.id.card_holder_edit).isEnabled = enabled
        findViewById<TextInputEditText>(R.id.card_date_edit).isEnabled = enabled
        findViewById<TextInputEditText>(R.id.card_cvv_edit).isEnabled = enabled
        findViewById<ImageView>(R.id.card_number_remove).isClickable = enabled
        findViewById<ImageView>(R.id.card_number_remove).isEnabled = enabled
        findViewById<ImageView>(R.id.card_holder_remove).isClickable = enabled
        findViewById<ImageView>(R.id.card_holder_remove).isEnabled = enabled
        findViewById<ImageView>(R.id.card_date_remove).isClickable = enabled
        findViewById<ImageView>(R.id.card_date_remove).isEnabled = enabled
        findViewById<ImageView>(R.id.card_cvv_remove).isClickable = enabled
        findViewById<ImageView>(R.id.card_cvv_remove).isEnabled = enabled
    }

    /**
     * Each text method receives the field's full current text; the number and date arrive masked,
     * the holder and CVV arrive raw.
     */
    interface CardListener {
        fun onNumberChanged(getNumber: String)
        fun onDateChanged(getExpirationDate: String)
        fun onCvvChanged(getCvv: String)
        fun onHolderChanged(getOwner: String)
        fun onDone()
    }
}
