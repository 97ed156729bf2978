/*
 * Picks relay targets. endpoints gives the order in which to try them, and isTransportFailure
 * tells an unreachable relay apart from one that answered.
 */
package dev.elrovel.core

import java.io.IOException

/** Which relay endpoints to try, and which failures mean an endpoint could not be reached. */
object EndpointFailover {
    /** The primary first, then the fallback when it is set and differs from the primary. */
    fun endpoints(primary: String, fallback: String?): List<String> =
        listOfNotNull(primary, fallback?.takeIf { it.isNotBlank() && it != primary })

    /**
     * True when the first I/O failure in the cause chain is a transport failure: the relay did not
     * answer. A relay that answered with an error ([RelayException]) or whose upstream timed out
     * ([RelayUpstreamTimeout]) was reachable.
     */
    fun isTransportFailure(t: Throwable?): Boolean {
        // A null t gives an empty chain, so the result is false. For a wrapper whose cause is a
        // plain IOException, that cause is found and the result is true.
        val io = generateSequence(t) { it.cause }.firstOrNull { it is IOException } ?: return false
        return io !is RelayException && io !is RelayUpstreamTimeout
    }
}
