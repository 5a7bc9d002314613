/*
 * A profile screen view that inflates its own layout into itself, binds its child views with
 * ButterKnife, and then fills them in as callers invoke the InfoPanelView methods. Four panel
 * methods each drive one ProfileButton: showInfoPanel the bonuses button, showWarningPanel the
 * trips button, showErrorPanel the friends-bonuses button, and showSuccessPanel the invite button.
 * showPhotoDialog fills the header with the photo, name and rating, and showConfirmDialog toggles
 * the balance and bonus links. The init block must finish binding before any of these methods
 * runs, because every bound field is lateinit.
 */
package ru.zenrenix.taxophone.ui.user_info

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.ui.base.Callback
import butterknife.BindView
import butterknife.ButterKnife
import callbacks.UnitCallback
import com.google.android.material.snackbar.Snackbar
import app.ui.main_menu.InfoPanelView
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.ui.user_info.views.LinkToProfilePart
import ru.zenrenix.taxophone.ui.user_info.views.ProfileButton
import ru.zenrenix.taxophone.utils.BitmapUtils
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import order_map.ThemeColor
import ui.widgets.OverScrollView

class UserInfoView(context: Context) : OverScrollView(context), InfoPanelView {

    /**
     * A getter with no backing field, so each read builds a new state-list drawable from the icon
     * and the two colours.
     */
    private val actionIcon: Drawable
        get() = BitmapUtils.createStateListFromResources(R.drawable.ic_profile_more,
                R.color.order_history_header_text_color,
                R.color.order_history_text_color
        )

    /**
     * Holds the most recent snackbar so the next showMessage can dismiss it, and so its action
     * button can find it. It stays null until the first message.
     */
    private var snackbar: Snackbar? = null

    init {
        // Runs at construction, so every bound field is assigned before any interface method can
        // touch it.
        inflateLayout()
    }

    private fun inflateLayout() {
        val inflater = LayoutInflater.from(context)
        // Passing true for attachToRoot adds the layout's views as children of this
        // OverScrollView. ButterKnife.bind has to come after this, because it looks up the R.id
        // views among those children.
        inflater.inflate(R.layout.layout_user_info_view, this, true)
        ButterKnife.bind(this)
    }

    /**
     * Configures a shared TopBarView for this screen and calls its onReadyToShow only after all
     * setters. The back button calls the callback only if one was passed, so with a null callback
     * a click does nothing.
     */
    override fun showTopBar(topBarView: TopBarView, callback: Callback?, actionClickListener: TopBarView.ActionClickListener?) {
        with(topBarView) {
            setShouldShowTitle(true)
            setBackButtonFlags(true, false)
            applyTitleStyle()
            setBackgroundType(ThemeColor.WHITE)
            setBackBackgroundType(ThemeColor.WHITE)
            backButton.setOnClickListener { callback?.call() }
            setTitle(resources.getString(R.string.activity_auth_title_after))
            setActionButton(actionIcon, actionClickListener)
            onReadyToShow()
        }
    }

    /**
     * When visible, all three fields are set before onReadyToShow. When hidden, the button is only
     * marked GONE, so it keeps its old title, icon and value.
     */
    override fun showInfoPanel(visible: Boolean, title: String, icon: Drawable?, value: String?) {
        if (visible) {
            with(bonusesProfileButton) {
                visibility = View.VISIBLE
                this.title = title
                this.image = icon
                this.value = value
                onReadyToShow()
            }
        } else {
            bonusesProfileButton.visibility = View.GONE
        }
    }

    /**
     * Same pattern as showInfoPanel, applied to the trips button.
     */
    override fun showWarningPanel(visible: Boolean, title: String, icon: Drawable?, value: String?) {
        if (visible) {
            with(tripsProfileButton) {
                visibility = View.VISIBLE
                this.title = title
                this.image = icon
                this.value = value
                onReadyToShow()
            }
        } else {
            tripsProfileButton.visibility = View.GONE
        }
    }

    /**
     * Empty: this view has no extra work to do when told it is ready.
     */
    override fun onReadyToShow() {}

    /**
     * Each call replaces the header click listener, so only the latest clickHandler fires. An
     * empty name hides the name view and clears its text.
     */
    override fun showPhotoDialog(photo: Bitmap?, name: String, rating: String?, clickHandler: UnitCallback<Unit>) {
        profileClickableView.setOnClickListener { clickHandler.invoke() }

        if (name.isNotEmpty()) {
            clientNameTextView.text = name
            clientNameTextView.visibility = View.VISIBLE
        } else {
            clientNameTextView.text = null
            clientNameTextView.visibility = View.GONE
        }

        // A rating such as "4.9" is shown with a tinted star at the start. A null or "" rating
        // hides the view and also removes the star, so a reused view does not keep a stale one.
        if (!rating.isNullOrEmpty()) {
            clientRatingTextView.text = rating
            clientRatingTextView.visibility = View.VISIBLE

            val starIcon: Drawable? = BitmapUtils.getAccentTintedDrawable(R.drawable.ic_small_star)
            clientRatingTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(starIcon, null, null, null)
        } else {
            clientRatingTextView.text = null
            clientRatingTextView.visibility = View.GONE
            clientRatingTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null)
        }


        // The padding is set in both branches because the same ImageView is reused across calls. A
        // real photo gets zero padding with FIT_CENTER, and the default icon gets the dimen
        // padding with CENTER_INSIDE.
        if (photo != null) {
            with(profileImageView) {
                setPadding(0, 0, 0, 0)
                scaleType = ImageView.ScaleType.FIT_CENTER
                setImageBitmap(photo)
            }
        } else {
            val iconPadding = resources.getDimension(R.dimen.menu_header_icon_padding).toInt()

            with(profileImageView) {
                setPadding(iconPadding, iconPadding, iconPadding, iconPadding)

                val defaultIcon = BitmapUtils.getAccentTintedDrawable(R.drawable.ic_profile_default)

                scaleType = ImageView.ScaleType.CENTER_INSIDE
                setImageDrawable(defaultIcon)
            }
        }

        // The edit icon is set and made visible whether or not there is a photo.
        val editIcon = BitmapUtils.getAccentTintedDrawable(R.drawable.ic_profile_edit)
        profileEditImageView.setImageDrawable(editIcon)
        profileEditImageView.visibility = View.VISIBLE
    }

    /**
     * Same pattern as showInfoPanel, applied to the friends-bonuses button.
     */
    override fun showErrorPanel(visible: Boolean, title: String, icon: Drawable?, value: String?) {
        if (visible) {
            with(friendsBonusesProfileButton) {
                visibility = View.VISIBLE
                this.title = title
                this.image = icon
                this.value = value
                onReadyToShow()
            }
        } else {
            friendsBonusesProfileButton.visibility = View.GONE
        }
    }

    /**
     * Same pattern as showInfoPanel, applied to the invite button.
     */
    override fun showSuccessPanel(visible: Boolean, title: String, icon: Drawable?, value: String?) {
        if (visible) {
            with(inviteProfileButton) {
                visibility = View.VISIBLE
                this.title = title
                this.image = icon
                this.value = value
                onReadyToShow()
            }
        } else {
            inviteProfileButton.visibility = View.GONE
        }
    }

    override fun showMessage(text: String) {
        // Dismiss the previous message before showing a new one
        snackbar?.let {
            if (it.isShownOrQueued) {
                it.dismiss()
            }
        }

        // The field is assigned the result of apply. The action lambda reads the field when it is
        // clicked, not when it is created.
        snackbar = Snackbar.make(rootLayout, text, Snackbar.LENGTH_SHORT).apply {
            setAction(R.string.app_error_dialog_btn) { snackbar!!.dismiss() }
            show()
        }
    }

    /**
     * Only toggles the progress bar; no other view changes.
     */
    override fun setPanelVisible(visible: Boolean) {
        loadInProgress.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * For each link, a hidden state clears the text, calls onReadyToShow and removes the click
     * listener before setting GONE, so a later show starts clean. The bonus handler is nullable,
     * and a click on a visible bonus link does nothing if it was passed as null.
     */
    override fun showConfirmDialog(showBalance: Boolean,
                                   showBonus: Boolean,
                                   balanceClickHandler: UnitCallback<Unit>,
                                   bonusClickHandler: UnitCallback<Unit>?) {

        if (showBalance) {
            balanceLink.text = resources.getString(R.string.profile_option_balance_link)
            balanceLink.image = BitmapUtils.getAccentTintedDrawable(R.drawable.ic_profile_link)
            balanceLink.onReadyToShow()
            balanceLink.setOnClickListener { balanceClickHandler.invoke() }
            balanceLink.visibility = View.VISIBLE
        } else {
            balanceLink.text = null
            balanceLink.onReadyToShow()
            balanceLink.setOnClickListener(null)
            balanceLink.visibility = View.GONE
        }

        if (showBonus) {
            bonusLink.text = resources.getString(R.string.profile_option_promo_link)
            bonusLink.image = BitmapUtils.getAccentTintedDrawable(R.drawable.ic_bonus_conditions)
            bonusLink.onReadyToShow()
            bonusLink.setOnClickListener { bonusClickHandler?.invoke() }
            bonusLink.visibility = View.VISIBLE
        } else {
            bonusLink.text = null
            bonusLink.onReadyToShow()
            bonusLink.setOnClickListener(null)
            bonusLink.visibility = View.GONE
        }
    }

    override fun setCommonLoadProgress(visible: Boolean) {
        // Shows or hides the whiteFlap view, independently of the loadInProgress bar.
        whiteFlap.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * These fields are filled by ButterKnife.bind in inflateLayout. Each id must exist in
     * layout_user_info_view, and reading a field before binding throws
     * UninitializedPropertyAccessException.
     */
    @BindView(R.id.profile_image_view) lateinit var profileImageView: ImageView
    @BindView(R.id.profile_edit_image_view) lateinit var profileEditImageView: ImageView
    @BindView(R.id.client_name_text_view) lateinit var clientNameTextView: TextView
    @BindView(R.id.client_rating_text_view) lateinit var clientRatingTextView: TextView
    @BindView(R.id.trips_profile_button) lateinit var tripsProfileButton: ProfileButton
    @BindView(R.id.bonuses_profile_button) lateinit var bonusesProfileButton: ProfileButton
    @BindView(R.id.friends_bonuses_profile_button) lateinit var friendsBonusesProfileButton: ProfileButton
    @BindView(R.id.invite_profile_button) lateinit var inviteProfileButton: ProfileButton
    @BindView(R.id.bonus_link) lateinit var bonusLink: LinkToProfilePart
    @BindView(R.id.balance_link) lateinit var balanceLink: LinkToProfilePart
    @BindView(R.id.load_in_progress) lateinit var loadInProgress: ProgressBar
    @BindView(R.id.root_layout) lateinit var rootLayout: ConstraintLayout
    @BindView(R.id.white_flap) lateinit var whiteFlap: View
    @BindView(R.id.profile_clickable_view) lateinit var profileClickableView: View

}
