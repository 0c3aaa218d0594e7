/*
 * Wraps one OpenEducationPageData value as a serializable Command; text form, equality and hash
 * all depend on that value alone.
 */
package com.obmebex.android.jsmappservices.bridge

import kotlinx.serialization.Serializable

@Serializable
class OpenEducationPageCommand(
        val data: OpenEducationPageData
) : Command() {
    override fun toString(): String {
        return "OpenEducationPageCommand(data=$data)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OpenEducationPageCommand) return false

        if (data != other.data) return false

        return true
    }

    /**
     * This agrees with equals, so two commands with equal data get the same hash.
     */
    override fun hashCode(): Int {
        return data.hashCode()
    }
}
