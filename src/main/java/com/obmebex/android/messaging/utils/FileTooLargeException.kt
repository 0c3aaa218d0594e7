package com.obmebex.android.messaging.utils

import java.io.IOException

/**
 * Thrown when a file is too large.
 */
class FileTooLargeException : IOException()
