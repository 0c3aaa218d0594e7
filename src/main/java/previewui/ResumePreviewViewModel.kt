package previewui

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/** What the resume preview shows: nothing picked yet, a picked file that is no resume, or a PDF resume. */
sealed class ResumePreviewState {
    object Init : ResumePreviewState()

    data class NotAResume(val file: Uri) : ResumePreviewState()

    /** The PDF [file] named [filename], its shown [page] of [pages] ([bitmap] null when it can't be drawn), [zoomed] in or not. */
    data class PdfResume(
        val file: Uri,
        val filename: String,
        val page: Int,
        val pages: Int,
        val bitmap: Bitmap?,
        val zoomed: Boolean,
    ) : ResumePreviewState()

    fun isIdle(): Boolean = this is Init

    fun isFileSelectionError(): Boolean = this is NotAResume

    fun getUri(): Uri? = when (this) {
        is NotAResume -> file
        is PdfResume -> file
        Init -> null
    }
}

/**
 * Keeps the preview in Compose state, so readers of [state] recompose on each change. Picking a
 * PDF or a page draws it on the caller's thread.
 */
class ResumePreviewViewModel(private val repository: ResumePreviewRepository) : ViewModel() {
    var state: ResumePreviewState by mutableStateOf(ResumePreviewState.Init)
        private set

    /** The zoomed view of the previewed page. */
    inner class PdfPreviewer {
        /**
         * True only while a PdfResume is zoomed. It is false in every other state.
         */
        fun isZoomStarted(): Boolean = (state as? ResumePreviewState.PdfResume)?.zoomed == true
    }

    /**
     * One instance per view model. It reads [state] on every call, so it never keeps an older
     * state.
     */
    private val previewer = PdfPreviewer()

    fun pdfPreviewer(): PdfPreviewer = previewer

    fun resetToInit() {
        state = ResumePreviewState.Init
    }

    fun onNotAResumeSelected(uri: Uri) {
        state = ResumePreviewState.NotAResume(uri)
    }

    fun onPdfResumeSelected(uri: Uri, filename: String) {
        // A new pick always starts on the first page, not zoomed.
        state = show(uri, filename, 0, false)
    }

    /** Shows page [offset] (0-based) of the previewed PDF. */
    fun onPageSelected(offset: Int) {
        (state as? ResumePreviewState.PdfResume)?.let { state = show(it.file, it.filename, offset, it.zoomed) }
    }

    /**
     * Only a PDF resume can be zoomed. In other states nothing changes, and the page is not drawn
     * again.
     */
    fun previewPdf() {
        (state as? ResumePreviewState.PdfResume)?.let { state = it.copy(zoomed = true) }
    }

    /**
     * The repository clamps [page], so the state holds the page actually shown. When drawing
     * fails, page and pages are 0 and bitmap is null, but file and filename are kept.
     */
    private fun show(uri: Uri, filename: String, page: Int, zoomed: Boolean): ResumePreviewState.PdfResume {
        val drawn = repository.renderPage(uri, page)
        return ResumePreviewState.PdfResume(uri, filename, drawn?.index ?: 0, drawn?.pageCount ?: 0, drawn?.bitmap, zoomed)
    }
}

/**
 * Ignores [modelClass] and always builds a ResumePreviewViewModel, hence the unchecked cast.
 */
class ResumePreviewViewModelFactory(private val repository: ResumePreviewRepository) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = ResumePreviewViewModel(repository) as T
}
