/*
 * Builds the settings screen content as a scrollable view and implements the settings view
 * contract that the presenter drives. Construction inflates the layout, binds the checkbox and
 * link widgets, and wires the outer city and language areas to forward taps to the inner link
 * widgets. The presenter then calls the setters to fill titles, checked states, visibility and
 * enabled flags. It passes lambdas that each switch or link relays unchanged back to it. The top
 * bar is styled here too, with its back tap routed to a given callback.
 */
package ru.zenrenix.taxophone.ui.settings

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import butterknife.BindView
import butterknife.ButterKnife
import app.ui.base.Callback
import order_map.ThemeColor
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.view.TaxophoneCheckbox
import ru.zenrenix.taxophone.view.view.main_menu.LinkToOtherViewView
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import settings.SettingsView as SettingsViewContract
import ui.widgets.OverScrollView

class SettingsView(context: Context) : OverScrollView(context),
    SettingsViewContract {
    @BindView(R.id.changeCityClickable)
    lateinit var changeCityClickable: View

    @BindView(R.id.changeCityView)
    lateinit var changeCityView: LinkToOtherViewView

    @BindView(R.id.pushInfoItem)
    lateinit var pushInfoItem: TaxophoneCheckbox

    @BindView(R.id.mailInfoItem)
    lateinit var mailInfoItem: TaxophoneCheckbox

    @BindView(R.id.navigationItem)
    lateinit var navigationItem: TaxophoneCheckbox

    @BindView(R.id.callsNotifyItem)
    lateinit var callsNotifyItem: TaxophoneCheckbox

    @BindView(R.id.changeLanguageClickable)
    lateinit var changeLanguageClickable: View

    @BindView(R.id.changeLanguageView)
    lateinit var changeLanguageView: LinkToOtherViewView

    @BindView(R.id.smsNotifyItem)
    lateinit var smsNotifyItem: TaxophoneCheckbox

    init {
        initViews()
    }

    private fun initViews() {
        // Inflated with attachToRoot false and then added explicitly, so the layout becomes this
        // view's child. Binding must follow so the annotated fields resolve against it.
        addView(LayoutInflater.from(context).inflate(R.layout.layout_settings_view, this, false))
        ButterKnife.bind(this)

        setClickListeners()
    }

    // Clicks on the outer areas are forwarded to the inner clickable views
    private fun setClickListeners() {
        changeCityClickable.setOnClickListener { view: View ->
            onChangeCityClicked(
                view
            )
        }
        changeLanguageClickable.setOnClickListener { view: View ->
            onChangeLanguageClicked(
                view
            )
        }
    }

    private fun onChangeCityClicked(clickedView: View) {
        // The click is posted rather than performed directly, so it runs after the current touch
        // event finishes. It reaches a presenter callback only after setChangeCity has set the
        // inner listener.
        clickedView.post(Runnable { changeCityView.clickable.performClick() })
    }

    private fun onChangeLanguageClicked(clickedView: View) {
        clickedView.post(Runnable { changeLanguageView.clickable.performClick() })
    }


    override fun setTopBar(topBarView: TopBarView, onBackClick: Callback?) {
        topBarView.shouldShowTitle = true
        topBarView.title = topBarView.context.getString(R.string.nav_item_settings)
        topBarView.applyTitleStyle()
        topBarView.setBackgroundType(ThemeColor.WHITE)
        topBarView.setBackBackgroundType(ThemeColor.WHITE)
        // Back taps go through notifyTopBarBackClicked; with a null onBackClick they do nothing.
        topBarView.setClickListener(View.OnClickListener { v: View ->
            notifyTopBarBackClicked(
                onBackClick,
                v
            )
        })
        topBarView.setBackButtonFlags(true, false)
        topBarView.onReadyToShow()
    }

    private fun notifyTopBarBackClicked(onBackClick: Callback?, v: View) {
        if (onBackClick != null) {
            onBackClick.call()
        }
    }

    override fun setCallsNotify(onChange: (Boolean) -> Unit, isCall: Boolean, visible: Boolean) {
        // A hidden item is only set to GONE; its title, checked state and listener stay as
        // previously set.
        if (!visible) {
            callsNotifyItem.visibility = GONE
        } else {
            callsNotifyItem.setTitleText(R.string.settings_calls_notify_title)
            callsNotifyItem.setTitleStyleBold(true)
            callsNotifyItem.setDescText(R.string.settings_calls_notify_desc)
            // The checked state is applied before the listener is attached, so the new onChange is
            // not yet registered when it is set.
            callsNotifyItem.isChecked = isCall
            callsNotifyItem.visibility = VISIBLE
            callsNotifyItem.setSwitchListener { v -> notifyCallsChanged(onChange, v) }
        }
    }

    private fun notifyCallsChanged(onChange: (Boolean) -> Unit, value: Boolean) {
        onChange.invoke(value)
    }

    override fun setSMSNotifyItemState(enabled: Boolean) {
        // Only toggles enabled; text, checked state and visibility come from setSmsNotify.
        smsNotifyItem.isEnabled = enabled
    }

    override fun setCallsNotifyItemState(enabled: Boolean) {
        callsNotifyItem.isEnabled = enabled
    }

    override fun setMailInfoItemState(enabled: Boolean) {
        mailInfoItem.isEnabled = enabled
    }

    override fun setChangeCityTitle(city: Int) {
        // Zero is treated as no string resource, so the current title stays; for example
        // setChangeCityTitle(0) changes nothing.
        if (city != 0) {
            changeCityView.setTextResource(city)
        }
    }

    override fun setChangeCitySubtitle(subtitle: String) {
        changeCityView.setSubtitle(subtitle)
    }

    override fun setChangeCity(onChangeCity: () -> Unit, shouldShow: Boolean) {
        changeCityView.setArrowColor(R.color.settings_text_color)
        changeCityView.makeTitleBold()
        changeCityView.setTextColor(R.color.settings_text_color)
        // Only the inner clickable gets this listener; the outer changeCityClickable reaches it
        // through the posted performClick.
        changeCityView.clickable.setOnClickListener { v: View -> notifyChangeCityClicked(onChangeCity, v) }
        changeCityView.onReadyToShow()
        // Styling and the listener are set whatever shouldShow is; only visibility depends on it.
        changeCityView.visibility = if (shouldShow) VISIBLE else GONE
    }

    override fun setChangeLanguage(onChangeLanguage: () -> Unit) {
        changeLanguageView.makeTitleBold()
        changeLanguageView.setArrowColor(R.color.settings_text_color)
        changeLanguageView.setTextColor(R.color.settings_text_color)
        // Unlike the city link, the language link has no visibility flag and stays as laid out.
        changeLanguageView.clickable.setOnClickListener { v: View -> notifyChangeLanguageClicked(onChangeLanguage, v) }
        changeLanguageView.onReadyToShow()
    }


    override fun setChangeLanguageSubtitle(subtitle: String) {
        changeLanguageView.setSubtitle(subtitle)
    }

    override fun setChangeLanguageTitle(title: Int) {
        // Unlike setChangeCityTitle, there is no zero check here; the value goes straight to
        // setTextResource.
        changeLanguageView.setTextResource(title)
    }

    override fun setNavigation(onChangeNav: (Boolean) -> Unit, isOn: Boolean) {
        navigationItem.setTitleText(R.string.gps_request)
        navigationItem.setTitleStyleBold(true)
        navigationItem.setDescText(R.string.gps_request_description)
        navigationItem.isChecked = isOn
        navigationItem.setSwitchListener { v -> notifyNavigationChanged(onChangeNav, v) }
    }

    override fun setPushInfo(onChangePush: (Boolean) -> Unit, isOn: Boolean) {
        pushInfoItem.setTitleText(R.string.push_request)
        pushInfoItem.setTitleStyleBold(true)
        pushInfoItem.setDescText(R.string.push_request_description)
        pushInfoItem.isChecked = isOn
        pushInfoItem.setSwitchListener { v -> notifyPushChanged(onChangePush, v) }
    }

    override fun setMailInfo(onChangeMailInfo: (Boolean) -> Unit, isOn: Boolean, isShow: Boolean, enabled: Boolean) {
        mailInfoItem.setTitleText(R.string.about_company_activity_mail_informing)
        mailInfoItem.setTitleStyleBold(true)
        mailInfoItem.setDescText(R.string.about_company_activity_mail_informing_comment)
        // Unlike the calls and SMS items, this item gets its full setup even when hidden. Enabled
        // is applied last, so it overrides any earlier setMailInfoItemState call.
        mailInfoItem.isChecked = isOn
        mailInfoItem.setSwitchListener { v -> notifyMailInfoChanged(onChangeMailInfo, v) }
        mailInfoItem.isEnabled = enabled
        mailInfoItem.visibility = if (isShow) VISIBLE else GONE
    }

    override fun setSmsNotify(onChange: (Boolean) -> Unit, isSms: Boolean, visible: Boolean) {
        // Works like setCallsNotify: a hidden item keeps its previous setup, and the checked state
        // is set before visibility and listener.
        if (!visible) smsNotifyItem.visibility = GONE
        else {
            smsNotifyItem.setTitleText(R.string.settings_sms_notify_title)
            smsNotifyItem.setTitleStyleBold(true)
            smsNotifyItem.setDescText(R.string.settings_sms_notify_desc)
            smsNotifyItem.isChecked = isSms
            smsNotifyItem.visibility = VISIBLE
            smsNotifyItem.setSwitchListener { v -> notifySmsChanged(onChange, v) }
        }
    }

    /**
     * Each relay forwards the Boolean from the switch listener to the presenter lambda as is.
     */
    private fun notifyNavigationChanged(onChangeNavigation: (Boolean) -> Unit, value: Boolean) {
        onChangeNavigation.invoke(value)
    }

    private fun notifySmsChanged(onChangeSms: (Boolean) -> Unit, value: Boolean) {
        onChangeSms.invoke(value)
    }

    private fun notifyMailInfoChanged(onChangeMailInfo: (Boolean) -> Unit, value: Boolean) {
        onChangeMailInfo.invoke(value)
    }

    private fun notifyPushChanged(onChangePush: (Boolean) -> Unit, value: Boolean) {
        onChangePush.invoke(value)
    }

    override fun onReadyToShow() {
    }

    /**
     * The clicked view is not used; only the no-argument callback is invoked.
     */
    private fun notifyChangeCityClicked(onChangeCity: () -> Unit, v: View) {
        onChangeCity.invoke()
    }

    private fun notifyChangeLanguageClicked(onChangeLanguage: () -> Unit, v: View) {
        onChangeLanguage.invoke()
    }
}
