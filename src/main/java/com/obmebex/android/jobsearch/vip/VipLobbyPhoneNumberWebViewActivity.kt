/*
 * Shows a full-screen Compose web view of a URL taken from the launching intent, with the top app
 * bar hidden. onCreate logs a screen impression, fills the modals list, then sets the content, and
 * WebViewFactory builds the web view from that list. The close action finishes the activity at
 * once. The back action first asks for confirmation in a dialog, where exit finishes the activity
 * and cancel only closes the dialog.
 */
package com.obmebex.android.jobsearch.vip

import android.content.DialogInterface
import android.os.Bundle
import androidx.activity.compose.setContent
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.obmebex.android.jobsearch.BaseActivity
import com.obmebex.android.jobsearch.R
import com.obmebex.android.jobsearch.vip.WebViewFactory
import com.obmebex.android.jobsearch.webview.WebViewType
import com.obmebex.android.jobsearch.webview.modal.WebViewModal
import content.PhoneNumberWebViewContent
import modals.ActivityWebViewModal
import modals.BasicWebViewModal
import modals.CallbackWebViewModal
import modals.DefaultWebViewModal
import modals.SimpleWebViewModal
import modals.TypedWebViewModal
import org.koin.android.ext.android.inject
import scaffold.CoreAppScaffold
import analytics.EventContext as EventService
import com.misanor.eventlogger.slog.InteractionLogger as TrackingEvents
import com.obmebex.android.jobsearch.eventlog.EventLogger as TrackingLogger

class VipLobbyPhoneNumberWebViewActivity : BaseActivity() {

    /**
     * Resolved lazily through Koin, so the first lookup happens at the impression log in onCreate.
     */
    private val service by inject<EventService>()

    private val tracker = TrackingEvents()
    /**
     * Held as a field so the list filled in onCreate is the same one passed to WebViewFactory
     * inside the content.
     */
    private val modals = mutableListOf<WebViewModal>()

    @Suppress("LongMethod")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        TrackingLogger.log(service, tracker.impressionScreenView("VipLobbyPhoneNumberWebViewFragment"))

        // The list is filled before setContent, so it is complete when the content lambda first
        // reads it.
        modals.addAll(listOf(TypedWebViewModal(WebViewType.Vip), BasicWebViewModal(), ActivityWebViewModal(this@VipLobbyPhoneNumberWebViewActivity), DefaultWebViewModal(), CallbackWebViewModal {}, SimpleWebViewModal()))
        setContent {
            CoreAppScaffold(
                hideTopAppBar = true,
                content = {
                    PhoneNumberWebViewContent(
                        onCloseClick = { finish() },
                        onBackClick = { showExitDialog() },
                    ) {
                        // A missing extra becomes an empty string, so the factory never receives
                        // null.
                        val url = intent.getStringExtra("PHONE_NUMBER_URL_KEY") ?: ""

                        WebViewFactory.create(url, modals, WebViewType.Vip.key())
                    }
                },
            )
        }
    }

    /**
     * The dialog's button callbacks route to the two handlers below.
     */
    private fun showExitDialog() {
        MaterialAlertDialogBuilder(this)
            .setMessage(resources.getString(R.string.vip_lobby_exit_dialog_message))
            .setNegativeButton(resources.getString(R.string.vip_lobby_exit_dialog_cancel)) { dialog, which -> onExitCancelled(dialog, which) }
            .setPositiveButton(resources.getString(R.string.vip_lobby_exit_dialog_exit)) { dialog, which -> onExitConfirmed(dialog, which) }
            .show()
    }

    private fun onExitConfirmed(dialog: DialogInterface, which: Int) {
        finish()
    }

    private fun onExitCancelled(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
