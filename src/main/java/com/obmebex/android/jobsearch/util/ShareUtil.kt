package com.obmebex.android.jobsearch.util

import android.app.Activity
import android.content.Intent

/** Shares a page through the system share sheet. */
object ShareUtil {
    /** Shares [message] and [url] as text ([subject] where the target takes one); nothing when both are null. */
    @JvmStatic
    fun share(activity: Activity, url: String?, message: String?, subject: String?) {
        val text = listOfNotNull(message, url).joinToString("\n")
        // Also returns when the only non-null part is "".
        if (text.isEmpty()) return
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        if (subject != null) send.putExtra(Intent.EXTRA_SUBJECT, subject)
        // A null title leaves the chooser its default heading.
        activity.startActivity(Intent.createChooser(send, null))
    }
}
