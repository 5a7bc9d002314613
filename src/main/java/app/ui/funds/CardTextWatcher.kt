package app.ui.funds

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * Keeps the top-up field a valid amount: an edit that breaks it is undone, a valid one goes to the
 * presenter.
 */
class CardTextWatcher(private val editText: EditText, private val presenter: PaymentCardPresenter) : TextWatcher {
    private var lastValid = ""

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    override fun afterTextChanged(s: Editable) {
        val text = s.toString()
        if (text.isEmpty() || presenter.isAmountText(text)) {
            lastValid = text
            presenter.onAmountChanged(text)
        } else {
            editText.setText(lastValid)
            editText.setSelection(lastValid.length)
        }
    }
}
