package com.obmebex.android.jobsearch.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.obmebex.android.jobsearch.IndeedLogger

/** Web view downloads: hands the file's URL to an app that can open it (browser or viewer). */
class DownloadListener(private val activity: Activity) : android.webkit.DownloadListener {
    override fun onDownloadStart(url: String, userAgent: String?, contentDisposition: String?, mimetype: String?, contentLength: Long) {
        // An empty MIME type is treated as none, so apps are matched by the URL alone.
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), mimetype?.takeIf { it.isNotEmpty() })
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // With no app to open it, the download is only logged and goes nowhere.
            IndeedLogger.warn("Indeed/DownloadListener", "No app to open $url", e)
        }
    }
}
