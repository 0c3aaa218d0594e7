/*
 * Shows a full-screen error built from extras that createIntent fills in: title, subtitle, a
 * stack-trace dump, the network flag, the launcher flag and the error source. onCreate logs a page
 * view, sets a refresh icon on the secondary button for launcher starts, renders ErrorScreen from
 * the view model's state and those extras, then may hide the illustration. The primary button
 * sends an error report and reacts to its EmailResult. From the launcher, the secondary button and
 * back both call retry, which restarts LaunchActivity, but for network errors only once a
 * connection is available.
 */
package com.obmebex.android.jobsearch.error

import analytics.ErrorLogger
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import com.obmebex.android.jobsearch.BaseActivity
import com.obmebex.android.jobsearch.LaunchActivity
import com.obmebex.android.jobsearch.R
import com.obmebex.android.jobsearch.eventlog.EventLogSender
import com.obmebex.android.jobsearch.eventlog.EventLogger
import com.obmebex.android.jobsearch.eventlog.EventLogging
import com.misanor.backendservices.common.api.ApiError
import com.misanor.backendservices.common.api.ErrorType
import com.misanor.eventlogger.slog.SlogEventLogger
import kotlinx.coroutines.launch
import com.obmebex.android.jobsearch.IndeedLogger as Logger
import com.obmebex.android.common.network.NetworkUtils
import org.koin.android.ext.android.get
import org.koin.android.ext.android.inject

class DisplayErrorActivity : BaseActivity() {

    /**
     * Lazy defers reading the intent until first use, after the activity has been given its
     * intent; a missing extra reads as false.
     */
    private val isNetworkError by lazy { intent.getBooleanExtra("is_network_error", false) }
    private val isFromLauncher by lazy { intent.getBooleanExtra("from_launcher", false) }

    private val eventLogger: EventLogger by inject()
    private val context: Context by inject()
    private val errorLogger: ErrorLogger by inject()

    private val slogEventLogger = SlogEventLogger()
    private val viewModel by viewModels<ErrorViewModel>()

    companion object IntentFactory {

        // The error type picks the strings: NoConnectionError gets the no-internet pair and
        // is_network_error true, and every other type gets the other pair and false. Each call
        // also logs apiError.cause as a side effect.
        fun createIntent(context: Context, apiError: ApiError, fromLauncher: Boolean, errorSource: String): Intent {
            return Intent(context, DisplayErrorActivity::class.java).apply {
                if (fromLauncher) {
                    flags = 0
                }

                if (apiError.errorType is ErrorType.NoConnectionError) {
                    putExtra("error_title", context.getString(R.string.no_internet_connection_title))
                    putExtra("error_subtitle", context.getString(R.string.no_internet_connection_subtitle))
                    putExtra("is_network_error", true)
                } else {
                    putExtra("error_title", context.getString(R.string.no_indeed_connection_title))
                    putExtra("error_subtitle", context.getString(R.string.no_indeed_connection_subtitle))
                    putExtra("is_network_error", false)
                }
                putExtra("error_exception_dump", stackTraceToString(apiError.cause))
                putExtra("from_launcher", fromLauncher)
                putExtra("error_source", errorSource)
                logNetworkError(apiError)
            }
        }

        private fun logNetworkError(apiError: ApiError) {
            Logger.e("display-error-activity", "Network error occurred", false, apiError.cause)
        }

        // The dump is e.toString() on the first line, then one stack frame per line indented by
        // four spaces; frames of nested causes are not added.
        private fun stackTraceToString(e: Exception): String {
            val stringBuilder = StringBuilder()
            stringBuilder.append(e.toString() + "\n")
            val stackTrace = e.stackTrace
            for (stackTraceElement in stackTrace) {
                stringBuilder.append("    $stackTraceElement\n")
            }
            return stringBuilder.toString()
        }
    }

    private fun checkDisplaySize() {
        val minWidth = resources.configuration.smallestScreenWidthDp
        val fontScale = resources.configuration.fontScale

        // For example, a font scale of 1.15 or a smallest width of 359dp hides the illustration,
        // while 1.1 at 360dp keeps it. Nothing here shows it again.
        if (fontScale >= 1.15f || minWidth < 360) {
            viewModel.setIllustrationVisible(false)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The page view is logged before super.onCreate.
        EventLogging.log(errorLogger, slogEventLogger.pageViewEvent("display-error-activity"))

        super.onCreate(savedInstanceState)

        if (isFromLauncher) {
            // Coming from the launcher, the secondary button acts as "Retry"
            viewModel.setSecondaryButtonIcon(R.drawable.ic_idl_refresh_24)
        }

        setContent {
            val uiState = viewModel.uiState
            val title = intent.getStringExtra("error_title").orEmpty()
            val subtitle = intent.getStringExtra("error_subtitle").orEmpty()
            val reportButtonText = context.getString(R.string.report_error_button_text)
            val retryCancelText =
                if (isFromLauncher) context.getString(R.string.retry)
                else context.getString(R.string.error_dialog_cancel_label)
            ErrorScreen(
                ui = uiState,
                title = title,
                subtitle = subtitle,
                reportButtonText = reportButtonText,
                cancelButtonText = retryCancelText,
                onSendEmailClick = { handlePrimaryClick() },
                onCancelClick = { handleRetryOrCancelClick() },
            )
        }

        checkDisplaySize()
    }

    private fun handlePrimaryClick() {
        EventLogging.log(errorLogger, slogEventLogger.actionEvent("display-error-activity", "report-error"))

        // The button is disabled and loading is shown before the coroutine starts, so further taps
        // cannot start a second report while one is in progress.
        viewModel.setPrimaryButtonEnabled(false)
        viewModel.setLoading(true)

        lifecycleScope.launch {
            sendErrorReport(
                context = this@DisplayErrorActivity,
                sessionId = eventLogger.sessionId,
                sender = get<EventLogSender>(),
                type = ErrorEventType.ErrorReport,
                errorSource = intent.getStringExtra("error_source") ?: "",
                exception = intent.getStringExtra("error_exception_dump")
            ) { result ->
                viewModel.resetPrimaryButton()
                // The button and the loading state are reset for every result before the branch,
                // so Dismissed needs no further handling.
                viewModel.setLoading(false)

                when (result) {
                    EmailResult.NoEmailApp -> Toast.makeText(this@DisplayErrorActivity, R.string.failed_to_find_email_app, Toast.LENGTH_SHORT).show()
                    is EmailResult.Launched -> { startActivity(result.intent) }
                    EmailResult.Dismissed -> { }
                }
            }
        }
    }

    private fun retry() {
        // Only network errors check connectivity. While still offline, the secondary button is
        // re-enabled and the screen stays, so the user can try again. Other errors always
        // relaunch.
        if (isNetworkError) {
            if (!NetworkUtils.isConnected(applicationContext)) {
                viewModel.resetSecondaryButton()
                return
            }
        }
        launchApp()
    }

    private fun handleRetryOrCancelClick() {
        // Disabling comes first so a double tap is not handled twice; the button comes back only
        // through retry's offline path.
        viewModel.setSecondaryButtonEnabled(false)
        if (isFromLauncher) {
            EventLogging.log(errorLogger, slogEventLogger.actionEvent("display-error-activity", "retry"))
            retry()
        } else {
            EventLogging.log(errorLogger, slogEventLogger.actionEvent("display-error-activity", "cancel"))
            finish()
        }
    }

    /**
     * LaunchActivity is started and this activity then finishes, so the error screen is not left
     * underneath it.
     */
    private fun launchApp() {
        val intent = Intent(context, LaunchActivity::class.java)
        intent.flags = 0
        startActivity(intent)
        finish()
    }

    override fun onBackPressed() {
        EventLogging.log(errorLogger, slogEventLogger.actionEvent("display-error-activity", "back"))
        // When started from the launcher, back retries instead of closing the screen. Unlike the
        // button, this path does not disable the secondary button first.
        if (isFromLauncher) {
            retry()
        } else {
            super.onBackPressed()
        }
    }

}
