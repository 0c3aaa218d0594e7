/*
 * java.util.logging Formatter that produces one line per record with timestamp, thread id, level
 * and message, plus the stack trace when one is attached.
 */
package com.twilio.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.logging.Formatter
import java.util.logging.LogRecord

internal class CustomFormatter : Formatter() {
    /**
     * Arguments, in order: date, thread id, level, message, then the optional stack-trace suffix.
     */
    private val format = "[%1\$s][%2\$s] %3\$s: %4\$s%5\$s%n"

    @Synchronized // This method can be called simultaneously from multiple threads
    override fun format(record: LogRecord): String {
        val date = SimpleDateFormat("dd MMM yyyy HH:mm:ss:SSS Z").format(Date(record.millis))
        val threadId = Thread.currentThread().id
        val message = formatMessage(record)
        val thrown = record.thrown?.let { ":\n${it.stackTraceToString()}" } ?: ""

        return String.format(format, date, threadId, record.level, message, thrown)
    }
}
