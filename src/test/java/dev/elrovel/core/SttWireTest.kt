/*
 * Tests for the streaming speech-to-text wire and the transcript assembler. SonioxStreamClient
 * talks to a MockWebServer WebSocket: it sends a JSON config frame first, then binary audio, then
 * an empty binary frame to finish. Replies are read with poll(timeout), which returns null once
 * the stream has closed and throws StreamFailure when the handshake is refused.
 * TranscriptAssembler.process folds token messages into finalized SubtitleLines plus one current
 * draft. End markers and speaker changes close lines, and translation tokens attach to the last
 * finalized line.
 */
package dev.elrovel.core

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.ByteString
import org.junit.Assert.*
import org.junit.Test

class SttWireTest {
    /**
     * Builds a token whose language is "zh" for translation tokens and "en" otherwise, so
     * translation tests need to set only the status.
     */
    private fun tok(text: String, final: Boolean = true, speaker: String? = null, status: String? = null, start: Int? = null) =
        SonioxToken(text, startMs = start, isFinal = final, speaker = speaker, translationStatus = status, language = if (status == "translation") "zh" else "en")

    @Test
    fun aSessionSendsConfigAndAudioAndTheRepliesAssembleIntoALine() {
        val frames = LinkedBlockingQueue<Any>()
        // The reply contains an unknown "extra" field, which the parser must tolerate, and ends
        // with an "<end>" marker token.
        val reply = """{"tokens":[{"text":"Hello","start_ms":100,"is_final":true,"speaker":"1","language":"en","translation_status":"original","extra":1},""" +
            """{"text":" world","is_final":true,"speaker":"1","language":"en","translation_status":"original"},""" +
            """{"text":"你好世界","is_final":true,"language":"zh","translation_status":"translation","source_language":"en"},""" +
            """{"text":"<end>","is_final":true}],"final_audio_proc_ms":900}"""
        val server = MockWebServer()
        server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) { frames.put(text) }
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                frames.put(bytes)
                // The server replies and closes only after the empty binary frame, so the test
                // fails unless finishAudio sends one.
                if (bytes.size == 0) { webSocket.send(reply); webSocket.close(1000, null) }
            }
        }))
        server.start()
        try {
            val client = SonioxStreamClient(server.url("/transcribe").toString())
            client.start(SonioxSessionConfig("key-1", SonioxTranslationMode.OneWay("zh")))
            // Sending an empty array sends no frame. The queue holds only the config, the 4-byte
            // chunk and the final empty frame.
            client.sendAudio(ByteArray(0))
            // Two float samples convert to 16-bit little-endian PCM, which is 2 bytes each and 4
            // bytes in total.
            client.sendAudio(PcmConvert.toS16Le(floatArrayOf(0.5f, -0.5f)))
            client.finishAudio()
            val config = Json.parseToJsonElement(frames.poll(5, TimeUnit.SECONDS) as String).jsonObject
            assertEquals("key-1", config.getValue("api_key").jsonPrimitive.content)
            assertEquals("zh", config.getValue("translation").jsonObject.getValue("target_language").jsonPrimitive.content)
            assertEquals(4, (frames.poll(5, TimeUnit.SECONDS) as ByteString).size)
            assertEquals(0, (frames.poll(5, TimeUnit.SECONDS) as ByteString).size)
            // audioBytesSent counts only real audio bytes (4), not the empty closing frame.
            assertEquals(4L, client.audioBytesSent)

            val message = client.poll(5_000)!!
            assertEquals(900, message.finalAudioProcMs)
            // After the server closes with code 1000, poll returns null.
            assertNull(client.poll(5_000))
            client.close()

            val assembler = TranscriptAssembler()
            assembler.process(message)
            // " world" joins "Hello" into one line. The line takes speaker, source language and
            // start time (100) from its tokens, the translation tokens fill the translation, and
            // "<end>" closes the line without appearing in its text.
            assertEquals(
                listOf(SubtitleLine("Hello world", "你好世界", "1", isFinal = true, sourceLanguage = "en", startMs = 100)),
                assembler.finalized,
            )
            assertNull(assembler.draft)
        } finally {
            server.shutdown()
        }
    }

    @Test
    fun aRefusedHandshakeSurfacesFromPoll() {
        val server = MockWebServer()
        server.enqueue(MockResponse().setResponseCode(401))
        server.start()
        val client = SonioxStreamClient(server.url("/").toString())
        client.start(SonioxSessionConfig("k", SonioxTranslationMode.None))
        // A refused handshake is not thrown by start. It appears on the next poll as a
        // StreamFailure carrying the HTTP response.
        val failure = runCatching { client.poll(5_000) }.exceptionOrNull() as SonioxStreamClient.StreamFailure
        assertEquals(401, failure.response?.code)
        server.shutdown()
    }

    @Test
    fun aClientClosedAndStartedAgainHearsOnlyItsNewSession() {
        val server = MockWebServer()
        // Each enqueued session answers the config frame with a token naming its session number,
        // then closes.
        for (n in 1..2) server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                webSocket.send("""{"tokens":[{"text":"session $n","is_final":true}]}""")
                webSocket.close(1000, null)
            }
        }))
        server.start()
        try {
            val client = SonioxStreamClient(server.url("/").toString())
            client.start(SonioxSessionConfig("k", SonioxTranslationMode.None))
            Thread.sleep(500) // the first session's reply and end arrive, unread
            client.close()
            client.start(SonioxSessionConfig("k", SonioxTranslationMode.None))
            // Restarting after close drops the first session's queued reply, so poll sees only
            // "session 2".
            assertEquals("session 2", client.poll(5_000)?.tokens?.single()?.text)
        } finally {
            server.shutdown()
        }
    }

    @Test
    fun configCarriesTheModeAndSwitchesAndMessagesCarryErrors() {
        // Builds a config's wire JSON and parses it back, so the test can check keys rather than
        // exact strings.
        fun wire(mode: SonioxTranslationMode, diarize: Boolean = false) =
            Json.parseToJsonElement(SonioxSessionConfig("k", mode, enableSpeakerDiarization = diarize).toWireJson()).jsonObject
        val none = wire(SonioxTranslationMode.None)
        // With no translation and diarization off, both keys are left out completely.
        assertFalse("translation" in none || "enable_speaker_diarization" in none)
        assertEquals("16000", none.getValue("sample_rate").jsonPrimitive.content)
        // A two-way translation config adds language identification as well as diarization.
        val twoWay = wire(SonioxTranslationMode.TwoWay("en", "ja"), diarize = true)
        val translation = twoWay.getValue("translation").jsonObject
        assertEquals(listOf("two_way", "en", "ja"), listOf("type", "language_a", "language_b").map { translation.getValue(it).jsonPrimitive.content })
        assertEquals("true", twoWay.getValue("enable_speaker_diarization").jsonPrimitive.content)
        assertEquals("true", twoWay.getValue("enable_language_identification").jsonPrimitive.content)
        // An error reply parses into a message with only the error code and error message set.
        assertEquals(SonioxMessage(errorCode = 401, errorMessage = "expired"), SonioxMessage.parse("""{"error_code":401,"error_message":"expired"}"""))
        // Truncated JSON makes parse throw instead of returning an empty message.
        assertTrue(runCatching { SonioxMessage.parse("{\"tokens\":[") }.isFailure)
    }

    @Test
    fun speakerChangesSplitLinesAndDraftsAreReplaced() {
        val a = TranscriptAssembler()
        // "Hi" is final and " the" is not, so the draft shows the final text plus the pending
        // token.
        a.process(SonioxMessage(listOf(tok("Hi", speaker = "1", start = 10), tok(" the", final = false, speaker = "1"))))
        assertEquals("Hi the", a.draft?.text)
        // A new non-final token replaces the earlier one, giving "Hi there" rather than "Hi the
        // there".
        a.process(SonioxMessage(listOf(tok(" there", final = false, speaker = "1"))))
        assertEquals("Hi there", a.draft?.text)
        a.process(SonioxMessage(listOf(tok("Yes", speaker = "2", start = 900), tok("<end>"))))
        // Speaker "2" closes the line for "1". Only the final "Hi" is kept, and the draft " there"
        // is dropped.
        assertEquals(listOf("Hi" to "1", "Yes" to "2"), a.finalized.map { it.text to it.speaker })
        assertEquals(listOf(10, 900), a.finalized.map { it.startMs })
    }

    @Test
    fun lateTranslationJoinsTheLastLineAndEarlyOneIsDropped() {
        val a = TranscriptAssembler()
        // A translation that arrives before any finalized line has nothing to join and is dropped.
        a.process(SonioxMessage(listOf(tok("早", status = "translation"))))
        assertTrue(a.finalized.isEmpty())
        // A "<fin>" marker with surrounding spaces still closes the line.
        a.process(SonioxMessage(listOf(tok("Good", speaker = "1"), tok(" <fin> "))))
        // Translation tokens arriving in a later message are appended to the last finalized line,
        // giving "早上好".
        a.process(SonioxMessage(listOf(tok("早上", status = "translation"), tok("好", status = "translation"))))
        assertEquals("早上好", a.finalized.single().translation)
        // A final without a marker still closes the line when nothing is left in draft.
        a.process(SonioxMessage(listOf(tok("Next", speaker = "1", status = "none"))))
        assertEquals(listOf("Good", "Next"), a.finalized.map { it.text })
    }
}
