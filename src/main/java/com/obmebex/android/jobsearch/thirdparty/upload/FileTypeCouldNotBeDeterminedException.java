/*
 * Checked exception whose message is just the given file name.
 */
package com.obmebex.android.jobsearch.thirdparty.upload;

public class FileTypeCouldNotBeDeterminedException extends Exception {
    public FileTypeCouldNotBeDeterminedException(String fileName) {
        super(fileName);
    }
}
