package com.obmebex.android.jobsearch.resumepreview

import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import common.Clock
import common.ResumePreviewPrefs
import common.SourceRegistry
import featureflags.Flags.FlagRepository
import org.koin.core.component.KoinComponent
import sourcelabels.SourceLabels
import java.util.concurrent.TimeUnit

/**
 * Utils object for resume preview. No state held in this object.
 */
object ResumePreviewUtils : KoinComponent {
    private val RECENT_WINDOW_MILLIS = TimeUnit.DAYS.toMillis(14L)
    private val SUPPORTED_EXTENSIONS = setOf("pdf", "txt", "doc", "docx", "rtf")

    /**
     * Check that the given [acceptTypes] are the same types as the ones the preview supports.
     * return: true matches, false does not match
     */
    private fun acceptsSupportedTypes(acceptTypes: Array<String>): Boolean {
        if (acceptTypes.isEmpty()) {
            return false
        }

        // Accept types are compared with leading dots, e.g. "pdf" becomes ".pdf".
        val supported =
            SUPPORTED_EXTENSIONS.map { extension ->
                ".$extension"
            }.toSet()

        // Exact set equality: a picker accepting only ".pdf", or one extra type, does not match;
        // order and duplicates are ignored.
        return supported == acceptTypes.toSet()
    }

    /**
     * Gets the file MIME type extension for a file Uri
     * @param fileUri a uri to the new local resume file
     * @return the file extension
     * @throws GetFileExtensionException if we encounter issues figuring out what type of file we were given
     */
    @Throws(GetFileExtensionException::class)
    fun getFileExtension(
        fileUri: Uri,
        contentResolver: ContentResolver,
        repo: FlagRepository,
    ): String {
        // The flag lets the failure path be forced without a bad file.
        if (repo.getBoolean(false, "resumePreview.forceGetFileExtensionException")) {
            throw GetFileExtensionException()
        }
        // A null or unknown MIME type yields no extension, which is reported as
        // GetFileExtensionException.
        return MimeTypeMap.getSingleton()
            .getExtensionFromMimeType(contentResolver.getType(fileUri)) ?: throw GetFileExtensionException()
    }

    /**
     * Gets the file name for a file Uri
     * @param fileUri a uri to the new local resume file
     * @throws GetFilenameException if we encounter issues getting the file name
     */
    @Throws(GetFilenameException::class)
    fun getFilename(
        fileUri: Uri,
        contentResolver: ContentResolver,
        repo: FlagRepository,
    ): String {
        if (repo.getBoolean(false, "resumePreview.forceGetFilenameException")) {
            throw GetFilenameException()
        }
        // Only content Uris have a display name to query; other schemes fall through to the last
        // path segment.
        if (fileUri.scheme == "content") {
            contentResolver.query(fileUri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    // A missing column (index -1) or a non-string value falls back to the path
                    // segment instead of throwing.
                    if (index >= 0 && cursor.getType(index) == Cursor.FIELD_TYPE_STRING) {
                        return cursor.getString(index)
                    }
                }
            }
        }
        return fileUri.lastPathSegment ?: throw GetFilenameException()
    }

    inline fun getSchemeOrNull(fileUri: Uri, onError: (Exception) -> Unit): String? {
        return try {
            // Failures are passed to onError and turned into null so callers can branch without
            // try/catch.
            fileUri.scheme
        } catch (e: Exception) {
            onError(e)
            null
        }
    }

    /**
     * @return True if the last opened time is within the [RECENT_WINDOW_MILLIS] time window.
     */
    fun isRecent(): Boolean {
        // Preview is suppressed while the last open is under 14 days (1,209,600,000 ms) old; a
        // clock moved backwards gives a negative difference and counts as recent.
        return Clock.now() - ResumePreviewPrefs.lastOpenedMillis() < RECENT_WINDOW_MILLIS
    }

    /**
     * @return True if the [sourceUrl] is non-null and supported by [SourceRegistry]; false otherwise.
     */
    private fun isSupportedSource(sourceUrl: String?): Boolean {
        if (sourceUrl == null) {
            return false
        }
        return SourceRegistry.isSupported(sourceUrl)
    }

    fun getSourceLabel(sourceUrl: String?): String {
        return if (sourceUrl != null) {
            val uri = Uri.parse(sourceUrl)
            // Only a non-null URL is parsed; null is reported as the fixed "SOURCE_UNKNOWN" label.
            SourceLabels.fromUri(uri, SourceRegistry.sourceOf(sourceUrl))
        } else {
            "SOURCE_UNKNOWN"
        }
    }

    fun isPdf(fileExtension: String): Boolean = fileExtension.lowercase() == "pdf"

    fun isSupportedExtension(fileExtension: String): Boolean {
        // Case-insensitive, so "PDF" and "Docx" are accepted.
        return SUPPORTED_EXTENSIONS.contains(fileExtension.lowercase())
    }

    /**
     * All three must hold: a known source, the exact supported accept types, and no preview opened
     * within the recent window.
     */
    fun canPreview(
        sourceUrl: String?,
        acceptTypes: Array<String>,
    ): Boolean =
        (
            isSupportedSource(sourceUrl) &&
                acceptsSupportedTypes(acceptTypes) &&
                !isRecent()
        )

    class GetFileExtensionException : Exception("Unable to get the file's extension")

    class GetFilenameException : Exception("Unable to get the file name")
}
