/*
 * Builds the favourite addresses screen: a new FavoriteAddressPresenter or a new FavoriteView per
 * call, both constructed with the stored Context.
 */
package app.di2

import addresses.presenter.FavoriteAddressPresenter
import addresses.presenter.FavoritePresenter
import addresses.presenter.FavoriteView2
import android.content.Context
import ru.zenrenix.taxophone.ui.favorite.FavoriteView

class FavoriteModule(private val context: Context) {

    fun createPresenter(): FavoritePresenter = FavoriteAddressPresenter(context)

    fun createView(): FavoriteView2 = FavoriteView(context)
}
