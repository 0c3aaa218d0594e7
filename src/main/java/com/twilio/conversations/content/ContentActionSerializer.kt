/*
 * Decodes content actions from JSON by reading the type field and choosing the matching
 * ContentData.Action subtype, keeping the raw JSON text on each result; an unknown or missing type
 * becomes Other.
 */
package com.twilio.conversations.content

import com.twilio.util.getJson
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonPrimitive

internal object ContentActionSerializer : KSerializer<ContentData.Action> {

    /**
     * The descriptor is a generic JSON object because the concrete shape depends on type.
     */
    override val descriptor: SerialDescriptor = JsonObject.serializer().descriptor

    override fun deserialize(decoder: Decoder): ContentData.Action {
        // Decoding to a JsonObject first lets type be read before a subtype is picked, and the
        // same object supplies rawData.
        val rawObject = decoder.decodeSerializableValue(JsonObject.serializer())

        // A missing type key gives null and falls to else; a non-primitive type makes
        // jsonPrimitive throw. For example, type "URL" decodes to Url with rawData set to the
        // object's JSON text.
        return when (rawObject["type"]?.jsonPrimitive?.content) {
            "QUICK_REPLY" -> getJson().decodeFromJsonElement<ContentData.Action.Reply>(rawObject).copy(rawData = rawObject.toString())
            "URL" -> getJson().decodeFromJsonElement<ContentData.Action.Url>(rawObject).copy(rawData = rawObject.toString())
            "PHONE_NUMBER" -> getJson().decodeFromJsonElement<ContentData.Action.Phone>(rawObject).copy(rawData = rawObject.toString())
            else -> ContentData.Action.Other(rawData = rawObject.toString())
        }
    }

    override fun serialize(encoder: Encoder, value: ContentData.Action): Nothing {
        // custom serializer used only for deserialization
        error("Never used")
    }
}
