/*
 * Follows an invite code from link to verdict: InviteDeepLink pulls the code out of a link,
 * InviteCodeShape and InviteCodeGate check its form, and InviteCodeValidator and InviteProbe ask
 * the relay's entitlement endpoint and classify the answer. StartFailureMessage turns relay
 * failures into user sentences. JUnit builds a fresh instance per test, so each test gets its own
 * MockWebServer; it answers queued replies in order and is shut down after the test.
 */
package dev.elrovel.core

import java.io.IOException
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.*
import org.junit.Test

class InviteTest {
    private val code = "reltok_0123456789abcdef"
    private val server = MockWebServer().apply { start() }

    @After fun stop() = server.shutdown()

    /**
     * Replies in the relay's error envelope, whose code field is what the classifiers read.
     */
    private fun error(status: Int, code: String) =
        MockResponse().setResponseCode(status).setBody("""{"error":{"code":"$code","message":"m"}}""")

    @Test
    fun aDeepLinkedCodeIsShapeCheckedThenValidatedByTheRelay() {
        // The link is trimmed, its scheme and host match ignoring case, other parameters are
        // skipped, and the underscore's percent escape is decoded.
        val fromLink = InviteDeepLink.codeFrom(" MOQI://Invite?ref=mail&code=${code.replace("_", "%5F")} ")
        assertEquals(code, fromLink)
        server.enqueue(MockResponse().setBody("{}"))
        server.enqueue(MockResponse().setResponseCode(401))
        server.enqueue(MockResponse().setResponseCode(403))
        val validator = InviteCodeValidator(server.url("/").toString())
        // The three queued replies answer in order: 200 is valid, 401 invalid, and 403 only
        // transient, with its status as the reason.
        assertEquals(InviteCodeOutcome.Valid, validator.validate(fromLink!!))
        val request = server.takeRequest()
        assertEquals("/v1/entitlement", request.path)
        // The validation request goes to the entitlement endpoint with the code as a bearer token.
        assertEquals("Bearer $code", request.getHeader("Authorization"))
        assertEquals(InviteCodeOutcome.Invalid, validator.validate(code))
        assertEquals(InviteCodeOutcome.Transient("http-403"), validator.validate(code))
        // A linked code whose character no header may hold passes the shape check: transient, not a crash.
        val accented = InviteDeepLink.codeFrom("moqi://invite?code=${code}%C3%A9")!!
        assertEquals(InviteCodeOutcome.Transient("IllegalArgumentException"), validator.validate(accented))
        // A URL without a scheme gives no endpoint; once the server is shut down, the connection
        // failure's class name becomes the reason.
        assertEquals(InviteCodeOutcome.Transient("no-endpoint"), InviteCodeValidator("relay.example").validate(code))
        val down = server.url("/").toString().also { server.shutdown() }
        assertEquals(InviteCodeOutcome.Transient("ConnectException"), InviteCodeValidator(down).validate(code))
    }

    @Test
    fun codesNeedTheirShapeAndLinksTheInviteHostWithTheFirstCodeDeciding() {
        // Normalising trims whitespace; twelve characters after the prefix are too few while
        // thirteen pass, and an upper-case prefix or an inner space is refused.
        assertEquals(listOf(code, null, "reltok_1234567890123", null, null),
            listOf("  $code\n", "reltok_123456789012", "reltok_1234567890123", "RELTOK_0123456789abcdef", "reltok_0123 456789abcdef")
                .map(InviteCodeShape::normalize))
        assertTrue(InviteCodeGate.needsCode(" "))
        assertEquals(code, InviteDeepLink.codeFrom(InviteDeepLink.linkFor(code)))
        // Parameters without a name or value are skipped, and the parameter name matches ignoring
        // case.
        assertEquals(code, InviteDeepLink.codeFrom("moqi://invite?=x&flag&CODE=$code"))
        // A broken percent escape is kept as written instead of failing.
        assertEquals("reltok_0123456789abcd%4", InviteDeepLink.codeFrom("moqi://invite?code=reltok_0123456789abcd%4"))
        // Another host, an extra path slash, a plus sign inside the code, or a badly shaped first
        // code all give null, even when a good code follows.
        for (bad in listOf("moqi://other?code=$code", "moqi://invite/?code=$code", "moqi://invite?code=short&code=$code", "moqi://invite?code=reltok_0123+456789abcdef"))
            assertNull(bad, InviteDeepLink.codeFrom(bad))
    }

    @Test
    fun aProbeOfTheEntitlementClassifiesTheCode() {
        val now = 1_700_000_000_000
        server.enqueue(MockResponse().setBody("""{"plan":"pro","inviteCodeExpiresAt":"2023-11-14T22:13:19Z"}"""))
        server.enqueue(error(401, "invalid_token"))
        val client = RelayClient(server.url("/"), code)
        // The first reply's expiry lies one second before the fixed now, so the code is expired
        // although the request succeeded.
        assertEquals(InviteProbeState.EXPIRED, InviteProbe.decide(runCatching { client.getEntitlement() }, now))
        assertEquals(InviteProbeState.INVALID, InviteProbe.decide(runCatching { client.getEntitlement() }, now))
        // A network failure is unknown, while a 403 found as the cause of a wrapping exception is
        // invalid.
        assertEquals(InviteProbeState.UNKNOWN, InviteProbe.decide(Result.failure(IOException("offline")), now))
        assertEquals(InviteProbeState.INVALID, InviteProbe.decide(Result.failure(RuntimeException(RelayException(403, null, "x"))), now))

        val expiries = listOf(null, "2023-11-15T00:13:21+02:00", "2023-11-15T00:13:20+02:00", " ", "tomorrow")
        // A missing expiry or one a second after now is fine, exactly now counts as expired, and a
        // blank or unparseable value is unknown; the zone offset is applied before comparing.
        assertEquals("OK OK EXPIRED UNKNOWN UNKNOWN", expiries.joinToString(" ") { InviteProbe.decide(204, null, it, now).name })
        // A quota error says nothing about the code itself, so the state is unknown.
        assertEquals(InviteProbeState.UNKNOWN, InviteProbe.decide(429, "stt_quota_exhausted", null, now))
        assertEquals(StartFailureKind.INVITE_CODE_EXPIRED, InviteProbe.failureKind(InviteProbeState.EXPIRED))
    }

    @Test
    fun startFailuresFromTheRelayGetTheirSentence() {
        server.enqueue(error(429, "stt_quota_exhausted"))
        server.enqueue(error(429, "token_quota_exhausted"))
        server.enqueue(MockResponse().setResponseCode(500).setBody("<html>"))
        val client = RelayClient(server.url("/"), code)
        val quota = runCatching { client.mintSttKey(SttTrack.LOCAL) }.exceptionOrNull() as RelayException
        // The STT key request names the track in its JSON body; the STT quota code maps to
        // QUOTA_EXHAUSTED and that kind's fixed sentence.
        assertEquals("""{"track":"local"}""", server.takeRequest().body.readUtf8())
        assertEquals(StartFailureKind.QUOTA_EXHAUSTED, StartFailureMessage.classify(quota))
        assertEquals(StartFailureMessage.text(StartFailureKind.QUOTA_EXHAUSTED, zh = false), StartFailureMessage.of(quota, zh = false))
        val tokens = runCatching { client.chatCompletions("{}") }.exceptionOrNull()
        // The token quota code is not treated as STT quota and falls to OTHER.
        assertEquals(StartFailureKind.OTHER, StartFailureMessage.classify(tokens))
        // A non-JSON error body leaves code null, and the message ends in the HTTP reason phrase.
        val plain = runCatching { client.getEntitlement() }.exceptionOrNull() as RelayException
        assertEquals(500, plain.statusCode)
        assertNull(plain.code)
        assertEquals("Server Error", plain.message!!.substringAfter(": "))

        // Unclassified errors show their class name and message, a null failure reads unknown
        // error, and a connection failure found as a cause maps to UNREACHABLE.
        assertEquals("起会失败：IllegalStateException: boom", StartFailureMessage.of(IllegalStateException("boom"), zh = true))
        assertEquals("Couldn't start the session: unknown error", StartFailureMessage.of(null, zh = false))
        assertEquals(StartFailureMessage.text(StartFailureKind.UNREACHABLE, zh = true), StartFailureMessage.of(IOException("down", java.net.ConnectException()), zh = true))
    }
}
