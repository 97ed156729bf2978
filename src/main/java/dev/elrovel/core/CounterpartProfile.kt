package dev.elrovel.core

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/** `{"generated": ..., "mine": ...}`, with JSON null for an empty value. */
internal fun CounterpartProfile.Slot.toJson(): JsonObject = buildJsonObject {
    // Writes an explicit JSON null rather than omitting the key; present() reads both the same
    // way.
    put("generated", generated?.toJson() ?: JsonNull)
    put("mine", mine?.toJson() ?: JsonNull)
}

/**
 * Wrong shapes throw SerializationException tagged with [what], so callers catch one exception
 * type.
 */
internal fun JsonElement.asObject(what: String): JsonObject =
    this as? JsonObject ?: throw SerializationException("$what: expected an object, got $this")

internal fun JsonElement.asArray(what: String): JsonArray =
    this as? JsonArray ?: throw SerializationException("$what: expected an array, got $this")

/** The element under [key], or null when it is absent or JSON null. */
internal fun JsonObject.present(key: String): JsonElement? =
    this[key]?.takeUnless { it is JsonNull }

/**
 * A JSON null counts as missing.
 */
internal fun JsonObject.requiredString(key: String): String =
    optionalString(key) ?: throw SerializationException("$key: required string is missing")

/** Null when [key] is absent or JSON null; anything but a string is an error. */
internal fun JsonObject.optionalString(key: String): String? {
    val element = present(key) ?: return null
    // A number, boolean, object or array where a string is expected is an error, not coerced to
    // text.
    return (element as? JsonPrimitive)?.takeIf { it.isString }?.content
        ?: throw SerializationException("$key: expected a string, got $element")
}

/** Quoted numbers are rejected. */
internal fun JsonObject.requiredInt(key: String): Int {
    val element = present(key) ?: throw SerializationException("$key: required number is missing")
    // intOrNull is null for fractions and values outside Int range. For example, 3000000000 is an
    // error rather than truncated.
    return (element as? JsonPrimitive)?.takeUnless { it.isString }?.intOrNull
        ?: throw SerializationException("$key: expected an integer, got $element")
}

/** Quoted numbers are rejected. */
internal fun JsonObject.requiredLong(key: String): Long {
    val element = present(key) ?: throw SerializationException("$key: required number is missing")
    // Fractions and values outside Long range are errors.
    return (element as? JsonPrimitive)?.takeUnless { it.isString }?.longOrNull
        ?: throw SerializationException("$key: expected an integer, got $element")
}

/** Quoted booleans are rejected. */
internal fun JsonObject.requiredBool(key: String): Boolean {
    val element = present(key) ?: throw SerializationException("$key: required boolean is missing")
    // Only an unquoted true or false is accepted.
    return (element as? JsonPrimitive)?.takeUnless { it.isString }?.booleanOrNull
        ?: throw SerializationException("$key: expected a boolean, got $element")
}
