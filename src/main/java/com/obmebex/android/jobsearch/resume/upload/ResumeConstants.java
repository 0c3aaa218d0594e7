package com.obmebex.android.jobsearch.resume.upload;

/**
 * The resume file types the app accepts for uploads: each MIME type with its file extension(s).
 */
public final class ResumeConstants {
    /** MIME type -> extension(s); the first extension is the one new files get. */
    public static final MimeTypeMap MIME_TO_EXTENSION = new MimeTypeMap();

    static {
        // Static initializers run in textual order, so this block fills the map before
        // ALLOWED_MIME_TYPES reads its keys. Placed after that field, the array would be empty.
        MIME_TO_EXTENSION.put("application/pdf", "pdf");
        MIME_TO_EXTENSION.put("application/msword", "doc");
        MIME_TO_EXTENSION.put("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx");
        MIME_TO_EXTENSION.put("application/rtf", "rtf");
        // Both RTF MIME types are accepted and map to the same extension.
        MIME_TO_EXTENSION.put("text/rtf", "rtf");
        MIME_TO_EXTENSION.put("text/plain", "txt");
        MIME_TO_EXTENSION.put("application/vnd.oasis.opendocument.text", "odt");
        MIME_TO_EXTENSION.put("text/html", "html");
        // text/html gets two extensions; html goes in first.
        MIME_TO_EXTENSION.put("text/html", "htm");
    }

    /** The accepted MIME types (for pickers that filter by type). */
    public static final String[] ALLOWED_MIME_TYPES = MIME_TO_EXTENSION.keySet().toArray(new String[0]);

    /**
     * Holds constants only; never instantiated.
     */
    private ResumeConstants() {
    }
}
