/*
 * Posts a re-engagement push notification after a delay, then schedules the next one, so once
 * enqueued it repeats until cancelled. The title, body and URL are copied from dynamic config, or
 * from string resources, into Prefs at enqueue time, and doWork later reads them back from Prefs.
 * Work is enqueued under a single unique name with REPLACE, so each enqueue swaps out any pending
 * request and restarts the delay.
 */
package com.obmebex.android.jobsearch.util

import android.content.Context
import androidx.core.os.bundleOf
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.obmebex.android.jobsearch.R
import common.Prefs
import config.Dynamic
import java.util.concurrent.TimeUnit
import com.obmebex.android.jobsearch.IndeedLogger as Logger
import notifications.PushChannel
import notifications.PushNotifier

class ReEngagementPushWorker constructor(
    appContext: Context,
    workerParams: WorkerParameters
) : Worker(appContext, workerParams) {
    companion object {

        private const val REENGAGEMENT_MESSENGER_TAG = "ReEngagementPushWorker"
        private const val UNIQUE_NAME = "re-engagement push"

        /**
         * When no dynamic value is set, the delay is 30 × 86,400 = 2,592,000 seconds.
         */
        fun getDelaySeconds(): Long {
            // Defaults to 30 days
            return Dynamic.reEngagementPushDelaySeconds() ?: 2592000L
        }

        /**
         * The tag and the unique name are the same string, which is why cancelReEngagementPush can
         * find this work by tag.
         */
        fun enqueueReEngagementPush(context: Context, delaySeconds: Long) {
            val workRequest = OneTimeWorkRequestBuilder<ReEngagementPushWorker>()
                .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
                .addTag(UNIQUE_NAME)
                .build()

            /**
             * capturing the texts used for re-engagement push in shared prefs
             * these will be accessed at a later point when the push is actually sent
             * see [ReEngagementPushWorker] for more info.
             */

            Prefs.reEngagementPushTitleText = Dynamic.reEngagementPushTitle()
                ?: context.getString(R.string.re_engagement_push_title)

            Prefs.reEngagementPushBodyText = Dynamic.reEngagementPushBody()
                ?: context.getString(R.string.re_engagement_push_text)

            // When no URL is configured, an empty string is stored, and doWork later turns it into
            // null.
            Prefs.reEngagementPushUrl = Dynamic.reEngagementPushUrl() ?: ""

            // The result is only logged, so a failed enqueue is not retried here.
            val result = WorkManager.getInstance(context).enqueueUniqueWork(UNIQUE_NAME, ExistingWorkPolicy.REPLACE, workRequest)
            Logger.info(REENGAGEMENT_MESSENGER_TAG, "received result ${result}")
        }

        fun cancelReEngagementPush(context: Context) {
            WorkManager.getInstance(context).cancelAllWorkByTag(UNIQUE_NAME)
        }
    }

    /**
     * Runs on WorkManager's background thread after the initial delay has passed.
     */
    override fun doWork(): Result {
        var titleText = Prefs.reEngagementPushTitleText
        if (titleText.isEmpty()) {
            // An Exception is created only so the log carries a stack trace; the push is still
            // sent using the resource text.
            Logger.error(
                REENGAGEMENT_MESSENGER_TAG,
                "reEngagementPushTitleText in the app prefs is null. " +
                        "fall back to system default",
                throwable = Exception()
            )
            titleText = applicationContext.getString(R.string.re_engagement_push_title)
        }

        var bodyText = Prefs.reEngagementPushBodyText
        if (bodyText.isEmpty()) {
            Logger.error(
                REENGAGEMENT_MESSENGER_TAG,
                "reEngagementPushBodyText in the app prefs is null. " +
                        "fall back to system default",
                throwable = Exception()
            )
            bodyText = applicationContext.getString(R.string.re_engagement_push_text)
        }

        var url: String? = Prefs.reEngagementPushUrl
        // Turning an empty URL into null puts a null "url" entry in the bundle instead of an empty
        // one.
        if (url.isNullOrEmpty()) {
            url = null
        }

        Logger.info(REENGAGEMENT_MESSENGER_TAG, "do work called from $REENGAGEMENT_MESSENGER_TAG class")

        val data = bundleOf(
            "title" to titleText,
            "text" to bodyText,
            "url" to url,
            "channel_id" to PushChannel.ReEngagement.channelId
        )
        PushNotifier.showNotification(data)

        // Schedules the next push, reading the delay and the texts from dynamic config again, so
        // config changes apply from the following cycle.
        enqueueReEngagementPush(applicationContext, getDelaySeconds())

        // Reports success whether or not showNotification displayed anything, so WorkManager never
        // retries this run.
        return Result.success()
    }
}
