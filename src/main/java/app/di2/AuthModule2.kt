/*
 * Builds the auth screen's presenter and view; each call constructs a new instance from the stored
 * Context.
 */
package app.di2

import android.content.Context
import app.auth.AuthPhotoView
import app.auth.AuthPresenter
import app.auth.AuthView2
import ru.zenrenix.taxophone.ui.auth.AuthView

class AuthModule2(private val context: Context) {

    fun createPresenter(): AuthPhotoView = AuthPresenter(context)

    fun createView(): AuthView2 = AuthView(context)
}
