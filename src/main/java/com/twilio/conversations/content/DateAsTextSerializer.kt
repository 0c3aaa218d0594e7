/*
 * Converts Date values to and from ISO 8601 text, so that dates are read from and written to JSON
 * as strings.
 */
package com.twilio.conversations.content

import com.twilio.conversations.internal.DateUtils

import java.util.Date

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal object DateAsTextSerializer : KSerializer<Date> {
    /**
     * A string primitive, so a date appears in JSON as quoted text rather than as a number or an
     * object.
     */
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("Date", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): Date {
        // How malformed text is handled depends on DateUtils.
        return DateUtils.parseIso8601DateTime(decoder.decodeString())
    }

    override fun serialize(encoder: Encoder, value: Date) {
        val dateString = DateUtils.formatIso8601DateTime(value, null)
        encoder.encodeString(dateString)
    }
}
