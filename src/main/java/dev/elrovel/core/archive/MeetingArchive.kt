package dev.elrovel.core.archive

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The portable meeting archive (`meeting.json`): the transcript lines and cards of one meeting.
 *
 * Write/read tolerance is asymmetric:
 *  - [WRITE] emits default values but omits null fields.
 *  - [READ] ignores unknown keys and fills defaults for absent optional fields, so a v1 file with
 *    sparse data still decodes; but it REJECTS a `schemaVersion` newer than [CURRENT_SCHEMA_VERSION]
 *    instead of silently misreading a future format it can't fully understand.
 */
@Serializable
data class MeetingArchive(
    val schemaVersion: Int = 1,
    val startedAtEpochMs: Long,
    val durationMs: Long? = null,
    val title: String,
    val uiLanguage: String,
    val lines: List<Line>,
    val cards: List<Card>,
) {
    fun withTitle(newTitle: String): MeetingArchive = copy(title = newTitle)

    /**
     * Both lists are replaced as a pair, while title and start time stay the same.
     */
    fun withTranscript(
        lines: List<Line>,
        cards: List<Card>,
    ): MeetingArchive = copy(lines = lines, cards = cards)

    fun toJson(): String = WRITE.encodeToString(this)

    /**
     * A single recognized segment (who said what, in which language, at what moment), with an
     * optional translation kept alongside the original [language]/[text].
     */
    @Serializable
    data class Line(
        val startEpochMs: Long,
        val track: String? = null,
        val speaker: String? = null,
        val language: String? = null,
        val text: String,
        /** Per-line translation of [text]. */
        val translation: String? = null,
        /** Language code of [translation]. */
        val translationLanguage: String? = null,
        /** Recognizer confidence, when reported. */
        val confidence: Double? = null,
    )

    /** A card created at [atEpochMs]: an optional question with its start time, plus points and key sentences. */
    @Serializable
    data class Card(
        val atEpochMs: Long,
        val question: String? = null,
        val questionStartEpochMs: Long? = null,
        val points: List<String>,
        val keySentences: List<KeySentence>,
    )

    @Serializable
    data class KeySentence(
        val language: String,
        val text: String,
        val gloss: String? = null,
    )

    /**
     * Thrown by [decode] when the file's [schemaVersion] is newer than this build understands.
     */
    class UnsupportedSchemaVersionException(
        val found: Int,
        val supported: Int,
    ) : RuntimeException("meeting.json schemaVersion=$found, this build supports $supported")

    companion object {
        // New archives take the schemaVersion default, which is a separate literal 1, not this
        // constant.
        const val CURRENT_SCHEMA_VERSION = 1

        /** Pretty-printed output with defaults included; null fields are omitted. */
        private val WRITE = Json {
            prettyPrint = true
            prettyPrintIndent = "  "
            // Ensures schemaVersion is written even at its default of 1, so decode can read it
            // back.
            encodeDefaults = true
            explicitNulls = false
        }

        /** Tolerant read: unknown keys ignored, omitted optionals take their defaults. */
        private val READ = Json {
            ignoreUnknownKeys = true
            // An absent nullable field decodes as null.
            explicitNulls = false
        }

        /** Decodes leniently but refuses a schemaVersion newer than [CURRENT_SCHEMA_VERSION]. */
        fun decode(json: String): MeetingArchive {
            // Decoding runs before the version check, so a newer file whose fields no longer fit
            // this class fails here with the serializer's own exception rather than
            // UnsupportedSchemaVersionException.
            val archive = READ.decodeFromString<MeetingArchive>(json)
            // A missing schemaVersion decodes as 1, and lower versions such as 0 pass this check.
            if (archive.schemaVersion > CURRENT_SCHEMA_VERSION) {
                throw UnsupportedSchemaVersionException(archive.schemaVersion, CURRENT_SCHEMA_VERSION)
            }
            return archive
        }
    }
}
