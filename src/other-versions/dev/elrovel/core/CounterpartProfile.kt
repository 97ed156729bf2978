/*
 * Encodes and decodes counterpart records to and from a fixed JSON shape, and merges analysis
 * output into them. Decoding runs decode, then fromJson, which reads each part through the strict
 * JsonObject helpers at the top. Those helpers throw SerializationException on a wrong JSON type
 * and reject quoted numbers and booleans. fromJson then re-types empty section lists using the
 * schema for the record's call type. Each header and section value is a Slot that pairs a
 * generated value with the user's own, and merging only replaces generated, so user edits survive
 * re-analysis. toJson writes the same shape back, leaving out null header fields and a null
 * analysis.
 */
package dev.elrovel.core

import java.util.Locale
import java.util.UUID
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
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
    // An empty half is written as JSON null rather than left out, so both keys always appear; on
    // decode, present() treats that JSON null as absent.
    put("generated", generated?.toJson() ?: JsonNull)
    put("mine", mine?.toJson() ?: JsonNull)
}

/**
 * Casts or throws with a message naming `what`, so a malformed record reports which part failed.
 */
internal fun JsonElement.asObject(what: String): JsonObject =
    this as? JsonObject ?: throw SerializationException("$what: expected an object, got $this")

internal fun JsonElement.asArray(what: String): JsonArray =
    this as? JsonArray ?: throw SerializationException("$what: expected an array, got $this")

/** The element under [key], or null when it is absent or JSON null. */
internal fun JsonObject.present(key: String): JsonElement? =
    this[key]?.takeUnless { it is JsonNull }

/**
 * An absent key and a JSON null both count as missing here; a value that is present but not a
 * string fails inside optionalString with its own message.
 */
internal fun JsonObject.requiredString(key: String): String =
    optionalString(key) ?: throw SerializationException("$key: required string is missing")

/** Null when [key] is absent or JSON null; anything but a string is an error. */
internal fun JsonObject.optionalString(key: String): String? {
    val element = present(key) ?: return null
    // isString separates "5" from 5: a bare JSON number is a primitive but not a string, so it
    // throws instead of yielding its text.
    return (element as? JsonPrimitive)?.takeIf { it.isString }?.content
        ?: throw SerializationException("$key: expected a string, got $element")
}

/** Quoted numbers are rejected. */
internal fun JsonObject.requiredInt(key: String): Int {
    val element = present(key) ?: throw SerializationException("$key: required number is missing")
    // takeUnless rejects "42" in quotes even though its content would parse; intOrNull gives null
    // for fractions such as 3.5 and for numbers outside the Int range, so those throw too.
    return (element as? JsonPrimitive)?.takeUnless { it.isString }?.intOrNull
        ?: throw SerializationException("$key: expected an integer, got $element")
}

/** Quoted numbers are rejected. */
internal fun JsonObject.requiredLong(key: String): Long {
    val element = present(key) ?: throw SerializationException("$key: required number is missing")
    // Same rules as requiredInt, but the range is Long, so a millisecond-sized value such as
    // 1700000000000 is accepted here where requiredInt would throw.
    return (element as? JsonPrimitive)?.takeUnless { it.isString }?.longOrNull
        ?: throw SerializationException("$key: expected an integer, got $element")
}

/** Quoted booleans are rejected. */
internal fun JsonObject.requiredBool(key: String): Boolean {
    val element = present(key) ?: throw SerializationException("$key: required boolean is missing")
    // A quoted "true" is rejected by takeUnless before booleanOrNull is tried.
    return (element as? JsonPrimitive)?.takeUnless { it.isString }?.booleanOrNull
        ?: throw SerializationException("$key: expected a boolean, got $element")
}

/**
 * A counterpart record: the fixed [header] shared by every call type, the free-keyed body of
 * [CounterpartSchema] sections for [callType], the attached [sources] and the last [analysis].
 */
data class CounterpartProfile(
    val schemaVersion: Int = 1,
    val id: UUID = UUID.randomUUID(),
    val callType: PromptScenario,
    val header: Header = Header(),
    /** slotKey -> slot, for this [callType]. */
    val sections: Map<String, Slot> = emptyMap(),
    val sources: List<Source> = emptyList(),
    /** Null until analyzed. */
    val analysis: Analysis? = null,
) {
    /** One `(generated, mine)` pair. */
    data class Slot(val generated: CounterpartValue? = null, val mine: CounterpartValue? = null) {
        /** `mine` when it holds a non-empty value, otherwise `generated`. */
        val effective: CounterpartValue? get() = if (mine == null || mine.isEmpty) generated else mine

        /** True when `mine` holds a non-empty value. */
        val isEditedByUser: Boolean get() = mine != null && !mine.isEmpty
    }

    /** The fixed, call-type-independent header. */
    data class Header(
        val name: Slot? = null,
        val orgRole: Slot? = null,
        val relationship: Slot? = null,
        val languages: Slot? = null,
        val lastMet: String? = null,
        val summary: Slot? = null,
        val peerPersonalityType: String? = null,
    ) {
        /**
         * Only the five Slot-typed fields can be reached by key; lastMet, peerPersonalityType and
         * any unknown key give null, which merging reads as no existing slot.
         */
        operator fun get(key: String): Slot? = when (key) {
            "name" -> name
            "orgRole" -> orgRole
            "relationship" -> relationship
            "languages" -> languages
            "summary" -> summary
            else -> null
        }

        /**
         * An unknown key returns this unchanged, so a value for a key outside these five is
         * dropped without error.
         */
        fun with(key: String, slot: Slot?): Header = when (key) {
            "name" -> copy(name = slot)
            "orgRole" -> copy(orgRole = slot)
            "relationship" -> copy(relationship = slot)
            "languages" -> copy(languages = slot)
            "summary" -> copy(summary = slot)
            else -> this
        }
    }

    /**
     * at is written and read as a JSON integer through requiredLong; inputHash is a required
     * string.
     */
    data class Analysis(val at: Long, val inputHash: String)
    data class Source(val fileName: String, val text: String)

    /**
     * Merges [output] into this record: overwrites `generated`, never `mine`, for the header fields
     * written by analysis and for the sections of [callType], and replaces [analysis].
     */
    fun merging(output: AnalysisOutput): CounterpartProfile {
        /**
         * The header is rebuilt through successive copies, one per accepted definition.
         */
        var merged = header
        for (def in CounterpartSchema.header) {
            // Definitions with any other writer are skipped, even when the output carries a value
            // for them.
            if (def.writer != CounterpartSchema.Writer.ANALYSIS) continue
            // A key missing from the output leaves the existing slot untouched, so analysis never
            // clears an earlier generated value.
            val value = output.header[def.key] ?: continue
            // Example: with header.name null and output "name" mapped to v, the result is
            // Slot(generated = v, mine = null).
            val slot = merged[def.key] ?: Slot()
            merged = merged.with(def.key, slot.copy(generated = value))
        }
        /**
         * Stored sections that the schema for callType does not define are kept unchanged, and
         * output keys the schema does not define are ignored.
         */
        val updatedSections = sections.toMutableMap()
        for (def in CounterpartSchema.sections(callType)) {
            val value = output.sections[def.key] ?: continue
            val slot = updatedSections[def.key] ?: Slot()
            updatedSections[def.key] = slot.copy(generated = value)
        }
        /**
         * The analysis stamp is replaced as a whole; schemaVersion, id, sources and callType stay
         * as they were.
         */
        return copy(header = merged, sections = updatedSections, analysis = output.analysis)
    }

    /** Encodes this record in its wire shape; the id is written upper-case. */
    fun toJson(): JsonObject = buildJsonObject {
        put("schemaVersion", JsonPrimitive(schemaVersion))
        // UUID.toString gives lower-case hex; parseUuid accepts either case, so the upper-case
        // form still decodes.
        put("id", JsonPrimitive(id.toString().uppercase(Locale.ROOT)))
        put("callType", JsonPrimitive(callType.wire))
        put("header", buildJsonObject {
            header.name?.let { put("name", it.toJson()) }
            header.orgRole?.let { put("orgRole", it.toJson()) }
            header.relationship?.let { put("relationship", it.toJson()) }
            header.languages?.let { put("languages", it.toJson()) }
            header.lastMet?.let { put("lastMet", JsonPrimitive(it)) }
            header.summary?.let { put("summary", it.toJson()) }
            header.peerPersonalityType?.let { put("peerPersonalityType", JsonPrimitive(it)) }
        })
        // Sections are always written, as {} when there are none.
        put("sections", JsonObject(sections.mapValues { it.value.toJson() }))
        put("sources", JsonArray(sources.map { source ->
            buildJsonObject {
                put("fileName", JsonPrimitive(source.fileName))
                put("text", JsonPrimitive(source.text))
            }
        }))
        // Left out when null; fromJson reads an absent or JSON null analysis back as null.
        analysis?.let {
            put("analysis", buildJsonObject {
                put("at", JsonPrimitive(it.at))
                put("inputHash", JsonPrimitive(it.inputHash))
            })
        }
    }

    /** The record as a JSON string. */
    fun encoded(): String = Json.encodeToString(JsonObject.serializer(), toJson())

    /** Validated output, keyed by definition; applied by [merging]. */
    data class AnalysisOutput(
        val header: Map<String, CounterpartValue>,
        val sections: Map<String, CounterpartValue>,
        val analysis: Analysis,
    )

    companion object {
        // Fixes the exact 8-4-4-4-12 group lengths before UUID.fromString is called.
        private val UUID_SHAPE =
            Regex("^[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}\$")

        /** Parses [json] into a [CounterpartProfile]. */
        fun decode(json: String): CounterpartProfile =
            fromJson(Json.parseToJsonElement(json))

        fun fromJson(element: JsonElement): CounterpartProfile {
            val obj = asObject(element, "record")
            // Unknown call types are rejected.
            val wire = obj.requiredString("callType")
            // The wire value must match exactly, including case.
            val callType = PromptScenario.entries.firstOrNull { it.wire == wire }
                ?: throw SerializationException("callType: unknown value \"$wire\"")
            // Read as a required integer; no particular version is rejected here.
            val schemaVersion = obj.requiredInt("schemaVersion")
            val id = parseUuid(obj.requiredString("id"))
            // An absent or JSON null header gives a Header with every field null.
            val header = obj.present("header")?.let(::headerFromJson) ?: Header()
            val sections = obj.present("sections")
                ?.let { asObject(it, "sections") }
                ?.mapValues { slotFromJson(it.value) }
                ?: emptyMap()
            // Retyping needs the call type's schema, so it can only run after callType has been
            // read.
            val retyped = sections.retypedFor(callType)
            // Each source must be an object with both fileName and text as strings, or the whole
            // decode fails.
            val sources = obj.present("sources")?.let { asArray(it, "sources") }?.map { source ->
                val o = asObject(source, "source")
                Source(o.requiredString("fileName"), o.requiredString("text"))
            } ?: emptyList()
            val analysis = obj.present("analysis")?.let(::analysisFromJson)
            return CounterpartProfile(
                schemaVersion = schemaVersion,
                id = id,
                callType = callType,
                header = header,
                sections = retyped,
                sources = sources,
                analysis = analysis,
            )
        }

        /** Re-types each decoded slot value against the kind its section has for [callType]. */
        private fun Map<String, Slot>.retypedFor(callType: PromptScenario): Map<String, Slot> {
            /** An empty list whose definition is a QA or requirement-evidence kind becomes an empty value of that kind. */
            fun retype(value: CounterpartValue?, kind: CounterpartSchema.Kind?): CounterpartValue? =
                if (value is CounterpartValue.ListValue && value.items.isEmpty()) {
                    // Example: a QA-kind section whose mine is [] becomes Qa(emptyList()); a
                    // non-empty list, or an empty list in a section of another kind, is kept as
                    // decoded.
                    when (kind) {
                        CounterpartSchema.Kind.QA -> CounterpartValue.Qa(emptyList())
                        CounterpartSchema.Kind.REQUIREMENT_EVIDENCE -> CounterpartValue.RequirementEvidence(emptyList())
                        else -> value
                    }
                } else value

            // Keys the schema does not define get a null kind and keep their decoded values.
            val kindBySlot = CounterpartSchema.sections(callType).associate { it.key to it.kind }
            return mapValues { (key, slot) ->
                val kind = kindBySlot[key]
                // Both halves are retyped independently, so generated and mine can be re-typed
                // differently.
                slot.copy(generated = retype(slot.generated, kind), mine = retype(slot.mine, kind))
            }
        }

        fun analysisFromJson(element: JsonElement): Analysis {
            val o = asObject(element, "analysis")
            return Analysis(at = o.requiredLong("at"), inputHash = o.requiredString("inputHash"))
        }

        // Each entry is decoded by CounterpartValue.fromJson; one bad value makes the whole map
        // fail.
        fun valuesFromJson(element: JsonElement): Map<String, CounterpartValue> =
            asObject(element, "values").mapValues { CounterpartValue.fromJson(it.value) }

        // Any absent or JSON null key leaves that field null; the two plain-string fields must be
        // strings when present.
        private fun headerFromJson(element: JsonElement): Header {
            val o = asObject(element, "header")
            return Header(
                name = o.present("name")?.let(::slotFromJson),
                orgRole = o.present("orgRole")?.let(::slotFromJson),
                relationship = o.present("relationship")?.let(::slotFromJson),
                languages = o.present("languages")?.let(::slotFromJson),
                lastMet = o.optionalString("lastMet"),
                summary = o.present("summary")?.let(::slotFromJson),
                peerPersonalityType = o.optionalString("peerPersonalityType"),
            )
        }

        // An object with both keys absent still gives Slot(null, null) rather than null.
        private fun slotFromJson(element: JsonElement): Slot {
            val o = asObject(element, "slot")
            return Slot(
                generated = o.present("generated")?.let { CounterpartValue.fromJson(it) },
                mine = o.present("mine")?.let { CounterpartValue.fromJson(it) },
            )
        }

        private fun parseUuid(raw: String): UUID {
            // Only the canonical 8-4-4-4-12 hex spelling is accepted.
            if (!UUID_SHAPE.matches(raw)) {
                // Raised for braces, missing dashes or wrong group lengths, before UUID.fromString
                // sees the text.
                throw SerializationException("id: not a UUID \"$raw\"")
            }
            return UUID.fromString(raw)
        }
    }
}
