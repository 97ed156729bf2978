/*
 * Tests for the update check, which fetches a JSON manifest and decides whether it describes a
 * newer build. fetchAndDecide returns null whenever something goes wrong: an HTTP error, a body
 * that is not JSON, an unreachable server or a bad URL. decide does the manifest validation alone,
 * taking the raw text and the current build number.
 */
package dev.elrovel.core

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.*
import org.junit.Test

class UpdateCheckTest {
    /**
     * Parameters are raw JSON fragments, so a test can swap a number for a string or an object to
     * check type strictness.
     */
    private fun manifest(schema: String = "1", build: String = "19", url: String = "\"https://relay.example/moqi-19.apk\"", version: String = "\"0.19.0\"") =
        """{"schema":$schema,"build":$build,"version":$version,"platforms":{"android":{"apk":{"url":$url}}}}"""

    @Test
    fun aNewerTrustedReleaseIsFoundAndFailuresMeanNoUpdate() {
        val server = MockWebServer()
        server.enqueue(MockResponse().setBody(manifest()))
        // A 404 response is refused even though its body is a valid manifest.
        server.enqueue(MockResponse().setResponseCode(404).setBody(manifest()))
        server.enqueue(MockResponse().setBody("<html>"))
        server.start()
        val url = server.url("/update.json").toString()
        assertEquals(UpdateCheck.Available(19, "0.19.0", "https://relay.example/moqi-19.apk"), UpdateCheck.fetchAndDecide(18, url))
        assertEquals("/update.json", server.takeRequest().path)
        assertNull(UpdateCheck.fetchAndDecide(18, url))
        assertNull(UpdateCheck.fetchAndDecide(18, url))
        server.shutdown()
        // Once the server is shut down, the connection error also yields null instead of an
        // exception.
        assertNull(UpdateCheck.fetchAndDecide(18, url))
        assertNull(UpdateCheck.fetchAndDecide(18, "not a url"))
    }

    @Test
    fun untrustedOrNotNewerManifestsAreRefused() {
        // The refused cases are a string schema, schema 2, build 18 (not newer than 18),
        // fractional or string builds, a non-object root, missing platforms, and URLs that are
        // plain http, on another host, carry user info, or are not strings.
        val refused = listOf(manifest(schema = "\"1\""), manifest(schema = "2"), manifest(build = "18"), manifest(build = "19.0"),
            manifest(build = "\"19\""), "[]", """{"schema":1,"build":19}""") +
            listOf("http://relay.example/a", "https://cdn.relay.example/a", "https://u:p@relay.example/a").map { manifest(url = "\"$it\"") } +
            listOf("42", "{}").map { manifest(url = it) }
        for (raw in refused) assertNull(raw, UpdateCheck.decide(raw, 18))
        // A non-string version becomes null without rejecting the manifest, and the URL is
        // returned exactly as written, including case and port.
        assertEquals(UpdateCheck.Available(19, null, "https://RELAY.example:8443/a"),
            UpdateCheck.decide(manifest(version = "3", url = "\"https://RELAY.example:8443/a\""), 18))
    }
}
