package common

import android.telephony.PhoneNumberUtils
import java.util.Locale

/**
 * The caller as a person reads it, from a Twilio "from" identity: "client:alice" gives "alice",
 * a phone number is formatted for the device's country, and no caller gives "Unknown caller".
 */
object CallerIdFormatter {
    private const val CLIENT_PREFIX = "client:"

    @JvmStatic
    fun format(from: String?): String {
        // Trimmed before the prefix comes off, so " client:bob" gives "bob"; null becomes empty.
        val caller = from?.trim()?.removePrefix(CLIENT_PREFIX).orEmpty()
        if (caller.isEmpty()) return "Unknown caller"
        // Any letter marks a client name, which is shown as it is.
        if (caller.any { it.isLetter() }) return caller
        // formatNumber returns null when it cannot format; the bare number is shown then.
        return PhoneNumberUtils.formatNumber(caller, Locale.getDefault().country) ?: caller
    }
}
