/*
 * Drives an about screen. After onData attaches the view, hide pushes into it the app name, icon,
 * version text, an optional limited-mode message and four action lambdas, each paired with a flag.
 * The lambdas are built here but run only when the view invokes them. The update handler asks the
 * Play in-app update manager asynchronously and either starts an immediate update flow or shows a
 * dialog through the same view. Dependencies are injected from the application component during
 * construction, so they are ready before any other method runs.
 */
package about

import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import app.order.repository.CompanyInfo as TaxiCompanyProvider
import app.util.EmailLauncher
import javax.inject.Inject
import settings.AppSettings
import app.events.VirtualServiceManager as VtmGroupProvider
import app.webview.WebContentHelper as GuidesProvider
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.ui.guides.GuidesActivity
import ru.zenrenix.taxophone.ui.privacy_policy.PrivacyPolicyActivity
import rxrepository.RxRepository as ConnectivityProvider
import app.rx.schedulers.DebugLogger as LoggingProvider
import app.map.MapSettings
import analytics3.AnalyticsProvider

class AboutPresenter2(private val context: Context) : AboutPresenter {
    private val appUpdateManager: AppUpdateManager = AppUpdateManagerFactory.create(context)
    /**
     * Matches the leading run of digits and dots and is built on first use. For "3.2.1-beta" it
     * yields "3.2.1", and a name that starts with a letter gives no match.
     */
    private val versionRegexProvider: Regex by lazy { Regex("^[\\d.]+") }

    private var listener: AboutPresenter.PositionListener? = null
    /**
     * Set only by onData. showUpdateError and hide read it, so onData must run before them,
     * including before an asynchronous update result arrives.
     */
    private lateinit var view: AboutView

    @Inject
    lateinit var vtmGroupProvider: VtmGroupProvider
    @Inject
    lateinit var taxiCompanyProvider: TaxiCompanyProvider
    @Inject
    lateinit var guidesProvider: GuidesProvider
    @Inject
    lateinit var loggingProvider: LoggingProvider
    @Inject
    lateinit var analyticsProvider: AnalyticsProvider
    @Inject
    lateinit var connectivityProvider: ConnectivityProvider

    init {
        injectDependencies()
    }

    private fun injectDependencies() {
        TaxophoneApplication.instance.injector.component.inject(this)
    }

    private fun loadAppIcon(): Bitmap =
        BitmapFactory.decodeResource(context.resources, R.drawable.ic_launcher)

    /**
     * Fills the format resource with the matched name prefix and the version code. For example,
     * "3.2.1-beta" with code 120 gives the format filled with 3.2.1 and 120. The result is an
     * empty string when the name has no leading digits.
     */
    private fun getVersionText(): String {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        val versionName = packageInfo.versionName
        // Reads longVersionCode from API 28 and the older int versionCode below it.
        val versionNumber =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode
            else packageInfo.versionCode
        val result = versionRegexProvider.find(versionName)

        return if (result != null) {
            val versionFormatText = context.getText(R.string.about_view_version_fmt).toString()
            String.format(versionFormatText, result.value, versionNumber)
        } else {
            ""
        }
    }

    /**
     * The returned lambda does nothing until the view calls it. Each call starts a fresh
     * update-info request and logs the analytics event at once, before the request completes.
     */
    private fun createUpdateCheckAction(): () -> Unit = {
        val appUpdateInfoTask = appUpdateManager.appUpdateInfo
        appUpdateInfoTask.addOnSuccessListener { info ->
            if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                && info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
            ) {
                requestUpdate(info)
            } else {
                showUpdateError()
            }
        }.addOnFailureListener {
            showUpdateError()
        }
        analyticsProvider.logCustomEvent("on_check_app_update", Bundle())
    }

    private fun createGuidesAction(): () -> Unit = {
        analyticsProvider.logRideRated()
        GuidesActivity.start(context, false)
    }

    private fun createPrivacyPolicyAction(): () -> Unit = {
        if (context is AppCompatActivity) {
            PrivacyPolicyActivity.start(context, 0)
        }
    }

    /**
     * Mail is sent only when a service is selected and its subtitle is non-empty, while the
     * analytics event is logged every time. The mail callback forwards the message id to the
     * listener, if one is set.
     */
    private fun createPersonalDataAction(): () -> Unit = {
        val vtmInfo = vtmGroupProvider.selectedServiceOrNull
        if (vtmInfo != null) {
            val companyMail = taxiCompanyProvider.getOrderSubtitle(vtmInfo)
            if (companyMail != null && companyMail.isNotEmpty()) {
                EmailLauncher.instance.sendEmail(context, companyMail) { msgId -> listener?.onSelected(msgId) }
            }
        }
        analyticsProvider.logCustomEvent("on_personal_data_request", Bundle())
    }

    /**
     * Opens the terms-of-use page in whatever app handles ACTION_VIEW. With no handler nothing
     * happens, and an exception is logged and reported to the listener as a string resource id.
     */
    private fun createTermsOfUseAction(): () -> Unit = {
        try {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse("https://yandex.ru/legal/maps_termsofuse/")
            }
            val packageManager = context.packageManager
            // Skips startActivity when no app can view the link, avoiding
            // ActivityNotFoundException.
            if (intent.resolveActivity(packageManager) != null) {
                context.startActivity(intent)
            }
        } catch (e: Exception) {
            loggingProvider.logException(e)
            listener?.onSelected(R.string.dialog_about_unable_to_cancel_order_title)
        }
    }

    private fun requestUpdate(info: AppUpdateInfo) {
        try {
            // 895 is the request code of the immediate update flow
            appUpdateManager.startUpdateFlowForResult(
                info,
                AppUpdateType.IMMEDIATE,
                context as AppCompatActivity,
                895
            )
        } catch (e: IntentSender.SendIntentException) {
            // A failed update flow is only logged and no dialog is shown.
            loggingProvider.logException(e)
        }
    }

    private fun showUpdateError() {
        view.showDialog(
            context.getString(R.string.about_no_update_text),
            context.getString(R.string.app_error_dialog_btn),
            null
        )
    }

    private fun hasCompanyName(): Boolean {
        val companyName = taxiCompanyProvider.companyName
        // True only for a non-null, non-empty name.
        return !(companyName == null || companyName.isEmpty())
    }

    private fun hasCompanyMail(): Boolean {
        // False when no service is selected. Otherwise it requires a non-empty subtitle, the same
        // value the personal-data action mails to.
        val vtmInfo = vtmGroupProvider.selectedServiceOrNull ?: return false
        return taxiCompanyProvider.getOrderSubtitle(vtmInfo) != null &&
            taxiCompanyProvider.getOrderSubtitle(vtmInfo).isNotEmpty()
    }

    private fun isGuidesEnabled(): Boolean = guidesProvider.hasPages()

    private fun isYandexMap(): Boolean =
        MapSettings.MapProvider.YANDEX == MapSettings.getInstance().mapProvider

    override fun onData(view: AboutView) {
        this.view = view
    }

    override fun getAppInfo(): AnalyticsProvider = analyticsProvider

    override fun onStart() {}

    override fun onStop() {
        // Releases Glide's in-memory image cache when the screen stops.
        Glide.get(context).clearMemory()
    }

    override fun setListener(positionListener: AboutPresenter.PositionListener?) {
        listener = positionListener
    }

    override fun show() {
        analyticsProvider.logCustomEvent("on_about_open", Bundle())
    }

    override fun hide() {
        // Each action lambda is passed with the flag that decides whether the view offers it, for
        // example the guides action with guidesProvider.hasPages().
        view.setActionButtons(
            createPrivacyPolicyAction(),
            hasCompanyName(),
            createPersonalDataAction(),
            hasCompanyMail(),
            createGuidesAction(),
            isGuidesEnabled(),
            createTermsOfUseAction(),
            isYandexMap()
        )
        view.setTaxophoneVersion(getVersionText())
        // The message is set only when limited mode is on and the connectivity provider reports a
        // connection; otherwise null is passed.
        view.setLimitedMode(
            if (AppSettings.getInstance().isLimitedMode && connectivityProvider.isConnected)
                context.getString(R.string.about_view_limit_mode_msg)
            else
                null
        )
        view.setAppName(context.getString(R.string.app_name))
        view.setIcon(loadAppIcon())
        // Handed over last. It reads view only when the update result arrives, and onData has set
        // view by then.
        view.setUpdateHandler(createUpdateCheckAction())
    }
}
