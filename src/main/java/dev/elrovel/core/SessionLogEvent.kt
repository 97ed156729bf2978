package dev.elrovel.core

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Events recorded to the session log. Each event has a fixed [wireName] and a fixed set of
 * fields per variant, built field-by-field by [fields]; optional values are left out when null.
 */
sealed interface SessionLogEvent {
    /**
     * Each variant sets this to a fixed literal in its class body rather than in its constructor,
     * so it is left out of the data class equals, hashCode, copy and toString.
     */
    val wireName: String

    /**
     * The returned object does not contain wireName. Every variant adds its keys in alphabetical
     * order, and the built object keeps insertion order, so a new key should be added in its
     * alphabetical place to keep output stable.
     */
    fun fields(): JsonObject

    /**
     * translationRouting and unavailableReason default to null, so callers may skip them.
     * materialsChars is written as a JSON number.
     */
    data class SessionStarted(
        val mode: String,
        val languageA: String,
        val languageB: String,
        val translationRouting: String? = null,
        val materialsChars: Int,
        val appVersion: String,
        val promptCardsAvailable: Boolean,
        val unavailableReason: String? = null,
    ) : SessionLogEvent {
        override val wireName: String = "sessionStarted"

        override fun fields(): JsonObject = buildJsonObject {
            put("appVersion", appVersion)
            put("languageA", languageA)
            put("languageB", languageB)
            put("materialsChars", materialsChars)
            put("mode", mode)
            put("promptCardsAvailable", promptCardsAvailable)
            // With both optional values null, the object has six keys. Setting either one adds its
            // key.
            if (translationRouting != null) put("translationRouting", translationRouting)
            if (unavailableReason != null) put("unavailableReason", unavailableReason)
        }
    }

    /**
     * speaker and isRemote are nullable but have no default, so every caller must pass them, even
     * when the value is null. atMs and startMs are both written as given, and nothing here checks
     * how they relate.
     */
    data class FinalSegment(
        val id: String,
        val atMs: Long,
        val startMs: Long,
        val speaker: String?,
        val isRemote: Boolean?,
        val text: String,
        val translation: String? = null,
    ) : SessionLogEvent {
        override val wireName: String = "finalSegment"

        override fun fields(): JsonObject = buildJsonObject {
            put("atMs", atMs)
            put("id", id)
            // Only null drops the key. A false value is still written as isRemote: false.
            if (isRemote != null) put("isRemote", isRemote)
            if (speaker != null) put("speaker", speaker)
            put("startMs", startMs)
            put("text", text)
            if (translation != null) put("translation", translation)
        }
    }

    data class SegmentTranslated(val id: String, val atMs: Long, val text: String) : SessionLogEvent {
        override val wireName: String = "segmentTranslated"

        override fun fields(): JsonObject = buildJsonObject {
            put("atMs", atMs)
            put("id", id)
            put("text", text)
        }
    }

    data class TriggerDecision(val atMs: Long, val outcome: String, val window: String) : SessionLogEvent {
        override val wireName: String = "triggerDecision"

        override fun fields(): JsonObject = buildJsonObject {
            put("atMs", atMs)
            put("outcome", outcome)
            put("window", window)
        }
    }

    data class Card(val atMs: Long, val points: List<String>, val keySentences: List<String>) : SessionLogEvent {
        override val wireName: String = "card"

        override fun fields(): JsonObject = buildJsonObject {
            put("atMs", atMs)
            // Each string becomes a JSON string primitive. An empty list still writes its key as
            // an empty array, unlike null values, which drop the key.
            put("keySentences", JsonArray(keySentences.map(::JsonPrimitive)))
            put("points", JsonArray(points.map(::JsonPrimitive)))
        }
    }

    data class CardPhase(val atMs: Long, val phase: String) : SessionLogEvent {
        override val wireName: String = "cardPhase"

        override fun fields(): JsonObject = buildJsonObject {
            put("atMs", atMs)
            put("phase", phase)
        }
    }

    /**
     * Failure and Note build the same two keys, so in the output only wireName tells them apart.
     */
    data class Failure(val atMs: Long, val message: String) : SessionLogEvent {
        override val wireName: String = "failure"

        override fun fields(): JsonObject = buildJsonObject {
            put("atMs", atMs)
            put("message", message)
        }
    }

    data class Note(val atMs: Long, val message: String) : SessionLogEvent {
        override val wireName: String = "note"

        override fun fields(): JsonObject = buildJsonObject {
            put("atMs", atMs)
            put("message", message)
        }
    }

    /**
     * Calibration and SessionStarted are the only variants without an atMs field.
     */
    data class Calibration(val outcome: String, val selfSpeaker: String?) : SessionLogEvent {
        override val wireName: String = "calibration"

        override fun fields(): JsonObject = buildJsonObject {
            put("outcome", outcome)
            if (selfSpeaker != null) put("selfSpeaker", selfSpeaker)
        }
    }

    /**
     * segments is written as a plain JSON number with no range check, so zero or a negative count
     * passes through unchanged.
     */
    data class SessionEnded(val atMs: Long, val segments: Int) : SessionLogEvent {
        override val wireName: String = "sessionEnded"

        override fun fields(): JsonObject = buildJsonObject {
            put("atMs", atMs)
            put("segments", segments)
        }
    }
}
