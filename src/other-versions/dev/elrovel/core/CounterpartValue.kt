/*
 * Models a counterpart value that is either a plain string or an array of objects in one of three
 * item shapes, and converts it to and from kotlinx JSON. fromJson picks the subtype from the JSON
 * form and, for arrays, from the keys of the first item, then reads every item with that one
 * shape. toJson writes each subtype back with the same key names, leaving out source when it is
 * null. isEmpty lets callers treat blank text and itemless arrays alike.
 */
package dev.elrovel.core

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** A polymorphic counterpart value. Decoded by shape, encoded back by shape. */
sealed class CounterpartValue {
    data class Text(val text: String) : CounterpartValue()
    data class ListValue(val items: List<ListItem>) : CounterpartValue()
    data class Qa(val items: List<QAItem>) : CounterpartValue()
    data class RequirementEvidence(val items: List<RequirementItem>) : CounterpartValue()

    data class ListItem(val text: String, val source: String? = null)
    data class QAItem(val question: String, val answer: String, val source: String? = null)
    data class RequirementItem(
        val requirement: String,
        val evidence: String,
        val gap: Boolean,
        val source: String? = null,
    )

    /** Text that is empty after normalization, or an array with no items, counts as empty. */
    fun isEmpty(): Boolean = when (this) {
        is Text -> ProfileText.normalized(text).isEmpty()
        is ListValue -> items.isEmpty()
        is Qa -> items.isEmpty()
        is RequirementEvidence -> items.isEmpty()
    }

    fun toJson(): JsonElement = when (this) {
        is Text -> JsonPrimitive(text)
        is ListValue -> buildJsonArray {
            for (item in items) add(buildJsonObject {
                put("text", item.text)
                // A null source is left out of the object rather than written as JSON null;
                // fromJson reads the key through optionalString.
                item.source?.let { put("source", it) }
            })
        }
        is Qa -> buildJsonArray {
            for (item in items) add(buildJsonObject {
                put("question", item.question)
                put("answer", item.answer)
                item.source?.let { put("source", it) }
            })
        }
        is RequirementEvidence -> buildJsonArray {
            for (item in items) add(buildJsonObject {
                put("requirement", item.requirement)
                put("evidence", item.evidence)
                put("gap", item.gap)
                item.source?.let { put("source", it) }
            })
        }
    }

    companion object {
        /** The shape of a counterpart value is decided by the first item. */
        fun fromJson(element: JsonElement): CounterpartValue {
            (element as? JsonPrimitive)?.takeIf { it.isString }?.let { return Text(it.content) }
            // Non-string primitives, including numbers, booleans and JSON null, are not taken as
            // Text and fall through to this cast, so they throw here just as objects do.
            val array = element as? JsonArray
                ?: throw SerializationException("value: expected a string or an array, got $element")
            // An empty array has no first item to inspect, so it always decodes as ListValue. An
            // empty Qa or RequirementEvidence therefore encodes to [] and decodes back as an empty
            // ListValue.
            if (array.isEmpty()) return ListValue(emptyList())
            val first = array[0].asObject("first item")
            // A first item with both question and requirement keys yields Qa, because question is
            // tested first; an item with neither is read as a list item. Later items must then
            // match that shape, for example
            // [{"requirement":"r","evidence":"e","gap":true},{"text":"t"}] fails on the second
            // item.
            return when {
                "question" in first -> Qa(array.map { item ->
                    val o = item.asObject("qa item")
                    QAItem(o.requiredString("question"), o.requiredString("answer"), o.optionalString("source"))
                })
                "requirement" in first -> RequirementEvidence(array.map { item ->
                    val o = item.asObject("requirement item")
                    RequirementItem(
                        o.requiredString("requirement"),
                        o.requiredString("evidence"),
                        o.requiredBool("gap"),
                        o.optionalString("source"),
                    )
                })
                else -> ListValue(array.map { item ->
                    val o = item.asObject("list item")
                    ListItem(o.requiredString("text"), o.optionalString("source"))
                })
            }
        }
    }
}
