/*
 * Decodes a string that holds a JSON object into a list of template variables, one for each key,
 * in the object's order.
 */
package com.twilio.conversations.content

import com.twilio.util.json

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

internal object ContentVariablesListAsTextSerializer : KSerializer<List<ContentTemplateVariable>> {
    /**
     * Declared as a string primitive because the variables arrive as text containing JSON, not as
     * a nested object.
     */
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("ContentTemplateVariablesList", PrimitiveKind.STRING)

    /**
     * Only decoding is supported; encoding through this serializer throws IllegalStateException.
     */
    override fun serialize(encoder: Encoder, value: List<ContentTemplateVariable>) = throw IllegalStateException("Never used")

    /**
     * Example: the text {"1":"Tom"} yields one variable with key 1 and value Tom; a value that is
     * an object or array makes jsonPrimitive throw.
     */
    override fun deserialize(decoder: Decoder): List<ContentTemplateVariable> =
        json
            .decodeFromString(JsonObject.serializer(), decoder.decodeString())
            .map { (key, value) -> ContentTemplateVariable(key, value.jsonPrimitive.content) }
}
