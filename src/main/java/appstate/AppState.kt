package appstate

import common.Clock

/** A failure to hand a chosen file back to the page's file input, and when it happened. */
class FileChooserError private constructor(val timeMillis: Long) {
    companion object {
        /**
         * Stamps the failure with the current Clock time.
         */
        fun create(): FileChooserError = FileChooserError(Clock.now())
    }
}

/** State the app keeps while it runs: the last file-chooser failure. */
object AppState {
    /**
     * Only the latest failure is kept. It stays null until the first one.
     */
    private var fileChooserError: FileChooserError? = null

    fun setFileChooserError(error: FileChooserError) {
        fileChooserError = error
    }

    fun getFileChooserError(): FileChooserError? = fileChooserError
}
