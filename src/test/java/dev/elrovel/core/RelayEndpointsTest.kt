/*
 * Tests for relay endpoint handling: probing relays over HTTP, ordering them by health and latency
 * with a fallback cache, filtering the stored endpoint table, switching to a backup after repeated
 * transport failures, and reconnect backoff and rebuild streaks. The probe tests run real
 * MockWebServer instances, including one that is shut down before use so that its URL refuses
 * connections. EndpointProbeOrdering.choose takes the table, a lambda that produces probe results,
 * a cache and an optional error callback. The callback reports which step failed ("probe" or
 * "cache.load"), so the fallback paths can be asserted without real network faults.
 */
package dev.elrovel.core

import java.io.IOException
import java.net.ConnectException
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.*
import org.junit.Test

class RelayEndpointsTest {
    /**
     * In-memory EndpointOrderCache. load throws IOException while no order has been saved, so a
     * fresh instance acts like a missing or unreadable cache, and choose reports that as the
     * "cache.load" step.
     */
    private class MemoryCache(var order: List<String>? = null) : EndpointOrderCache {
        override fun load(): List<String> = order ?: throw IOException("empty")
        override fun save(order: List<String>) { this.order = order }
    }

    /**
     * MockWebServer URLs end in "/". Removing it makes each table entry the same string as the key
     * the prober uses in its result map.
     */
    private fun base(server: MockWebServer) = server.url("/").toString().removeSuffix("/")

    @Test
    fun probingOrdersReachableRelaysFirstAndRemembersTheOrder() {
        val healthy = MockWebServer().apply { enqueue(MockResponse().setBody("ok")); start() }
        val failing = MockWebServer().apply { enqueue(MockResponse().setResponseCode(503)); start() }
        val gone = MockWebServer().apply { start() }
        // The URL is taken while the server is running and then the server is shut down, which
        // gives an address that refuses connections.
        val goneUrl = base(gone).also { gone.shutdown() }
        try {
            // The healthy relay is placed last and a malformed entry is included, so the ordering
            // has to reorder the table and keep entries it cannot probe.
            val table = listOf(goneUrl, base(failing), "not a url", base(healthy))
            val cache = MemoryCache()
            val results = RelayEndpointProber(timeoutMs = 3_000).probe(table)
            assertEquals(503, (results.getValue(base(failing)) as ProbeResult.Responded).status)
            assertTrue(results.getValue(goneUrl) is ProbeResult.Unreachable)
            // A string that does not parse as a URL is never requested. It comes back as
            // Unreachable with the reason "bad-url".
            assertEquals(ProbeResult.Unreachable("bad-url"), results.getValue("not a url"))
            // The probe requests the /healthz path on each relay, not the base URL.
            assertEquals("/healthz", healthy.takeRequest().path)

            val ordered = EndpointProbeOrdering.choose(table, { results }, cache)
            // Only the healthy relay moves to the front. The others keep their table order (gone,
            // failing, malformed), whatever their failure kind.
            assertEquals(listOf(base(healthy), goneUrl, base(failing), "not a url"), ordered)
            // Because at least one relay was healthy, choose saved the new order to the cache.
            assertEquals(ordered, cache.order)
            assertTrue(RelayEndpointProber().probe(emptyList()).isEmpty())
        } finally {
            healthy.shutdown()
            failing.shutdown()
        }
    }

    @Test
    fun orderingSortsByLatencyAndFallsBackToTheCacheWhenNothingIsHealthy() {
        val table = listOf("a", "b", "c")
        val results = mapOf("a" to ProbeResult.Responded(200, 80), "b" to ProbeResult.Responded(204, 30), "c" to ProbeResult.Responded(200, 30))
        // Latencies are b=30, c=30 and a=80. The sort is ascending, and the tie between b and c
        // keeps table order, which gives b, c, a.
        assertEquals(listOf("b", "c", "a"), EndpointProbeOrdering.order(table, results, null))
        val down = mapOf("a" to ProbeResult.Responded(500, 1), "b" to ProbeResult.Unreachable("timeout"))
        // Nothing is healthy here: a returned 500, b is unreachable and c has no result. The
        // cached order is used after filtering, so the unknown "x" is dropped and the repeated "c"
        // counts once. The remaining table entries a and b follow in table order.
        assertEquals(listOf("c", "a", "b"), EndpointProbeOrdering.order(table, down, listOf("c", "x", "c")))

        val cache = MemoryCache(listOf("b"))
        val errors = mutableListOf<String>()
        // The probe lambda throws. choose reports the "probe" step and falls back to the cached
        // ["b"], then appends a and c from the table.
        val chosen = EndpointProbeOrdering.choose(table, { error("offline") }, cache) { step, _ -> errors += step }
        assertEquals(listOf("b", "a", "c"), chosen)
        assertEquals(listOf("b"), cache.order) // nothing healthy: the last good order stays
        assertEquals(listOf("probe"), errors)
        // An empty result map plus an empty cache (load throws) leaves the table order unchanged,
        // and the error is reported as "cache.load".
        assertEquals(table, EndpointProbeOrdering.choose(table, { emptyMap() }, MemoryCache()) { step, _ -> errors += step })
        assertEquals("cache.load", errors.last())
    }

    @Test
    fun theTableKeepsOnlyHttpsEndpointsInCanonicalForm() {
        // The inputs cover mixed case, a port, a path and query, plain http, user info, an
        // unparsable string, surrounding spaces with a trailing dot, and a host outside the
        // allowlist.
        val stored = RelayEndpointTable.accept(
            listOf("https://Relay.Example:8443/v1?x=1", "http://relay.example", "https://user:pw@relay.example", "::", " https://relay.example./ ",
                "https://evil.example", "https://fallback.example"),
        )
        // Only https survives. The host is lowercased, a non-default port is kept, path and query
        // are dropped, and a trailing dot and spaces are trimmed. Entries with user info or an
        // unlisted host are rejected.
        assertEquals(listOf("https://relay.example:8443", "https://relay.example", "https://fallback.example"), stored)
        // accept stores the same list instance that current() returns afterwards.
        assertSame(stored, RelayEndpointTable.current())
        assertEquals("relay.example", RelayEndpointAllowlist.normalizedHost("https://RELAY.example./x"))
        assertFalse(RelayEndpointAllowlist.hostMatches("."))
    }

    @Test
    fun failoverWithThresholdTwoWaitsForASecondTransportFailure() {
        // With threshold 2, two transport failures must occur before the state switches from
        // primary to backup.
        val state = EndpointFailoverState("http://primary", "http://backup", threshold = 2)
        assertFalse(state.noteFailure(ConnectException()))
        // A relay HTTP error such as 502 neither counts toward the threshold nor resets the count,
        // so the next ConnectException at the check below is the second one.
        assertFalse(state.noteFailure(RelayException(502, null, "bad gateway")))
        assertTrue(state.noteFailure(ConnectException()))
        assertEquals("http://backup", state.current)
        state.noteFailure(ConnectException())
        state.noteSuccess()
        // noteSuccess resets the failure count, so a single new failure does not trigger another
        // switch.
        assertFalse(state.noteFailure(ConnectException()))
    }

    @Test
    fun backoffGrowsToItsCapAndRetriesWithinTheAttemptBudget() {
        // An identity jitter makes each delay exact, so the expected values can be asserted
        // directly.
        val policy = ReconnectBackoff(jitter = { it })
        // The delay doubles from 1000 ms (attempt 0 → 1000, 1 → 2000, 2 → 4000) and stays at the
        // 4000 ms cap. Even attempt 5000 stays at the cap without overflowing.
        assertEquals(listOf(1_000L, 2_000L, 4_000L, 4_000L, 4_000L), listOf(0, 1, 2, 3, 5_000).map(policy::delayMs))

        val slept = mutableListOf<Long>()
        val failures = mutableListOf<Pair<Int, Boolean>>()
        var calls = 0
        // onFailure receives the 1-based attempt number, the error and whether another attempt
        // will follow. sleep is injected, so no real waiting happens.
        val result = policy.run(
            onFailure = { i, _, retry -> failures += i to retry },
            sleep = { slept += it },
        ) { if (++calls < 3) throw IOException("down $calls") else "connected" }
        assertEquals("connected", result)
        assertEquals(listOf(1_000L, 2_000L), slept)
        // Calls 1 and 2 fail and each is followed by a sleep (1000 ms, then 2000 ms). Call 3
        // succeeds and its value is returned.
        assertEquals(listOf(1 to true, 2 to true), failures)

        val boom = IOException("always")
        failures.clear()
        val thrown = runCatching { policy.run(onFailure = { i, _, r -> failures += i to r }, sleep = {}) { throw boom } }.exceptionOrNull()
        assertSame(boom, thrown)
        // The attempt budget is three. The third failure is reported with retry=false, and run
        // rethrows that same exception object.
        assertEquals(listOf(1 to true, 2 to true, 3 to false), failures)
        var open = true
        calls = 0
        // The first argument is a predicate checked before retrying. The sleep turns it false, so
        // run stops after one call and rethrows the error.
        assertSame(boom, runCatching { policy.run({ open }, sleep = { open = false }) { calls++; throw boom } }.exceptionOrNull())
        assertEquals(1, calls)
    }

    @Test
    fun rebuildsCloseTogetherExhaustTheStreak() {
        val streak = ReconnectStreak(ReconnectBackoff())
        // Each rebuild is marked done 500 ms after it starts. Starts at 0, 2000, 3000 and 4000 ms
        // come close together, so the fourth start is refused (false).
        assertEquals(listOf(true, true, true, false), listOf(0L, 2_000L, 3_000L, 4_000L).map { streak.noteRebuildStarting(it).also { _ -> streak.noteRebuilt(it + 500) } })
        assertEquals(4, streak.streak)
        streak.noteRebuilt(5_000)
        // After a rebuild finishes at 5000 ms, a start at 9000 ms is allowed again and the streak
        // resets to 1.
        assertTrue(streak.noteRebuildStarting(9_000))
        assertEquals(1, streak.streak)
    }
}
