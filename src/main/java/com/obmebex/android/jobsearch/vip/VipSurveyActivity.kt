/*
 * Shows the VIP survey screen in Compose and wires each of its callbacks to the view model. One
 * close path finishes at once; the other passes the entered text to the view model and then, in a
 * lifecycle coroutine, deletes the participant named by the launching intent before finishing.
 */
package com.obmebex.android.jobsearch.vip

import android.os.Bundle

import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope

import com.obmebex.android.jobsearch.BaseActivity

import kotlinx.coroutines.launch

import theme.AppTheme

import vipsurvey.VipSurveyScreen
import vipsurvey.VipSurveyViewModel

class VipSurveyActivity : BaseActivity() {
    /**
     * Obtained through viewModels(), so the same instance survives configuration changes.
     */
    private val vm: VipSurveyViewModel by viewModels()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            AppTheme(edgeToEdge = true) {
                VipSurveyScreen(
                    vm.getSurveyState(),
                    { finish() },
                    { text ->
                        vm.onCloseClicked(text)
                        lifecycleScope.launch {
                            // The participant id is handed over by the launching intent
                            intent.getStringExtra("PARTICIPANT_ID")?.let {
                                // A missing or blank id skips the deletion, but the activity still
                                // finishes.
                                if (!it.isBlank()) {
                                    // The state is read after onCloseClicked has run, so any
                                    // change that call made is included.
                                    val newSurveyState = vm.getSurveyState()
                                    vm.deleteParticipant(it, newSurveyState)
                                }
                            }
                            // The screen closes once the deletion request is done, so finishing
                            // does not cancel it.
                            finish()
                        }
                    },
                    { choice -> vm.selectFirstChoice(choice) },
                    { choice -> vm.selectSecondChoice(choice) },
                    { choice -> vm.selectThirdChoice(choice) },
                    { choice -> vm.selectFourthChoice(choice) },
                )
            }
        }
    }
}
