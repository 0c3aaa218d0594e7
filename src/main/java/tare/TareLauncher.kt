package tare

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.navigation.NavController
import com.obmebex.android.jobsearch.HomepagePrefs
import com.obmebex.android.jobsearch.webview.component.ActivityWebviewComponent
import com.obmebex.android.jobsearch.webview.component.DefaultWebviewComponent
import com.obmebex.android.jobsearch.webview.component.LaunchActivityWebviewComponent
import com.obmebex.android.jobsearch.webview.modal.ModalWebview
import com.obmebex.android.jobsearch.webview.modal.ModalWebviewFragment

/** Opens TARE dialogs: the page of a [TareRequest] on the app's site, in a modal web view over the current screen. */
class TareLauncher {
    /** Shows [request] with [fragmentManager] under [tag]; the screen under it ([navController]'s) stays as it is. */
    fun show(fragmentManager: FragmentManager, navController: NavController, request: TareRequest, tag: String) {
        val context = navController.context
        // The request only decides the page. Host and scheme come from the app's mobile home page
        // setting.
        val url = request.url(HomepagePrefs(context).getMobileHomepageWithScheme())
        // The dialog is shown through a fragment transaction under [tag], so it can later be found
        // by that tag.
        TareDialogFragment.newInstance(url).show(fragmentManager, tag)
    }
}

/** The TARE dialog: one page of the site in a full-screen modal web view. */
class TareDialogFragment : ModalWebviewFragment() {
    /**
     * Assigned in onCreateView. Reading it before then throws.
     */
    override lateinit var webview: ModalWebview

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Components are added in onCreate, before any view exists. Both activity components get
        // the base class's launchActivity.
        components.addAll(listOf(DefaultWebviewComponent(), ActivityWebviewComponent(launchActivity), LaunchActivityWebviewComponent(launchActivity)))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // A new web view is made each time the view is created.
        webview = ModalWebview(requireContext())
        return webview
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Read from the arguments, which survive re-creation of the fragment. A fragment made
        // without newInstance fails here.
        webview.loadUrl(requireArguments().getString(ARG_URL)!!)
    }

    companion object {
        private const val ARG_URL = "tareUrl"

        /**
         * The URL goes in the arguments rather than a constructor, because the platform re-creates
         * fragments with the empty constructor.
         */
        fun newInstance(url: String): TareDialogFragment =
            TareDialogFragment().apply { arguments = Bundle().apply { putString(ARG_URL, url) } }
    }
}
