/*
 * Checked exception whose message carries the offending size in bytes.
 */
package com.obmebex.android.jobsearch.thirdparty.upload;

public class FileTooLargeException extends Exception {
    public FileTooLargeException(long fileSizeInBytes) {
        super("File too large: " + fileSizeInBytes);
    }
}
