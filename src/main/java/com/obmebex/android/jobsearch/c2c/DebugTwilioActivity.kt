/*
 * Provides a Compose debug screen whose buttons exercise the Twilio Voice push registration flow
 * and write each outcome to the shared `Log`, whose `logs` LiveData is rendered at the bottom of
 * the screen. An access token fetched over HTTP is saved in `AppPreferences.twilioAccessToken`.
 * The register and unregister actions read that saved value at click time, so the fetch has to
 * succeed first. Those two actions also obtain the current FCM instance token before calling
 * `Voice`. A separate section builds a full-screen-intent notification and posts it five seconds
 * later through `NotifyDelayed`.
 */
package com.obmebex.android.jobsearch.c2c

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.lifecycleScope
import com.google.accompanist.themeadapter.material.MdcTheme
import com.google.firebase.iid.FirebaseInstanceId
import com.obmebex.android.jobsearch.BaseActivity
import com.obmebex.android.jobsearch.fcm.NotificationChannelId
import com.obmebex.android.jobsearch.R
import com.twilio.voice.RegistrationException
import com.twilio.voice.RegistrationListener
import com.twilio.voice.UnregistrationListener
import com.twilio.voice.Voice
import java.io.IOException
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import logging.Log
import network.HttpClientProvider
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import preferences.AppPreferences

class DebugTwilioActivity : BaseActivity() {

    /**
     * Puts the whole screen inside `MdcTheme` so the Compose widgets use the app's Material theme.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MdcTheme(setDefaultFontFamily = true) {
                MainBody()
            }
        }
    }

    @Composable
    fun MainBody() {
        // `observeAsState` is null until `Log.logs` emits, and every later emission recomposes the
        // screen so new log lines appear.
        val logs by Log.logs.observeAsState()

        Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
            // OkHttp's `enqueue` runs the callbacks below on a background thread, so this click
            // handler returns right away without waiting for the response.
            Button(onClick = {
                val request: Request = Request.Builder().url("https://voice-test.example/accessToken").build()
                HttpClientProvider.okHttpClient.newCall(request).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        Log.write("http request fail $e")
                    }

                    // An unsuccessful status such as 401 is reported here and not in `onFailure`,
                    // which fires only for transport errors such as no connection.
                    override fun onResponse(call: Call, response: Response) {
                        if (response.isSuccessful) {
                            // A missing body turns into an empty string, and that empty string is
                            // still stored below.
                            val body = response.body?.string() ?: ""
                            Log.write("access token: [$body]")

                            // This replaces any earlier token. The register and unregister buttons
                            // read this value each time they are tapped.
                            AppPreferences.twilioAccessToken = body
                        } else {
                            Log.write("http request fail ${response.message}")
                            response.close()
                        }
                    }
                })
            }) {
                Text("fetch access token")
            }

            Button(onClick = { Log.write("Stored access token is [${AppPreferences.twilioAccessToken}]") }) {
                Text("log stored token")
            }

            // Keying `remember` on the activity keeps one lambda instance across recompositions,
            // so the button's `onClick` does not change identity on every recomposition.
            val onFetchFcm: () -> Unit = remember(this@DebugTwilioActivity) {
                {
                    lifecycleScope.launch {
                        try {
                            // `await` suspends the coroutine until the Firebase task completes,
                            // and it throws if the task fails, which the catch below logs.
                            val result = FirebaseInstanceId.getInstance().instanceId.await()
                            Log.write("FCM token is [${result.token}]")
                        } catch (e: Exception) {
                            Log.write("Exception getting FCM token $e")
                        }
                    }
                }
            }
            Button(onClick = onFetchFcm) {
                Text("Fetch FCM")
            }

            // Remembering the listener gives every register tap the same object, and it also
            // serves as a key for `onRegistration`.
            val registrationListener = remember {
                object : RegistrationListener {
                    override fun onRegistered(accessToken: String, fcmToken: String) {
                        Log.write("onRegistered")
                    }

                    override fun onError(
                        exception: RegistrationException,
                        accessToken: String,
                        fcmToken: String
                    ) {
                        Log.write("onError exception: $exception")
                    }
                }
            }
            // Catches failures from the FCM lookup before `Voice.register` is called. Errors that
            // `Voice` reports asynchronously arrive in `registrationListener.onError` instead.
            val onRegistration: () -> Unit = remember(this@DebugTwilioActivity, registrationListener) {
                {
                    lifecycleScope.launch {
                        try {
                            // The token is read at click time. If nothing has been fetched yet,
                            // `Voice` receives whatever value `AppPreferences` holds.
                            val accessToken = AppPreferences.twilioAccessToken
                            val fcmToken = FirebaseInstanceId.getInstance().instanceId.await()
                            // Registers for incoming-call pushes over FCM by pairing the stored
                            // access token with this device's FCM token. The result is reported
                            // through the listener.
                            Voice.register(
                                accessToken,
                                Voice.RegistrationChannel.FCM,
                                fcmToken.token,
                                registrationListener
                            )
                        } catch (e: Exception) {
                            Log.write("Exception occurred $e")
                        }
                    }
                }
            }
            Button(onClick = onRegistration) {
                Text("register")
            }

            val unregistrationListener = remember {
                object : UnregistrationListener {
                    /**
                     * The unregistration callbacks take nullable parameters, unlike the
                     * registration ones, so logging them cannot throw on null.
                     */
                    override fun onUnregistered(accessToken: String?, fcmToken: String?) {
                        Log.write("onUnregistered")
                    }

                    override fun onError(
                        exception: RegistrationException?,
                        accessToken: String?,
                        fcmToken: String?
                    ) {
                        Log.write("onError exception: $exception")
                    }
                }
            }
            // Follows the same steps as `onRegistration`, but calls `Voice.unregister` with the
            // remembered `unregistrationListener`.
            val onUnregistration: () -> Unit = remember(this@DebugTwilioActivity, unregistrationListener) {
                {
                    lifecycleScope.launch {
                        try {
                            val accessToken = AppPreferences.twilioAccessToken
                            val fcmToken = FirebaseInstanceId.getInstance().instanceId.await()
                            Voice.unregister(
                                accessToken,
                                Voice.RegistrationChannel.FCM,
                                fcmToken.token,
                                unregistrationListener
                            )
                        } catch (e: Exception) {
                            Log.write("Exception occurred $e")
                        }
                    }
                }
            }
            Button(onClick = onUnregistration) {
                Text("unregister")
            }

            val onPlaceCall: () -> Unit = remember(this@DebugTwilioActivity) {
                {
                    // The coroutine only enqueues the request. The response is handled in the
                    // OkHttp callback, not in this scope.
                    lifecycleScope.launch {
                        HttpClientProvider.okHttpClient.newCall(Request.Builder().url("https://voice-test.example/placeCall").build()).enqueue(object : Callback {
                            override fun onFailure(call: Call, e: IOException) {
                                Log.write("http request fail $e")
                            }

                            override fun onResponse(call: Call, response: Response) {
                                if (response.isSuccessful) {
                                    // The response body is treated as the identifier of the call
                                    // the server placed, and it is only logged.
                                    val body = response.body?.string() ?: ""
                                    Log.write("callId: [$body]")
                                } else {
                                    Log.write("http request fail ${response.message}")
                                    response.close()
                                }
                            }
                        })
                    }
                }
            }
            Button(onClick = onPlaceCall) {
                Text("place call")
            }


            // Adds the button that simulates an incoming call through a full-screen notification.
            IncomingCallSection()

            Text("========= LOGS =========")
            // Shows an empty text block until the first log entry exists.
            Text(logs ?: "")
        }
    }


    @Composable
    private fun IncomingCallSection() {
        val onPlaceIncomingCall: () -> Unit = remember(this) {
            {

                // Request code 0 with `FLAG_IMMUTABLE`. Each tap asks for a `PendingIntent` with
                // the same request code and the same intent target.
                val pendingIntent: PendingIntent = PendingIntent.getActivity(
                    this,
                    0, Intent(this, DebugIncomingCallActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE
                )

                // The notification is posted on the incoming-voice-call channel. Max priority
                // together with `setFullScreenIntent(..., true)` asks the system to open
                // `DebugIncomingCallActivity` as a full-screen intent.
                val builder = NotificationCompat.Builder(
                    this,
                    NotificationChannelId.IncomingVoiceCall.id
                )
                    .setSmallIcon(R.drawable.ic_stat_indeed)
                    .setContentTitle("Incoming call !!!!!!")
                    .setContentText("An incoming call is incoming")
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setColor(getColor(R.color.idl_aurora_primary_800))
                    .setFullScreenIntent(pendingIntent, true)

                // The notification is built at tap time, but it is only posted when
                // `NotifyDelayed` runs.
                val notification: Notification = builder.build()


                // Posts the notification after a delay so the app can be backgrounded first
                window.decorView.postDelayed(
                    NotifyDelayed(this, notification),
                    5000
                )
            }
        }
        Button(onClick = onPlaceIncomingCall) {
            Text("Place Incoming Call fullscreen")
        }
    }


    /**
     * A `Runnable` that holds the activity and the built notification until the delayed post fires
     * on the decor view's handler.
     */
    private class NotifyDelayed(
        private val activity: DebugTwilioActivity,
        private val notification: Notification
    ) : Runnable {
        override fun run() {
            val notificationManager = NotificationManagerCompat.from(activity)
            // Posts with the channel's `idValue` as the tag and 0 as the id. A second tap
            // therefore replaces the earlier notification instead of adding another one.
            notificationManager.notify(
                NotificationChannelId.IncomingVoiceCall.idValue,
                0,
                notification
            )
        }

    }


}
