package util

import android.content.Intent
import android.webkit.MimeTypeMap

object IntentUtils {
    /**
     * Lets a picker [intent] offer the files of [acceptTypes] (a web file input's accept list: MIME
     * types, or extensions such as ".pdf"): any type, narrowed by EXTRA_MIME_TYPES to the known ones.
     */
    fun applyMimeTypes(intent: Intent, acceptTypes: Set<String>): Intent {
        // Extensions are mapped case-insensitively, so ".PDF" gives application/pdf. Unknown
        // extensions and entries without "/" are dropped, and duplicates are removed.
        val mimeTypes = acceptTypes.mapNotNull { type ->
            if (type.startsWith(".")) MimeTypeMap.getSingleton().getMimeTypeFromExtension(type.substring(1).lowercase())
            else type.takeIf { it.contains('/') }
        }.distinct()
        intent.type = "*/*"
        if (mimeTypes.isNotEmpty()) intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toTypedArray())
        return intent
    }
}
