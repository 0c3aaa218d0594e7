/*
 * Reports a dismissed notification twice. First it sends an AppEvent of type MESSAGE_DISMISSED
 * with the device id and each intent extra. Then it makes an analytics track call carrying the
 * same extras.
 */
package com.obmebex.android.jobsearch

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.obmebex.android.jobsearch.logging.event.AppEvent
import com.obmebex.android.jobsearch.logging.event.AppEventType
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import shared.tracking.client.analytics.Analytics

class NotificationDismissedReceiver: BroadcastReceiver(), KoinComponent {

    private val analytics: Analytics by inject()

    override fun onReceive(context: Context, intent: Intent) {

        val dismissEvent = AppEvent(AppEventType.MESSAGE_DISMISSED)
            .addParam("devid", JobSearchApplication.appId)
        // Null when the intent carries no extras, so both loops below add nothing.
        val extras = intent.extras
        dismissEvent.let {
            // getString yields null for a non-string extra, and that null is still added here; the
            // analytics block below skips such values instead.
            extras?.keySet()?.forEach { key ->
                it.addParam(key, extras.getString(key))
            }
        }
        dismissEvent.send()

        analytics.track("droid_notif_dismiss") {
            extras?.keySet()?.forEach { key ->
                extras.getString(key)?.let { put(key, it) }
            }
        }
    }
}
