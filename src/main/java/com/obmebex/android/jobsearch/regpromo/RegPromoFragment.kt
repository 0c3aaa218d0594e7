package com.obmebex.android.jobsearch.regpromo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.obmebex.android.jobsearch.R
import com.obmebex.android.jobsearch.util.IndeedUrls

/**
 * The sign-in promo shown over the site: sign in, create an account, a footer link, or dismiss.
 * The choice is sent as a fragment result under [requestKey] (read it with [RegPromoResult]).
 */
class RegPromoFragment : Fragment() {

    enum class RegPromoAction { SIGN_IN, CREATE_ACCOUNT, FOOTER_LINK_CLICK, DISMISS }

    /** A promo result: the action chosen and the URL it leads to ("" for a dismissal). */
    class RegPromoResult(private val bundle: Bundle) {
        /**
         * Null when the bundle has no action. A name that matches no enum constant makes valueOf
         * throw IllegalArgumentException.
         */
        fun action(): RegPromoAction? = bundle.getString(KEY_ACTION)?.let { RegPromoAction.valueOf(it) }
        /**
         * "" when no URL was sent, which is what a dismissal carries.
         */
        fun url(): String = bundle.getString(KEY_URL) ?: ""
    }

    /**
     * Always equal to REQUEST_KEY, so a parent can register its listener with the constant before
     * this fragment exists.
     */
    val requestKey: String = REQUEST_KEY

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_reg_promo, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The base is read once per view, so a home-page change shows up only when the view is
        // built again.
        val base = IndeedUrls.baseUrl()
        view.findViewById<View>(R.id.regPromoSignIn).setOnClickListener {
            send(RegPromoAction.SIGN_IN, base + getString(R.string.indeed_passport_line_auth_endpoint))
        }
        view.findViewById<View>(R.id.regPromoCreateAccount).setOnClickListener {
            send(RegPromoAction.CREATE_ACCOUNT, base + getString(R.string.reg_promo_create_account_path))
        }
        view.findViewById<View>(R.id.regPromoFooterLink).setOnClickListener {
            send(RegPromoAction.FOOTER_LINK_CLICK, base + getString(R.string.reg_promo_footer_path))
        }
        view.findViewById<View>(R.id.regPromoDismiss).setOnClickListener { send(RegPromoAction.DISMISS, "") }
    }

    private fun send(action: RegPromoAction, url: String) {
        // The result goes to the parent's manager, so the listener must be registered there. The
        // action is stored by enum name so valueOf can read it back.
        parentFragmentManager.setFragmentResult(requestKey, bundleOf(KEY_ACTION to action.name, KEY_URL to url))
    }

    companion object {
        const val REQUEST_KEY = "regPromoResult"
        private const val KEY_ACTION = "action"
        private const val KEY_URL = "url"
    }
}
