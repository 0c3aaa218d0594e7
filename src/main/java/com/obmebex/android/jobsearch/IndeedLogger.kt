package com.obmebex.android.jobsearch

import android.util.Log

/** The app's logger: a thin wrapper over [android.util.Log]. */
object IndeedLogger {
    /**
     * Java callers reach the object through the static IndeedLogger.getShared().
     */
    @JvmStatic
    val shared: IndeedLogger get() = this

    /**
     * JvmOverloads gives Java callers forms without the throwable. A null throwable logs the
     * message alone.
     */
    @JvmStatic @JvmOverloads
    fun verbose(tag: String, msg: String, throwable: Throwable? = null) { Log.v(tag, msg, throwable) }

    @JvmStatic @JvmOverloads
    fun debug(tag: String, msg: String, throwable: Throwable? = null) { Log.d(tag, msg, throwable) }

    @JvmStatic @JvmOverloads
    fun info(tag: String, msg: String, throwable: Throwable? = null) { Log.i(tag, msg, throwable) }

    @JvmStatic @JvmOverloads
    fun warn(tag: String, msg: String, throwable: Throwable? = null) { Log.w(tag, msg, throwable) }

    @JvmStatic @JvmOverloads
    fun error(tag: String, msg: String, throwable: Throwable? = null) { Log.e(tag, msg, throwable) }

    /** [report] marks errors worth sending to the crash reporter; they are logged the same way here. */
    @JvmStatic @JvmOverloads
    fun error(tag: String, msg: String, report: Boolean, throwable: Throwable? = null) { Log.e(tag, msg, throwable) }

    /**
     * Same as the error overload with report. sayItLoud is passed through as report.
     */
    @JvmStatic @JvmOverloads
    fun e(tag: String, message: String, sayItLoud: Boolean, cause: Throwable? = null) = error(tag, message, sayItLoud, cause)

    /** A user or call event worth noting (the call screens). */
    @JvmStatic
    fun logEvent(tag: String, msg: String) { Log.i(tag, msg) }

    @JvmStatic
    fun logInfo(tag: String, msg: String) { Log.i(tag, msg) }

    @JvmStatic
    fun logWarning(tag: String, msg: String) { Log.w(tag, msg) }

    @JvmStatic
    fun log(tag: String, msg: String) { Log.d(tag, msg) }
}
