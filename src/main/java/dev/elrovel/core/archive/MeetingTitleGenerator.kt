/*
 * Builds a chat-completions request that asks a model to title a meeting from a shortened
 * transcript, then pulls the title back out of the reply and tidies it. requestBody renders the
 * archive's transcript, shortens it with excerpt, and pairs it with a system prompt that embeds
 * the output schema. parse walks the response and maps each failure to a FailureKind on a
 * TitleException. It returns the first usable title after passing it through clean. The object
 * keeps no mutable state.
 */
package dev.elrovel.core.archive

import dev.elrovel.core.PromptCardModel
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Builds the request that names a meeting, and parses the title back out.
 */
object MeetingTitleGenerator {

    /**
     * Runs of CR and LF become a single space, so a multi-line title reads as one line before
     * words are split.
     */
    private val newlines = Regex("""[\r\n]+""")

    /**
     * Punctuation a model may wrap its title in; it is stripped from both ends.
     */
    private val quotes = setOf('"', '\'', '“', '”', '‘', '’', '「', '」', '《', '》')

    /**
     * Callers can branch on kind; detail only reaches the exception message.
     */
    class TitleException(val kind: FailureKind, detail: String) :
        Exception("title failed ($kind): $detail")

    enum class FailureKind {
        EMPTY_TRANSCRIPT,
        TRANSPORT_FAILED,
        REFUSED,
        MALFORMED_RESPONSE,

        /**
         * The model was cut off before it finished.
         */
        TRUNCATED,
    }

    /**
     * The chat-completions body for naming the meeting whose transcript is given.
     *
     * Without a [nonce], a random one is generated for this call.
     */
    fun requestBody(
        archive: MeetingArchive,
        model: String,
        uiLanguage: String,
        outputLanguage: String,
        nonce: String? = null,
        chatUpstream: String? = null,
        tokenLimitKey: String? = null,
    ): String {
        val transcript = excerpt(MeetingSummaryTranscript.render(archive, uiLanguage, false))
        // A blank rendering stops here with EMPTY_TRANSCRIPT, before any body is built.
        if (transcript.isBlank()) throw TitleException(FailureKind.EMPTY_TRANSCRIPT, "")
        // The nonce is embedded in the user text, so passing one fixes that text for a given
        // archive.
        val callNonce = nonce ?: java.util.UUID.randomUUID().toString()
        val system = MeetingSummaryLanguage.titleSystemPrompt(uiLanguage, outputLanguage) +
            "\n\nReturn ONLY a json object conforming EXACTLY to this JSON Schema. " +
            "Every required field must be present; do not add, rename, flatten or omit any field:\n" +
            MeetingSummaryPromptCorpus.titleOutputSchemaJson
        val body = buildJsonObject {
            put("model", model)
            // A non-blank tokenLimitKey names the field; a null or blank one falls through to the
            // key PromptCardModel picks for chatUpstream. Either way the value is titleMaxTokens.
            put(
                tokenLimitKey?.takeIf { it.isNotBlank() }
                    ?: PromptCardModel.tokenLimitKey(chatUpstream),
                MeetingSummaryPromptCorpus.titleMaxTokens,
            )
            putJsonArray("messages") {
                add(
                    buildJsonObject {
                        put("role", "system")
                        put("content", system)
                    },
                )
                add(
                    buildJsonObject {
                        put("role", "user")
                        put(
                            "content",
                            MeetingSummarizer.transcriptUserText(transcript, callNonce, outputLanguage),
                        )
                    },
                )
            }
            // This asks for a JSON object, but parse still tolerates prose around one.
            putJsonObject("response_format") { put("type", "json_object") }
            put("reasoning_effort", "none")
        }
        return body.toString()
    }

    /**
     * Shorten a transcript to roughly [limit] characters, keeping ~60 % of the
     * budget from the head and the remainder from the tail, each cut at the
     * nearest line break.
     */
    fun excerpt(
        transcript: String,
        limit: Int = MeetingSummaryPromptCorpus.titleTranscriptCharacterLimit,
    ): String {
        if (transcript.length <= limit) return transcript
        // Integer division, so limit 1000 gives a head budget of 600 and a tail budget of 400. The
        // head is cut back to its last newline and the tail is cut after its first newline. Where
        // no newline exists, a slice is cut mid-line. The result never exceeds limit plus the
        // three separator characters.
        val headBudget = limit * 6 / 10
        val tailBudget = limit - headBudget
        var head = transcript.substring(0, headBudget)
        head.lastIndexOf('\n').let { if (it >= 0) head = head.substring(0, it) }
        var tail = transcript.substring(transcript.length - tailBudget)
        tail.indexOf('\n').let { if (it >= 0) tail = tail.substring(it + 1) }
        return "$head\n…\n$tail"
    }

    /**
     * The title the model produced, cleaned for display. Reads
     * `choices[0].message.content` as a string; any failure is a [TitleException].
     */
    fun parse(responseJson: String): String {
        val root = try {
            Json.parseToJsonElement(responseJson).jsonObject
        } catch (e: Exception) {
            throw TitleException(FailureKind.MALFORMED_RESPONSE, e.message ?: "not json")
        }
        // An error field that is present and not JSON null is TRANSPORT_FAILED, checked before
        // choices are read.
        root["error"]?.takeIf { it !is JsonNull }?.let {
            throw TitleException(FailureKind.TRANSPORT_FAILED, it.toString())
        }
        val choice = try {
            // A missing choices key, an empty array (first throws) or a non-object entry all end
            // as MALFORMED_RESPONSE.
            root.getValue("choices").jsonArray.first().jsonObject
        } catch (_: Exception) {
            throw TitleException(FailureKind.MALFORMED_RESPONSE, "")
        }
        val finishReason = (choice["finish_reason"] as? JsonPrimitive)
            ?.takeIf { it.isString }?.content
        // finish_reason is checked before content, so a cut-off reply is rejected even if its
        // content already holds a title.
        if (finishReason == "length") {
            throw TitleException(FailureKind.TRUNCATED, "finish_reason=length")
        }
        if (finishReason == "content_filter") {
            throw TitleException(FailureKind.REFUSED, "finish_reason=content_filter")
        }
        val content = ((choice["message"] as? JsonObject)?.get("content") as? JsonPrimitive)
            ?.takeIf { it.isString }?.content
        if (content.isNullOrBlank()) {
            throw TitleException(FailureKind.MALFORMED_RESPONSE, "empty content")
        }
        // The content may wrap the object in prose; try each JSON object candidate in turn.
        for (candidate in MeetingSummarizer.jsonObjectCandidates(content)) {
            val title = try {
                Json.parseToJsonElement(candidate).jsonObject["title"]
                    ?.jsonPrimitive?.takeIf { it.isString }?.content
            } catch (_: Exception) {
                null
            }
            // A candidate without a string title, or one that cleans to empty, moves on to the
            // next candidate.
            clean(title ?: continue).takeIf { it.isNotEmpty() }?.let { return it }
        }
        throw TitleException(FailureKind.MALFORMED_RESPONSE, "结果里没有可用的 title")
    }

    /** One line, trimmed, quote-stripped, hard-capped. */
    fun clean(raw: String): String {
        // Example: "\"Q3\n  Plan.\"" collapses to "\"Q3 Plan.\"". The leading quote goes, then the
        // trailing quote and period go, leaving "Q3 Plan".
        var title = raw.replace(newlines, " ").split(' ', '\t').filter { it.isNotEmpty() }
            .joinToString(" ")
        while (title.isNotEmpty() && title.first() in quotes) {
            title = title.drop(1)
        }
        while (title.isNotEmpty()) {
            val last = title.last()
            // Only the end also sheds periods, ASCII or ideographic; the front sheds quotes alone.
            if (last in quotes || last == '.' || last == '。') {
                title = title.dropLast(1)
            } else {
                break
            }
        }
        // Stripping can expose a space, as in "\" Hi\"" becoming " Hi", so trimming comes after.
        title = title.trim()
        if (title.length > MeetingSummaryPromptCorpus.maxTitleCharacters) {
            // The cut can land just after a space, hence the second trim.
            title = title.take(MeetingSummaryPromptCorpus.maxTitleCharacters).trim()
        }
        return title
    }
}
