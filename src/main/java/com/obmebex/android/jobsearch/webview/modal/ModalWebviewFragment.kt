package com.obmebex.android.jobsearch.webview.modal

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.View
import androidx.activity.ComponentDialog
import androidx.activity.addCallback
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.DialogFragment
import com.obmebex.android.jobsearch.R

/**
 * A full-screen dialog showing one web page in a [ModalWebview]. Subclasses fill [components] (before the
 * view exists) and set [webview] in onCreateView; the components are installed when the view is created.
 * Back walks the page history, then closes the dialog.
 */
abstract class ModalWebviewFragment : DialogFragment() {
    /**
     * Must be assigned in onCreateView. onViewCreated and the back callback read it.
     */
    abstract var webview: ModalWebview

    /**
     * Components added after onViewCreated are not installed unless install is called again.
     */
    val components: MutableList<WebViewComponent> = mutableListOf()

    /** The activity hosting this screen. */
    val launchActivity: Activity get() = requireActivity()

    /**
     * registerForActivityResult must be called before the fragment is created, so it runs as a
     * field initializer.
     */
    private val fileChooserLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        chromeClient.onActivityResult(webview.url.orEmpty(), result.resultCode, result.data)
    }

    /**
     * One chooser client per fragment. The result callback above reaches it only after both fields
     * exist.
     */
    private val chromeClient: WebChromeClientHolder by lazy { WebChromeClientHolder(fileChooserLauncher) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle takes effect only if called before the dialog is created.
        setStyle(STYLE_NO_TITLE, R.style.ModalWebviewTheme)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as ComponentDialog
        // Tied to this fragment's lifecycle. Back walks the page history first, then dismisses.
        dialog.onBackPressedDispatcher.addCallback(this) {
            if (webview.canGoBack()) webview.goBack() else dismiss()
        }
        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        webview.webChromeClient = chromeClient
        // Runs once the view exists, so onAttach can use the web view's settings.
        webview.install(components)
    }
}
