/*
 * Lets the user pick a file through the system document picker for a web file chooser, shows PDF
 * resumes in a preview, and hands the chosen URI back as the activity result. Callers build the
 * launch intent with createIntent; onCreate reads the accept types and source label, and the
 * Compose content opens the picker while the view model is idle. The picker result goes to
 * handleSelectedFile, which marks a non-resume, loads a PDF preview, or returns the URI at once.
 * The preview's upload button and any failure also end in returnResult. acceptTypes and
 * sourceLabel are set in onCreate and must exist before the picker opens or any event is tracked.
 */
package com.obmebex.android.jobsearch.resumepreview

import analytics.EventContext as AnalyticsClient
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.webkit.WebChromeClient
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import appstate.AppState
import appstate.FileChooserError
import com.obmebex.android.jobsearch.BaseActivity
import common.Clock
import common.ResumePreviewPrefs
import featureflags.Flags
import events.EventFactory
import events.EventTracker
import org.koin.android.ext.android.inject
import previewui.ResumePreview
import previewui.ResumePreviewRepository
import previewui.ResumePreviewViewModel
import previewui.ResumePreviewViewModelFactory
import util.IntentUtils
import com.obmebex.android.jobsearch.IndeedLogger as Logger

class ResumePreviewActivity : BaseActivity() {

    // Dependencies
    private val repository: ResumePreviewRepository by inject()
    /**
     * Built through viewModels with a factory over the injected repository, so its state survives
     * configuration changes and decides whether the picker reopens on recreation.
     */
    private val viewModel: ResumePreviewViewModel by viewModels { ResumePreviewViewModelFactory(repository) }
    private val analytics: AnalyticsClient by inject()
    /**
     * A per-activity factory whose interactions are passed to EventTracker together with the
     * injected analytics client.
     */
    private val interactionTracker = EventFactory()
    private val featureFlags: Flags.FlagRepository by inject()

    // File type handling
    private lateinit var acceptTypes: Array<String>

    // Metadata
    private lateinit var sourceLabel: String

    /**
     * Registered as a field initializer, before the activity starts, as the result API requires.
     * parseResult gives null when the picker was cancelled, so a null or empty result records a
     * dismissal and closes the activity; otherwise only the first URI is used.
     */
    private val fileChooserLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val fileChooserResult = WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
        if (fileChooserResult.isNullOrEmpty()) {
            trackPickerDismissed()
            finish()
        } else {
            handleSelectedFile(fileChooserResult.first())
        }
    }

    companion object {
        /**
         * The extra keys must match the ones onCreate reads; sourceUrl may be null.
         */
        fun createIntent(
            context: Context,
            fileChooserParams: WebChromeClient.FileChooserParams,
            sourceUrl: String?
        ): Intent =
            Intent(context, ResumePreviewActivity::class.java)
                .putExtra("FILE_ACCEPT_TYPES", fileChooserParams.acceptTypes)
                .putExtra("SOURCE_URL", sourceUrl)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing extra becomes an empty array, so the picker later receives an empty set of
        // accept types.
        acceptTypes = intent.getStringArrayExtra("FILE_ACCEPT_TYPES") ?: emptyArray()
        sourceLabel = ResumePreviewUtils.getSourceLabel(intent.getStringExtra("SOURCE_URL"))
        // Stored only on first creation, so a recreation does not reset the timestamp.
        if (savedInstanceState == null) ResumePreviewPrefs.setLastOpenedMillis(Clock.now())

        onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // While the view model is idle or in the file-selection-error state, back resets
                // it and reopens the picker so the user can choose again; in any other state it
                // finishes without setting a result.
                if (!viewModel.state.isIdle()
                    && !viewModel.state.isFileSelectionError()
                ) {
                    finish()
                } else {
                    viewModel.resetToInit()
                    launchFilePicker()
                }
            }
        })

        setContent {
            LaunchedEffect(true) {
                // The picker opens while nothing has been picked (at the first start, or on a
                // recreation before any pick); a null or empty picker result closes the activity.
                if (viewModel.state.isIdle()) {
                    launchFilePicker()
                }
            }
            // onClose goes through the back dispatcher, so the close button follows the same rules
            // as the back key; the upload button returns the view model's URI, and a null URI just
            // finishes.
            ResumePreview(
                state = viewModel.state,
                isDarkMode = isDarkMode(),
                onClose = { onBackPressedDispatcher.onBackPressed() },
                onCTAClick = {
                    trackUploadTapped()
                    val uri = viewModel.state.getUri()
                    returnResult(uri)
                },
                pdfPreviewer = { startPdfPreview() },
                onPageSelected = { offset ->
                    viewModel.onPageSelected(offset)
                }
            )
        }
    }

    private fun handleSelectedFile(uri: Uri) {
        try {
            // A failure to read the scheme is logged and not rethrown, so scheme may be null and
            // selection carries on.
            val scheme = ResumePreviewUtils.getSchemeOrNull(uri) { e ->
                Logger.e(
                    tag = "ResumePreviewActivity",
                    message = "getScheme error",
                    sayItLoud = false,
                    cause = e
                )
            }
            val filename = ResumePreviewUtils.getFilename(uri, contentResolver, featureFlags)
            val fileExtension = ResumePreviewUtils.getFileExtension(uri, contentResolver, featureFlags)
            // Support is judged only from the extension that was read for the filename and type
            // checks.
            val resumeTypeSelected = ResumePreviewUtils.isSupportedExtension(fileExtension)

            trackFileSelected(scheme, fileExtension, resumeTypeSelected)

            // Unsupported files keep the activity open in the not-a-resume state, PDFs go to
            // preview, and other supported types are returned at once with no preview.
            if (!resumeTypeSelected) {
                viewModel.onNotAResumeSelected(uri)
            } else if (ResumePreviewUtils.isPdf(fileExtension)) {
                viewModel.onPdfResumeSelected(uri, filename)
                trackResumeImpression(fileExtension)
            } else {
                returnResult(uri)
            }
        } catch (e: Exception) {
            // Any exception from the lookups or view model calls is logged and tracked, then the
            // URI is still returned so the user's pick is not lost.
            trackFileSelectionError(e)
            returnResult(uri)
        }
    }

    private fun launchFilePicker() {
        // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE limits the picker to documents that can be
        // opened as a stream.
        val baseIntent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        val filePickerIntent = IntentUtils.applyMimeTypes(baseIntent, acceptTypes.toSet())

        filePickerIntent.addCategory(Intent.CATEGORY_OPENABLE)
        // Reads back whatever MIME types applyMimeTypes placed on the intent, only for tracking;
        // empty when it set none.
        val mimeTypes = filePickerIntent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES) ?: emptyArray()
        trackPickerShown(mimeTypes)
        fileChooserLauncher.launch(filePickerIntent)
    }

    private fun trackPickerDismissed() {
        EventTracker.track(
            analytics = analytics,
            interaction = interactionTracker.interactionDismiss(
                pageName = "resume-preview-file-picker",
                interactionId = "back"
            ) {
                put("sourceUrl", sourceLabel)
            },
        )
    }

    /**
     * Shares its page name and interaction id with trackFileSelectionError; the two differ only in
     * their properties.
     */
    private fun trackFileSelected(uriScheme: String?, fileType: String, resumeTypeSelected: Boolean) {
        EventTracker.track(
            analytics = analytics,
            interaction = interactionTracker.interactionTapButton(
                pageName = "resume-preview-file-picker",
                interactionId = "file-selected"
            ) {
                put("uriScheme", uriScheme)
                put("sourceUrl", sourceLabel)
                put("fileType", fileType)
                putBoolean("resumeTypeSelected", resumeTypeSelected)
            }
        )
    }

    private fun trackPickerShown(mimeTypes: Array<String>) {
        EventTracker.track(
            analytics = analytics,
            interaction = interactionTracker.impressionScreenView(
                pageName = "resume-preview-file-picker"
            ) {
                put("sourceUrl", sourceLabel)
                put("acceptTypes", acceptTypes.joinToString(", "))
                put("mimeTypes", mimeTypes.joinToString(", "))
            }
        )
    }

    private fun trackFileSelectionError(e: Exception) {
        Logger.e(
            tag = "ResumePreviewActivity",
            message = "handleFileSelected error",
            sayItLoud = false,
            cause = e
        )
        EventTracker.track(
            analytics = analytics,
            interaction = interactionTracker.interactionTapButton(
                pageName = "resume-preview-file-picker",
                interactionId = "file-selected"
            ) {
                put("sourceUrl", sourceLabel)
                // The exception class name stands in for the file details that a successful
                // selection would report.
                put("error", e.javaClass.canonicalName)
            }
        )
    }

    private fun trackResumeImpression(fileType: String) {
        EventTracker.track(
            analytics = analytics,
            interaction = interactionTracker.impressionScreenView(
                pageName = "resume-preview"
            ) {
                put("sourceUrl", sourceLabel)
                put("fileType", fileType)
            }
        )
    }

    private fun trackUploadTapped() {
        EventTracker.track(
            analytics = analytics,
            interaction = interactionTracker.interactionTapButton(
                pageName = "resume-preview",
                interactionId = "upload"
            ) {
                put("sourceUrl", sourceLabel)
            }
        )
    }

    private fun startPdfPreview() {
        // Starts the preview only when zoom has not begun, so repeated taps neither restart it nor
        // log the event twice.
        if (!viewModel.pdfPreviewer().isZoomStarted()) {
            viewModel.previewPdf()
            EventTracker.track(
                analytics = analytics,
                interaction = interactionTracker.interactionZoomStartEvent(
                    pageName = "resume-preview",
                    interactionId = "pdf-preview"
                ) {
                    put("sourceUrl", sourceLabel)
                }
            )
        }
    }

    private fun returnResult(uri: Uri?) {
        // A null URI finishes without a result, which the caller receives as a cancellation.
        uri ?: run {
            finish()
            return
        }

        try {
            // The flag defaults to false; when on, it forces the failure branch below.
            if (featureFlags.getBoolean(false, "resumePreview.forceReturnUriException")) {
                throw Exception("Forced debug exception")
            }

            val intent = Intent().apply {
                data = uri
                // Grants the caller read access to the content URI; the extra tells the caller
                // that the preview step was shown.
                flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                putExtra("FILE_CHOOSER_EXTRAS_KEY", "sawResumePreview")
            }

            setResult(RESULT_OK, intent)
            finish()
        } catch (e: Exception) {
            logReturnFailure(e)
            // On failure the error is recorded in AppState and the activity ends with the custom
            // result code 23 and an empty intent instead of RESULT_OK.
            AppState.setFileChooserError(FileChooserError.create())

            setResult(23, Intent())
            finish()
        }
    }

    private fun isDarkMode() =
        (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

    private fun logReturnFailure(e: Exception) {
        Logger.e(
            tag = "ResumePreviewActivity",
            message = "Failure in setResumeFileResultAndFinish",
            sayItLoud = false,
            cause = e
        )
    }
}
