package com.obmebex.android.jobsearch.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.obmebex.android.jobsearch.log.RpcLogMessage

object IndeedUrlUtil {
    /**
     * Appends, never replaces, and encodes name and value. For example, "?a=1" with a=2 gives
     * "?a=1&a=2".
     */
    @JvmStatic
    fun addQueryParameter(url: String, name: String, value: String): String =
        Uri.parse(url).buildUpon().appendQueryParameter(name, value).build().toString()

    /** Opens the share sheet for [url] (subject [title], text [text] followed by the URL) and logs the share. */
    @JvmStatic
    fun share(context: Context, url: String, title: String, text: String) {
        // Empty text sends the URL alone; otherwise the text is "text url".
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, title)
            .putExtra(Intent.EXTRA_TEXT, if (text.isEmpty()) url else "$text $url")
        context.startActivity(Intent.createChooser(send, title))
        // Logged once the chooser is started, whether or not the user completes the share.
        RpcLogMessage.Builder(context, RpcLogMessage.Type.SHARE).parameter("url", url).send()
    }
}
