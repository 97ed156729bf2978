package dev.elrovel.core

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class UpdateCheckTest {
    private fun manifest(schema: String = "1", build: String = "19", url: String = "\"https://relay.example/moqi-19.apk\"", version: String = "\"0.19.0\"") =
        """{"schema":$schema,"build":$build,"version":$version,"platforms":{"android":{"apk":{"url":$url}}}}"""

    @Test
    fun aNewerTrustedReleaseIsFoundAndFailuresMeanNoUpdate() {
        val server = MockWebServer()
        server.enqueue(MockResponse().setBody(manifest()))
        server.enqueue(MockResponse().setResponseCode(404).setBody(manifest()))
        server.enqueue(MockResponse().setBody("<html>"))
        server.start()
        val url = server.url("/update.json").toString()
        assertEquals(UpdateCheck.Available(19, "0.19.0", "https://relay.example/moqi-19.apk"), UpdateCheck.fetchAndDecide(18, url))
        assertEquals("/update.json", server.takeRequest().path)
        assertNull(UpdateCheck.fetchAndDecide(18, url))
        assertNull(UpdateCheck.fetchAndDecide(18, url))
        server.shutdown()
        assertNull(UpdateCheck.fetchAndDecide(18, url))
        assertNull(UpdateCheck.fetchAndDecide(18, "not a url"))
    }

    @Test
    fun onlyAnExactSchemaAndAStrictlyGreaterNumericBuildCount() {
        assertNull(UpdateCheck.decide(manifest(schema = "\"1\""), 18))
        assertNull(UpdateCheck.decide(manifest(schema = "2"), 18))
        assertNull(UpdateCheck.decide(manifest(build = "18"), 18))
        assertNull(UpdateCheck.decide(manifest(build = "19.0"), 18))
        assertNull(UpdateCheck.decide(manifest(build = "\"19\""), 18))
        assertNull(UpdateCheck.decide("[]", 18))
        assertNull(UpdateCheck.decide("""{"schema":1,"build":19}""", 18))
        assertEquals(UpdateCheck.Available(19, null, "https://relay.example/a.apk"),
            UpdateCheck.decide(manifest(version = "3", url = "\"https://relay.example/a.apk\""), 18))
    }

    @Test
    fun downloadsMustBeHttpsOnAnAllowedHostWithoutCredentials() {
        for (bad in listOf("\"http://relay.example/a.apk\"", "\"https://cdn.relay.example/a.apk\"", "\"https://evil.example/a.apk\"",
            "\"https://u:p@relay.example/a.apk\"", "\"ftp://relay.example/a.apk\"", "42", "{}")) {
            assertNull(bad, UpdateCheck.decide(manifest(url = bad), 18))
        }
        assertEquals(true, UpdateCheck.isAllowedDownloadUrl("https://RELAY.example:8443/a.apk"))
    }
}
