/*
 * Opens the debug dialog from the home screen and checks what its buttons do against a
 * StandInServer. Each setup starts the server with the host overrides from startStandIn, opens the
 * home destination through LaunchNav and clicks the placeholder text, which shows the
 * DebugScreenFragment dialog. Each test then clicks buttons by id, finds the dialogs they open by
 * fragment tag, and reads results back through ServerConfig, HomepagePrefs, EnvSetting,
 * ProctorGroups or the requests the server recorded.
 */
package com.obmebex.android.jobsearch.debug

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.obmebex.android.jobsearch.HomepagePrefs
import com.obmebex.android.jobsearch.R
import com.obmebex.android.jobsearch.ServerConfig
import com.obmebex.android.jobsearch.await
import com.obmebex.android.jobsearch.error.startStandIn
import com.obmebex.android.jobsearch.eventually
import com.obmebex.android.jobsearch.home.LaunchNav
import com.obmebex.android.jobsearch.idle
import com.obmebex.android.jobsearch.proctor.ProctorGroups
import com.obmebex.standin.StandInServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DebugScreenTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var server: StandInServer
    private lateinit var launch: LaunchNav
    private lateinit var debug: DialogFragment

    @Before
    fun openDebugWindow() {
        server = startStandIn(context)
        launch = LaunchNav().open(R.id.homeScreen)
        // Clicking the placeholder text is how the debug dialog is reached; shown() then finds it
        // by its fragment tag.
        launch.activity.findViewById<TextView>(R.id.PlaceHolderText).performClick()
        debug = launch.shown("DebugScreenFragment")!!
        // The dialog must actually be showing, not just added, before any test clicks its buttons.
        assertTrue(debug.dialog!!.isShowing)
    }

    @After fun tearDown() = server.stop()

    /**
     * The click runs the listener at once, but work it posts to the main looper only runs when
     * idle() drains it, before the test checks results.
     */
    private fun click(dialog: DialogFragment, id: Int) {
        dialog.requireView().findViewById<Button>(id).performClick()
        idle()
    }

    @Test
    fun showsTheDeviceAndServerInfo() {
        // The info text may fill in after setup, so the checks are retried until they pass or
        // eventually gives up.
        eventually {
            val info = debug.requireView().findViewById<TextView>(R.id.debugInfoText).text.toString()
            // The device token reads "--" because nothing in this test stores one; the whole info
            // text is used as the failure message.
            assertTrue(info, info.startsWith("Device ID: ") && info.contains("Device Token: --"))
            // The homepage domain is the server's host, which comes from the mobile home override
            // that startStandIn wrote.
            assertTrue(info, info.endsWith("Homepage domain: " + server.host))
        }
    }

    @Test
    fun theEnvironmentSettingsPointTheAppAtAServerAndBack() {
        click(debug, R.id.apiServerSettingButton)
        var setting = launch.shown<DialogFragment>("DebugEnvSettingScreenFragment")!!
        // A loopback address on port 9; the value is only saved and read back, never requested.
        setting.requireView().findViewById<EditText>(R.id.envSettingInput).setText("http://127.0.0.1:9/")
        click(setting, R.id.envSettingSaveButton)
        assertEquals("http://127.0.0.1:9", ServerConfig(context).getBaseUrl())

        // The same setting dialog, opened for the mobile home, prefills the override that
        // startStandIn wrote.
        click(debug, R.id.mobileHomeSettingButton)
        setting = launch.shown("DebugEnvSettingScreenFragment")!!
        assertEquals(server.baseUrl, setting.requireView().findViewById<EditText>(R.id.envSettingInput).text.toString())
        click(setting, R.id.envSettingResetButton)
        // Reset removes the stored override, so EnvSetting reads null and HomepagePrefs falls back
        // to its built-in mobile home with scheme.
        assertNull(EnvSetting.MOBILE_HOME.read(context))
        assertEquals("https://www.jobsearch.example/m/", HomepagePrefs(context).getMobileHomepageWithScheme())
    }

    @Test
    fun theProctorScreenForcesGroups() {
        click(debug, R.id.proctorSettingButton)
        val proctor = launch.shown<DialogFragment>("DebugProctorScreenFragment")!!
        proctor.requireView().findViewById<EditText>(R.id.proctorGroupsInput).setText("droidhomeicontst1")
        click(proctor, R.id.proctorForceButton)
        // Forcing stores the typed text unchanged in ProctorGroups.forcedGroups.
        assertEquals("droidhomeicontst1", ProctorGroups.forcedGroups)
    }

    @Test
    fun theTokenButtonsSendTwoDeviceTokens() {
        click(debug, R.id.testDiffDeviceTokenButton)
        // Waits for two requests on the device association path and expects them in order: token 1
        // in the first, token 2 in the second.
        val sent = server.await("/api/device-association/v1", 2)
        assertTrue(sent[0].body.contains("YOUR_FCM_DEVICE_TOKEN_1") && sent[1].body.contains("YOUR_FCM_DEVICE_TOKEN_2"))
    }
}
