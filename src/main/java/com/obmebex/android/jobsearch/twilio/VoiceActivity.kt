/*
 * Shows a full-screen, lock-screen call UI for an incoming Twilio Voice CallInvite and, once the
 * call is accepted, the in-call controls. The launch intent, later intents and local broadcasts
 * all go through handleIntent, which stores the invite, gives the caller ID to CallViewModel and
 * picks a screen or a teardown path by action. Accepting sends the invite to
 * IncomingCallNotificationService. An ACTION_ACCEPT intent arriving here accepts the invite with
 * callListener. AudioSwitch is started on resume and after permission results, activated on
 * connect and deactivated on disconnect or failure.
 */
package com.obmebex.android.jobsearch.twilio

import android.Manifest
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.annotation.RequiresApi
import androidx.compose.ui.unit.dp
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import audio.SingleCallSoundPool
import common.CallerIdFormatter
import com.obmebex.android.jobsearch.IndeedLogger as Logger
import com.obmebex.android.jobsearch.BaseActivity
import com.twilio.audioswitch.AudioDevice
import com.twilio.audioswitch.AudioSwitch
import com.twilio.voice.Call
import com.twilio.voice.CallException
import com.twilio.voice.CallInvite
import callui.CallViewModel
import callui.IncomingCallScreen
import callui.OngoingCallScreen
import theme.AppTheme
import java.util.HashSet

class VoiceActivity : BaseActivity() {
    private lateinit var notificationManager: NotificationManager
    private lateinit var audioSwitch: AudioSwitch
    private lateinit var singleCallSoundPool: SingleCallSoundPool
    /**
     * Holds the volume stream that was active before onCreate switched to the voice-call stream,
     * so onDestroy can restore it.
     */
    private var savedVolumeStream: Int = 0

    /*
     * A flag to indicate receiver registration status
     */
    private var receiverRegistered = false
    /**
     * An inner class, so its onReceive can call this activity's handleIntent directly.
     */
    private val voiceBroadcastReceiver = VoiceBroadcastReceiver()

    /*
     * Incoming call info
     */
    private var incomingCallInvite: CallInvite? = null
    /**
     * Set only in onConnected. It stays null until the call connects, so mute and disconnect
     * requests made before then do nothing.
     */
    private var activeCall: Call? = null

    /*
     * ViewModel
     */
    private val viewModel: CallViewModel by viewModels()

    /**
     * audioSwitch and singleCallSoundPool are created before handleIntent runs, because the screen
     * functions it calls use both.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Turn on flags to indicate this Activity should be displayed lock-screen
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        )

        notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        registerReceiver()

        // Above R means API 31 or later, where BLUETOOTH_CONNECT is a runtime permission. This
        // matches the @RequiresApi(S) on the request helper.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            if (!hasPermissions(this, Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT)) {
                requestAudioAndBluetoothPermissions()
            }
        } else if (!hasPermissions(this, Manifest.permission.RECORD_AUDIO)) {
            requestAudioPermission()
        }

        /*
         * Setup VoiceAudioSwitch
         */
        audioSwitch = AudioSwitch(applicationContext)

        /*
         * Setup Ringtones
         */
        singleCallSoundPool = SingleCallSoundPool(applicationContext)

        /*
         * Use the voice call stream for the volume controls
         */
        savedVolumeStream = volumeControlStream
        // Makes the hardware volume keys adjust call audio while this activity is shown.
        volumeControlStream = AudioManager.STREAM_VOICE_CALL

        /*
         * Process the intent that started this activity
         */
        handleIntent(intent)
    }

    /**
     * Undoes onCreate's setup: stops device monitoring, restores the saved volume stream and frees
     * the ringtone pool.
     */
    override fun onDestroy() {
        audioSwitch.stop()
        volumeControlStream = savedVolumeStream
        singleCallSoundPool.release()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    /**
     * The receiver is unregistered while paused, so broadcasts sent during that time never reach
     * this activity. onResume registers it again.
     */
    override fun onPause() {
        super.onPause()
        unregisterReceiver()
    }

    /**
     * requestCode is not checked, so results for both request codes (100 and
     * REQUEST_CODE_PERMISSIONS) are handled the same way. Only permissions actually granted are
     * reported to the view model, and the audio switch is started whatever the outcome.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (hasPermissions(this, Manifest.permission.RECORD_AUDIO)) {
            viewModel.setRecordAudioPermission(true)
        }
        // BLUETOOTH_CONNECT exists only from S onward, so older versions never set the Bluetooth
        // flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && hasPermissions(this, Manifest.permission.BLUETOOTH_CONNECT)) {
            viewModel.setBluetoothPermission(true)
        }

        startAudioSwitch()
    }

    override fun onResume() {
        super.onResume()

        registerReceiver()
        // On a first launch this runs as well as the call from onRequestPermissionsResult, so
        // start may be called more than once.
        startAudioSwitch()
    }

    /**
     * The flag guards against double registration, since both onCreate and onResume call this.
     */
    private fun registerReceiver() {
        if (!receiverRegistered) {
            val intentFilter = IntentFilter().apply {
                addAction("ACTION_INCOMING_CALL")
                addAction("ACTION_CANCEL_CALL")
                addAction("ACTION_FCM_TOKEN")
            }
            LocalBroadcastManager.getInstance(this)
                .registerReceiver(voiceBroadcastReceiver, intentFilter)
            receiverRegistered = true
        }
    }

    /**
     * Null intents and intents without an action are ignored. Every other intent replaces
     * incomingCallInvite, with null if the extra is absent, and updates the caller, even when its
     * action matches no branch.
     */
    private fun handleIntent(intent: Intent?) {
        if (intent === null) return
        intent.action?.let { action ->
            incomingCallInvite = intent.getParcelableExtra("INCOMING_CALL_INVITE")
            viewModel.setCaller(CallerIdFormatter.format(incomingCallInvite?.from))
            // Do work for specific intent types
            when (action) {
                "ACTION_ACCEPT" -> {
                    showOngoingCallScreen()
                }

                "ACTION_INCOMING_CALL_NOTIFICATION" -> {
                    showIncomingCallScreen()
                }

                "ACTION_CANCEL_CALL" -> {
                    cancelCall()
                }

                "ACTION_INCOMING_CALL" -> {
                    handleIncomingCall()
                }
            }
        }
    }

    private fun handleIncomingCall() {
        // Below O the incoming screen is always shown. From O onward it is shown only while the
        // app process is at least STARTED; otherwise this method does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            showIncomingCallScreen()
        } else if (isAppInForeground()) {
            showIncomingCallScreen()
        }
    }

    private fun isAppInForeground(): Boolean {
        // Checks the whole process's lifecycle, not this activity's.
        return ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
    }

    /*
     * The UI state when there is an active call
     */
    private fun showOngoingCallScreen() {
        // Stops the ringtone, then accepts the stored invite (skipped if it is null) and stops the
        // notification service before replacing the content with the in-call UI.
        singleCallSoundPool.stopRinging()
        incomingCallInvite?.accept(this, callListener)
        stopService(Intent(applicationContext, IncomingCallNotificationService::class.java))
        setContent {
            AppTheme(fullScreen = true) {
                OngoingCallScreen(
                    viewModel.uiState,
                    selectAudioDevice = { audioDevice -> audioSwitch.selectDevice(audioDevice) },
                    applyMute = { muted -> applyMute(muted) },
                    endCall = { cancelCall() }
                )
            }
        }
    }

    /*
     * The UI state when there is an incoming call
     */
    private fun showIncomingCallScreen() {
        // Ringing starts before the incoming UI is composed and stops in showOngoingCallScreen,
        // rejectCall or cancelCall.
        singleCallSoundPool.startRinging()
        setContent {
            AppTheme(fullScreen = true) {
                IncomingCallScreen(
                    viewModel.uiState,
                    designHeight = applicationContext.resources.configuration.screenHeightDp.dp,
                    acceptCall = { acceptCall() },
                    rejectCall = { rejectCall() }
                )
            }
        }
    }

    /**
     * Does not accept the invite itself. It forwards the invite to IncomingCallNotificationService
     * with ACTION_ACCEPT.
     */
    private fun acceptCall() {
        Logger.logEvent("VoiceActivity", "Clicked accept")

        Intent(
            applicationContext,
            IncomingCallNotificationService::class.java
        ).apply {
            action = "ACTION_ACCEPT"
            putExtra("INCOMING_CALL_INVITE", incomingCallInvite)
            Logger.logEvent("VoiceActivity", "Clicked accept startService")
            startService(this)
        }
    }

    private fun rejectCall() {
        singleCallSoundPool.stopRinging()
        // The reject request goes to the service only when an invite is held. The task is finished
        // in either case.
        incomingCallInvite?.let {
            Intent(this, IncomingCallNotificationService::class.java).apply {
                action = "ACTION_REJECT"
                putExtra("INCOMING_CALL_INVITE", incomingCallInvite)
                startService(this)
            }
        }
        finishAndRemoveTask()
    }

    /*
     * Stop ringing and close the screen when an incoming call is canceled
     */
    private fun cancelCall() {
        // Used for cancel intents and broadcasts, and as the end-call action of the ongoing
        // screen.
        singleCallSoundPool.stopRinging()
        endCall()
    }

    private fun endCall() {
        // Disconnects only a connected call. The reference is cleared and the task finished even
        // if nothing was connected.
        activeCall?.disconnect()
        activeCall = null
        finishAndRemoveTask()
    }

    /**
     * True only if every listed permission is granted. With no permissions listed, all() returns
     * true.
     */
    private fun hasPermissions(context: Context, vararg permissions: String): Boolean =
        permissions.all {
            ContextCompat.checkSelfPermission(
                context,
                it
            ) == PackageManager.PERMISSION_GRANTED
        }

    @RequiresApi(Build.VERSION_CODES.S)
    private fun requestAudioAndBluetoothPermissions() {
        if (!hasPermissions(this, Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT)) {
            // Uses request code 100, unlike requestAudioPermission. The result handler treats both
            // codes alike.
            requestPermissions(
                arrayOf(
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.BLUETOOTH_CONNECT
                ),
                100
            )
        }
    }

    private fun requestAudioPermission() {
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.RECORD_AUDIO),
            REQUEST_CODE_PERMISSIONS
        )
    }

    /**
     * Every callback logs the event. Only connect, connect failure and disconnect change state:
     * audio focus and activeCall.
     */
    private fun createCallListener(): Call.Listener {
        return object : Call.Listener {
            override fun onRinging(call: Call) {
                Logger.logWarning(TAG, "Call.Listener onRinging")
            }

            override fun onConnectFailure(call: Call, error: CallException) {
                Logger.logWarning(TAG, "Call.Listener onConnectFailure: ${error.errorCode}, ${error.message}")

                // Releases audio routing, since no call was established.
                audioSwitch.deactivate()
            }

            override fun onConnected(call: Call) {
                Logger.logInfo(TAG, "Call.Listener connected")

                // Audio routing is activated and the call stored only after the connection
                // succeeds.
                audioSwitch.activate()
                activeCall = call
            }

            override fun onReconnecting(call: Call, callException: CallException) {
                Logger.logInfo(TAG, "Call.Listener onReconnecting")
            }

            override fun onReconnected(call: Call) {
                Logger.logInfo(TAG, "Call.Listener onReconnected")
            }

            override fun onDisconnected(call: Call, error: CallException?) {
                Logger.logInfo(TAG, "Call.Listener onDisconnected")

                // Audio is deactivated on every disconnect, with or without an error. activeCall
                // is not cleared here; endCall clears it.
                audioSwitch.deactivate()
                error?.let {
                    Logger.logInfo(TAG, "Call.Listener onDisconnected Call Error: ${error.errorCode}, ${error.message}")
                }
            }

            /**
             * Call quality warnings changed.
             *
             * @param currentWarnings     The currently raised warnings.
             * @param previousWarnings    The previously raised warnings.
             */
            override fun onCallQualityWarningsChanged(
                call: Call,
                currentWarnings: MutableSet<Call.CallQualityWarning>,
                previousWarnings: MutableSet<Call.CallQualityWarning>
            ) {
                // Split into newly raised warnings and cleared warnings
                if (previousWarnings.size > 1) {
                    // Copies the current warnings before currentWarnings is modified, so the
                    // overlap can still be computed. For example, current {A,B} and previous {B,C}
                    // become raised {A} and cleared {C}. With fewer than two previous warnings,
                    // both sets are logged unchanged. The SDK's sets are modified in place.
                    val intersection: MutableSet<Call.CallQualityWarning> = HashSet(currentWarnings)
                    currentWarnings.removeAll(previousWarnings)
                    intersection.retainAll(previousWarnings)
                    previousWarnings.removeAll(intersection)
                }

                Logger.logWarning(
                    TAG,
                    "Newly raised warnings: " + currentWarnings + " Clear warnings " + previousWarnings
                )
            }
        }
    }

    private fun startAudioSwitch() {
        // On each device change the view model gets the selected device and the full list of
        // available devices.
        audioSwitch.start { _, audioDevice ->
            viewModel.setSelectedAudioDevice(audioDevice)
            viewModel.setAvailableAudioDevices(audioSwitch.availableAudioDevices)
        }
    }

    /**
     * Built once when the activity is constructed and passed to every accept in
     * showOngoingCallScreen.
     */
    private val callListener = createCallListener()

    private fun applyMute(muted: Boolean) {
        // Both the mute and the UI state change happen only once a call is connected.
        activeCall?.let { call ->
            call.mute(muted)
            viewModel.setMuted(muted)
        }
    }

    /*
     * Unregister the registered receiver
     */
    private fun unregisterReceiver() {
        // Safe to call more than once; only the first call after a registration unregisters.
        if (receiverRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(voiceBroadcastReceiver)

            receiverRegistered = false
        }
    }

    private inner class VoiceBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(
            context: Context,
            intent: Intent
        ) {
            // The filter also delivers ACTION_FCM_TOKEN, but only the incoming and cancel actions
            // are forwarded; token broadcasts are dropped.
            intent.action?.let { action ->
                if (action == "ACTION_INCOMING_CALL" || action == "ACTION_CANCEL_CALL") {
                    handleIntent(intent)
                }
            }
        }
    }

    companion object {
        /**
         * Used only for the RECORD_AUDIO-only request on versions before S.
         */
        private const val REQUEST_CODE_PERMISSIONS = 1
        private const val TAG = "VoiceActivity"
    }

}
