package sourcelabels

import android.net.Uri
import common.SourceRegistry

/** The label analytics events give the page a resume upload started on. */
object SourceLabels {
    /**
     * A known source always wins. Otherwise a Uri with a null or empty host gives SOURCE_UNKNOWN,
     * and any other gives SOURCE_OTHER.
     */
    fun fromUri(uri: Uri, source: SourceRegistry.Source?): String =
        source?.let { "SOURCE_${it.name}" } ?: if (uri.host.isNullOrEmpty()) "SOURCE_UNKNOWN" else "SOURCE_OTHER"
}
