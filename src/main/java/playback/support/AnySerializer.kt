/*
 * Converts between JSON and plain Kotlin values through JsonElement: deserialize reads one element
 * tree and rebuilds it with toPlainValue, while serialize walks the value with toJsonElement and
 * hands the tree to the encoder.
 */
package playback.support

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Works only with the Json format. Decoding turns JSON into nested Maps, Lists, strings, numbers
 * and booleans, and encoding turns them back.
 */
object AnySerializer : KSerializer<Any> {

    /**
     * The descriptor names the type but has no elements, so the data's shape comes only from the
     * JsonElement tree.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("Any")

    override fun deserialize(decoder: Decoder): Any {
        val jsonDecoder = decoder as JsonDecoder
        return jsonDecoder.decodeJsonElement().toPlainValue()
    }

    override fun serialize(encoder: Encoder, value: Any) {
        val jsonEncoder = encoder as JsonEncoder
        jsonEncoder.encodeJsonElement(value.toJsonElement())
    }

    private fun JsonElement.toPlainValue(): Any {
        // Unquoted primitives are tried as Boolean, then Long, then Double, so 3 becomes a Long
        // and 3.5 a Double; a quoted "true" stays a String because isString is checked first.
        return when (this) {
            is JsonObject -> mapValues { it.value.toPlainValue() }
            is JsonArray -> map { it.toPlainValue() }
            is JsonPrimitive -> if (isString) content else booleanOrNull ?: longOrNull ?: doubleOrNull ?: content
        }
    }

    private fun Any?.toJsonElement(): JsonElement {
        // Map keys become strings through toString, and anything that is not a Map, List, Number
        // or Boolean is written as its string form.
        return when (this) {
            is Map<*, *> -> JsonObject(entries.associate { (k, v) -> k.toString() to v.toJsonElement() })
            is List<*> -> JsonArray(map { it.toJsonElement() })
            is Number -> JsonPrimitive(this)
            is Boolean -> JsonPrimitive(this)
            else -> JsonPrimitive(toString())
        }
    }
}
