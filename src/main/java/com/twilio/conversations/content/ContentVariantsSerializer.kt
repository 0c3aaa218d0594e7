/*
 * Decodes a JSON object of variants into a map from each key to content data built from that key's
 * nested object.
 */
package com.twilio.conversations.content

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

internal object ContentVariantsSerializer : KSerializer<Map<String, ContentData>> {
    /**
     * Reuses the JsonObject descriptor because the input is read as a plain nested object.
     */
    override val descriptor: SerialDescriptor = JsonObject.serializer().descriptor

    override fun serialize(encoder: Encoder, value: Map<String, ContentData>) = throw IllegalStateException("Never used")

    /**
     * Every value must itself be an object, or jsonObject throws; each key is also handed to
     * toContentData.
     */
    override fun deserialize(decoder: Decoder): Map<String, ContentData> =
        decoder.decodeSerializableValue(JsonObject.serializer()).map { (key, value) -> key to value.jsonObject.toContentData(key) }.toMap()
}
