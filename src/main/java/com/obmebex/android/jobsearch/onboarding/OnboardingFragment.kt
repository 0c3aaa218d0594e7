/*
 * Gathers a job and a place in two text fields. Each keystroke cancels that field's previous
 * lookup and starts a new suggestion request on the view's lifecycle scope. A tapped suggestion or
 * a detected location is written back through fill, which mutes the text watchers so the write
 * does not start another lookup. Location detection needs at least one of the two location
 * permissions and asks for them when both are missing. Continue stores both trimmed answers in the
 * app preferences unless in test mode, shows them and closes the activity.
 */
package com.obmebex.android.jobsearch.onboarding

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.obmebex.android.jobsearch.AppUtils
import com.obmebex.android.jobsearch.IndeedLogger as Logger
import com.obmebex.android.jobsearch.R
import com.obmebex.android.jobsearch.ServerConfig
import com.obmebex.android.jobsearch.onboarding.location.network.AutoCompleteApiService
import com.obmebex.android.jobsearch.onboarding.location.utils.LocationSensor
import com.obmebex.android.jobsearch.webview.CookieHelper
import com.obmebex.android.jobsearch.webview.CookieNames
import android.webkit.CookieManager
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject

/**
 * Onboarding: what job the user looks for and where. Both fields suggest as the user types (the
 * autocomplete server); "Use my location" fills "where" from the device location. Continue keeps the
 * answers, except in test mode ([newInstance] `isTestMode`), where they are only shown.
 */
class OnboardingFragment : Fragment() {
    private val api: AutoCompleteApiService by inject()
    private val locationSensor: LocationSensor by inject()

    /**
     * Both ids are new for each fragment instance and are sent with every suggestion request.
     */
    private val sessionId = UUID.randomUUID().toString()
    private val pageSessionId = UUID.randomUUID().toString()
    /**
     * These hold the running lookup of each field, so the next keystroke can cancel it before
     * starting another.
     */
    private var whatJob: Job? = null
    private var whereJob: Job? = null
    /**
     * True only while fill sets a field's text, which fires the watchers synchronously; the
     * watchers skip their lookup then.
     */
    private var filling = false

    /**
     * This throws if the fragment has no arguments; newInstance supplies them.
     */
    private val isTestMode: Boolean get() = requireArguments().getBoolean(ARG_TEST_MODE)

    /**
     * Registered at construction, as launchers must be. One granted permission is enough, so
     * coarse location alone lets detection run.
     */
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (granted.values.any { it }) detectLocation() else showMessage(getString(R.string.onboarding_location_denied))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_onboarding, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val what = view.findViewById<EditText>(R.id.onboardingWhat)
        val where = view.findViewById<EditText>(R.id.onboardingWhere)
        val whatSuggestions = view.findViewById<LinearLayout>(R.id.onboardingWhatSuggestions)
        val whereSuggestions = view.findViewById<LinearLayout>(R.id.onboardingWhereSuggestions)

        what.addTextChangedListener(afterChange { query ->
            whatJob?.cancel()
            whatJob = suggest(query, what, whatSuggestions) {
                api.getCmpWhatSuggestions(query, sessionId, pageSessionId, ctk()).map { it.suggestion }
            }
        })
        where.addTextChangedListener(afterChange { query ->
            whereJob?.cancel()
            whereJob = suggest(query, where, whereSuggestions) {
                api.getLocationSuggestions(query, sessionId, pageSessionId, ctk()).map { it.suggestion }
            }
        })
        view.findViewById<Button>(R.id.onboardingDetectLocation).setOnClickListener { onDetectLocationClicked() }
        view.findViewById<Button>(R.id.onboardingContinue).setOnClickListener {
            onContinue(what.text.toString().trim(), where.text.toString().trim())
        }
    }

    private fun afterChange(onText: (String) -> Unit) = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            // The query is trimmed, so "  nurse " and "nurse" give the same request, and blank
            // text counts as empty.
            if (!filling) onText(s.toString().trim())
        }
    }

    /** Shows the suggestions [fetch] finds for [query] under [field]; a tap on one fills the field. */
    private fun suggest(query: String, field: EditText, list: LinearLayout, fetch: suspend () -> List<String>): Job? {
        // Old suggestions are cleared at once, even when the new query is empty and no request is
        // made.
        list.removeAllViews()
        if (query.isEmpty()) return null
        return viewLifecycleOwner.lifecycleScope.launch {
            val found = try {
                fetch()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Logger.warn(TAG, "Suggestions for \"$query\" failed", e)
                // Any other failure is logged and shown as no suggestions.
                emptyList()
            }
            list.removeAllViews()
            found.forEach { suggestion ->
                list.addView(TextView(list.context).apply {
                    text = suggestion
                    // setPadding takes pixels, so each row gets 16 px above and below whatever the
                    // screen density.
                    setPadding(0, PADDING, 0, PADDING)
                    setOnClickListener {
                        // A tap fills the field and clears the list. The filling flag keeps this
                        // from starting a lookup for the chosen text.
                        fill(field, suggestion)
                        list.removeAllViews()
                    }
                })
            }
        }
    }

    private fun fill(field: EditText, text: String) {
        filling = true
        field.setText(text)
        field.setSelection(text.length)
        filling = false
    }

    private fun onDetectLocationClicked() {
        val context = requireContext()
        // Either permission counts as granted; the system prompt appears only when neither is
        // held.
        val granted = LOCATION_PERMISSIONS.any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
        if (granted) detectLocation() else permissionLauncher.launch(LOCATION_PERMISSIONS)
    }

    private fun detectLocation() {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val location = locationSensor.detectLocation()
                // The device coordinates are turned into a place name by the autocomplete server,
                // and that name is written into the where field.
                val place = api.getReverseGeocode(location.latitude, location.longitude)
                fill(requireView().findViewById(R.id.onboardingWhere), place.displayName())
            } catch (e: CancellationException) {
                throw e
            } catch (e: LocationSensor.LocationUnavailableException) {
                showMessage(getString(R.string.onboarding_location_unavailable))
            } catch (e: Exception) {
                Logger.warn(TAG, "Detecting the location failed", e)
                showMessage(getString(R.string.onboarding_location_unavailable))
            }
        }
    }

    private fun onContinue(what: String, where: String) {
        // Test mode skips saving but still shows the answers and closes the activity.
        if (!isTestMode) {
            requireContext().getSharedPreferences(AppUtils.PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putString(PREF_WHAT, what).putString(PREF_WHERE, where).apply()
        }
        showMessage(getString(R.string.onboarding_saved, what, where))
        requireActivity().finish()
    }

    /**
     * Returns the Ctk cookie of the server's base URL, or "" when it is not set.
     */
    private fun ctk(): String =
        CookieHelper.readCookie(CookieManager.getInstance(), ServerConfig(requireContext()).getBaseUrl(), CookieNames.Ctk).orEmpty()

    private fun showMessage(message: String) {
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
    }

    companion object {
        private const val TAG = "OnboardingFragment"
        private const val ARG_TEST_MODE = "isTestMode"
        private const val PADDING = 16
        const val PREF_WHAT = "onboardingWhat"
        const val PREF_WHERE = "onboardingWhere"
        private val LOCATION_PERMISSIONS = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)

        /**
         * Supplies the test-mode argument that isTestMode reads.
         */
        fun newInstance(isTestMode: Boolean): OnboardingFragment =
            OnboardingFragment().apply { arguments = Bundle().apply { putBoolean(ARG_TEST_MODE, isTestMode) } }
    }
}
