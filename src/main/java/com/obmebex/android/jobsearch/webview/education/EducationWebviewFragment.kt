/*
 * Shows a modal web page for education content, with a domain label, a close button and a more
 * menu for reloading, sharing or opening the page in a browser. onCreate registers the webview
 * components, onCreateView inflates the layout and sets webview, and onViewCreated wires the
 * buttons and then either restores saved page state or loads the URL from the navigation
 * arguments. The page state travels in the bundle under one key, written in onSaveInstanceState
 * and read back when the fragment is recreated.
 */
package com.obmebex.android.jobsearch.webview.education

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.PopupMenu
import androidx.navigation.NavArgsLazy
import com.obmebex.android.jobsearch.R
import com.obmebex.android.jobsearch.util.ShareUtil
import com.obmebex.android.jobsearch.webview.WebviewStateHelper
import com.obmebex.android.jobsearch.webview.WebViewType
import com.obmebex.android.jobsearch.webview.component.ActivityWebviewComponent
import com.obmebex.android.jobsearch.webview.component.DefaultWebviewComponent
import com.obmebex.android.jobsearch.webview.component.LaunchActivityWebviewComponent
import com.obmebex.android.jobsearch.webview.component.WebviewTypeComponent
import com.obmebex.android.jobsearch.webview.modal.ModalWebview
import com.obmebex.android.jobsearch.webview.modal.ModalWebviewFragment
import com.obmebex.android.jsmappservices.webview.WebViewLauncher
import com.obmebex.android.jobsearch.databinding.FragmentEducationWebviewBinding

class EducationWebviewFragment : ModalWebviewFragment() {

	private lateinit var binding: FragmentEducationWebviewBinding

	override lateinit var webview: ModalWebview

	/**
	 * Parsed lazily from the fragment's arguments through NavArgsLambda, so the first read throws
	 * if no arguments were set.
	 */
	private val navArgs: EducationWebviewFragmentArgs by NavArgsLazy(EducationWebviewFragmentArgs::class, NavArgsLambda(this))

	companion object {
		private fun bindDomain(fragment: EducationWebviewFragment, domain: String) {
			// Writes to the binding, so the domain callback only works after onCreateView has run.
			fragment.binding.domainText.text = domain
		}

		private fun onCloseClicked(fragment: EducationWebviewFragment, view: View) {
			fragment.dismiss()
		}

		private fun onMoreClicked(moreButton: PopupMenu, view: View) {
			moreButton.show()
		}

		private fun onMenuItemSelected(fragment: EducationWebviewFragment, item: MenuItem): Boolean {
			when (item.itemId) {
				R.id.action_reload -> {
					fragment.webview.reload()
				}
				R.id.action_share -> {
					ShareUtil.share(fragment.launchActivity, fragment.webview.url, null, null)
				}
				R.id.action_open_in_browser -> {
					WebViewLauncher.launch(fragment.launchActivity, Uri.parse(fragment.webview.url))
				}
			}
			// Every item, known or not, reports the click as handled.
			return true
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// Reading navArgs here parses the arguments during onCreate, so missing arguments fail
		// before any view exists.
		components.addAll(
			listOf(
				WebviewTypeComponent(WebViewType.Education),
				DefaultWebviewComponent(),
				EducationComponent(navArgs.source, navArgs.url),
				DomainComponent { domain -> bindDomain(this@EducationWebviewFragment, domain) },
				ActivityWebviewComponent(launchActivity),
				LaunchActivityWebviewComponent(launchActivity),
			)
		)
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View {
		binding = FragmentEducationWebviewBinding.inflate(inflater)
		// webview must be assigned here, before onViewCreated and onSaveInstanceState use it.
		webview = binding.webview
		return binding.root
	}

	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		// The key must match the one passed to restoreState in onViewCreated, or saved state is
		// never found.
		WebviewStateHelper.saveState(webview, "education-webview-state", outState)
	}

	@SuppressLint("ClickableViewAccessibility")
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		binding.closeButton.setOnClickListener { onCloseClicked(this, it) }

		PopupMenu(view.context, binding.moreButton).apply {
			inflate(R.menu.education_webview_menu)
			setOnMenuItemClickListener { onMenuItemSelected(this@EducationWebviewFragment, it) }
			// The drag-to-open listener lets a press on the more button slide straight into the
			// menu, which is why the accessibility lint warning is suppressed.
			binding.moreButton.setOnTouchListener(dragToOpenListener)
			binding.moreButton.setOnClickListener { onMoreClicked(this, it) }
		}

		// On recreation the page comes back from the saved state instead of reloading navArgs.url.
		if (savedInstanceState != null) {
			WebviewStateHelper.restoreState(webview, "education-webview-state", savedInstanceState)
		} else {
			webview.loadUrl(navArgs.url)
		}
	}
}
