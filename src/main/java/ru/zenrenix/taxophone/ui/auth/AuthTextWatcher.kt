package ru.zenrenix.taxophone.ui.auth

import android.text.Editable
import android.text.TextWatcher

/**
 * Passes the field's text to the listener after every change.
 */
class AuthTextWatcher(private val listener: Function1<String?, Unit?>) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    override fun afterTextChanged(s: Editable?) {
        listener(s?.toString())
    }
}
