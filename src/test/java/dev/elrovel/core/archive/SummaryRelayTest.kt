/*
 * Sends summary, translation and title requests through a RelayClient aimed at a local
 * MockWebServer, then checks both the parsed results and the JSON bodies that were sent. Replies
 * are queued in advance and used in the order the requests are made, and sent() reads recorded
 * requests in that same order, so each sent() must follow its matching chatCompletions call. The
 * other tests call requestBody and parse directly to check failure kinds, title cleaning,
 * transcript excerpts, language rules and detection by Han share.
 */
package dev.elrovel.core.archive

import dev.elrovel.core.RelayClient
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.*
import org.junit.Test

class SummaryRelayTest {
    /**
     * Started at construction so that server.url is ready for the relay below; stop() shuts it
     * down after each test.
     */
    private val server = MockWebServer().apply { start() }
    private val relay = RelayClient(server.url("/"), "tok")
    /**
     * The line offsets of 65_000 and 70_000 ms render as [01:05] and [01:10], and the card at
     * 66_000 renders as [01:06].
     */
    private val start = 1_700_000_000_000L
    private val meeting = MeetingArchive(
        startedAtEpochMs = start, title = "", uiLanguage = "en",
        lines = listOf(
            MeetingArchive.Line(start + 65_000, "remote", text = "Can you ship by Friday?", translation = "周五能发货吗？"),
            MeetingArchive.Line(start + 70_000, "local", text = "Yes", translation = "Yes"),
        ),
        cards = listOf(MeetingArchive.Card(start + 66_000, points = listOf("Confirm stock", "Name the date"), keySentences = emptyList())),
    )

    @After fun stop() = server.shutdown()

    /**
     * Builds a minimal chat-completion reply with one choice; tests pass "length" or
     * "content_filter" as finish to simulate truncation or refusal.
     */
    private fun reply(content: String, finish: String = "stop") = buildJsonObject {
        put("choices", buildJsonArray {
            add(buildJsonObject { put("finish_reason", finish); put("message", buildJsonObject { put("content", content) }) })
        })
    }.toString()

    /**
     * Takes the next recorded request and returns its parsed body along with the message contents
     * in order, system first and then user.
     */
    private fun sent(): Pair<JsonObject, List<String>> {
        val body = Json.parseToJsonElement(server.takeRequest().body.readUtf8()).jsonObject
        return body to body.getValue("messages").jsonArray.map { it.jsonObject.getValue("content").jsonPrimitive.content }
    }

    @Test
    fun aSummaryItsTranslationAndATitleGoThroughTheRelay() {
        // The summary reply wraps its JSON in prose and a fenced block, so parse must extract the
        // object and keep the braces inside the markdown value.
        server.enqueue(MockResponse().setBody(reply("Sure!\n```json\n{\"title\":\"Friday shipping\",\"summary_markdown\":\"- [ ] Ship {Friday}\"}\n```")))
        // The surrounding spaces are expected to be trimmed away.
        server.enqueue(MockResponse().setBody(reply("""{"translation":" - [ ] 周五发货 "}""")))
        // The curly quotes, the inner newline and the trailing period must all be cleaned down to
        // "Friday shipping".
        server.enqueue(MockResponse().setBody(reply("""{"title":" “Friday\nshipping.” "}""")))

        // The UI language "en" differs from the output language "ja", so the system prompt must
        // name Japanese and forbid English.
        val summaryBody = MeetingSummarizer.requestBody(meeting, "m", "en", nonce = "N1", chatUpstream = "openai",
            format = SummaryFormat.CHECKLIST, outputLanguage = "ja")
        val summary = MeetingSummarizer.parse(relay.chatCompletions(summaryBody))
        assertEquals(MeetingSummarizer.Summary("Friday shipping", "- [ ] Ship {Friday}"), summary)
        val (body, messages) = sent()
        assertEquals(MeetingSummaryPromptCorpus.maxTokens.toString(), body.getValue("max_completion_tokens").jsonPrimitive.content)
        val (system, user) = messages
        assertTrue(system.contains("Japanese (`ja`)") && system.contains("do not write the summary in English"))
        assertTrue(system.contains(MeetingSummaryPromptCorpus.formatRule(SummaryFormat.CHECKLIST, "en")))
        assertTrue(system.endsWith(MeetingSummaryPromptCorpus.outputSchemaJson))
        // Remote lines are labelled Them and local lines Me; "Yes" gets no arrow line because its
        // translation equals its text.
        assertTrue(user.contains("<transcript-N1>\n[01:05] Them：Can you ship by Friday?\n    → 周五能发货吗？\n[01:10] Me：Yes\n</transcript-N1>"))
        // Cards are left out of the summary transcript unless includingPromptCards is set.
        assertFalse(user.contains("Confirm stock"))

        // The leading newline is dropped, as the expected summary tag shows, and tokenLimitKey
        // picks the JSON field that carries the limit.
        val translationBody = MeetingSummaryTranslator.requestBody("\n" + summary.markdown, "zh", "m", nonce = "N2", tokenLimitKey = "max_tokens")
        assertEquals("- [ ] 周五发货", MeetingSummaryTranslator.parse(relay.chatCompletions(translationBody)))
        val (tBody, tMessages) = sent()
        assertEquals(MeetingSummaryTranslationCorpus.maxTokens.toString(), tBody.getValue("max_tokens").jsonPrimitive.content)
        // Checks that every placeholder in the template was filled.
        assertTrue(tMessages[0].contains(MeetingSummaryTranslationCorpus.targetLanguageName("zh")) && !tMessages[0].contains("{{"))
        assertTrue(tMessages[1].contains("<summary-N2>\n- [ ] Ship {Friday}\n</summary-N2>"))

        // Instructions in "zh" with output in "en", so the Chinese prompt must carry an explicit
        // English-only clause.
        val titleBody = MeetingTitleGenerator.requestBody(meeting.copy(lines = meeting.lines.take(1)), "m", "zh", "en", nonce = "N3")
        assertEquals("Friday shipping", MeetingTitleGenerator.parse(relay.chatCompletions(titleBody)))
        val (titleRequest, titleMessages) = sent()
        assertEquals(MeetingSummaryPromptCorpus.titleMaxTokens.toString(), titleRequest.getValue("max_tokens").jsonPrimitive.content)
        assertTrue(titleMessages[0].contains("**标题用 English (`en`) 写。**这段指示是中文，但标题不要用中文。"))
        assertTrue(titleMessages[0].endsWith(MeetingSummaryPromptCorpus.titleOutputSchemaJson))
    }

    @Test
    fun summaryRepliesAreClassifiedWhenTheyFail() {
        // If the call does not throw, the cast of null fails, so an unexpected success still fails
        // the test.
        fun kind(call: () -> Any) = (runCatching(call).exceptionOrNull() as MeetingSummarizer.SummaryException).kind.name
        // An error object with no choices counts as a transport failure, not a malformed reply.
        assertEquals("TRANSPORT_FAILED", kind { MeetingSummarizer.parse("""{"error":{"code":"x"}}""") })
        assertEquals("REFUSED", kind { MeetingSummarizer.parse(reply("{}", "content_filter")) })
        assertEquals("TRUNCATED", kind { MeetingSummarizer.parse(reply("{", "length")) })
        assertEquals("EMPTY_TRANSCRIPT", kind { MeetingSummarizer.requestBody(meeting.copy(lines = emptyList()), "m", "zh") })
        // Covers non-JSON text, empty or non-array choices, array content, blank content, a blank
        // summary_markdown and an unterminated string.
        for (bad in listOf("nope", """{"choices":[]}""", """{"choices":{}}""", """{"error":null,"choices":[{"message":{"content":["a"]}}]}""",
            reply(" "), reply("""{"title":"t","summary_markdown":" "}"""), reply("{\"summary_markdown\":\"open"))) {
            assertEquals(bad, "MALFORMED_RESPONSE", kind { MeetingSummarizer.parse(bad) })
        }
        // A summary_markdown nested in another object is still found, and the brace inside the
        // string does not end the object.
        assertEquals("inner }", MeetingSummarizer.parse(reply("""{"note":{"summary_markdown":"inner }"}}""")).markdown)
        // With cards included, they follow a separator line, and each card's points are joined by
        // " / " under its timestamp.
        assertTrue(MeetingSummaryTranscript.render(meeting, "zh", includingPromptCards = true)
            .endsWith("\n\n—— 以下是会中给我的临场建议（不是发言内容）——\n[01:06] Confirm stock / Name the date"))
    }

    @Test
    fun translationAndTitleRepliesAreClassifiedWhenTheyFail() {
        fun tKind(call: () -> Any) = (runCatching(call).exceptionOrNull() as MeetingSummaryTranslator.TranslationException).kind.name
        fun titleKind(call: () -> Any) = (runCatching(call).exceptionOrNull() as MeetingTitleGenerator.TitleException).kind.name
        assertEquals("TRUNCATED", tKind { MeetingSummaryTranslator.parse(reply("{", "length")) })
        assertEquals("MALFORMED_RESPONSE", tKind { MeetingSummaryTranslator.parse(reply("""{"translation":"  "}""")) })
        assertEquals("TRANSPORT_FAILED", tKind { MeetingSummaryTranslator.parse("""{"error":"down","choices":[]}""") })
        // Blank text is rejected before any request is built.
        assertEquals("EMPTY_TEXT", tKind { MeetingSummaryTranslator.requestBody(" \n", "en", "m") })
        assertEquals("REFUSED", titleKind { MeetingTitleGenerator.parse(reply("", "content_filter")) })
        // A title made only of brackets and punctuation cleans to nothing, so it is treated as
        // malformed.
        assertEquals("MALFORMED_RESPONSE", titleKind { MeetingTitleGenerator.parse(reply("""{"title":"《。》"}""")) })
        assertEquals("MALFORMED_RESPONSE", titleKind { MeetingTitleGenerator.parse("""{"choices":[]}""") })
        assertEquals("EMPTY_TRANSCRIPT", titleKind { MeetingTitleGenerator.requestBody(meeting.copy(lines = emptyList()), "m", "en", "en") })
    }

    @Test
    fun titlesAreOneCappedLineAndLongTranscriptsKeepHeadAndTail() {
        // Brackets and the trailing full stop are stripped, and mixed whitespace collapses to a
        // single space.
        assertEquals("A B", MeetingTitleGenerator.clean("  「A \t\r\n B」。"))
        assertEquals("x".repeat(MeetingSummaryPromptCorpus.maxTitleCharacters), MeetingTitleGenerator.clean("x".repeat(100)))
        val transcript = (1..10).joinToString("\n") { "line $it" }
        // With a limit of 30, the head lines and the last line are kept around an ellipsis line:
        // 23 characters in total.
        assertEquals("line 1\nline 2\n…\nline 10", MeetingTitleGenerator.excerpt(transcript, 30))
    }

    @Test
    fun theLanguageRuleOverridesOnlyWhenTheOutputDiffersFromTheInstructions() {
        // "zh" and "zh-CN" share a base language, so no override clause is added.
        assertFalse(MeetingSummaryLanguage.rule("zh", "zh-CN").contains("不要用中文"))
        assertTrue(MeetingSummaryLanguage.rule("en-GB", "en").endsWith("do not write the summary in English."))
        assertFalse(MeetingSummaryLanguage.systemPrompt("zh", SummaryFormat.MAP, "zh").contains("{{"))
    }

    @Test
    fun textLanguageIsDecidedByTheShareOfHanCharacters() {
        for ((text, expected) in MeetingSummaryTranslationCorpus.detectCases) {
            assertEquals(text, expected, MeetingSummaryTextLanguage.detect(text))
        }
        // 3 Han characters out of 10 gives "zh", while 2 out of 10 gives "en".
        assertEquals("zh", MeetingSummaryTextLanguage.detect("和和和abcdefg"))
        assertEquals("en", MeetingSummaryTextLanguage.detect("和和abcdefgh"))
        // A target is returned only when the text's language differs from it; the same base
        // language or text with no letters gives null.
        assertEquals("zh", MeetingSummaryTextLanguage.translationTarget("Ship it", "zh"))
        assertEquals(null, MeetingSummaryTextLanguage.translationTarget("Ship it", "en-US"))
        assertEquals(null, MeetingSummaryTextLanguage.translationTarget("123 !", "zh"))
    }
}
