/*
 * Hosts a Compose survey inside a fragment. onCreateView reads the participant and RSVP ids from
 * the arguments, logs a screen impression, registers the back handler and shows SurveyScreen with
 * SurveyViewModel state. Each tap callback logs an event tagged with the RSVP id, passes answers
 * to the view model and then navigates. A blank participant id stops choices from being stored and
 * stops the survey from being sent.
 */
package com.obmebex.android.jobsearch.vip

import analytics.EventContext
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import base.BaseFragment
import com.google.accompanist.themeadapter.material.MdcTheme
import com.obmebex.android.jobsearch.eventlog.EventLogger
import com.misanor.eventlogger.slog.InteractionEvent
import com.misanor.eventlogger.slog.InteractionLogger
import kotlinx.coroutines.launch
import navigation.UrlNavigator
import org.koin.android.ext.android.inject

/**
 * Survey screen for a VIP participant. Skipping, submitting and going back all open the next URL
 * passed in the arguments.
 */
class VipSurveyFragment : BaseFragment() {

    private val analytics: EventContext by inject()
    private val interactionLogger = InteractionLogger()
    private val viewModel: SurveyViewModel by viewModels()

    /**
     * Both ids are assigned at the start of onCreateView, so the RSVP helpers and the blank checks
     * must not run before the view exists.
     */
    private lateinit var participantId: String
    private lateinit var rsvpUuid: String

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // orEmpty turns a missing argument into an empty string, so the later isBlank checks treat
        // an absent participant id as "do not save".
        participantId = arguments?.getString("vipParticipantId").orEmpty()
        rsvpUuid = arguments?.getString("vipRsvpUuid").orEmpty()

        // Runs on every view creation, so a view rebuilt from the back stack logs a second
        // impression.
        EventLogger.log(
            analytics,
            interactionLogger.impressionScreenView(screen = "vip-survey-screen") {
                addRsvpUuidToImpression(this)
            }
        )
        registerBackCallback()

        return ComposeView(requireContext()).apply {
            setContent {
                MdcTheme(setDefaultFontFamily = true) {
                    // Choice callbacks map to 0-based indices in selectChoice: first is 0 and
                    // fourth is 3.
                    SurveyScreen(
                        state = viewModel.state,
                        onSkip = ::onSkip,
                        onSubmit = ::onSubmit,
                        onFirstChoice = ::saveFirstChoice,
                        onSecondChoice = ::ignoreSecondChoice,
                        onThirdChoice = ::ignoreThirdChoice,
                        onFourthChoice = ::saveFourthChoice
                    )
                }
            }
        }
    }

    private fun openNextUrl() {
        val nextUrl = arguments?.getString("vipNextUrl").orEmpty()
        UrlNavigator.openNextUrl(findNavController(), nextUrl)
    }

    private fun registerBackCallback() {
        // Binding to viewLifecycleOwner removes the callback when the view is destroyed, so
        // recreating the view does not stack handlers.
        activity?.onBackPressedDispatcher?.addCallback(viewLifecycleOwner,
        object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = openNextUrl()
        })
    }

    /**
     * These three helpers add the same rsvpUuid key to impression, skip and submit events.
     */
    private fun addRsvpUuidToImpression(builder: InteractionEvent.InteractionEventBuilder) {
        builder.put("rsvpUuid", rsvpUuid)
    }

    private fun addRsvpUuidToTap(builder: InteractionEvent.InteractionEventBuilder) {
        builder.put("rsvpUuid", rsvpUuid)
    }

    private fun addRsvpUuidToSubmit(builder: InteractionEvent.InteractionEventBuilder) {
        builder.put("rsvpUuid", rsvpUuid)
    }

    private fun onSkip() {
        EventLogger.log(
            analytics,
            interactionLogger.interactionTapButton(
                screen = "vip-survey-screen",
                element = "skip"
            ) { addRsvpUuidToTap(this) }
        )
        openNextUrl()
    }

    private fun onSubmit(freeText: String) {
        EventLogger.log(
            analytics,
            interactionLogger.interactionTapButton(
                screen = "vip-survey-screen",
                element = "submit"
            ) { addRsvpUuidToSubmit(this) }
        )
        // The free text is handed to the view model even when the participant id is blank. Only
        // send is skipped in that case.
        viewModel.submit(freeText)
        lifecycleScope.launch {
            if (!participantId.isBlank()) viewModel.send()
        }
        // Runs right after send is launched, without waiting for it to finish.
        openNextUrl()
    }

    private fun saveFourthChoice(choice: String) {
        if (!participantId.isBlank()) {
            // Unlike the first choice, this selection is stored from a coroutine on
            // lifecycleScope.
            lifecycleScope.launch {
                viewModel.selectChoice(3, choice)
            }
        }
    }

    private fun saveFirstChoice(choice: String) {
        if (!participantId.isBlank()) viewModel.selectChoice(0, choice)
    }

    /**
     * The second and third answers are accepted from the screen but never stored.
     */
    private fun ignoreSecondChoice(choice: String) {
    }

    private fun ignoreThirdChoice(choice: String) {
    }
}
