package previewui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import com.obmebex.android.jobsearch.IndeedLogger

/** Reads a picked PDF for the preview: one page at a time, drawn by the platform's PdfRenderer. */
class ResumePreviewRepository(private val context: Context) {

    /** A drawn page: [index] (0-based) of [pageCount]. */
    class Page(val bitmap: Bitmap, val index: Int, val pageCount: Int)

    /** Page [index] (kept within the document) of the PDF at [uri]; null when it can't be read. */
    fun renderPage(uri: Uri, index: Int): Page? = try {
        /**
         * A null descriptor from the resolver makes the result null without logging. Each use
         * block closes its resource even when drawing fails.
         */
        context.contentResolver.openFileDescriptor(uri, "r")?.use { fd ->
            PdfRenderer(fd).use { pdf ->
                val shown = index.coerceIn(0, pdf.pageCount - 1)
                // An empty PDF makes coerceIn(0, -1) throw, so it ends in the catch below as null.
                pdf.openPage(shown).use { page ->
                    val bitmap = Bitmap.createBitmap(PAGE_WIDTH, PAGE_WIDTH * page.height / page.width, Bitmap.Config.ARGB_8888)
                    // The page is drawn over white so that areas the PDF does not paint are not
                    // left transparent.
                    bitmap.eraseColor(Color.WHITE)
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    Page(bitmap, shown, pdf.pageCount)
                }
            }
        }
    } catch (e: Throwable) {
        // Any failure while opening, drawing or allocating the bitmap is logged and yields null.
        IndeedLogger.warn("ResumePreviewRepository", "Cannot draw $uri", e)
        null
    }

    private companion object {
        /**
         * Pixel width of every drawn page. The height keeps the page's aspect ratio with integer
         * division: a 595×842 page gives 1080 × 842 / 595 = 1528.
         */
        const val PAGE_WIDTH = 1080
    }
}
