/*
 * Parses newline-delimited envelopes, each holding a timestamp t and an event object e whose first
 * key names the event and whose value is its payload. parse walks the lines in order and updates
 * the start info, the clean-end flag, the failure messages and a map of segments keyed by id.
 * Because translations attach only to segments already seen, line order matters. The result lists
 * the segments sorted by startMs.
 */
package dev.elrovel.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/** Folds the session JSONL back into a transcript. Lines that cannot be
 *  read are counted in [unreadableLines]. */
data class SessionTranscript(
    val startedAt: String?,  // taken from the envelope's t field
    val mode: String?,
    val lines: List<Line>,
    val endedCleanly: Boolean,
    val failures: List<String>,
    val unreadableLines: Int,
) {
    data class Line(
        val id: String,
        val startMs: Long,
        val speaker: String?,
        val isRemote: Boolean?,
        val text: String,
        val translation: String?,
    )

    companion object {
        fun parse(text: String): SessionTranscript {
            val json = Json { ignoreUnknownKeys = true }
            // Keyed by segment id, so a repeated finalSegment id replaces the earlier line while
            // keeping its first insertion slot.
            val segments = LinkedHashMap<String, Line>()
            var startedAt: String? = null
            var mode: String? = null
            var endedCleanly = false
            val failures = mutableListOf<String>()
            var unreadable = 0
            for (raw in text.lineSequence()) {
                if (raw.isBlank()) continue
                // Malformed JSON or a non-object line leaves env null, which the e check below
                // then counts as unreadable.
                val env = runCatching { json.parseToJsonElement(raw).jsonObject }.getOrNull()
                val t = env?.get("t")?.jsonPrimitive?.contentOrNull
                val e = (env?.get("e") as? JsonObject)
                if (e == null) { unreadable++; continue }
                // Only the first key of e is inspected; any further keys in the same event are
                // ignored.
                val name = e.keys.firstOrNull()
                val p = if (name != null) e[name] as? JsonObject else null
                if (name == null || p == null) { unreadable++; continue }
                try {
                    when (name) {
                        "sessionStarted" -> {
                            startedAt = t; mode = p["mode"]?.jsonPrimitive?.contentOrNull
                        }
                        "sessionEnded" -> endedCleanly = true
                        "failure" -> failures.add(p.getValue("message").jsonPrimitive.content)
                        "finalSegment" -> {
                            val id = p["id"]?.jsonPrimitive?.contentOrNull
                            // A continue inside the try still just moves on to the next line.
                            if (id == null) { unreadable++; continue }
                            segments[id] = Line(
                                id = id,
                                startMs = p.getValue("startMs").jsonPrimitive.long,
                                speaker = p["speaker"]?.jsonPrimitive?.contentOrNull,
                                isRemote = p["isRemote"]?.jsonPrimitive?.booleanOrNull,
                                text = p.getValue("text").jsonPrimitive.content,
                                translation = p["translation"]?.jsonPrimitive?.contentOrNull,
                            )
                        }
                        "segmentTranslated" -> {
                            // translations carrying unknown ids are ignored
                            val id = p.getValue("id").jsonPrimitive.content
                            val text = p.getValue("text").jsonPrimitive.content
                            // A segmentTranslated that arrives before its finalSegment is dropped
                            // without being counted as unreadable.
                            segments[id]?.let { segments[id] = it.copy(translation = text) }
                        }
                    }
                } catch (_: Throwable) {
                    // A missing required field, a non-numeric startMs or a non-primitive value
                    // makes the whole line count once as unreadable.
                    unreadable++
                }
            }
            // Unknown event names fall through the when unrecorded and uncounted, and a stable
            // sort keeps equal startMs lines in id insertion order.
            return SessionTranscript(
                startedAt = startedAt,
                mode = mode,
                lines = segments.values.sortedBy { it.startMs },
                endedCleanly = endedCleanly,
                failures = failures,
                unreadableLines = unreadable,
            )
        }
    }
}
