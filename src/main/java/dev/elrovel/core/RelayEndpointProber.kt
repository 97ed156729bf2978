package dev.elrovel.core

import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Answers "is this relay endpoint reachable from where I am?" for the whole table at once, in
 * parallel, so the whole probe is bounded by one timeout instead of a per-endpoint timeout sum.
 *
 * Only a response counts as reachable (ANY status); a connect or read failure or a timeout
 * counts as unreachable.
 */
class RelayEndpointProber(
    private val timeoutMs: Long = EndpointProbeOrdering.PROBE_TIMEOUT_MS,
    private val http: OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .callTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .build(),
) {
    /** Probe all endpoints concurrently; returns a result for every entry (unresolved = timeout). */
    fun probe(table: List<String>): Map<String, ProbeResult> {
        // An empty table returns at once, so no client call or wait happens.
        if (table.isEmpty()) return emptyMap()
        val results = ConcurrentHashMap<String, ProbeResult>()
        // Every entry counts down exactly once, bad URLs included, so the wait ends early once all
        // have settled. Duplicate entries share one result key.
        val latch = CountDownLatch(table.size)
        val calls = ArrayList<Call>(table.size)
        for (baseUrl in table) {
            val url = baseUrl.toHttpUrlOrNull()?.newBuilder()?.addPathSegments(
                HEALTHZ_PATH.removePrefix("/"),
            )?.build()
            if (url == null) {
                results[baseUrl] = ProbeResult.Unreachable("bad-url")
                latch.countDown()
                continue
            }
            val call = http.newCall(Request.Builder().url(url).get().build())
            calls += call
            // Taken just before enqueue, so the round-trip time also includes any wait in the
            // dispatcher queue.
            val start = System.nanoTime()
            call.enqueue(
                object : Callback {
                    override fun onResponse(call: Call, response: Response) {
                        val rttMs = (System.nanoTime() - start) / 1_000_000
                        // Only the status matters, so the body is never read and the response is
                        // closed at once to free the connection.
                        response.close()
                        results[baseUrl] = ProbeResult.Responded(response.code, rttMs)
                        latch.countDown()
                    }

                    override fun onFailure(call: Call, e: IOException) {
                        // Socket and call timeouts arrive as InterruptedIOException subclasses, so
                        // they all read as "timeout".
                        val reason = if (e is InterruptedIOException) ProbeResult.Unreachable.TIMEOUT else e.javaClass.simpleName
                        results[baseUrl] = ProbeResult.Unreachable(reason)
                        latch.countDown()
                    }
                },
            )
        }
        try {
            // The return value is ignored because entries still missing are filled in below.
            latch.await(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (_: InterruptedException) {
            // Restore the interrupt flag and fall through, so partial results are still returned.
            Thread.currentThread().interrupt()
        }
        // Anything still unresolved timed out.
        val settled = HashMap<String, ProbeResult>(results)
        // Copy first, so a callback that lands late cannot change the map handed back.
        for (baseUrl in table) {
            settled.getOrPut(baseUrl) { ProbeResult.Unreachable(ProbeResult.Unreachable.TIMEOUT) }
        }
        // Cancel after the copy. Calls that already finished are unaffected.
        for (call in calls) call.cancel() // stragglers lose the race; their results are moot
        return settled
    }

    private companion object {
        const val HEALTHZ_PATH = "/healthz"
    }
}
