/*
 * Shows an agreement screen: on start it renders a preview bitmap on an io thread and hands it to
 * the view, and it saves the agreement PDF from the order manager's fileURI into Downloads. Saving
 * uses MediaStore on API 29 and above and a direct file write below that, asking for write
 * permission first when it is missing; a granted permission calls downloadAgreement again. All
 * async work goes into one CompositeDisposable that onStop clears. onData must set the view before
 * onStart, because every callback writes to it.
 */
package agreement

import app.analytics.Analytics
import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.tbruyelle.rxpermissions2.Permission
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import javax.inject.Inject
import app.rx.schedulers.DebugLogger
import order.OrderManager
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.provider.order_provider.internal.AgreementPdf

class AgreementPresenter2(private val context: Context) : AgreementPresenter {

    private val disposables = CompositeDisposable()
    /**
     * Set only by onData; reading it before then throws UninitializedPropertyAccessException.
     */
    private lateinit var view: AgreementViewContract

    @Inject
    lateinit var orderProvider: OrderManager

    @Inject
    lateinit var loggingProvider: DebugLogger

    @Inject
    lateinit var analyticsProvider: Analytics

    override fun tracker(): Analytics {
        return analyticsProvider
    }

    init {
        // Runs from the constructor, so the three injected fields are filled before any other
        // method can run.
        injectDependencies()
    }

    /**
     * The view gets this retry action only after the preview loads; running it starts the save
     * again.
     */
    private fun createRetryAction(): () -> Unit {
        return { downloadAgreement() }
    }

    /**
     * requestEach emits one Permission per requested name, and denial messages are shown as events
     * pass. lastElement turns the stream into a Maybe of the final event, which here is the only
     * one.
     */
    private fun requestStoragePermission(activity: AppCompatActivity): Maybe<Permission> {
        return RxPermissions(activity)
            .requestEach(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .doOnNext { event ->
                if (event.name == Manifest.permission.WRITE_EXTERNAL_STORAGE) {
                    showPermissionDenial(event)
                }
            }
            .lastElement()
    }

    private fun hasStoragePermission(): Boolean {
        // On API 29 and above this returns true without any check.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Handles both a failed preview and a failed save, so either case shows the download error
     * text and logs the exception.
     */
    private fun onBitmapLoadFailure(e: Throwable) {
        view.setLoading(false)
        view.showMessage(context.getString(R.string.download_agreement_error), null, null)
        loggingProvider.logException(e)
    }

    private fun onBitmapLoadSuccess(b: Bitmap) {
        view.setRetryAction(createRetryAction())
        view.setLoading(false)
        view.setBitmap(b)
    }

    private fun onPermissionProcessFailure(e: Throwable) {
        loggingProvider.logException(e)
        view.showMessage(context.getString(R.string.image_viewer_permission_error_msg), null, null)
    }

    private fun onPermissionProcessSuccess(event: Permission) {
        // Only a granted write permission starts the save again. A denial ends here, because
        // showPermissionDenial has already shown its message.
        if (event.name == Manifest.permission.WRITE_EXTERNAL_STORAGE && event.granted) {
            downloadAgreement()
        }
    }

    private fun showPermissionDenial(event: Permission) {
        if (event.granted) return

        // The rationale flag picks the message: true gives the forbidden text, false gives the
        // rejected text.
        val message = if (event.shouldShowRequestPermissionRationale) {
            context.getString(R.string.image_viewer_permission_forbidden_msg)
        } else {
            context.getString(R.string.image_viewer_permission_rejected_msg)
        }
        view.showMessage(message, null, null)
    }

    private fun requestPermissionAndDownload() {
        // Throws ClassCastException if the presenter was built with a context that is not an
        // AppCompatActivity.
        val activity = context as AppCompatActivity
        val permissionRequest = requestStoragePermission(activity)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { onPermissionProcessSuccess(it) },
                { onPermissionProcessFailure(it) })
        disposables.add(permissionRequest)
    }

    private fun downloadToPublicDirectory(url: String, fileName: String) {
        // Without the permission, the save stops here. It starts over from
        // onPermissionProcessSuccess once the user grants it.
        if (!hasStoragePermission()) {
            requestPermissionAndDownload()
            return
        }

        // Для Android 9 (API 28) и ниже используем старый метод с правами
        val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        val file = File(downloadsDir, fileName)

        // The stream is opened and copied on an io thread. An existing agreement.pdf in
        // Downloads is overwritten.
        copyInBackground {
            val connection = URL(url).openStream()
            connection.use { input ->
                FileOutputStream(file).use { output ->
                    input.copyTo(output)
                }
            }
        }
    }

    /**
     * Adds a Downloads row with the PDF MIME type under the Downloads relative path, then streams
     * the URL into that row.
     */
    private fun downloadToMediaStore(context: Context, url: String, fileName: String) {
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, fileName)
            put(MediaStore.Downloads.MIME_TYPE, "application/pdf")
            put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
        }

        val resolver = context.contentResolver
        // insert can return null, in which case nothing is written but the success message
        // is still shown once the copy ends.
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)

        copyInBackground {
            uri?.let {
                URL(url).openStream().use { input ->
                    resolver.openOutputStream(it).use { output ->
                        input.copyTo(output!!, DEFAULT_BUFFER_SIZE)
                    }
                }
            }
        }
    }

    /**
     * The network read runs off the main thread; the saved message (or the download error) is
     * shown on the main thread once the copy ends.
     */
    private fun copyInBackground(copy: () -> Unit) {
        // Any exception thrown by the copy, such as a network or file error, goes to
        // onBitmapLoadFailure rather than to the saved message.
        disposables.add(Completable.fromAction { copy() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ showDownloadedMessage() }, { onBitmapLoadFailure(it) }))
    }

    private fun showDownloadedMessage() {
        val message = context.getString(R.string.download_agreement_share_msg)
        view.showMessage(
            message,
            context.getString(R.string.download_agreement_open_title)
        ) { openDownloadsFolder() }
    }

    private fun openDownloadsFolder() {
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            // The intent data is the Downloads directory name parsed as a Uri, with the PDF MIME
            // type.
            setDataAndType(Uri.parse(Environment.DIRECTORY_DOWNLOADS), "application/pdf")
        }
        context.startActivity(intent)
    }


    override fun onStart() {
        // The loading indicator stays on until the render ends with either a bitmap or an error.
        view.setLoading(true)
        // The opener saved the agreement (of the followed order or of a history ride) before
        // starting this screen, so the saved file is previewed.
        val imageLoadDisposable = Single.fromCallable { AgreementPdf.renderAgreementPreview() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { onBitmapLoadSuccess(it) },
                { onBitmapLoadFailure(it) }
            )
        disposables.add(imageLoadDisposable)
    }


    override fun onData(view: AgreementViewContract) {
        // Must run before onStart and before any permission or download callback, since they all
        // use this view.
        this.view = view
    }

    /**
     * Clearing cancels any pending permission request, image load or download, so their callbacks
     * never touch the view after stop; the cleared container takes the next start's work.
     */
    override fun onStop() {
        disposables.clear()
        // Also clears the order manager's chat cache each time the screen stops.
        orderProvider.clearChatCache()
    }

    fun injectDependencies() {
        TaxophoneApplication.instance.injector.component().inject(this)
    }

    fun downloadAgreement() {
        // Read at call time, so a retry uses whatever URI the order manager holds then.
        val downloadUrl = orderProvider.fileURI
        // Both branches write under this fixed name, so each save targets the same agreement.pdf.
        val fileName = "agreement.pdf"

        // API 29 and above writes through MediaStore, which needs no storage permission here.
        // Older versions write to the public Downloads folder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            downloadToMediaStore(context, downloadUrl, fileName)
        } else {
            downloadToPublicDirectory(downloadUrl, fileName)
        }
    }

}
